// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics, an outside
// service; the served versions are AndroidX based and this app uses the support library): logs
// each event to the Android log; nothing is sent. Written from the app's callers (app.App,
// analytics.EventTracker); not the Firebase source.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "Logging event: " + name + (params != null ? " " + params : ""));
    }
}
