/*
 * Keeps assigned orders as JSON text, locally queued status changes, and server notices in SQLite.
 * replace refreshes the orders from the server but keeps any order that still has queued events.
 * orders overlays each order with its newest queued action, and order, tracking and queue all read
 * that merged view. queue checks the requested transition against the merged status, then stores
 * the event body sealed by fox. acknowledge removes events once the server answers. Most methods
 * synchronize on this instance, so merged reads and queued writes do not interleave.
 */
package com.briviren.rider;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable offline cache: fox seals queued events before writing them here. */
final class Store extends SQLiteOpenHelper {
  Store(Context c) { super(c, "deliveries", null, 1); }

  @Override public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE orders(id TEXT PRIMARY KEY,body TEXT NOT NULL)");
    // seq is an INTEGER PRIMARY KEY, so it grows with insertion order and marks the newest event
    // per shipment. The UNIQUE id lets acknowledge delete exactly one event.
    db.execSQL("CREATE TABLE events(seq INTEGER PRIMARY KEY,id TEXT UNIQUE,shipment TEXT,action TEXT,body TEXT)");
    db.execSQL("CREATE TABLE notices(id TEXT PRIMARY KEY,message TEXT)");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int old, int now) {}

  void clear() {
    SQLiteDatabase db = getWritableDatabase();
    for (String t : new String[] { "orders", "events", "notices" })
      db.delete(t, null, null);
  }

  synchronized void replace(JSONArray orders) throws Exception {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // Orders missing from the new list are dropped only when no queued event names them, so
      // pending local changes keep their order row.
      db.execSQL("DELETE FROM orders WHERE id NOT IN (SELECT shipment FROM events)");
      for (int i = 0; i < orders.length(); i++) {
        JSONObject o = orders.getJSONObject(i);
        // INSERT OR REPLACE overwrites the row for an existing shipment_id. The whole refresh runs
        // in one transaction, so a failure part-way, such as a missing shipment_id, leaves the old
        // orders intact.
        db.execSQL("INSERT OR REPLACE INTO orders VALUES(?,?)",
            new Object[] { o.getString("shipment_id"), o.toString() });
      }
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
  }

  /**
   * The subquery picks the action of the highest-seq event for each order. For example, an order
   * stored as "dispatched" with queued "out_for_delivery" and then "attempted" is returned with
   * status "attempted" and pending true.
   */
  synchronized JSONArray orders() throws Exception {
    JSONArray out = new JSONArray();
    try (Cursor c = getReadableDatabase().rawQuery(
        "SELECT o.body,(SELECT action FROM events WHERE shipment=o.id ORDER BY seq DESC LIMIT 1) "
      + "FROM orders o ORDER BY o.rowid",
        null)) {
      while (c.moveToNext()) {
        JSONObject o = new JSONObject(c.getString(0));
        if (!c.isNull(1)) {
          o.put("status", c.getString(1));
          o.put("pending", true);
        }
        out.put(o);
      }
    }
    return out;
  }

  synchronized JSONObject order(String id) throws Exception {
    JSONArray current = orders();
    for (int i = 0; i < current.length(); i++) {
      JSONObject order = current.getJSONObject(i);
      if (id.equals(order.optString("shipment_id"))) return order;
    }
    return null;
  }

  synchronized Set<String> tracking() {
    Set<String> ids = new HashSet<>();
    try {
      JSONArray current = orders();
      for (int i = 0; i < current.length(); i++) {
        JSONObject order = current.getJSONObject(i);
        // An order is tracked when its merged status is out_for_delivery and it is either not a
        // rider trip or its ride has started.
        if ("out_for_delivery".equals(order.optString("status"))
            && (!order.optBoolean("rider_trip") || order.optBoolean("ride_started")))
          ids.add(order.getString("shipment_id"));
      }
    } catch (Exception e) { throw new IllegalStateException(e); }
    return ids;
  }

  synchronized void queue(Fox fox, String shipment, String action, String reason,
      String recipient, String otp) throws Exception {
    JSONObject current = order(shipment);
    if (current == null) throw new Exception("Order is no longer assigned");
    String status = current.getString("status");
    boolean start = action.equals("out_for_delivery");
    // out_for_delivery is accepted only from dispatched, delayed or attempted; attempted and
    // delivered are accepted only from out_for_delivery. Any other action fails the next check.
    boolean allowed = start
        ? Arrays.asList("dispatched", "delayed", "attempted").contains(status)
        : status.equals("out_for_delivery");
    if (!allowed) throw new Exception("Refresh this order");
    if (!start && !action.equals("attempted") && !action.equals("delivered"))
      throw new Exception("Invalid update");
    if (action.equals("attempted") && reason.trim().isEmpty())
      throw new Exception("Enter a failure reason");
    // Delivery is blocked only when the order explicitly reports otp_issued as false; an absent
    // flag lets it through.
    if (action.equals("delivered") && current.optBoolean("otp_required")
        && current.has("otp_issued") && !current.optBoolean("otp_issued"))
      throw new Exception(current.optBoolean("rider_trip")
          ? "Refresh to check the customer OTP 15 minutes after ride start."
          : "Ask dispatch to issue the customer\u2019s delivery code in Foxstack.");
    // When an OTP is required it must be exactly six digits, for example "042913".
    if (action.equals("delivered") && (recipient.trim().isEmpty()
        || (current.optBoolean("otp_required") && !otp.matches("[0-9]{6}"))))
      throw new Exception("Check recipient and delivery code");
    // The same random id is stored both in the row and inside the sealed body, so the server's
    // answer can name the event to remove.
    String id = UUID.randomUUID().toString();
    JSONObject event = Fox.obj("p_event", id, "p_shipment", shipment,
        "p_action", action, "p_at", Instant.now().toString(),
        "p_reason", reason, "p_recipient", recipient, "p_otp", otp);
    getWritableDatabase().execSQL("INSERT INTO events(id,shipment,action,body) VALUES(?,?,?,?)",
        new Object[] { id, shipment, action,
            fox.seal(event.toString()) });
  }

  synchronized void acknowledge(String event, String shipment, String status, String notice)
      throws Exception {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // A notice discards every queued event for the shipment and keeps one notice per shipment,
      // with a newer notice replacing the older one.
      if (notice != null) {
        db.delete("events", "shipment=?", new String[] { shipment });
        db.execSQL("INSERT OR REPLACE INTO notices VALUES(?,?)",
            new Object[] { shipment, notice });
      } else {
        JSONObject current = null;
        try (Cursor rows = db.rawQuery("SELECT body FROM orders WHERE id=?",
            new String[] { shipment })) {
          if (rows.moveToFirst()) current = new JSONObject(rows.getString(0));
        }
        // Otherwise the confirmed status is written into the cached order and only this event is
        // deleted. Later queued events for the same shipment still override the status in orders.
        if (current != null) {
          current.put("status", status);
          db.execSQL("UPDATE orders SET body=? WHERE id=?",
              new Object[] { current.toString(), shipment });
        }
        db.delete("events", "id=?", new String[] { event });
      }
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
  }

  String notice() {
    try (Cursor c = getReadableDatabase().rawQuery(
        "SELECT group_concat(message, char(10)) FROM notices", null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  boolean pending() {
    return DatabaseUtils.queryNumEntries(getReadableDatabase(), "events") > 0;
  }
}
