/*
 * Tests for the rider app's background work, run under Robolectric: the location tracking service,
 * the sync job, push-token registration and the push message service. The backend data in fox is
 * read and changed directly. This lets a test set up an order or an application, then check what
 * the app posted to it, such as location fixes, device tokens and receipts. The app's side is
 * checked through state(), main.rider.fox.prefs and the job, notification and service shadows.
 * Each test opens with allow(true) and approved().
 */
package com.briviren.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class ServicesTest extends Harness {
    /**
     * Follows one delivery from start to end. The app posts a fix while the order is out for
     * delivery. It then posts a fix after the backend marks the order delivered. The backend's
     * cdb_mobile_location records a fix only for an order of this rider whose status is
     * out_for_delivery, and answers false otherwise. The test expects that false answer to make
     * the app reload its orders and stop tracking.
     */
    @Test public void trackingPostsFixesResyncsOnAFalseReplyAndStops() throws Exception {
        allow(true);
        approved(Fox.obj("shipment_id", "S1", "status", "out_for_delivery"));
        // Robolectric only records a started service and does not run it. This line checks that
        // approval with an out-for-delivery order asked for Tracking. The next line then builds
        // and starts that service itself.
        assertEquals(Tracking.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        ServiceController<Tracking> service = Robolectric.buildService(Tracking.class).create().startCommand(0, 1);
        assertTrue(main.rider.trackingService);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        fix.setTime(System.currentTimeMillis());
        service.get().onLocationChanged(fix);
        settle();
        // One record with p_lat 12.97 shows that the fix reached the backend while S1 was still
        // out_for_delivery.
        assertEquals(1, fox.locations.length());
        assertEquals(12.97, fox.locations.getJSONObject(0).getDouble("p_lat"), 0.001);
        service.get().onProviderDisabled(LocationManager.GPS_PROVIDER);
        assertEquals("Turn on GPS to share your location.", state().getString("message"));
        service.get().onProviderEnabled(LocationManager.GPS_PROVIDER);
        assertEquals("", state().getString("message"));
        // The status is changed in the backend's own order map, so the app learns of it only
        // through its next call.
        fox.orders.get("S1").put("status", "delivered");
        service.get().onLocationChanged(fix);
        settle();
        // Still one record, because the backend refuses a fix for a delivered order. The orders in
        // state then show delivered, which means the app reloaded after the false reply before
        // stopping itself.
        assertEquals(1, fox.locations.length());
        assertEquals("delivered", state().getJSONArray("orders").getJSONObject(0).getString("status"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * onStartJob returning true means the job finishes later, so the shadow's finished and
     * reschedule flags are read only after settle().
     */
    @Test public void syncJobAsksForARetryOnlyWhileASignedInRiderFails() throws Exception {
        allow(true);
        approved();
        SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
        assertTrue(job.onStartJob(null));
        settle();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        // With no application, the backend's application lookup fails with 404 "No rider
        // application yet.". The app shows that error with a "Foxstack: " prefix and asks the
        // scheduler to retry.
        fox.applications.clear();
        job.onStartJob(null);
        settle();
        assertTrue(shadowOf(job).getIsRescheduleNeeded());
        assertEquals("Foxstack: No rider application yet.", state().getString("message"));
    }

    /**
     * The backend is given an extra "old-token", and the app's saved token is rewritten to match
     * it. The app's prefs also gain a pending approval receipt N1 marked as displayed.
     * checkDelivery is expected to swap the old token for the current one, send the receipt and
     * then forget it.
     */
    @Test public void registerReplacesAnOldTokenAndSendsTheApprovalReceipt() throws Exception {
        allow(true);
        approved();
        String token = main.rider.fox.prefs.getString("fcm", "");
        fox.pushTokens.get(user).add("old-token");
        main.rider.fox.prefs.edit().putString("fcm", "old-token").putString("approvalReceipt", "N1").putBoolean("approvalDisplayed", true).commit();
        device.checkDelivery();
        assertEquals("Registered with Foxstack", state().getString("pushStatus"));
        // cdb_onboard_device keeps tokens in a set per user, adding or removing one per call.
        // Ending with exactly {token} means "old-token" was removed and the current token was
        // added.
        assertEquals(java.util.Set.of(token), fox.pushTokens.get(user));
        assertEquals("N1", fox.receipts.getJSONObject(0).getString("p_notice"));
        assertTrue(fox.receipts.getJSONObject(0).getBoolean("p_displayed"));
        assertFalse(main.rider.fox.prefs.contains("approvalReceipt"));
    }

    /**
     * Builds a message from alternating key and value strings. For example, ("type", "promotion",
     * "shipment_id", "S1") gives two data entries. An odd count throws on the last key.
     */
    static RemoteMessage message(String... pairs) {
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(data);
    }

    /**
     * Checks which pushes schedule sync job 451 and which post a notification. An approval meant
     * for another actor and an unknown type do neither. An assignment does both. An approval for
     * this user saves its notice as the pending receipt and posts its own notification.
     */
    @Test public void pushMessagesScheduleASyncAndNotify() throws Exception {
        allow(true);
        approved();
        JobScheduler jobs = main.getSystemService(JobScheduler.class);
        NotificationManager notices = main.getSystemService(NotificationManager.class);
        Push push = Robolectric.buildService(Push.class).create().get();
        // Clearing pending jobs before each step makes the following getPendingJob check show only
        // what that single call scheduled.
        jobs.cancelAll();
        push.onNewToken("new-token");
        assertNotNull(jobs.getPendingJob(451));
        jobs.cancelAll();
        push.onMessageReceived(message("type", "briviren_rider_approved", "actor", "someone-else", "notice", "N1"));
        push.onMessageReceived(message("type", "promotion", "shipment_id", "S1"));
        assertNull(jobs.getPendingJob(451));
        assertEquals(0, shadowOf(notices).getAllNotifications().size());
        push.onMessageReceived(message("type", "briviren_assignment", "shipment_id", "S1"));
        assertNotNull(jobs.getPendingJob(451));
        Notification shown = shadowOf(notices).getAllNotifications().get(0);
        assertEquals(Push.CHANNEL, shown.getChannelId());
        assertEquals("S1", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("shipment"));
        push.onMessageReceived(message("type", "briviren_rider_approved", "actor", user, "notice", "N2"));
        assertEquals("N2", main.rider.fox.prefs.getString("approvalReceipt", ""));
        // The approval notification is looked up by the notice's hashCode, and its intent must
        // carry approval=true.
        assertTrue(shadowOf(shadowOf(notices).getNotification("N2".hashCode()).contentIntent).getSavedIntent().getBooleanExtra("approval", false));
        // Delivering the assignment notification's saved intent to the running activity should
        // make it target shipment S1.
        controller.newIntent(shadowOf(shadowOf(notices).getNotification("S1".hashCode()).contentIntent).getSavedIntent());
        assertEquals("S1", state().getString("target"));
    }
}
