/*
 * Checks launch and the activity's own controls: the splash layered over the page, the signed-out
 * state drawn first, the refresh accessibility action, a notification prompt asked only once, and
 * back handed to the page.
 */
package com.briviren.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends Harness {
    @Test public void startsWithTheSplashOverThePageAndDrawsTheSignedOutState() throws Exception {
        // The layout holds two children, the refresh view around the page and the splash over it.
        FrameLayout layout = (FrameLayout) main.pull.getParent();
        assertEquals(2, layout.getChildCount());
        assertEquals("file:///android_asset/rider.html", shadowOf(main.web).getLastLoadedUrl());
        JSONObject state = state();
        assertFalse(state.getBoolean("signed"));
        assertEquals("1.1.7", state.getString("version"));
        assertTrue(state.isNull("otp"));
    }

    @Test public void refreshActionSyncsTheNotificationPromptIsAskedOnceAndBackAsksThePage() throws Exception {
        signUp("asha@example.com");
        // Signing up asks for notifications under request code 446 and records askedPush, so the
        // prompt is not repeated.
        assertEquals(446, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(main.rider.fox.prefs.getBoolean("askedPush", false));
        fox.applications.values().iterator().next().put("notice", "Upload your PAN card.");
        int refresh = 0;
        for (AccessibilityNodeInfo.AccessibilityAction action : main.web.createAccessibilityNodeInfo().getActionList())
            if ("Refresh page".equals(String.valueOf(action.getLabel()))) refresh = action.getId();
        // The refresh action runs a sync that brings the new notice and leaves the refresh
        // indicator off.
        assertTrue(main.web.performAccessibilityAction(refresh, null));
        assertEquals("Upload your PAN card.", state().getJSONObject("application").getString("notice"));
        assertFalse(main.pull.isRefreshing());
        device.setProfileOpen(true);
        settle();
        // With the profile open, the refresh action is not handled.
        assertFalse(main.web.performAccessibilityAction(refresh, null));
        main.onBackPressed();
        assertEquals("window.back()", script());
        // The page answers window.back(): true means it handled back and the activity stays, and
        // false lets it finish.
        shadowOf(main.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(main.isFinishing());
        shadowOf(main.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(main.isFinishing());
    }
}
