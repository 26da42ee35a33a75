/*
 * Sign-in tests that drive device.startCode, verifyCode, resendCode and cancelCode against the
 * backend's signInMail function. Each one-time code is read back from fox.outbox, where the
 * backend records the last code sent to each contact. The tests cover sign-up and phone sign-in,
 * the backend's refusal reasons, wrong and expired codes, resends under cooldown, session refresh
 * and loss, password changes and logout. Results are checked in state(), the backend's maps and
 * the app's prefs.
 */
package com.briviren.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SignInTest extends Harness {
    /**
     * After sign-up, the first sync is expected to have joined. cdb_onboard_join creates an
     * application with status draft, and the app's application id must equal the backend's single
     * one.
     */
    @Test public void signUpWithACodeSignsInAndTheFirstSyncJoins() throws Exception {
        JSONObject state = signUp("asha@example.com");
        assertTrue(state.getBoolean("signed"));
        assertFalse(state.getBoolean("joinPending"));
        assertEquals("email", state.getString("verifiedChannel"));
        assertEquals("draft", state.getJSONObject("application").getString("status"));
        assertEquals(state.getJSONObject("application").getString("id"), fox.applications.values().iterator().next().getString("id"));
        assertEquals("Registered with Foxstack", state.getString("pushStatus"));
    }

    @Test public void signInWithPhoneAndPassword() throws Exception {
        fox.users.put("u1", user("u1", "", "+919800000001", "password1"));
        // The phone is padded with spaces, yet delivery goes to "+919800000001". This shows the
        // app trims it before the backend sends the code over the whatsapp channel.
        device.startCode("", " +919800000001 ", "password1", false);
        settle();
        assertEquals("+919800000001", state().getJSONObject("otp").getJSONObject("delivery").getJSONObject("whatsapp").getString("to"));
        device.verifyCode(fox.outbox.get("+919800000001"));
        assertTrue(state().getBoolean("signed"));
    }

    /**
     * Each case is {contact, sign-up flag, password, expected authRecovery}. The backend refuses
     * them in turn: existing_account (sign-up for a known email), signup_required (unknown email),
     * invalid_credentials (wrong password) and password_required (empty password). The app maps
     * the first to "signin", the second to "signup", and the last two to "signin".
     */
    @Test public void refusalsAtVerifySetAuthRecoveryAndDropTheCode() throws Exception {
        fox.users.put("u1", user("u1", "old@example.com", "", "password1"));
        String[][] cases = {{"old@example.com", "true", "password1", "signin"}, {"new@example.com", "false", "password1", "signup"},
            {"old@example.com", "false", "wrongpass", "signin"}, {"old@example.com", "false", "", "signin"}};
        for (String[] c : cases) {
            device.startCode(c[0], "", c[2], Boolean.parseBoolean(c[1]));
            settle();
            device.verifyCode(fox.outbox.get(c[0]));
            JSONObject state = state();
            // The case's own strings are joined into the assertion message, so a failure names the
            // case that broke.
            assertEquals(c[0] + c[1] + c[2], c[3], state.getString("authRecovery"));
            // The backend deletes the pending code before checking purpose and password. The app
            // must therefore drop its otp too, since the code can't be verified again.
            assertFalse(state.has("otp"));
            assertFalse(state.getBoolean("signed"));
        }
    }

    @Test public void wrongExpiredAndCancelledCodes() throws Exception {
        device.startCode("asha@example.com", "", "password1", true);
        settle();
        // Picks a code that surely differs from the delivered one. A wrong code under the fifth
        // attempt keeps the pending code, so otp stays.
        device.verifyCode("000000".equals(fox.outbox.get("asha@example.com")) ? "111111" : "000000");
        JSONObject state = state();
        assertEquals("Wrong code. Try again.", state.getString("message"));
        assertTrue(state.has("otp"));
        device.cancelCode();
        assertFalse(state().has("otp"));
        // With 0 seconds, a code expires at the very millisecond it is made. Any later verify
        // finds expires < now, and the backend answers 410 with reason expired.
        fox.codeSeconds = 0;
        device.startCode("asha@example.com", "", "password1", true);
        settle();
        device.verifyCode(fox.outbox.get("asha@example.com"));
        state = state();
        assertEquals("This code has expired. Start again.", state.getString("message"));
        assertFalse(state.getBoolean("signed"));
    }

    /**
     * Email and WhatsApp are both given, so the first code goes to both. An email resend straight
     * away falls inside the 30-second cooldown and is refused with 429 too_soon. Once the cooldown
     * is 0, the WhatsApp resend succeeds. "sms" tests a channel the app doesn't know.
     */
    @Test public void resendByEmailAndWhatsAppWithCooldowns() throws Exception {
        device.startCode("asha@example.com", "+919800000002", "password1", true);
        settle();
        String first = fox.outbox.get("asha@example.com");
        long emailAfter = state().getJSONObject("otp").getLong("emailAfter");
        device.resendCode("email");
        JSONObject otp = state().getJSONObject("otp");
        assertEquals("Wait before asking for another code.", state().getString("message"));
        // retry_after is rounded up to whole seconds, as in (29,400 + 999) / 1000 = 30. The 1000
        // ms of slack allows for that rounding when the app recomputes emailAfter.
        assertTrue(otp.getLong("emailAfter") >= emailAfter - 1000);
        fox.cooldownSeconds = 0;
        fox.outbox.clear();
        device.resendCode("whatsapp");
        otp = state().getJSONObject("otp");
        assertEquals("+919800000002", otp.getJSONObject("delivery").getJSONObject("whatsapp").getString("to"));
        // A resend goes out with the pending code, not a new one, so the WhatsApp number receives
        // the first code.
        assertEquals(first, fox.outbox.get("+919800000002"));
        assertEquals("", state().getString("message"));
        device.resendCode("sms");
        // The backend never sends this text; for "sms" it would answer "No contact for that
        // channel.". So this refusal comes from the app itself.
        assertEquals("Unknown delivery channel.", state().getString("message"));
    }

    @Test public void authCallbackLinkAsksForAFreshCode() throws Exception {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.briviren.rider://auth/callback")));
        assertEquals("Open Rider and request a sign-in code.", state().getString("message"));
    }

    /**
     * Setting every session's expiry to 0 makes the backend answer 401 to the next authorised
     * call. The app must refresh through /auth/v1/token and stay signed in with no message.
     */
    @Test public void anExpiredAccessTokenIsRefreshed() throws Exception {
        fox.accessSeconds = 30;
        signUp("asha@example.com");
        for (JSONObject s : fox.sessions.values()) s.put("expires", 0);
        device.checkDelivery();
        JSONObject state = state();
        assertTrue(state.getBoolean("signed"));
        assertEquals("", state.getString("message"));
    }

    /**
     * Clearing refreshTokens makes /auth/v1/token fail with 400. The app must sign out but keep
     * the pickup it queued, so it can sync once the rider signs in again.
     */
    @Test public void anUnknownRefreshTokenEndsTheSessionAndKeepsQueuedEvents() throws Exception {
        signUp("asha@example.com");
        queueDispatchedPickup();
        fox.refreshTokens.clear();
        // The saved session is resealed with expires_at 0, so the app treats its access token as
        // expired and must use the refresh token.
        main.rider.fox.prefs.edit().putString("session", main.rider.fox.seal(main.rider.fox.session().put("expires_at", 0).toString())).commit();
        device.checkDelivery();
        JSONObject state = state();
        assertEquals("Session expired. Sign in to sync saved updates.", state.getString("message"));
        assertFalse(state.getBoolean("signed"));
        assertTrue(main.rider.store.pending());
    }

    /**
     * "short" has 5 characters. The expected text differs from the backend's own 422 message, so
     * the app refuses it before calling. "longer-password" has 15 characters and is stored on the
     * backend's user.
     */
    @Test public void setPasswordNeedsEightCharacters() throws Exception {
        signUp("asha@example.com");
        device.setPassword("short");
        assertEquals("Use at least 8 characters for your new password.", state().getString("message"));
        device.setPassword("longer-password");
        assertEquals("Password saved. You can now sign in with your email and password.", state().getString("message"));
        assertEquals("longer-password", fox.users.values().iterator().next().getString("password"));
    }

    /**
     * Logout is refused while the store still holds a queued update. After store.clear(), logout
     * must remove the device's push token from the backend set, which held one token after
     * sign-up. It must also remove the saved user.
     */
    @Test public void logoutIsRefusedWhileUpdatesArePendingThenClearsEverything() throws Exception {
        signUp("asha@example.com");
        String user = fox.users.keySet().iterator().next();
        assertEquals(1, fox.pushTokens.get(user).size());
        queueDispatchedPickup();
        device.logout();
        assertEquals("Finish active deliveries and sync updates before signing out.", state().getString("message"));
        main.rider.store.clear();
        device.logout();
        JSONObject state = state();
        assertFalse(state.getBoolean("signed"));
        assertTrue(fox.pushTokens.get(user).isEmpty());
        assertFalse(main.rider.fox.prefs.contains("user"));
    }

    /**
     * Stores S1 as dispatched, a status from which the backend allows out_for_delivery, and queues
     * that pickup. The store is then pending until it syncs or is cleared.
     */
    void queueDispatchedPickup() throws Exception {
        main.rider.store.replace(new JSONArray().put(Fox.obj("shipment_id", "S1", "status", "dispatched")));
        main.rider.store.queue(main.rider.fox, "S1", "out_for_delivery", "", "", "");
    }

    /**
     * Builds a backend user record. An empty email or phone never matches a code, because signIn
     * compares only non-empty contacts.
     */
    static JSONObject user(String id, String email, String phone, String password) throws Exception {
        return Fox.obj("id", id, "email", email, "phone", phone, "password", password);
    }
}
