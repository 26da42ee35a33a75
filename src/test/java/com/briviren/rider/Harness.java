package com.briviren.rider;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import foxstack.Foxstack;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/** Launches Main against the Foxstack stand-in, as the host does, and drives it through Device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.Scripts.class)
public abstract class Harness {
    /** Keeps every script that Main runs in the page, where the stock shadow keeps the last. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> ran = new ArrayList<>();
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            ran.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    Foxstack fox;
    ActivityController<Main> controller;
    Main main;
    Main.Bridge device;
    String user;

    @Before public void launch() throws Exception {
        fox = Foxstack.start();
        Rider.singleton = null;
        Scripts.ran.clear();
        controller = Robolectric.buildActivity(Main.class).setup();
        loaded();
    }

    /** The page has loaded in the current activity. */
    void loaded() throws Exception {
        main = controller.get();
        shadowOf(main.web).getWebViewClient().onPageFinished(main.web, "file:///android_asset/rider.html");
        device = (Main.Bridge) shadowOf(main.web).getJavascriptInterface("Device");
        settle();
    }

    @After public void close() {
        controller.pause().stop().destroy();
        main.rider.store.close();
    }

    /** Runs the queued background work and main-thread posts until both are done. */
    void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            Future<?> done = main.rider.io.submit(() -> {});
            while (!done.isDone()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The last script Main ran in the page. */
    String script() { return shadowOf(main.web).getLastEvaluatedJavascript(); }

    /** The state Main draws for the page now. */
    JSONObject state() throws Exception {
        settle();
        main.render();
        String script = script();
        return new JSONObject((String) new JSONTokener(script.substring(12, script.length() - 1)).nextValue());
    }

    /** An approved rider with orders from dispatch, synced. */
    JSONObject approved(JSONObject... orders) throws Exception {
        signUp("asha@example.com");
        user = fox.users.keySet().iterator().next();
        fox.applications.get(user).put("status", "approved").getJSONObject("fields").put("name", "Asha");
        for (JSONObject o : orders) fox.orders.put(o.getString("shipment_id"), o.put("rider", user));
        device.checkDelivery();
        return state();
    }

    void allow(boolean location) {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        if (location) shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Signs up with a new email through the page's calls and the code the stand-in delivered. */
    JSONObject signUp(String email) throws Exception {
        device.startCode(email, "", "password1", true);
        settle();
        device.verifyCode(fox.outbox.get(email));
        return state();
    }
}
