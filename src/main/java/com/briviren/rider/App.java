/*
 * Sets up the default Firebase app from the push configuration in the app's own string resources,
 * once, when none is set up yet.
 */
package com.briviren.rider;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

final class App {
    private App() {}

    static synchronized void discover(Context context) {
        if (!FirebaseApp.getApps(context).isEmpty()) return;
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
            .setApiKey(context.getString(R.string.google_api_key))
            .setApplicationId(context.getString(R.string.google_app_id))
            .setGcmSenderId(context.getString(R.string.gcm_defaultSenderId))
            .setProjectId(context.getString(R.string.project_id))
            .build());
    }
}
