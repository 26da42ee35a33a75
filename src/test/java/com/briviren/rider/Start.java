package com.briviren.rider;

import org.junit.Test;

/**
 * The start command (README): Robolectric launches Main, the launcher activity, against the
 * Foxstack stand-in; the page loads and the state that Main draws for it is printed.
 */
public class Start extends Harness {
    @Test public void start() throws Exception {
        System.out.println("window.draw: " + state().toString(2));
    }
}
