package com.velralio.auth;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Retrofit picks its platform by the VM's name: on Android (Dalvik/ART) it hands Call callbacks to the main thread,
 * on the JVM that runs these tests it calls them on OkHttp's threads. This gives Retrofit Android's callback executor,
 * so the screens' callbacks run on the main looper as they do on a device.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected Executor defaultCallbackExecutor() {
        Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }
}
