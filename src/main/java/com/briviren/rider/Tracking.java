/*
 * Keeps a foreground service alive while any shipment is eligible for tracking. It takes GPS fixes
 * and posts each one to cdb_mobile_location for every eligible shipment. onStartCommand posts the
 * ongoing notification first, then stops at once if the rider is signed out or nothing is
 * trackable. Otherwise it requests updates and sets rider.trackingService. An UPDATE broadcast
 * repeats the eligibility check and stops the service when it fails. onDestroy unregisters the
 * receiver, removes updates and clears the flag. Sends run on rider.io, and the sending flag
 * allows only one send batch at a time.
 */
package com.briviren.rider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import java.time.Instant;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Exits when tracking is no longer eligible or permission is unavailable. */
public class Tracking extends Service implements LocationListener {
  Rider rider; LocationManager gps;
  /**
   * True from the moment a fix is accepted until its send loop ends in finally. Fixes that arrive
   * in between are dropped, not queued.
   */
  final AtomicBoolean sending = new AtomicBoolean();
  final BroadcastReceiver updates = new BroadcastReceiver() {
    @Override public void onReceive(Context ignored, Intent intent) {
      if (!rider.signed() || rider.store.tracking().isEmpty()) stopSelf();
    }
  };

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    rider = Rider.get(this);
    gps = getSystemService(LocationManager.class);
    // Not exported, so only broadcasts sent from within the app reach this receiver.
    IntentFilter update = new IntentFilter("com.briviren.rider.UPDATE");
    ContextCompat.registerReceiver(this, updates, update,
        ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel("active_delivery", "Active delivery location",
            NotificationManager.IMPORTANCE_LOW));
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, Main.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    startForeground(461, new Notification.Builder(this, "active_delivery")
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("Briviren Rider \u00b7 delivery tracking")
        .setContentText("Sharing location for your active deliveries")
        .setOngoing(true).setContentIntent(open).build());
    if (!rider.signed() || rider.store.tracking().isEmpty()) {
      stopSelf(); return START_NOT_STICKY;
    }
    try {
      // The SecurityException, like any runtime failure from requestLocationUpdates, lands in the
      // catch below, which reports the problem and stops the service.
      if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
          != PackageManager.PERMISSION_GRANTED)
        throw new SecurityException("Location permission required");
      // Asks for a fix at most every 15,000 ms, and only after at least 5 metres of movement.
      gps.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15_000, 5, this);
      rider.trackingService = true; rider.changed();
      return START_STICKY;
    } catch (RuntimeException e) {
      rider.message = "Location unavailable. Check GPS and location permission.";
      rider.changed(); stopSelf(); return START_NOT_STICKY;
    }
  }

  @Override public void onLocationChanged(Location location) {
    // This set is a snapshot. Each shipment is checked again against a fresh tracking() before
    // sending, so a shipment that leaves out_for_delivery during a resync earlier in the loop is
    // skipped.
    Set<String> active = rider.store.tracking();
    if (active.isEmpty()) { stopSelf(); return; }
    // Skip fixes that arrive while an earlier one is still being sent.
    if (!sending.compareAndSet(false, true)) return;
    rider.io.execute(() -> {
      try {
        for (String shipment : active) {
          if (!rider.signed() || !rider.store.tracking().contains(shipment)) continue;
          Object applied = rider.fox.rpc("cdb_mobile_location", Fox.obj(
              "p_shipment", shipment,
              "p_at", Instant.ofEpochMilli(location.getTime()).toString(),
              "p_lat", location.getLatitude(), "p_lng", location.getLongitude(),
              "p_accuracy", location.getAccuracy()));
          // A false result triggers a resync.
          if (Boolean.FALSE.equals(applied)) rider.sync();
        }
      } catch (Exception ignored) {
        // Any failure ends the loop, so the remaining shipments in this batch are not sent for
        // this fix.
        rider.message = "Location update pending. Check your connection.";
        rider.changed();
      } finally { sending.set(false); }
    });
  }
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
  @Override public void onProviderDisabled(String provider) {
    rider.message = "Turn on GPS to share your location."; rider.changed();
  }
  /**
   * Clears whatever message is showing, not only the GPS warning.
   */
  @Override public void onProviderEnabled(String provider) { rider.message = ""; rider.changed(); }
  @Override public void onDestroy() {
    unregisterReceiver(updates); gps.removeUpdates(this);
    rider.trackingService = false; rider.changed(); super.onDestroy();
  }
}
