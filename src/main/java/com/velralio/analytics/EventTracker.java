/*
 * Sends each named event to three analytics services (Facebook app events, Firebase Analytics and
 * Mixpanel) through static clients that must be assigned before any logging call, or the
 * forwarding methods throw NullPointerException. logEventWithProperties builds a Bundle and a Map
 * that both start with the stored user name, copies the caller's properties into both, then hands
 * the Bundle to Facebook and Firebase and the Map to Mixpanel. markFirstLaunch is separate: it
 * uses a marker file in the app's files directory to tell a first launch from later ones.
 */
package com.velralio.analytics;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.velralio.app.common.UserPreferences;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Google Firebase, Facebook appEvent and Mixpanel tracking class
 */

public final class EventTracker {

    public static AppEventsLogger facebookLogger;
    public static FirebaseAnalytics firebaseAnalytics;
    public static MixpanelAPI mixpanel;

    public static void logEvent(String eventName) {
        logEventWithProperties(eventName, null);
    }

    public static void logEventWithProperties(String eventName, Map<String, String> properties) {
        Map<String, Object> userMap = createUserMap();
        Bundle userBundle = createUserBundle();

        // Caller properties are copied after the user name, so a caller key "vq_user_name"
        // overwrites the stored name in both containers.
        if (properties != null) {
            for(String key: properties.keySet()) {
                userMap.put(key, properties.get(key));
                userBundle.putString(key, properties.get(key));
            }
        }

        logFacebookEvent(eventName, userBundle);
        logFirebaseEvent(eventName, userBundle);
        trackMixpanelEvent(eventName, userMap);

    }

    // Returns false and creates the marker file when it does not exist yet
    public static boolean markFirstLaunch(Context context) {
        File firstLaunchFile = new File(context.getFilesDir(), ".vqi");
        // If createNewFile fails, the IOException is only printed and false is still returned, so
        // the next launch again reports a first launch.
        if (!firstLaunchFile.exists()) {
            try {
                firstLaunchFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return true;
        }
    }

    public static void logFacebookEvent(String eventName, Bundle bundle) {
        facebookLogger.logEvent(eventName, bundle);
    }

    private static void logFirebaseEvent(String eventName, Bundle bundle) {
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    private static void trackMixpanelEvent(String eventName, Map<String, Object> bundle) {
        mixpanel.trackMap(eventName, bundle);
    }

    @Nullable
    private static Bundle createUserBundle() {
        String userName = UserPreferences.getInstance().getUserName();
        Bundle properties = new Bundle();
        // The user-name entry is added only when the name is non-null and non-empty; otherwise an
        // empty Bundle is returned, not null.
        if (!TextUtils.isEmpty(userName)) {
            properties.putString("vq_user_name", userName);
        }

        return properties;
    }

    @Nullable
    private static Map<String, Object> createUserMap() {
        String userName = UserPreferences.getInstance().getUserName();
        Map<String, Object> properties = new HashMap<>();
        if (!TextUtils.isEmpty(userName)) {
            properties.put("vq_user_name", userName);
        }

        return properties;
    }

}
