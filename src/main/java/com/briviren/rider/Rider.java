/*
 * Keeps the rider's sign-in, onboarding, orders and wallet state in one process-wide object shared
 * by the push service, sync job and UI. Sign-in takes two steps: startCode asks the backend for a
 * one-time code and stores a sealed verifier, then codeAction verifies or resends and
 * startRiderSession saves the session. sync pulls onboarding status, uploads queued delivery
 * events oldest first, replaces the order list, refreshes the wallet and finally registers push,
 * and a failure leaves a message and schedules a retry job. The UI is told of changes by a
 * package-local UPDATE broadcast and reads everything through state().
 */
package com.briviren.rider;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class Rider {
    static Rider singleton; final Context ctx; final Fox fox; final Store store;
    volatile boolean trackingService; volatile boolean pendingWelcomeBonus;
    /**
     * User-facing texts returned through state(); authRecovery is "signin", "signup" or empty.
     */
    volatile String message="",authRecovery="",pushStatus="Checking phone registration…";
    /**
     * Lazily creates the single instance on the application context under a lock, turning
     * construction failures into an unchecked IllegalStateException.
     */
    static synchronized Rider get(Context c){if(singleton==null)try{singleton=new Rider(c.getApplicationContext());}catch(Exception e){throw new IllegalStateException(e);}return singleton;}
    Rider(Context c)throws Exception{ctx=c;fox=new Fox(c);store=new Store(c);}
    /**
     * Being signed in means a stored profile; sync removes it on session expiry, which keeps user
     * and queued events but makes this false.
     */
    boolean signed(){return fox.prefs.contains("profile");}
    void changed(){ctx.sendBroadcast(new Intent("com.briviren.rider.UPDATE").setPackage(ctx.getPackageName()));}
    void setPassword(String password)throws Exception{
        if(!signed())throw new Exception("Sign in to set your password.");
        validateNewPassword(password);
        fox.request("PUT","/auth/v1/user",Fox.obj("password",password),fox.accessToken());
        message="Password saved. You can now sign in with your email and password.";
    }
    private void validateNewPassword(String password)throws Exception{
        if(password.length()<8)throw new Exception("Use at least 8 characters for your new password.");
    }
    /**
     * Starts a one-time-code flow, storing a sealed secret and a plain view that codeView,
     * cancelCode and codeAction use later.
     */
    void startCode(String email,String phone,String password,boolean signup)throws Exception{
        authRecovery="";
        if(signup)validateNewPassword(password);
        // 32 random bytes encoded URL-safe without padding give a 43-character verifier, sent now
        // and kept sealed for the verify step.
        byte[] entropy=new byte[32];new SecureRandom().nextBytes(entropy);
        String verifier=Base64.encodeToString(entropy,Base64.URL_SAFE|Base64.NO_WRAP|Base64.NO_PADDING);
        long now=System.currentTimeMillis();
        // Because ^ binds tighter than &&, a channel is chosen only for signup with exactly one
        // contact: email only gives "email", phone only gives "whatsapp", and anything else uses
        // the generic start.
        String channel=signup&&email.isEmpty()^phone.isEmpty()?phone.isEmpty()?"email":"whatsapp":"";
        JSONObject body=channel.isEmpty()
            ?Fox.obj("action","start","purpose",signup?"signup":"login","email",email,"phone",phone)
            :Fox.obj("action","start_channel","purpose","signup","channel",channel,"contact",phone.isEmpty()?email:phone);
        JSONObject r=fox.signInMail(body.put("verifier",verifier));
        // expires is absolute milliseconds, for example expires_in 600 at time now gives
        // now+600000.
        JSONObject view=Fox.obj("email",email,"phone",phone,"signup",signup,"delivery",r.getJSONObject("delivery"),"expires",now+r.getInt("expires_in")*1000L);
        if(!channel.isEmpty())view.put("channel",channel);
        for(String k:new String[]{"email","whatsapp"})view.put(k+"After",now+r.getInt("retry_after")*1000L);
        // The id, verifier and password are sealed, while the view stays readable for the UI;
        // commit makes both durable before returning.
        fox.prefs.edit().putString("otpSecret",fox.seal(Fox.obj("id",r.getString("id"),"verifier",verifier,"password",password).toString())).putString("otpView",view.toString()).commit();
        message="";
    }
    /**
     * Returns the view even when it has expired, but then drops the secret so the UI can still
     * show the prompt while codeAction refuses.
     */
    JSONObject codeView()throws Exception{String s=fox.prefs.getString("otpView",null);if(s==null)return null;JSONObject view=new JSONObject(s);if(view.getLong("expires")<=System.currentTimeMillis())fox.prefs.edit().remove("otpSecret").apply();return view;}
    void cancelCode(){fox.prefs.edit().remove("otpSecret").remove("otpView").apply();message="";}
    /**
     * A null channel means verify the given code; "email" or "whatsapp" means resend on that
     * channel, without the password.
     */
    void codeAction(String channel,String code)throws Exception{
        if(signed())return;JSONObject view=codeView();if(view==null||view.getLong("expires")<=System.currentTimeMillis())throw new Exception("This code has expired. Start again.");
        JSONObject secret=new JSONObject(fox.open(fox.prefs.getString("otpSecret","")));boolean verify=channel==null;
        if(verify)secret.put("action","verify").put("code",code);
        else if("email".equals(channel)||"whatsapp".equals(channel)){secret.remove("password");secret.put("action","resend").put("channel",channel);}
        else throw new Exception("Unknown delivery channel.");
        // A resend updates only that channel's delivery details and cooldown.
        try{JSONObject r=fox.signInMail(secret);if(verify)startRiderSession(r,view.optString("channel"));else{view.getJSONObject("delivery").put(channel,r.getJSONObject("delivery").getJSONObject(channel));view.put(channel+"After",System.currentTimeMillis()+r.getInt("retry_after")*1000L);fox.prefs.edit().putString("otpView",view.toString()).apply();message="";}}
        catch(Fox.Refusal e){if(!verify&&e.retryAfter>0){view.put(channel+"After",System.currentTimeMillis()+e.retryAfter*1000L);fox.prefs.edit().putString("otpView",view.toString()).apply();}if(e.status==410||e.status==401||e.status==409||"locked".equals(e.reason))cancelCode();if("existing_account".equals(e.reason)||"password_required".equals(e.reason)||"invalid_credentials".equals(e.reason))authRecovery="signin";else if("signup_required".equals(e.reason))authRecovery="signup";throw e;}
    }
    private void startRiderSession(JSONObject r,String verifiedChannel)throws Exception{
        // Fails when the reply lacks either token.
        String uid=r.getJSONObject("user").getString("id");r.getString("access_token");r.getString("refresh_token");
        // Switching to another rider is refused while the previous rider has pending events,
        // because the store is cleared below.
        String previous=fox.prefs.getString("user","");if(!previous.isEmpty()&&!uid.equals(previous)&&store.pending())throw new Exception("Sign in with the rider who owns the pending updates.");
        // A different user clears the store and cached wallet; the same user keeps queued events.
        SharedPreferences.Editor e=fox.prefs.edit().putString("session",fox.seal(r.toString()));if(!uid.equals(previous)){store.clear();e.remove("wallet").remove("walletAt");}
        // profile "{}" makes signed() true at once, and joinPending makes the next sync call
        // cdb_onboard_join.
        if(!e.putString("user",uid).putString("profile","{}").putString("verifiedChannel",verifiedChannel).putBoolean("joinPending",true).remove("application").remove("otpSecret").remove("otpView").remove("signupPassword").remove("verifier").remove("linkEmail").commit())throw new IOException("Could not save sign-in on this phone.");
        pendingWelcomeBonus=false;authRecovery="";message="";changed();syncAndRetry();
    }
    JSONObject application()throws Exception{String s=fox.prefs.getString("application",null);return s!=null?new JSONObject(fox.open(s)):null;}
    void cacheApplication(JSONObject application)throws Exception{fox.prefs.edit().putString("application",fox.seal(application.toString())).commit();}
    /**
     * Refuses while events are pending or deliveries are tracked; server-side token removal and
     * logout are best effort, then every local preference, the push token included, is wiped.
     */
    void logout()throws Exception{
        if(store.pending()||!store.tracking().isEmpty())throw new Exception("Finish active deliveries and sync updates before signing out.");
        try{String token=fox.prefs.getString("fcm","");if(!token.isEmpty())fox.rpc("cdb_onboard_device",Fox.obj("p_token",token,"p_remove",true));fox.post("/auth/v1/logout?scope=local",new JSONObject(),fox.session().getString("access_token"));}catch(Exception ignored){}
        store.clear();fox.prefs.edit().clear().commit();pushStatus="Checking phone registration…";message="";changed();
    }
    final ExecutorService io=Executors.newSingleThreadExecutor();
    /**
     * Returns true when signed out, and false whenever a retry is needed.
     */
    boolean sync(){
        if(!signed())return true;
        try{
            boolean joining=fox.prefs.getBoolean("joinPending",false);
            JSONObject result=(JSONObject)fox.rpc(joining?"cdb_onboard_join":"cdb_onboarding",new JSONObject());
            if(joining){
                JSONObject profile=Fox.obj("name",result.getJSONObject("fields").optString("name"));
                // joinPending is removed only when the application and name-only profile commit
                // succeeds, so a failed save repeats the join.
                if(!fox.prefs.edit().putString("application",fox.seal(result.toString())).putString("profile",profile.toString()).remove("joinPending").commit())throw new IOException("Could not save the rider profile.");
                message="";changed();
            }else cacheApplication(result);
            // Only approved or finishing riders who are not suspended get orders; others have
            // their orders cleared and only push registration runs.
            if(!result.optBoolean("suspended")&&("approved".equals(result.optString("status"))||result.optBoolean("finishing"))){
                Object backendProfile=fox.rpc("cdb_rider_me",new JSONObject());
                if(backendProfile instanceof JSONObject)fox.prefs.edit().putString("profile",backendProfile.toString()).apply();
            }else{store.replace(new JSONArray());message="";return Push.register(this);}
            // Send queued events oldest first until the queue is empty.
            for(;;){
                String id,ship,act,bodyText;
                // Reads just the oldest event per pass, so each one is acknowledged before the
                // next is sent.
                try(Cursor c=store.getReadableDatabase().rawQuery("SELECT id,shipment,action,body FROM events ORDER BY seq LIMIT 1",null)){
                    if(!c.moveToFirst())break;id=c.getString(0);ship=c.getString(1);act=c.getString(2);bodyText=c.getString(3);
                }
                JSONObject reply;
                try{reply=(JSONObject)fox.rpc("cdb_mobile_event",new JSONObject(fox.open(bodyText)));}
                catch(Fox.Refusal refusal){if(!refusal.sessionEnded()&&(refusal.status==403||refusal.status==400))reply=Fox.obj("ok",false,"error",refusal.getMessage());else throw refusal;}
                store.acknowledge(id,ship,act,reply.optBoolean("ok")?null:reply.optString("error","Foxstack declined this update. Check the order and try again."));
            }
            // Orders are fetched only after the queue is sent, so they reflect the uploaded
            // events.
            store.replace((JSONArray)fox.rpc("cdb_mobile_orders",new JSONObject()));
            // A wallet failure does not fail the sync.
            try{refreshWallet();}catch(Exception ignored){}
            message="";changed();return Push.register(this);
        }catch(Exception e){
            // 401, or 400 mentioning a refresh token, means the session is unusable: the profile
            // is dropped and tracking stopped, but user and events stay so the same rider can sign
            // back in.
            if(e instanceof Fox.Refusal refusal&&refusal.sessionEnded()){fox.prefs.edit().remove("profile").remove("joinPending").apply();ctx.stopService(new Intent(ctx,Tracking.class));message="Session expired. Sign in to sync saved updates.";}
            else if(e instanceof Fox.Refusal)message="Foxstack: "+e.getMessage();else message=fox.prefs.getBoolean("joinPending",false)?"Could not load your rider profile. Check your connection and try again.":"Connection unavailable. Showing saved orders.";
            return false;
        }finally{changed();}
    }
    /**
     * Retries only while still signed in, so an expired session stops rescheduling.
     */
    void syncAndRetry(){if(!sync()&&signed())schedule();}
    /**
     * The fixed job id 451 makes repeated calls replace the pending job; it survives reboots and
     * backs off exponentially from 15 seconds.
     */
    void schedule(){ctx.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(451,new ComponentName(ctx,SyncJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setBackoffCriteria(15000,JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());}
    void refreshWallet()throws Exception{JSONObject w=(JSONObject)fox.rpc("cdb_mobile_wallet",new JSONObject());fox.prefs.edit().putString("wallet",w.toString()).putLong("walletAt",System.currentTimeMillis()).apply();}
    /**
     * UPI sends only the vpa; any other mode is sent as IMPS with account, IFSC and holder.
     */
    void setPayout(String mode,String account,String ifsc,String holder)throws Exception{if(!signed())throw new Exception("Sign in to set up payouts.");JSONObject payout="UPI".equals(mode)?Fox.obj("kind","UPI","vpa",account):Fox.obj("kind","IMPS","account",account,"ifsc",ifsc,"holder",holder);fox.setPayout(payout);refreshWallet();message="Payout destination saved.";changed();}
    /**
     * When signed out, application and wallet are JSON null, orders are empty and notice is "".
     */
    JSONObject state()throws Exception{return Fox.obj("signed",signed(),"authRecovery",authRecovery,"joinPending",fox.prefs.getBoolean("joinPending",false),"pendingWelcomeBonus",pendingWelcomeBonus,"application",signed()?application():JSONObject.NULL,"profile",new JSONObject(fox.prefs.getString("profile","{}")),"wallet",signed()&&fox.prefs.contains("wallet")?new JSONObject(fox.prefs.getString("wallet","{}")):JSONObject.NULL,"walletAt",fox.prefs.getLong("walletAt",0),"orders",signed()?store.orders():new JSONArray(),"message",message,"notice",signed()?store.notice():"","tracking",trackingService);}
}
