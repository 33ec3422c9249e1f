/*
 * Checks that the offline queue services, the Firebase messaging and instance-id services and the
 * connectivity receiver are declared in the app's manifest and can run. Each service is resolved
 * through the package manager and then created and destroyed through Robolectric. The Firebase
 * services are found by their intent actions within the app's own package. startedQueues drains
 * the services the app has started so far and keeps only the two queue services, and the receivers
 * for the connectivity broadcast are counted.
 */
package com.velralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import com.velralio.AppTest;
import com.velralio.firebase.FCMInstanceIDService;
import com.velralio.firebase.FCMService;
import com.velralio.offline.NetworkChangeReceiver;
import com.velralio.offline.action.ConsumerActionService;
import com.velralio.offline.file.ConsumerFileSenderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The app's services and receiver are registered and start (the provider: db.ProviderTest). */
public class AppComponentsTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void servicesAreRegisteredAndTheQueuesStartWithTheApp() {
        for (Class<?> cls : new Class<?>[]{ConsumerActionService.class, ConsumerFileSenderService.class}) {
            // A null ResolveInfo means the class has no service entry in the manifest; the message
            // names the class that failed.
            assertNotNull(cls.getName(), app.getPackageManager().resolveService(new Intent(app, cls), 0));
            Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create().destroy();
        }
        ResolveInfo messaging = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(FCMService.class.getName(), messaging.serviceInfo.name);
        ResolveInfo instanceId = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(FCMInstanceIDService.class.getName(), instanceId.serviceInfo.name);
        Robolectric.buildService(FCMService.class).create().destroy();
        Robolectric.buildService(FCMInstanceIDService.class).create().destroy();

        // Both queue services must have been started at least once by this point; duplicates
        // collapse in the set, so repeated starts still count once each.
        assertEquals(2, startedQueues().size());

        // LifecycleTracker and NetworkChangeReceiver restart the queues (OfflineQueueTest runs both ways). The
        // receiver is declared in the manifest (before Android 7) and registered by App (from Android 7 on).
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(2, receivers.size());
        assertTrue(receivers.get(0) instanceof NetworkChangeReceiver && receivers.get(1) instanceof NetworkChangeReceiver);
    }

    /** Takes the started services off the list; returns which of the two queue services are among them. */
    private Set<String> startedQueues() {
        Set<String> names = new HashSet<>();
        Intent intent;
        // getNextStartedService removes each intent it returns, so a second call of this method
        // would see only services started after the first call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A started intent with no explicit component maps to an empty name, which matches
            // neither queue service and is dropped.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(ConsumerActionService.class.getName()) || name.equals(ConsumerFileSenderService.class.getName())) {
                names.add(name);
            }
        }
        return names;
    }
}
