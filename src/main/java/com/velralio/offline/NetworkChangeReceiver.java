package com.velralio.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velralio.app.common.NetworkUtils;
import com.velralio.offline.action.ConsumerActionService;
import com.velralio.offline.file.ConsumerFileSenderService;

/**
 * Receives CONNECTIVITY_ACTION. When a network is up, the offline queues are started, so the
 * uploads and actions left pending while offline are sent.
 */
public final class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            try {
                context.startService(new Intent(context, ConsumerFileSenderService.class));
                context.startService(new Intent(context, ConsumerActionService.class));
            } catch (IllegalStateException e) {
                // Android 8+ refuses to start services while the app is in the background;
                // LifecycleTracker starts them when the app comes back.
            }
        }
    }
}
