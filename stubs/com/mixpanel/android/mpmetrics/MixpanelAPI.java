// Stand-in for com.mixpanel.android.mpmetrics.MixpanelAPI (Mixpanel analytics, an outside service).
// The served mixpanel-android registers for push through Firebase's instance-id Task API at
// getInstance, which only the AndroidX-based Firebase offers, so it does not load beside this
// support-library app. This plain stand-in keeps one instance per token and writes each tracked
// event to the log; nothing is sent. Written from the app's callers (App, EventTracker).
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MixpanelAPI {

    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<>();

    private final String token;

    private MixpanelAPI(String token) {
        this.token = token;
    }

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI api = INSTANCES.get(token);
        if (api == null) {
            api = new MixpanelAPI(token);
            INSTANCES.put(token, api);
        }
        return api;
    }

    public void trackMap(String eventName, Map<String, Object> properties) {
        Log.i("MixpanelAPI", token + " " + eventName + " " + properties);
    }
}
