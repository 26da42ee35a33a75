/*
 * Lets a rider photograph or pick verification document images, keeps each at no more than 3 MB,
 * posts it to the onboarding file endpoint, and shows stored files for preview. choose records the
 * slot, application version and signed-in user and then launches the camera or the document
 * picker. save and restore carry that state and the temporary photo name across activity
 * recreation. result later checks the state and passes the bytes to storePhoto. The licence front
 * is held in preferences until the back arrives, then both sides are drawn into one JPEG and
 * uploaded as "licence".
 */
package com.briviren.rider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class VerificationFiles {
    /**
     * Request codes passed to startActivityForResult; result uses req to tell a camera capture
     * from a picked document.
     */
    static final int PICK=702,CAMERA=703;
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes, the ceiling for streamed reads, re-encoded camera photos
     * and the combined licence JPEG.
     */
    static final int MAX=3*1024*1024;
    static final String API=System.getProperty("foxstack.files","https://crm.example/api/briviren/rider/onboarding/file");
    final Main main;
    /**
     * Temporary file the camera app writes into; it is deleted by cleanup or after result has read
     * it.
     */
    File capture;
    /**
     * Pending request state, set in choose; result reads it into locals and clears slot so a
     * repeated result is ignored.
     */
    String slot,owner;
    int version;

    VerificationFiles(Main main){this.main=main;}

    void choose(String slot,int version,boolean camera){
        // Only the listed document slots are accepted; any other value silently starts nothing.
        if(slot==null||!slot.matches("aadhaar|aadhaarBack|pan|selfie|licenceFront|licenceBack|rc|insurance|puc|plate"))return;
        // A selfie may only come from the camera, never from a picked file.
        if("selfie".equals(slot)&&!camera)return;
        this.slot=slot;this.version=version;owner=main.rider.fox.prefs.getString("user","");
        try{
            if(camera){
                File folder=new File(main.getCacheDir(),"verification-camera");
                if(!folder.isDirectory()&&!folder.mkdirs())throw new IOException();
                capture=File.createTempFile("capture-",".jpg",folder);
                // The FileProvider URI lets the camera app write into this app's private cache
                // folder.
                Uri uri=FileProvider.getUriForFile(main,main.getPackageName()+".files",capture);
                Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,uri);
                if("selfie".equals(slot)){intent.putExtra("android.intent.extras.CAMERA_FACING",1);intent.putExtra("android.intent.extra.USE_FRONT_CAMERA",true);}
                // The ClipData together with the grant flags gives the camera app read and write
                // permission on that URI.
                intent.setClipData(ClipData.newRawUri("Photo",uri));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                main.startActivityForResult(intent,CAMERA);
            }else{
                Intent intent=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png"});
                main.startActivityForResult(intent,PICK);
            }
        }catch(Exception e){cleanup();main.rider.message="selfie".equals(slot)?"Camera unavailable. Open your camera and try again.":"Camera or file picker unavailable. Try the other option.";main.render();}
    }

    void restore(Bundle state){
        if(state==null)return;
        slot=state.getString("fileSlot");owner=state.getString("fileOwner");version=state.getInt("fileVersion");
        String name=state.getString("captureName");
        // Only a name in the form createTempFile produces is accepted, and it is always resolved
        // inside the camera cache folder, so a saved value cannot point anywhere else.
        if(name!=null&&name.matches("capture-[0-9]+[.]jpg"))capture=new File(new File(main.getCacheDir(),"verification-camera"),name);
    }

    void save(Bundle state){
        state.putString("fileSlot",slot);state.putString("fileOwner",owner);state.putInt("fileVersion",version);
        // Only the file name is saved; restore rebuilds the full path from the cache directory.
        if(capture!=null)state.putString("captureName",capture.getName());
    }

    private byte[] cameraImage(File source)throws IOException{
        BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(source.getPath(),bounds);
        if(bounds.outWidth<=0||bounds.outHeight<=0)throw new IOException("The camera photo could not be read.");
        BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=1;
        while(Math.max(bounds.outWidth,bounds.outHeight)/options.inSampleSize>2600)options.inSampleSize*=2;
        Bitmap raw=BitmapFactory.decodeFile(source.getPath(),options);
        if(raw==null)throw new IOException("Retake the camera photo.");
        // The decoded pixels ignore the EXIF orientation tag, so orient applies it before
        // re-encoding.
        int orientation=new ExifInterface(source.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
        Bitmap oriented=orient(raw,orientation);
        try(ByteArrayOutputStream stream=new ByteArrayOutputStream()){
            if(!oriented.compress(Bitmap.CompressFormat.JPEG,84,stream)||stream.size()>MAX)
                throw new IOException("Retake the photo or choose an image up to 3 MB.");
            return stream.toByteArray();
        }finally{if(oriented!=raw)oriented.recycle();raw.recycle();}
    }

    void cleanup(){if(capture!=null)capture.delete();capture=null;}

    void result(int req,int result,Intent data){
        // A cancelled or failed request, or a result with no pending slot, only removes the
        // temporary file.
        if(result!=Activity.RESULT_OK||slot==null){cleanup();return;}
        File source=capture;capture=null;String applicant=owner;int expected=version;String purpose=slot;slot=null;
        Uri uri=data==null?null:data.getData();
        main.run(()->{try{
            // The bytes are stored only if the user signed in when choose ran is still the one
            // signed in.
            if(!applicant.equals(main.rider.fox.prefs.getString("user","")))throw new IOException("Sign in as the applicant again.");
            if(("selfie".equals(purpose)&&req!=CAMERA)||(req==CAMERA&&(source==null||source.length()==0)))
                throw new IOException("The camera did not save a photo. Please retake it.");
            // A camera photo over the limit is decoded, downscaled and re-encoded at quality 84
            // instead of being read raw.
            if(req==CAMERA&&source.length()>MAX){storePhoto(purpose,expected,cameraImage(source));return;}
            try(InputStream in=req==CAMERA&&source!=null?new FileInputStream(source):main.getContentResolver().openInputStream(uri);
                ByteArrayOutputStream bytes=new ByteArrayOutputStream()){
                if(in==null)throw new IOException("Select the photo again.");
                byte[] buffer=new byte[8192];int count;
                while((count=in.read(buffer))!=-1){
                    // The check runs before each write, so reading stops once the total would pass
                    // the limit.
                    if(bytes.size()+count>MAX)throw new IOException("Choose a JPEG or PNG up to 3 MB. Your previous file is saved.");
                    bytes.write(buffer,0,count);
                }
                storePhoto(purpose,expected,bytes.toByteArray());
            }
        }finally{if(source!=null)source.delete();}});
    }

    /**
     * Joins the application id and its current licence file value; a stored front or pair belongs
     * only to the key it was saved under.
     */
    private String licenceKey(JSONObject app)throws Exception{return app.getString("id")+"/"+app.getJSONObject("files").optString("licence");}
    JSONObject licenceState(JSONObject app)throws Exception{
        String key=licenceKey(app);SharedPreferences p=main.rider.fox.prefs;
        boolean front=key.equals(p.getString("licenceFrontKey",""));
        // both is true when the pair key matches and no front is waiting under the same key.
        boolean both=key.equals(p.getString("licencePairKey",""))&&!front;
        return Fox.obj("front",front,"both",both);
    }

    private static Bitmap orient(Bitmap source,int value){
        Matrix matrix=new Matrix();
        // EXIF values: 3 and 4 rotate 180, 5 and 6 rotate 90, and 7 and 8 rotate 270.
        if(value==3||value==4)matrix.setRotate(180);
        if(value==5||value==6)matrix.setRotate(90);
        if(value==7||value==8)matrix.setRotate(270);
        // 2, 4, 5 and 7 are the mirrored orientations, so a horizontal flip is added after the
        // rotation.
        if(value==2||value==4||value==5||value==7)matrix.postScale(-1,1);
        return Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),matrix,true);
    }

    private Bitmap licenceImage(byte[] bytes)throws IOException{
        BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;
        BitmapFactory.decodeByteArray(bytes,0,bytes.length,bounds);
        // Rejects images with no readable size or more than 40 million pixels before any full
        // decode.
        if(bounds.outWidth<1||bounds.outHeight<1||(long)bounds.outWidth*bounds.outHeight>40_000_000)
            throw new IOException("Choose a readable JPEG or PNG of your licence.");
        BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=1;
        while(Math.max(bounds.outWidth,bounds.outHeight)/options.inSampleSize>1800)options.inSampleSize*=2;
        Bitmap raw=BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);
        if(raw==null)throw new IOException("Choose a readable photo of your licence.");
        int orientation=ExifInterface.ORIENTATION_NORMAL;
        // A missing or unreadable EXIF block leaves the orientation at normal instead of failing.
        try(ByteArrayInputStream in=new ByteArrayInputStream(bytes)){orientation=new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);}catch(IOException ignored){}
        Bitmap oriented=orient(raw,orientation);if(oriented!=raw)raw.recycle();return oriented;
    }

    private byte[] jpeg(Bitmap image)throws IOException{
        try(ByteArrayOutputStream output=new ByteArrayOutputStream()){
            if(!image.compress(Bitmap.CompressFormat.JPEG,88,output)||output.size()>MAX)
                throw new IOException("Retake the licence photos in good light and try again.");
            return output.toByteArray();
        }
    }

    // The licence front is kept sealed on the phone until the back arrives; both sides are then uploaded as one image.
    private void storePhoto(String kind,int expected,byte[] bytes)throws Exception{
        // Every kind except the two licence sides returns straight after upload.
        if(!kind.equals("licenceFront")&&!kind.equals("licenceBack")){upload(kind,expected,bytes);return;}
            JSONObject app=main.rider.application();
            // The photo is refused if the application version has changed since choose recorded
            // it.
            if(app.getInt("version")!=expected)throw new IOException("Your application changed. Select the licence photo again.");
            String key=licenceKey(app);Bitmap current=licenceImage(bytes);try{
            if(kind.equals("licenceFront")){
                // The front is JPEG-encoded, Base64-encoded without line breaks and passed through
                // seal, and the result is stored under licenceFrontBox next to its key.
                String box=main.rider.fox.seal(Base64.encodeToString(jpeg(current),Base64.NO_WRAP));
                // commit is used because its boolean result is needed to report a failed save.
                if(!main.rider.fox.prefs.edit().putString("licenceFrontKey",key).putString("licenceFrontBox",box).commit())
                    throw new IOException("Could not save the front on this phone. Try again.");
                main.rider.message="Front saved on this phone. Add the back to upload both sides.";
            }else{
                // The back is accepted only while a front saved for this same licence key is
                // waiting.
                if(!licenceState(app).getBoolean("front"))throw new IOException("Choose the front of this licence first.");
                String encoded=main.rider.fox.open(main.rider.fox.prefs.getString("licenceFrontBox",""));
                byte[] decoded=Base64.decode(encoded,Base64.DEFAULT);
                Bitmap front=BitmapFactory.decodeByteArray(decoded,0,decoded.length);
                if(front==null)throw new IOException("Choose the front of this licence again.");
                try{
                int combinedWidth=Math.max(front.getWidth(),current.getWidth()),combinedHeight=front.getHeight()+current.getHeight();
                // Scales the stack so its longer side is at most 2200; two 1800x1350 sides give
                // 1800x2700, so the scale is 2200/2700 and the result is 1467x2200.
                float scale=Math.min(1f,2200f/Math.max(combinedWidth,combinedHeight));
                Bitmap combined=Bitmap.createBitmap(Math.max(1,Math.round(combinedWidth*scale)),Math.max(2,Math.round(combinedHeight*scale)),Bitmap.Config.ARGB_8888);
                try{
                Canvas canvas=new Canvas(combined);canvas.drawColor(Color.WHITE);Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);int y=0;
                for(Bitmap part:new Bitmap[]{front,current}){
                    int width=Math.max(1,Math.round(part.getWidth()*scale)),x=(combined.getWidth()-width)/2;
                    // The back stretches to the canvas bottom, which absorbs any rounding gap left
                    // by the front's height.
                    int bottom=part==current?combined.getHeight():y+Math.max(1,Math.round(part.getHeight()*scale));
                    // Each side is centred horizontally, and the front is drawn above the back on
                    // a white background.
                    canvas.drawBitmap(part,null,new Rect(x,y,x+width,bottom),paint);y=bottom;
                }
                upload("licence",expected,jpeg(combined));}finally{combined.recycle();}
                }finally{front.recycle();}
                // The key is read again after upload has passed the server reply to
                // cacheApplication, and the saved front is then removed.
                main.rider.fox.prefs.edit().putString("licencePairKey",licenceKey(main.rider.application()))
                        .remove("licenceFrontKey").remove("licenceFrontBox").commit();
                main.rider.message="Both sides of your licence are uploaded.";
            }}finally{current.recycle();}
    }

    void upload(String kind,int version,byte[] bytes)throws Exception{
        HttpURLConnection connection=(HttpURLConnection)new URL(API+"?kind="+kind+"&version="+version).openConnection();
        try{
            connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(10000);connection.setReadTimeout(30000);
            // Fixed-length streaming sends the body without buffering all of it again.
            connection.setRequestMethod("POST");connection.setDoOutput(true);connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty("Authorization","Bearer "+main.rider.fox.accessToken());connection.setRequestProperty("Content-Type","application/octet-stream");
            try(OutputStream output=connection.getOutputStream()){
                // Writes in 64 KiB chunks and reports the percent sent after each one; 200,000
                // bytes report 32, 65, 98 and then 100.
                for(int offset=0;offset<bytes.length;){
                    int size=Math.min(65536,bytes.length-offset);output.write(bytes,offset,size);offset+=size;
                    final int percent=(int)(Math.min(bytes.length,offset)*100L/bytes.length);
                    // Progress reaches the web view only once main.ready is set, and always on the
                    // UI thread.
                    main.runOnUiThread(()->{if(main.ready)main.web.evaluateJavascript("window.fileProgress("+percent+")",null);});
                }
            }
            // Any status other than 200 raises the error text from the JSON error body, or a
            // default retry message.
            if(connection.getResponseCode()!=200){String body=Fox.read(connection.getErrorStream());throw new IOException(new JSONObject(body).optString("error","Upload failed. Select the file to retry."));}
            // A successful reply is the updated application JSON, which is cached.
            main.rider.cacheApplication(new JSONObject(Fox.read(connection.getInputStream())));
            main.rider.message="Photo saved.";
        }finally{connection.disconnect();}
    }

    void preview(String id)throws Exception{
        // The id must be 36 characters of lowercase hex digits and hyphens; anything else is
        // ignored.
        if(!id.matches("[0-9a-f-]{36}"))return;
        String url;HttpURLConnection metadata=(HttpURLConnection)new URL(API+"?id="+id).openConnection();
        try{metadata.setInstanceFollowRedirects(false);metadata.setConnectTimeout(10000);metadata.setReadTimeout(15000);
            metadata.setRequestProperty("Authorization","Bearer "+main.rider.fox.accessToken());
            url=new JSONObject(Fox.read(metadata.getInputStream())).getString("url");}finally{metadata.disconnect();}
        // The returned URL is opened only over HTTPS on the same host as fox.base; otherwise the
        // preview is reported as expired.
        URL signed=new URL(url);if(!signed.getProtocol().equals("https")||!signed.getHost().equals(new URL(main.rider.fox.base).getHost()))throw new IOException("Preview expired.");
        HttpURLConnection image=(HttpURLConnection)signed.openConnection();
        try{image.setInstanceFollowRedirects(false);image.setConnectTimeout(10000);image.setReadTimeout(15000);
            try(InputStream input=image.getInputStream()){
                Bitmap bitmap=BitmapFactory.decodeStream(input);if(bitmap==null)throw new IOException("Preview unavailable.");
                // The dialog is skipped if the activity was destroyed during the download.
                main.runOnUiThread(()->{if(main.isDestroyed())return;ImageView view=new ImageView(main);view.setAdjustViewBounds(true);view.setImageBitmap(bitmap);
                    new AlertDialog.Builder(main).setTitle("Document preview").setView(view).setPositiveButton("Close",null).show();});
            }
        }finally{image.disconnect();}
    }
}
