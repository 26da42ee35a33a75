/*
 * Hosts a single-page rider interface, loaded from a bundled HTML asset into a WebView, and joins
 * it to the Rider model. The page calls the activity through the Device bridge. Each call either
 * runs on the UI thread or goes to rider.io through run, which turns errors into rider.message,
 * calls rider.changed and then tells the page to unlock. State returns to the page through render,
 * which packs rider.state and activity-level fields into one window.draw call. render runs after
 * the page loads and on every UPDATE broadcast. reconcile keeps the Tracking foreground service in
 * step with sign-in and tracked trips, and the pickup flow collects permissions before a trip
 * starts.
 */
package com.briviren.rider;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONObject;

public class Main extends Activity {
    Rider rider;
    WebView web;
    SwipeRefreshLayout pull;
    StartupSplash splash;
    /**
     * ready is set only after the page's first load finishes and is cleared in onDestroy; script
     * calls check it so they never target an unloaded or destroyed page. starting blocks a second
     * start request until rider.trackingService reports the service running. visible mirrors
     * onResume and onPause.
     */
    boolean ready, starting, visible;
    /**
     * pendingPickup and pickupCode carry the shipment and its optional code across a permission
     * prompt, and finishPickup consumes both. requestedOrder starts empty and is sent to the page
     * as target.
     */
    String pendingPickup, pickupCode, requestedOrder = "";
    VerificationFiles files;
    /**
     * Every UPDATE broadcast redraws the page and re-checks the tracking service; the receiver is
     * registered as not exported in onCreate and unregistered in onDestroy.
     */
    final BroadcastReceiver updates = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            render();
            reconcile();
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        rider = Rider.get(this);
        files = new VerificationFiles(this);
        // Brings back whatever files.save wrote in onSaveInstanceState, so file choices survive
        // the activity being recreated.
        files.restore(state);
        web = new WebView(this);
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        pull = new SwipeRefreshLayout(this);
        pull.setColorSchemeColors(Color.rgb(255, 90, 54));
        pull.addView(web);
        // The swipe counts as a refresh only when the WebView is already scrolled to its top;
        // otherwise the gesture scrolls the page.
        pull.setOnChildScrollUpCallback((parent, child) -> web.canScrollVertically(-1));
        pull.setOnRefreshListener(this::refreshPage);
        // Gives accessibility services the same refresh; it is refused while pull is disabled or
        // already spinning, and returns true only when a refresh actually starts.
        ViewCompat.addAccessibilityAction(web, "Refresh page", (host, arguments) -> {
            if (!pull.isEnabled() || pull.isRefreshing()) return false;
            pull.setRefreshing(true);
            refreshPage();
            return true;
        });
        layout.addView(pull);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // With edge-to-edge drawing, the root is padded by the combined bar, cutout and keyboard
        // insets, and consuming them stops child views from padding a second time.
        ViewCompat.setOnApplyWindowInsetsListener(layout, (view, insets) -> {
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() |
                    WindowInsetsCompat.Type.displayCutout() |
                    WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // The splash appears only on a fresh start, not when the activity is recreated from saved
        // state.
        if (state == null) splash = new StartupSplash(this, layout);
        setContentView(layout);
        WindowInsetsControllerCompat controls =
            WindowCompat.getInsetsController(getWindow(), layout);
        controls.setAppearanceLightStatusBars(true);
        controls.setAppearanceLightNavigationBars(true);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        web.getSettings().setJavaScriptEnabled(true);
        // With content access off and network loads blocked, the page cannot fetch anything
        // itself; data reaches it only through window.draw and bridge return values.
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setBlockNetworkLoads(true);
        // Bridge methods are called on a WebView background thread, which is why most of them hop
        // to the UI thread or to rider.io.
        web.addJavascriptInterface(new Bridge(), "Device");
        web.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView w, String url) { ready = true; render(); }
            // Returning true cancels every navigation, so the WebView never leaves the local
            // asset.
            public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest request) { return true; }
        });
        web.loadUrl("file:///android_asset/rider.html");
        IntentFilter refresh = new IntentFilter("com.briviren.rider.UPDATE");
        ContextCompat.registerReceiver(this, updates, refresh, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Runs after the receiver and WebView are set up, so a launch intent can already queue a
        // sync and set the target.
        handle(getIntent());
    }

    /**
     * Handles deep links and extras from both launch and onNewIntent. Approval clears
     * requestedOrder before the shipment extra is read, so an intent carrying both ends with the
     * shipment as the target.
     */
    void handle(Intent intent) {
        Uri data = intent.getData();
        if (data != null && "com.briviren.rider".equals(data.getScheme()) &&
            "auth".equals(data.getHost()) && "/callback".equals(data.getPath())) {
            // Sign-in callbacks are discarded; the rider is asked to request a fresh code instead.
            intent.setData(null);
            rider.message = "Open Rider and request a sign-in code.";
        }
        // Approval comes from an approval extra set to true, or from any link on this scheme whose
        // host is onboarding, whatever its path.
        boolean approved = intent.getBooleanExtra("approval", false) ||
            data != null && "com.briviren.rider".equals(data.getScheme()) &&
                "onboarding".equals(data.getHost());
        if (approved) {
            requestedOrder = "";
            // If the page has not loaded yet, the jump home is skipped; the next draw shows the
            // current state.
            if (ready) web.evaluateJavascript("window.home()", null);
            if (rider.signed()) run(() -> rider.syncAndRetry());
        }
        if (intent.hasExtra("shipment")) requestedOrder = intent.getStringExtra("shipment");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it rather than the launch intent.
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Each return to the foreground starts a background sync for a signed-in rider; reconcile
        // runs right away on the cached store.
        run(() -> { if (rider.signed()) rider.syncAndRetry(); });
        reconcile();
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and ready cleared before the WebView is destroyed, so late
        // broadcasts and finishing tasks skip their script calls.
        if (splash != null) splash.dismiss();
        unregisterReceiver(updates);
        ready = false;
        web.removeJavascriptInterface("Device");
        web.destroy();
        super.onDestroy();
    }

    boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below Android 13 the notification permission does not exist and counts as granted;
     * notifications switched off in system settings still make this false.
     */
    boolean allowed() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                granted(Manifest.permission.POST_NOTIFICATIONS)) &&
            getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    // Keeps the tracking service running while a signed-in rider has trips to track and
    // stops it otherwise; it is only started while the activity is visible.
    void reconcile() {
        boolean active = rider.signed() && !rider.store.tracking().isEmpty();
        if (!active) {
            starting = false;
            stopService(new Intent(this, Tracking.class));
            return;
        }
        // Once a start is attempted, starting stays true until rider.trackingService becomes true,
        // which clears it in the else branch; this prevents repeated starts while the service
        // spins up.
        if (visible && allowed() && !rider.trackingService && !starting) {
            starting = true;
            try {
                // startForegroundService can throw when the system refuses a foreground start; the
                // failure becomes a message and starting resets, so a later reconcile can try
                // again.
                startForegroundService(new Intent(this, Tracking.class));
            } catch (RuntimeException ignored) {
                rider.message = "Open the app to resume location sharing.";
                starting = false;
            }
        } else if (rider.trackingService) starting = false;
    }

    // Sends the whole state to the page in one draw; values are serialized once into a
    // JavaScript string literal.
    void render() {
        if (!ready || isDestroyed()) return;
        // The notification prompt is shown at most once, because askedPush is saved before asking;
        // its result code 446 only triggers a redraw.
        if (visible && rider.signed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !granted(Manifest.permission.POST_NOTIFICATIONS) &&
            !rider.fox.prefs.getBoolean("askedPush", false)) {
            rider.fox.prefs.edit().putBoolean("askedPush", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 446);
        }
        try {
            JSONObject state = rider.state();
            state.put("version", "1.1.7");
            JSONObject application = state.optJSONObject("application");
            if (application != null && application.has("files"))
                state.put("licence", files.licenceState(application));
            state.put("verifiedChannel", rider.fox.prefs.getString("verifiedChannel", ""));
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel channel = nm.getNotificationChannel(Push.CHANNEL);
            // Push counts as delivering when app notifications are on and the assignments channel
            // is either absent or not set to none; otherwise the page sees fixed off text instead
            // of rider.pushStatus.
            boolean delivering = nm.areNotificationsEnabled() && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
            state.put("pushStatus", delivering ? rider.pushStatus : "Off in Android settings");
            state.put("target", requestedOrder);
            state.put("email", rider.fox.prefs.getString("linkEmail", ""));
            state.put("otp", rider.codeView());
            // Keep the requested shipment as the detail target until the cached list
            // actually contains it.
            if (!requestedOrder.isEmpty() && rider.store.order(requestedOrder) != null)
                requestedOrder = "";
            // For example, a state of {"a":1} is sent as window.draw("{\"a\":1}"), so the page
            // receives a string it must parse.
            web.evaluateJavascript("window.draw(" + JSONObject.quote(state.toString()) + ")", null);
        } catch (Exception e) {
            // On failure nothing is drawn; the message only appears on the next successful render.
            rider.message = "Could not load saved orders.";
        }
    }

    /**
     * Lets task bodies throw checked exceptions, which run catches on the worker thread.
     */
    interface Task { void run() throws Exception; }
    void run(Task task) {
        rider.io.execute(() -> {
            try { task.run(); }
            catch (Exception e) {
                // A null exception message falls back to a generic retry text.
                rider.message = e.getMessage() == null ? "Request failed. Try again." : e.getMessage();
            } finally {
                // The finally block runs on success too, so the store change is announced and the
                // page re-enables its controls after every task; unlock is skipped if the page is
                // gone.
                rider.changed();
                runOnUiThread(() -> { if (ready) web.evaluateJavascript("window.unlock()", null); });
            }
        });
    }

    /**
     * Asks only for permissions that are missing, requesting coarse together with fine whenever
     * fine is absent. If nothing is missing but notifications are off in system settings, no
     * prompt can help, so only a message is shown; otherwise the pickup finishes at once.
     */
    void permissions(String shipment) {
        pendingPickup = shipment;
        ArrayList<String> ask = new ArrayList<>();
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ask.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            ask.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !granted(Manifest.permission.POST_NOTIFICATIONS))
            ask.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!ask.isEmpty()) {
            requestPermissions(ask.toArray(new String[0]), 445);
        } else if (!allowed()) {
            rider.message = "Enable notifications in Android settings to start tracking.";
            render();
        } else {
            finishPickup();
        }
    }

    /**
     * Both pending values are read and cleared first, so a repeated permission result cannot
     * replay the same pickup. An empty shipment only re-checks tracking. With no code, the status
     * is queued locally. With a code, the server must confirm the trip, and a reply without ok
     * becomes an error message through run.
     */
    void finishPickup() {
        String shipment = pendingPickup;
        pendingPickup = null;
        String code = pickupCode;
        pickupCode = null;
        if (shipment == null || shipment.isEmpty()) {
            starting = false;
            reconcile();
            return;
        }
        if (code == null) {
            change(shipment, "out_for_delivery", "", "", "");
            return;
        }
        run(() -> {
            JSONObject result = (JSONObject) rider.fox.rpc(
                "cdb_start_rider_trip", Fox.obj("p_shipment", shipment, "p_code", code));
            if (!result.optBoolean("ok"))
                throw new Exception(result.optString("error", "Pickup could not be verified."));
            rider.syncAndRetry();
        });
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Code 446 only redraws; code 445 continues the pickup when everything is allowed and
        // drops the pending pickup otherwise.
        if (request == 446) render();
        if (request != 445) return;
        if (allowed()) {
            finishPickup();
        } else {
            pendingPickup = null;
            pickupCode = null;
            rider.message = "Allow precise location and notifications to track a delivery.";
            render();
        }
    }

    /**
     * The status is queued locally first, then scheduling, tracking and the redraw happen at once,
     * so the page shows the change before the background sync reaches the server. If queueing
     * throws, nothing is scheduled and the exception message is shown.
     */
    void change(String shipment, String status, String reason, String recipient, String otp) {
        try {
            rider.store.queue(rider.fox, shipment, status, reason, recipient, otp);
            rider.message = "";
            rider.schedule();
            reconcile();
            render();
            run(() -> rider.sync());
        } catch (Exception e) {
            rider.message = e.getMessage();
            render();
        }
    }

    @Override
    public void onBackPressed() {
        // Before the page loads, Back behaves as usual. Afterwards the page decides: its result
        // arrives JSON-encoded, and only a literal false falls through to the default behaviour.
        if (!ready) { super.onBackPressed(); return; }
        web.evaluateJavascript("window.back()", value -> {
            if ("false".equals(value)) super.onBackPressed();
        });
    }

    /**
     * Unlike run, this does not catch errors into rider.message or unlock the page; its finally
     * still stops the spinner and redraws unless the activity is destroyed.
     */
    void refreshPage() {
        rider.io.execute(() -> {
            try { rider.syncAndRetry(); }
            finally {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    pull.setRefreshing(false);
                    render();
                });
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        files.save(out);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the two request codes used by the file helper are forwarded to it.
        if (request == VerificationFiles.CAMERA || request == VerificationFiles.PICK)
            files.result(request, result, data);
    }

    /**
     * A missing handler app becomes a visible message instead of a crash.
     */
    void open(Intent intent) {
        try { startActivity(intent); }
        catch (ActivityNotFoundException e) { rider.message = "No compatible app installed."; render(); }
    }

    class Bridge {
        @JavascriptInterface
        public String localDraft(String operation, String application, String body) {
            try {
                JSONObject cached = rider.application();
                if (!rider.signed() || cached == null || !cached.optString("id").equals(application)) return "{}";
                String key = "draft-" + application;
                if ("read".equals(operation)) {
                    String sealed = rider.fox.prefs.getString(key, null);
                    return sealed == null ? "{}" : rider.fox.open(sealed);
                }
                if (body.length() < 20000) rider.fox.prefs.edit().putString(key, rider.fox.seal(body)).commit();
            } catch (Exception ignored) {}
            return "{}";
        }

        @JavascriptInterface
        public void onboarding(String operation, int version, String json, int step) {
            // Runs on rider.io. The ok flag reaches the page through window.obDone after a redraw,
            // separately from the unlock sent by run's own finally.
            run(() -> {
                boolean ok = false;
                try {
                    JSONObject value = new JSONObject(json);
                    // Clears the message before each action, so only this action's result or error
                    // is shown.
                    rider.message = "";
                    switch (operation) {
                        case "save": rider.cacheApplication((JSONObject) rider.fox.rpc("cdb_onboard_save", Fox.obj("p_version", version, "p_patch", value, "p_step", step))); break;
                        case "begin": rider.cacheApplication((JSONObject) rider.fox.rpc("cdb_onboard_begin_sequence", new JSONObject())); break;
                        case "seen": rider.cacheApplication((JSONObject) rider.fox.rpc("cdb_onboard_seen", Fox.obj("p_notice", rider.application().getString("notice")))); break;
                        case "activate":
                        // Both operations use the same call, with p_on true only for activate.
                        case "deactivate": rider.cacheApplication((JSONObject) rider.fox.rpc("cdb_onboard_duty", Fox.obj("p_on", operation.equals("activate")))); break;
                        case "submit":
                            rider.cacheApplication((JSONObject) rider.fox.rpc(
                                "cdb_onboard_submit_sequence",
                                Fox.obj("p_version", version, "p_agreement", value.getString("agreement"))
                            ));
                            break;
                        case "bank":
                            // The application is refreshed whether or not the bank check went through.
                            try {
                                JSONObject saved = rider.fox.onboardingBank(value);
                                rider.message = "failed".equals(saved.optString("status"))
                                    ? "Verification failed. Check your details and try again." : "";
                            } finally {
                                rider.cacheApplication((JSONObject) rider.fox.rpc("cdb_onboarding", new JSONObject()));
                            }
                            break;
                        case "sms":
                        case "smsVerify":
                            // The mobile number is taken from the cached application fields, not
                            // from the page.
                            String mobile = rider.application().getJSONObject("fields").getString("mobile");
                            if (operation.equals("sms")) {
                                rider.fox.request("PUT", "/auth/v1/user", Fox.obj("phone", mobile), rider.fox.accessToken());
                            } else {
                                Object result = rider.fox.post("/auth/v1/verify", Fox.obj("type", "phone_change", "phone", mobile, "token", value.getString("code")), rider.fox.accessToken());
                                // The returned session is saved only if it has an access token and
                                // a user whose id matches the stored user.
                                if (result instanceof JSONObject response && response.has("access_token") && response.has("user") && rider.fox.prefs.getString("user", "").equals(response.getJSONObject("user").optString("id"))) {
                                    rider.fox.save(response);
                                }
                            }
                            rider.cacheApplication((JSONObject) rider.fox.rpc("cdb_onboarding", new JSONObject()));
                            rider.message = operation.equals("sms") ? "Check your phone for the SMS code." : "Verification updated.";
                            break;
                        case "wa":
                        case "waResend":
                        case "waVerify":
                        case "waEmail":
                            // Maps wa to send, waResend to whatsapp, waVerify to verify and
                            // waEmail to email, passing any code from the page.
                            JSONObject delivery = (JSONObject) rider.fox.alternatePhone(Fox.obj("action", operation.equals("waEmail") ? "email" : operation.equals("waResend") ? "whatsapp" : operation.equals("waVerify") ? "verify" : "send", "code", value.optString("code")));
                            rider.cacheApplication((JSONObject) rider.fox.rpc("cdb_onboarding", new JSONObject()));
                            JSONObject outcome = delivery.optJSONObject("delivery");
                            if (delivery.optBoolean("verified")) rider.message = rider.application().optBoolean("approvedContact") ? "Fleet contact pair confirmed." : "WhatsApp number verified.";
                            else if (outcome == null) rider.message = "Check WhatsApp for your code.";
                            else {
                                boolean email = "sent".equals(outcome.optString("email"));
                                boolean whatsapp = "sent".equals(outcome.optString("whatsapp"));
                                // Both sent gives the combined text and email alone gives the
                                // email text; any other result, including neither sent, falls to
                                // the WhatsApp text.
                                rider.message = email && whatsapp ? "Check your email or WhatsApp for the same code." : email ? "Check your email for the code." : "Check WhatsApp for the code.";
                            }
                            break;
                        default: throw new Exception("Unknown application action.");
                    }
                    ok = true;
                } catch (Exception e) {
                    ok = false;
                    rider.message = e.getMessage() == null ? "Connection unavailable. Retry the last action." : e.getMessage();
                } finally {
                    // Copied into a final local so the UI-thread lambda can capture it.
                    boolean success = ok;
                    runOnUiThread(() -> {
                        if (!ready) return;
                        render();
                        web.evaluateJavascript("window.obDone(" + success + ")", null);
                    });
                }
            });
        }

        @JavascriptInterface
        public void chooseFile(String slot, int version, boolean camera) {
            // The file picker is started on the UI thread.
            runOnUiThread(() -> files.choose(slot, version, camera));
        }

        @JavascriptInterface
        public void previewFile(String id) {
            run(() -> files.preview(id));
        }

        @JavascriptInterface
        public void support() {
            runOnUiThread(() -> open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rider-support.example/contact"))));
        }

        @JavascriptInterface
        public void startCode(String email, String phone, String password, boolean signup) {
            // Email and phone are trimmed before use; the password is passed unchanged.
            run(() -> rider.startCode(email.trim(), phone.trim(), password, signup));
        }

        @JavascriptInterface
        public void verifyCode(String code) { run(() -> rider.codeAction(null, code)); }

        @JavascriptInterface
        public void resendCode(String channel) { run(() -> rider.codeAction(channel, null)); }

        @JavascriptInterface
        public void cancelCode() { run(() -> rider.cancelCode()); }

        @JavascriptInterface
        public void setPayout(String mode, String account, String ifsc, String holder) {
            run(() -> rider.setPayout(mode, account, ifsc, holder));
        }

        @JavascriptInterface
        public void setPassword(String password) {
            run(() -> rider.setPassword(password));
        }

        @JavascriptInterface public void checkDelivery() { run(() -> rider.syncAndRetry()); }

        /**
         * While the profile is open, pull is disabled, which also blocks the accessibility
         * refresh.
         */
        @JavascriptInterface
        public void setProfileOpen(boolean open) { runOnUiThread(() -> pull.setEnabled(!open)); }

        @JavascriptInterface public void logout() { run(() -> rider.logout()); }

        @JavascriptInterface
        public void pickup(String shipment) {
            // Clearing pickupCode sends finishPickup down the local status path instead of server
            // verification.
            runOnUiThread(() -> { pickupCode = null; permissions(shipment); });
        }

        @JavascriptInterface
        public void startRide(String shipment, String code) {
            // Anything other than exactly six digits is ignored, with no message and no unlock.
            if (!code.matches("[0-9]{6}")) return;
            runOnUiThread(() -> { pickupCode = code; permissions(shipment); });
        }

        @JavascriptInterface
        public void update(String shipment, String status, String reason, String recipient,
                           String otp) {
            runOnUiThread(() -> change(shipment, status, reason, recipient, otp));
        }

        @JavascriptInterface
        public void dismiss() {
            // Clears the notices table directly on the bridge thread, then announces the change so
            // the page redraws.
            rider.store.getWritableDatabase().delete("notices", null, null);
            rider.changed();
        }

        @JavascriptInterface
        public void call(String phone) {
            runOnUiThread(() -> open(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))));
        }

        @JavascriptInterface
        public void maps(String address) {
            // For example, "1 Main St" becomes geo:0,0?q=1%20Main%20St, a search query with no
            // fixed coordinates.
            runOnUiThread(() -> open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:0,0?q=" + Uri.encode(address)))));
        }

        @JavascriptInterface
        public void settings() {
            // Opens this app's system details page, where the rider can turn notifications or
            // permissions back on.
            runOnUiThread(() -> open(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()))));
        }
    }
}
