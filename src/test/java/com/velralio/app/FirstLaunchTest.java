/*
 * Checks that App reports the install to the server only on a first launch. ServedApp starts a
 * local AppServer, fixes the device id and stores the server address before App's own onCreate
 * runs. LaterApp also plants the marker file before all of that. Each test picks one of them
 * through Config and then polls the installs the server recorded.
 */
package com.velralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.velralio.AppTest;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** App.onCreate reports the install once (POST meta/app/track), on the first launch only. */
public class FirstLaunchTest extends AppTest {

    /** The app with its server already known when it starts, as after an earlier Splash. */
    public static class ServedApp extends App {
        /**
         * Static because Robolectric builds the application before the test method runs, so the
         * tests and tearDown can reach the server only through this field.
         */
        static AppServer server;
        static boolean launchedBefore;

        @Override
        public void onCreate() {
            try {
                server = new AppServer();
                server.start(0);
                // Created before super.onCreate, so the file already exists when App decides
                // whether this launch is the first.
                if (launchedBefore) new File(getFilesDir(), ".vqi").createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
            // commit writes synchronously, so the address is stored before super.onCreate starts
            // reading preferences.
            getSharedPreferences("com.vquick", MODE_PRIVATE).edit().putString("restApi", server.restBase()).commit();
            super.onCreate();
        }
    }

    @After
    public void tearDown() throws Exception {
        ServedApp.server.shutdown();
        // LaterApp sets this flag, and clearing it keeps it from carrying into another test.
        ServedApp.launchedBefore = false;
    }

    @Test
    @Config(application = ServedApp.class)
    public void firstLaunchReportsTheDevice() throws Exception {
        waitForInstalls(1);
        String report = ServedApp.server.installs().get(0);
        assertTrue(report, report.contains("\"deviceType\":\"ANDROID\"") && report.contains("\"deviceId\":\"device-a\""));
    }

    @Test
    @Config(application = LaterApp.class)
    public void laterLaunchesReportNothing() throws Exception {
        // No install ever arrives here, so this waits the full three seconds and gives the app
        // time to send a report before the count is checked.
        waitForInstalls(1);
        assertEquals(0, ServedApp.server.installs().size());
    }

    /** A launch after the first: the marker file is already there. */
    public static class LaterApp extends ServedApp {
        @Override
        public void onCreate() {
            launchedBefore = true;
            super.onCreate();
        }
    }

    /**
     * Polls for up to 3000 ms of wall time. Each turn runs 50 ms of main-looper time and then
     * sleeps 20 ms so the server's threads can record requests. On timeout it returns quietly and
     * leaves the check to the caller.
     */
    private static void waitForInstalls(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (ServedApp.server.installs().size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
