/*
 * Drives the rider application through Device.onboarding and the local draft calls: saving fields
 * under version checks, beginning, notices, duty on and off, submitting with the agreement, bank
 * checks, SMS and WhatsApp verification, sealed drafts and the approval link. The app field holds
 * the application as last drawn, so each onboard call sends its version and then replaces app with
 * the new state. Each operation must also end with the page callback window.obDone carrying the
 * expected outcome.
 */
package com.briviren.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

public class OnboardingTest extends Harness {
    /**
     * The application from the last drawn state; the next operation sends its version, and a test
     * edits it to send a stale one.
     */
    JSONObject app;

    /** Runs one application operation as the page does and checks its window.obDone. */
    String onboard(String operation, String json, boolean ok) throws Exception {
        Scripts.ran.clear();
        // 3 is passed as the step, which the first save checks comes back as the application's
        // step.
        device.onboarding(operation, app.getInt("version"), json, 3);
        JSONObject state = state();
        // The callback is checked even when the message is empty, since success shows no text.
        assertTrue(operation, Scripts.ran.contains("window.obDone(" + ok + ")"));
        app = state.getJSONObject("application");
        return state.getString("message");
    }

    @Test public void saveBeginSeenDutyAndSubmit() throws Exception {
        app = signUp("asha@example.com").getJSONObject("application");
        int version = app.getInt("version");
        assertEquals("", onboard("save", "{\"name\":\"Asha\"}", true));
        assertEquals("Asha", app.getJSONObject("fields").getString("name"));
        assertEquals(3, app.getInt("step"));
        assertEquals(version + 1, app.getInt("version"));
        // Sending the old version again makes the save conflict and fail.
        app.put("version", version);
        assertEquals("Your application changed. Refresh and try again.", onboard("save", "{\"name\":\"Old\"}", false));
        // Set back to the current version so the following operations succeed.
        app.put("version", version + 1);
        onboard("begin", "{}", true);
        assertEquals("in_progress", app.getString("status"));
        fox.applications.values().iterator().next().put("notice", "Bring your PAN card.");
        device.checkDelivery();
        assertEquals("Bring your PAN card.", state().getJSONObject("application").getString("notice"));
        onboard("seen", "{}", true);
        assertEquals("", app.getString("notice"));
        onboard("activate", "{}", true);
        assertTrue(app.getBoolean("duty"));
        onboard("deactivate", "{}", true);
        assertEquals(false, app.getBoolean("duty"));
        assertEquals("Accept the rider agreement to submit.", onboard("submit", "{\"agreement\":\"\"}", false));
        onboard("submit", "{\"agreement\":\"rider-agreement-v2\"}", true);
        assertEquals("submitted", app.getString("status"));
        assertEquals("Unknown application action.", onboard("fly", "{}", false));
    }

    @Test public void bankSmsAndAlternateContact() throws Exception {
        app = signUp("asha@example.com").getJSONObject("application");
        // Invalid bank details still end with obDone(true), but the message reports the failed
        // verification.
        assertEquals("Verification failed. Check your details and try again.", onboard("bank", "{\"account\":\"12\",\"ifsc\":\"X\",\"holder\":\"Asha\"}", true));
        assertEquals("", onboard("bank", "{\"account\":\"123456789012\",\"ifsc\":\"HDFC0001234\",\"holder\":\"Asha\"}", true));
        assertTrue(app.getJSONObject("fields").getBoolean("bankVerified"));
        onboard("save", "{\"mobile\":\"+919800000003\",\"whatsapp\":\"+919800000004\"}", true);
        assertEquals("Check your phone for the SMS code.", onboard("sms", "{}", true));
        // After SMS verification the stored sealed session text is rewritten, so it differs from
        // this copy.
        String before = main.rider.fox.prefs.getString("session", "");
        assertEquals("Verification updated.", onboard("smsVerify", "{\"code\":\"" + fox.outbox.get("+919800000003") + "\"}", true));
        assertTrue(app.getJSONObject("fields").getBoolean("mobileVerified"));
        assertTrue(!before.equals(main.rider.fox.prefs.getString("session", "")));
        assertEquals("Check your email or WhatsApp for the same code.", onboard("wa", "{}", true));
        assertEquals("Check WhatsApp for the code.", onboard("waResend", "{}", true));
        assertEquals("Check your email for the code.", onboard("waEmail", "{}", true));
        // A wrong code fails the operation.
        assertEquals("Wrong code. Try again.", onboard("waVerify", "{\"code\":\"x\"}", false));
        assertEquals("WhatsApp number verified.", onboard("waVerify", "{\"code\":\"" + fox.outbox.get("+919800000004") + "\"}", true));
    }

    @Test public void localDraftsAreSealedUnderTheirApplication() throws Exception {
        String id = signUp("asha@example.com").getJSONObject("application").getString("id");
        device.localDraft("write", id, "{\"name\":\"Draft\"}");
        assertEquals("{\"name\":\"Draft\"}", device.localDraft("read", id, ""));
        // The draft is sealed, so its text never appears in the preferences.
        assertTrue(!main.rider.fox.prefs.getString("draft-" + id, "").contains("Draft"));
        // An id with no draft reads as an empty object.
        assertEquals("{}", device.localDraft("read", "another", ""));
        main.rider.fox.prefs.edit().remove("profile").commit();
        // Once the profile is removed, even the saved draft reads as an empty object.
        assertEquals("{}", device.localDraft("read", id, ""));
    }

    @Test public void theApprovalLinkGoesHomeAndSyncs() throws Exception {
        signUp("asha@example.com");
        fox.applications.values().iterator().next().put("status", "approved");
        Scripts.ran.clear();
        // The link arrives as a new intent, which syncs the approved status and sends the page
        // home.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.briviren.rider://onboarding/approved")));
        assertEquals("approved", state().getJSONObject("application").getString("status"));
        assertTrue(Scripts.ran.contains("window.home()"));
    }
}
