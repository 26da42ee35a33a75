/*
 * Foxstack client: the rider's preferences, strings sealed at rest, and the HTTP calls to the
 * accounts, rpc and functions endpoints. The sealing key lives in its own file outside the
 * preferences, so logout's clearing of the preferences leaves it in place. Every reply that is
 * not 2xx becomes a Refusal whose message is the reply's own text.
 */
package com.briviren.rider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.json.JSONTokener;

final class Fox {
    /** The Foxstack address; the setting foxstack.base points it elsewhere, such as at a stand-in. */
    final String base=System.getProperty("foxstack.base","https://foxstack.briviren.example");
    final SharedPreferences prefs;
    private final SecretKeySpec key;

    /** A reply that is not 2xx: its HTTP status, the reply's reason and its retry_after seconds. */
    static final class Refusal extends Exception {
        final int status,retryAfter;final String reason;
        Refusal(int status,String message,String reason,int retryAfter){super(message);this.status=status;this.reason=reason;this.retryAfter=retryAfter;}
        /** A 401, or a 400 that names the refresh token: the session can't be used any more. */
        boolean sessionEnded(){return status==401||status==400&&getMessage().toLowerCase(Locale.ROOT).contains("refresh token");}
    }

    Fox(Context c)throws IOException{
        prefs=c.getSharedPreferences("rider",Context.MODE_PRIVATE);
        File file=new File(c.getNoBackupFilesDir(),"seal.key");
        if(!file.isFile()){byte[] fresh=new byte[32];new SecureRandom().nextBytes(fresh);try(OutputStream out=new FileOutputStream(file)){out.write(fresh);}}
        key=new SecretKeySpec(Files.readAllBytes(file.toPath()),"AES");
    }

    /** AES-GCM with a fresh 12-byte nonce in front of the ciphertext, all in Base64. */
    String seal(String plain)throws Exception{
        byte[] nonce=new byte[12];new SecureRandom().nextBytes(nonce);
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.ENCRYPT_MODE,key,new GCMParameterSpec(128,nonce));
        byte[] sealed=cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)),out=new byte[12+sealed.length];
        System.arraycopy(nonce,0,out,0,12);System.arraycopy(sealed,0,out,12,sealed.length);
        return Base64.encodeToString(out,Base64.NO_WRAP);
    }

    String open(String sealed)throws Exception{
        byte[] in=Base64.decode(sealed,Base64.NO_WRAP);
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");cipher.init(Cipher.DECRYPT_MODE,key,new GCMParameterSpec(128,in,0,12));
        return new String(cipher.doFinal(in,12,in.length-12),StandardCharsets.UTF_8);
    }

    /** obj("a",1,"b",true) gives {"a":1,"b":true}. */
    static JSONObject obj(Object... pairs)throws Exception{JSONObject o=new JSONObject();for(int i=0;i<pairs.length;i+=2)o.put((String)pairs[i],pairs[i+1]);return o;}

    /** Reads a stream as UTF-8; a missing stream reads as an empty object. */
    static String read(InputStream in)throws IOException{
        if(in==null)return "{}";
        try(InputStream stream=in;ByteArrayOutputStream out=new ByteArrayOutputStream()){stream.transferTo(out);return out.toString("UTF-8");}
    }

    /** Sends a JSON body and returns the parsed reply: an object, an array, a value or null. */
    Object request(String method,String path,JSONObject body,String token)throws Exception{
        HttpURLConnection connection=(HttpURLConnection)new URL(base+path).openConnection();
        try{
            connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(10000);connection.setReadTimeout(30000);
            connection.setRequestMethod(method);connection.setRequestProperty("Content-Type","application/json");
            if(token!=null)connection.setRequestProperty("Authorization","Bearer "+token);
            if(body!=null){connection.setDoOutput(true);try(OutputStream out=connection.getOutputStream()){out.write(body.toString().getBytes(StandardCharsets.UTF_8));}}
            int status=connection.getResponseCode();
            String text=read(status/100==2?connection.getInputStream():connection.getErrorStream()).trim();
            if(status/100!=2){
                JSONObject reply=text.startsWith("{")?new JSONObject(text):new JSONObject();
                throw new Refusal(status,reply.optString("message",reply.optString("error",text)),reply.optString("reason"),reply.optInt("retry_after"));
            }
            return text.isEmpty()?null:new JSONTokener(text).nextValue();
        }finally{connection.disconnect();}
    }

    Object post(String path,JSONObject body,String token)throws Exception{return request("POST",path,body,token);}
    Object rpc(String name,JSONObject args)throws Exception{return post("/rest/v1/rpc/"+name,args,accessToken());}

    JSONObject session()throws Exception{return new JSONObject(open(prefs.getString("session","")));}
    void save(JSONObject session)throws Exception{prefs.edit().putString("session",seal(session.toString())).commit();}

    /** Refreshes the session when it expires within a minute, or carries no expiry at all. */
    String accessToken()throws Exception{
        JSONObject s=session();
        if(s.optLong("expires_at")*1000<System.currentTimeMillis()+60000){
            s=(JSONObject)post("/auth/v1/token?grant_type=refresh_token",obj("refresh_token",s.getString("refresh_token")),null);
            save(s);
        }
        return s.getString("access_token");
    }

    JSONObject signInMail(JSONObject body)throws Exception{return (JSONObject)post("/functions/v1/signInMail",body,null);}
    JSONObject onboardingBank(JSONObject details)throws Exception{return (JSONObject)post("/functions/v1/onboardingBank",details,accessToken());}
    Object alternatePhone(JSONObject body)throws Exception{return post("/functions/v1/alternatePhone",body,accessToken());}
    Object setPayout(JSONObject payout)throws Exception{return post("/functions/v1/setPayout",payout,accessToken());}
}
