/*
 * Handles push messages that announce a rider's onboarding approval or a new delivery assignment,
 * and registers this phone's push token with the backend through Fox RPCs. register runs with the
 * shared Rider at the end of Rider.sync, and it reports the outcome in r.pushStatus and in its
 * return value. onNewToken and onMessageReceived never sync directly: they only schedule the sync
 * job. Approval receipts are saved to preferences when a message arrives and are sent back to the
 * backend by the next successful register.
 */
package com.briviren.rider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.TimeUnit;

public class Push extends FirebaseMessagingService {
    static final String CHANNEL="assignments";
    static boolean register(Rider r){
        App.discover(r.ctx);
        // With no configured Firebase app, no token can be fetched, so it returns false, which
        // makes sync report failure and the caller reschedule.
        if(FirebaseApp.getApps(r.ctx).isEmpty()){r.pushStatus="Firebase setup unavailable. Registration will retry.";return false;}
        try{
            // Blocks for up to 15 seconds, so it must run off the main thread; a timeout or task
            // failure lands in the catch below.
            String token=Tasks.await(FirebaseMessaging.getInstance().getToken(),15,TimeUnit.SECONDS);
            String previous=r.fox.prefs.getString("fcm","");
            r.fox.rpc("cdb_onboard_device",Fox.obj("p_token",token));
            // The new token is registered first, and the previously stored one is removed only
            // when it exists and differs.
            if(!previous.isEmpty()&&!previous.equals(token))r.fox.rpc("cdb_onboard_device",Fox.obj("p_token",previous,"p_remove",true));
            r.fox.prefs.edit().putString("fcm",token).remove("newToken").apply();
            String receipt=r.fox.prefs.getString("approvalReceipt","");
            if(!receipt.isEmpty()){
                r.fox.rpc("cdb_onboard_received",Fox.obj("p_notice",receipt,"p_token",r.fox.prefs.getString("receiptToken",""),"p_displayed",r.fox.prefs.getBoolean("approvalDisplayed",false)));
                // The receipt is cleared only if it is still the one just sent; a message handled
                // during the RPC may have stored a newer receipt, which must survive for the next
                // registration.
                if(receipt.equals(r.fox.prefs.getString("approvalReceipt","")))r.fox.prefs.edit().remove("approvalReceipt").remove("receiptToken").remove("approvalDisplayed").apply();
            }
            r.pushStatus="Registered with Foxstack";return true;
        }catch(Exception e){
            // Restores the interrupt flag that Tasks.await consumed.
            if(e instanceof InterruptedException)Thread.currentThread().interrupt();
            r.pushStatus="Phone registration pending. It will retry automatically.";return false;
        }
    }
    @Override public void onNewToken(String token){
        Rider r=Rider.get(this);
        if(r.signed())r.schedule();
    }
    @Override public void onMessageReceived(RemoteMessage msg){
        Rider r=Rider.get(this);
        boolean onboard="briviren_rider_approved".equals(msg.getData().get("type"));
        // Ignores messages while signed out and any type other than approval or assignment.
        if(!r.signed()||(!onboard&&!"briviren_assignment".equals(msg.getData().get("type"))))return;
        // An approval is honoured only when its "actor" matches the signed-in user id.
        if(onboard&&!r.fox.prefs.getString("user","").equals(msg.getData().get("actor")))return;
        String id=msg.getData().get(onboard?"notice":"shipment_id");
        if(id==null)return;
        // commit writes synchronously so the receipt is on disk before the scheduled sync reads
        // it; approvalDisplayed is true only if this notice was already alerted earlier.
        if(onboard)r.fox.prefs.edit().putString("approvalReceipt",id).putString("receiptToken",r.fox.prefs.getString("fcm","")).putBoolean("approvalDisplayed",id.equals(r.fox.prefs.getString("lastApprovalAlert",""))).commit();
        r.schedule();
        NotificationManager n=getSystemService(NotificationManager.class);
        // Sync is scheduled before this point, so disabled notifications or a silenced channel
        // only skip the visible alert.
        if(!n.areNotificationsEnabled())return;
        n.createNotificationChannel(new NotificationChannel(CHANNEL,"Assigned deliveries",NotificationManager.IMPORTANCE_HIGH));
        if(n.getNotificationChannel(CHANNEL).getImportance()==NotificationManager.IMPORTANCE_NONE)return;
        // An approval notice that was already shown is not shown again.
        if(onboard&&id.equals(r.fox.prefs.getString("lastApprovalAlert","")))return;
        Intent open=new Intent(this,Main.class).putExtra(onboard?"notice":"shipment",id).putExtra("approval",onboard).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id's hash serves as both request code and notification id, so a repeat for the same
        // shipment replaces its entry instead of adding one.
        PendingIntent ui=PendingIntent.getActivity(this,id.hashCode(),open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        n.notify(id.hashCode(),new Notification.Builder(this,CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOnlyAlertOnce(true).setContentTitle(onboard?"Rider onboarding approved":"New Briviren delivery")
            .setContentText(onboard?"Open Briviren Rider and tap Activate when you’re ready.":"Open your assigned orders")
            .setContentIntent(ui).setAutoCancel(true).build());
        // After display, the receipt is marked as displayed and another sync is scheduled so the
        // backend learns the alert was shown.
        if(onboard){
            r.fox.prefs.edit().putString("lastApprovalAlert",id).putString("approvalReceipt",id).putString("receiptToken",r.fox.prefs.getString("fcm","")).putBoolean("approvalDisplayed",true).apply();
            r.schedule();
        }
    }
}
