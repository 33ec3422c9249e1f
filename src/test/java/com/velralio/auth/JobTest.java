/*
 * Gives every auth, landing and settings job test a fresh AppServer and a fixed device id before
 * each test, and shuts the server down afterwards. The helpers stand in for a user: open launches
 * an activity, and type and click act on views by id. The wait helpers poll while running the main
 * looper, because server replies arrive on other threads. nextStarted reads the application's
 * queue of started activities, so each read consumes one intent.
 */
package com.velralio.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.app.common.UserPreferences;
import com.velralio.profile.data.models.User;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Base of the job tests of auth, landing and settings: the server, a device id, a user, and the user's gestures. */
public abstract class JobTest extends AppTest {

    /**
     * Replaced before each test and shut down after it.
     */
    protected AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
        // A fixed ANDROID_ID, so device-bound server data such as the guest account stays the same
        // within a test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-42");
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected User signUp(String phone, String name, String password) throws Exception {
        return AppHost.signUp(server, phone, name, password);
    }

    /** Signs a new user up on the server and keeps the login in the app, as a finished login does. */
    protected User signIn(String phone, String name) throws Exception {
        User user = signUp(phone, name, "secret1");
        AppHost.logIn(user, "secret1");
        // Runs after AppHost.logIn, so UserPreferences is set up from the application once the
        // login is stored.
        UserPreferences.initDatabase(RuntimeEnvironment.getApplication());
        return user;
    }

    /** Launches the activity as the system does and checks that it stays open. */
    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs what setup posted to the main looper, so a screen that closes itself during launch
        // is already finishing when it is checked.
        idle();
        assertFalse(activity.isFinishing());
        return activity;
    }

    protected static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks the condition first, so a condition that is already true returns at once. Otherwise
     * each turn runs 50 ms of looper time and sleeps 20 ms of real time. It fails with "timed out"
     * once 10 s of wall time have passed.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text: no looper run follows, unlike click.
     */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The next activity the app started, leaving out the system's permission requests. */
    protected static Intent nextStarted() {
        Intent next;
        do {
            // Skips the permission-request intents the app launches on its way, so callers see the
            // next real screen. It returns null when the queue is empty.
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    protected static Intent waitForStarted() throws InterruptedException {
        // A one-element array lets the lambda hand back the intent it consumed, which could not be
        // read from the queue a second time.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    protected static boolean started(Intent intent, Class<?> cls) {
        // False for a null intent and for one with no explicit component, such as an action-only
        // intent.
        return intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName());
    }

    protected static void waitForToast(int res) throws InterruptedException {
        // Resolves the string resource, then waits until the latest toast shows exactly that text.
        String text = RuntimeEnvironment.getApplication().getString(res);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
