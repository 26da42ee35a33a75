/*
 * Checks uploading the rider's verification documents: a camera capture into a FileProvider file,
 * picking through the document picker, the 3 MB limit and scaling down, the licence front held on
 * the phone until the back arrives, and a pending camera choice kept across recreation. Files
 * arrive the way the system would deliver them, by writing the capture file or registering a
 * content stream and then calling Main.onActivityResult with the CAMERA or PICK request code.
 * Every choice sends the application's current version, and results are read back from the
 * application's files map in the drawn state.
 */
package com.briviren.rider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics make Bitmap.compress write real JPEG data, which the upload code can decode and
 * scale.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest extends Harness {
    @Before public void notificationsAllowed() throws Exception {
        // Granting notifications before each test keeps the notification prompt out of the
        // document flows.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // FileProvider keeps each authority's folders from the first test's app in a static cache.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Encodes a blank bitmap of the given size at quality 90; the small sizes used keep these
     * files far under the limit.
     */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Read fresh from the drawn state on each call rather than cached, so every choice sends the
     * version current at that moment.
     */
    int version() throws Exception { return state().getJSONObject("application").getInt("version"); }

    JSONObject files() throws Exception { return state().getJSONObject("application").getJSONObject("files"); }

    /** Picks a file for a slot as the page and the document picker do. */
    Intent pick(String slot, byte[] bytes) throws Exception {
        // false asks for the picker rather than the camera; the started intent is taken before the
        // result is delivered.
        device.chooseFile(slot, version(), false);
        settle();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri uri = Uri.parse("content://picker/" + slot);
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // The result carries the registered content URI, through which Main reads the picked
        // bytes.
        main.onActivityResult(VerificationFiles.PICK, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        return started;
    }

    @Test public void cameraPhotoUploadsWithProgress() throws Exception {
        signUp("asha@example.com");
        device.chooseFile("aadhaar", version(), true);
        settle();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told to write to a URI under the app's files authority; the test writes
        // the photo straight to main.files.capture, the file behind it.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.briviren.rider.files", output.getAuthority());
        byte[] photo = jpeg(64, 48);
        try (FileOutputStream out = new FileOutputStream(main.files.capture)) { out.write(photo); }
        // A camera result brings no data intent, so Main has to read the capture file it chose
        // itself.
        main.onActivityResult(VerificationFiles.CAMERA, Activity.RESULT_OK, null);
        JSONObject state = state();
        assertEquals("Photo saved.", state.getString("message"));
        // The Scripts shadow keeps every script, so the 100 percent progress call is still found
        // after later scripts run.
        assertTrue(Scripts.ran.contains("window.fileProgress(100)"));
        String id = state.getJSONObject("application").getJSONObject("files").getString("aadhaar");
        device.previewFile(id);
        settle();
        assertEquals("Document preview", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /**
     * The file is a valid 640 by 480 JPEG followed by MAX zero bytes, so it is over the limit yet
     * still decodes, and it must be scaled down and saved rather than refused.
     */
    @Test public void aCameraPhotoOverThreeMegabytesIsScaledDown() throws Exception {
        signUp("asha@example.com");
        device.chooseFile("rc", version(), true);
        settle();
        try (FileOutputStream out = new FileOutputStream(main.files.capture)) {
            out.write(jpeg(640, 480));
            out.write(new byte[VerificationFiles.MAX]);
        }
        main.onActivityResult(VerificationFiles.CAMERA, Activity.RESULT_OK, null);
        assertEquals("Photo saved.", state().getString("message"));
        assertTrue(files().has("rc"));
    }

    @Test public void pickerFilesTheSizeRuleAndTheSelfie() throws Exception {
        signUp("asha@example.com");
        // The picker is limited to JPEG and PNG.
        Intent picker = pick("pan", jpeg(64, 48));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[] {"image/jpeg", "image/png"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        String pan = files().getString("pan");
        // One byte over MAX is refused and the earlier pan file id is left in place.
        pick("pan", new byte[VerificationFiles.MAX + 1]);
        assertEquals("Choose a JPEG or PNG up to 3 MB. Your previous file is saved.", state().getString("message"));
        assertEquals(pan, files().getString("pan"));
        // Neither a selfie from the picker nor a passport from the camera starts any activity.
        device.chooseFile("selfie", version(), false);
        device.chooseFile("passport", version(), true);
        settle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        Scripts.ran.clear();
        // An unknown file id opens no preview dialog.
        device.previewFile("not-a-file-id");
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void licenceFrontIsKeptUntilTheBackThenBothUploadAsOne() throws Exception {
        signUp("asha@example.com");
        // A back with no saved front is refused.
        pick("licenceBack", jpeg(60, 40));
        assertEquals("Choose the front of this licence first.", state().getString("message"));
        pick("licenceFront", jpeg(60, 40));
        JSONObject state = state();
        assertEquals("Front saved on this phone. Add the back to upload both sides.", state.getString("message"));
        assertTrue(state.getJSONObject("licence").getBoolean("front"));
        // The front is kept sealed: a raw JPEG in Base64 starts with /9j/, and the stored text
        // must not.
        assertTrue(!main.rider.fox.prefs.getString("licenceFrontBox", "").startsWith("/9j/"));
        // The back completes the pair, and both sides upload under the single licence slot.
        pick("licenceBack", jpeg(60, 40));
        state = state();
        assertEquals("Both sides of your licence are uploaded.", state.getString("message"));
        assertTrue(state.getJSONObject("licence").getBoolean("both"));
        assertTrue(state.getJSONObject("application").getJSONObject("files").has("licence"));
    }

    @Test public void thePendingChoiceSurvivesRecreation() throws Exception {
        signUp("asha@example.com");
        device.chooseFile("insurance", version(), true);
        settle();
        // The capture file's name stands for the pending choice; after recreation the new activity
        // must point at the same file, or the camera's photo would not be found.
        String capture = main.files.capture.getName();
        controller.recreate();
        loaded();
        assertEquals(capture, main.files.capture.getName());
        try (FileOutputStream out = new FileOutputStream(main.files.capture)) { out.write(jpeg(32, 32)); }
        // Delivered to the recreated activity, the result still fills the insurance slot.
        main.onActivityResult(VerificationFiles.CAMERA, Activity.RESULT_OK, null);
        assertTrue(files().has("insurance"));
    }
}
