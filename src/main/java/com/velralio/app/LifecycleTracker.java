package com.velralio.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velralio.offline.action.ConsumerActionService;
import com.velralio.offline.file.ConsumerFileSenderService;

/**
 * Notices when the app leaves the screen (all its UI hidden) and when it comes back. On coming
 * back, the offline queues are started again, since their rows are retried only on a new intent.
 */
public final class LifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private boolean inBackground = false;

    @Override
    public void onActivityResumed(Activity activity) {
        if (inBackground) {
            inBackground = false;
            Context context = activity.getApplicationContext();
            context.startService(new Intent(context, ConsumerFileSenderService.class));
            context.startService(new Intent(context, ConsumerActionService.class));
        }
    }

    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            inBackground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
