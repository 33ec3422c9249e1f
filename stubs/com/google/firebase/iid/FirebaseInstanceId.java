// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase instance ids; the served
// versions are AndroidX based and this app uses the support library): hands out this install's
// token, a random one the stand-in makes once and keeps in SharedPreferences (in memory until a
// FirebaseInstanceIdService has given it a context). No server is asked. Written from the app's
// callers (firebase.FCMInstanceIDService); not the Firebase source.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.local";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private Context context;
    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Lets the token be kept across runs in the app's SharedPreferences. */
    synchronized void attach(Context context) {
        if (this.context != null) {
            return;
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SharedPreferences prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_TOKEN, null);
        if (stored != null) {
            token = stored;
        } else if (token != null) {
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
    }

    /** This install's token, made on first use. */
    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            token = hex.toString();
            if (context != null) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putString(KEY_TOKEN, token).apply();
            }
        }
        return token;
    }
}
