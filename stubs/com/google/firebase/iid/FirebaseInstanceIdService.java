// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (Firebase instance ids; no served
// Firebase version has this class): an Android Service that gives FirebaseInstanceId the app
// context for keeping its token and calls onTokenRefresh on each start intent with the
// com.google.firebase.INSTANCE_ID_EVENT action. Written from the app's callers
// (firebase.FCMInstanceIDService and its manifest entry); not the Firebase source.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.getInstance().attach(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called when the token may have changed; read it with FirebaseInstanceId.getToken(). */
    public void onTokenRefresh() {
    }
}
