package com.briviren.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends Harness {
    @Test public void startsWithTheSplashOverThePageAndDrawsTheSignedOutState() throws Exception {
        FrameLayout layout = (FrameLayout) main.pull.getParent();
        assertEquals(2, layout.getChildCount());
        assertEquals("file:///android_asset/rider.html", shadowOf(main.web).getLastLoadedUrl());
        JSONObject state = state();
        assertFalse(state.getBoolean("signed"));
        assertEquals("1.1.7", state.getString("version"));
        assertTrue(state.isNull("otp"));
    }
}
