// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging; the served
// versions are AndroidX based and this app uses the support library): one message's data, taken
// from the string extras of the intent that delivers it. Written from the app's callers
// (firebase.FCMService); not the Firebase source.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        Map<String, String> values = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    values.put(key, (String) value);
                }
            }
        }
        this.data = Collections.unmodifiableMap(values);
    }

    /** The message's key/value payload; empty when it has none. */
    public Map<String, String> getData() {
        return data;
    }
}
