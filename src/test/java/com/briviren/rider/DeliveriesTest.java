/*
 * Drives the rider's delivery flows through the page bridge against the Foxstack instance the
 * harness starts: syncing queued status events, a session ending mid-upload, syncing offline,
 * pickup permissions, trip codes, the update rules, and the payout and intent actions. Most tests
 * first build an approved rider with orders through approved(), then call Device methods and read
 * back either what Main draws, through state(), or what the server holds in fox.orders. Queued
 * events live in main.rider.store, and state() settles background work before it renders, so
 * server-side reads that follow it see the finished sync.
 */
package com.briviren.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DeliveriesTest extends Harness {
    /**
     * Builds a dispatch order with the given id and status and a fee of 40, the amount the wallet
     * balance reaches once the first test delivers it.
     */
    static JSONObject order(String id, String status) throws Exception {
        return Fox.obj("shipment_id", id, "status", status, "customer", "Ravi", "phone", "+919800000009", "address", "1 MG Road", "fee", 40);
    }

    /**
     * Scans the orders Main currently draws for this shipment_id; null means the order is not
     * shown, which is how a declined order is checked as dropped.
     */
    JSONObject shown(String id) throws Exception {
        JSONArray orders = state().getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) if (orders.getJSONObject(i).getString("shipment_id").equals(id)) return orders.getJSONObject(i);
        return null;
    }

    @Test public void syncSendsQueuedEventsOldestFirstAndShowsDeclinedOnesAsNotices() throws Exception {
        JSONObject state = approved(order("S1", "dispatched"), order("S2", "dispatched"));
        assertEquals("Asha", state.getJSONObject("profile").getString("name"));
        assertEquals(0, state.getJSONObject("wallet").getInt("balance"));
        assertEquals(2, state.getJSONArray("orders").length());
        // Two events for one order, queued oldest first; the server ending at delivered shows both
        // were sent and accepted in that order.
        main.rider.store.queue(main.rider.fox, "S1", "out_for_delivery", "", "", "");
        main.rider.store.queue(main.rider.fox, "S1", "delivered", "", "Ravi", "");
        // Reassigning S2 at the server after its event is queued makes the upload of that event
        // get declined, which the sync must turn into a notice while dropping S2 from the drawn
        // orders.
        fox.orders.get("S2").put("rider", "someone-else");
        main.rider.store.queue(main.rider.fox, "S2", "out_for_delivery", "", "", "");
        device.checkDelivery();
        state = state();
        assertEquals("delivered", fox.orders.get("S1").getString("status"));
        // The balance goes from 0 to 40, the fee of the one delivered order.
        assertEquals(40, state.getJSONObject("wallet").getInt("balance"));
        assertEquals("This order is no longer assigned to you.", state.getString("notice"));
        assertNull(shown("S2"));
        device.dismiss();
        // optString gives an empty string for a missing key, so this holds whether dismiss empties
        // the notice or removes it.
        assertEquals("", state().optString("notice"));
        // Suspending the application at the server makes the next sync draw no orders at all, even
        // though S1 is still assigned.
        fox.applications.get(user).put("suspended", true);
        device.checkDelivery();
        assertEquals(0, state().getJSONArray("orders").length());
    }

    @Test public void aRefreshRefusedWhileEventsUploadKeepsThemForTheSameRider() throws Exception {
        approved(order("S1", "dispatched"));
        main.rider.store.queue(main.rider.fox, "S1", "out_for_delivery", "", "", "");
        Fox app = main.rider.fox;
        // Seeds a placeholder profile so the profile the sync saves later is a change the listener
        // below gets to see.
        app.prefs.edit().putString("profile", "{}").commit();
        // The session ends once the profile is saved, just before the queued event is sent.
        SharedPreferences.OnSharedPreferenceChangeListener expire = (prefs, key) -> {
            // Runs once only: after the first run the server's refresh tokens are empty, so later
            // profile writes pass through untouched, as do writes of any other key.
            if (!"profile".equals(key) || fox.refreshTokens.isEmpty()) return;
            fox.refreshTokens.clear();
            // An expires_at of 0 makes Fox.accessToken() treat the session as expiring and ask for
            // a refresh, which the server now refuses because its refresh tokens were cleared.
            try { app.save(app.session().put("expires_at", 0)); } catch (Exception e) { throw new RuntimeException(e); }
        };
        app.prefs.registerOnSharedPreferenceChangeListener(expire);
        // sync() reports failure, yet the queued event stays pending and the server order stays
        // dispatched, so the update waits for the same rider to sign in again.
        assertFalse(main.rider.sync());
        assertEquals("Session expired. Sign in to sync saved updates.", main.rider.message);
        assertTrue(main.rider.store.pending());
        assertEquals("dispatched", fox.orders.get("S1").getString("status"));
        // Removed so the listener, which holds this Fox, fires in no later preference writes.
        app.prefs.unregisterOnSharedPreferenceChangeListener(expire);
    }

    @Test public void anOrderWithQueuedEventsIsKeptAndOfflineSyncSaysSo() throws Exception {
        approved(order("S1", "dispatched"));
        main.rider.store.queue(main.rider.fox, "S1", "out_for_delivery", "", "", "");
        // The configured address is kept to be restored in finally, because the system property is
        // shared by every later test.
        String address = System.getProperty("foxstack.base");
        // Port 9 on loopback gives a connection failure; Fox reads foxstack.base when it is built,
        // so the singleton is cleared and the activity rebuilt before the sync uses this address.
        System.setProperty("foxstack.base", "https://127.0.0.1:9");
        try {
            Rider.singleton = null;
            controller.pause().stop().destroy();
            controller = org.robolectric.Robolectric.buildActivity(Main.class).setup();
            loaded();
            device.checkDelivery();
            JSONObject state = state();
            assertEquals("Connection unavailable. Showing saved orders.", state.getString("message"));
            // The saved order is still drawn and marked pending, since its queued event was never
            // sent.
            assertTrue(state.getJSONArray("orders").getJSONObject(0).getBoolean("pending"));
        } finally { System.setProperty("foxstack.base", address); }
    }

    @Test public void pickupAsksForPermissionsThenQueuesAndSyncs() throws Exception {
        approved(order("S1", "dispatched"), order("S2", "dispatched"));
        // Notifications are granted but location is not, so the first pickup has to ask for
        // permissions.
        allow(false);
        device.pickup("S1");
        settle();
        // The request goes out under code 445; answering it with empty result arrays counts as a
        // refusal, as the message below shows.
        assertEquals(445, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(445, new String[0], new int[0]);
        assertEquals("Allow precise location and notifications to track a delivery.", state().getString("message"));
        allow(true);
        // With location granted, the second pickup queues out_for_delivery and syncs it, so both
        // the server and the drawn order change and the Tracking service is started.
        device.pickup("S2");
        settle();
        assertEquals("out_for_delivery", fox.orders.get("S2").getString("status"));
        assertEquals("out_for_delivery", shown("S2").getString("status"));
        assertEquals(Tracking.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test public void startRideChecksTheTripCode() throws Exception {
        approved(order("T1", "dispatched").put("rider_trip", true).put("trip_code", "123456"));
        allow(true);
        // A five-digit code and a wrong six-digit code are both refused; the message checked is
        // the one left by the wrong code, the later call.
        device.startRide("T1", "12345");
        device.startRide("T1", "654321");
        assertEquals("Wrong trip code.", state().getString("message"));
        device.startRide("T1", "123456");
        JSONObject trip = shown("T1");
        assertEquals("out_for_delivery", trip.getString("status"));
        assertTrue(trip.getBoolean("ride_started"));
    }

    @Test public void updatesFollowTheQueueRules() throws Exception {
        approved(order("S1", "out_for_delivery").put("otp_required", true).put("otp_issued", true).put("otp", "482913"),
            order("S2", "out_for_delivery").put("otp_required", true).put("otp_issued", false),
            order("T1", "out_for_delivery").put("otp_required", true).put("otp_issued", false).put("rider_trip", true).put("ride_started", true),
            order("S3", "dispatched"));
        // Each row holds order, new status, failure reason, recipient, delivery code and the
        // message the refused update must show: a reason of one space counts as none, a missing
        // recipient or five-digit code fails the check, S3 is still dispatched, S2 and T1 have no
        // issued OTP with a rider trip getting its own wait message, and S9 is not assigned.
        String[][] refused = {{"S1", "attempted", " ", "", "", "Enter a failure reason"}, {"S1", "delivered", "", "", "482913", "Check recipient and delivery code"},
            {"S1", "delivered", "", "Ravi", "48291", "Check recipient and delivery code"}, {"S3", "delivered", "", "Ravi", "", "Refresh this order"},
            {"S2", "delivered", "", "Ravi", "482913", "Ask dispatch to issue the customer\u2019s delivery code in Foxstack."},
            {"T1", "delivered", "", "Ravi", "482913", "Refresh to check the customer OTP 15 minutes after ride start."}, {"S9", "attempted", "x", "", "", "Order is no longer assigned"}};
        for (String[] r : refused) {
            device.update(r[0], r[1], r[2], r[3], r[4]);
            assertEquals(r[5], state().getString("message"));
        }
        // A well-formed but wrong code passes the local checks and is refused as a notice rather
        // than a message.
        device.update("S1", "delivered", "", "Ravi", "111111");
        assertEquals("Wrong delivery code.", state().getString("notice"));
        device.update("S1", "delivered", "", "Ravi", "482913");
        settle();
        assertEquals("delivered", fox.orders.get("S1").getString("status"));
        // S3 takes the allowed path: out for delivery first, then attempted with a reason.
        device.update("S3", "out_for_delivery", "", "", "");
        device.update("S3", "attempted", "Door locked", "", "");
        settle();
        assertEquals("attempted", fox.orders.get("S3").getString("status"));
    }

    @Test public void walletPayoutAndTheIntents() throws Exception {
        approved();
        device.setPayout("UPI", "asha@okbank", "", "");
        JSONObject state = state();
        assertEquals("Payout destination saved.", state.getString("message"));
        assertEquals("asha@okbank", state.getJSONObject("wallet").getJSONObject("payout").getString("vpa"));
        device.setPayout("IMPS", "123456789012", "HDFC0001234", "Asha R");
        assertEquals("IMPS", state().getJSONObject("wallet").getJSONObject("payout").getString("kind"));
        // A UPI ID without an at sign is refused before anything is saved.
        device.setPayout("UPI", "no-at-sign", "", "");
        assertEquals("Enter a valid UPI ID.", state().getString("message"));
        device.call("+919800000009");
        device.maps("1 MG Road");
        device.support();
        device.settings();
        settle();
        // Started activities are read back in reverse of the calls: settings first, then maps and
        // support as VIEW, then the dial.
        String[] actions = {android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_DIAL};
        for (String action : actions) assertEquals(action, shadowOf(main).getNextStartedActivity().getAction());
        // With activity checking on, an intent no installed activity can handle fails, so maps now
        // reports that no app can open it.
        shadowOf(main.getApplication()).checkActivities(true);
        device.maps("1 MG Road");
        assertEquals("No compatible app installed.", state().getString("message"));
    }
}
