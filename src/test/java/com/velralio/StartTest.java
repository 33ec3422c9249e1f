/*
 * Checks which screen SplashActivity opens next, with the app pointed at a fresh local server
 * before each test and that server shut down after it. With no saved login the next screen is
 * FirstActivity, and with a login the server accepts it is LandingActivity. When the server
 * refuses the saved login the next screen is FirstActivity again, also when the refusal arrives
 * only after the splash delay.
 */
package com.velralio;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.velralio.auth.activities.SplashActivity;
import com.velralio.landing.activities.FirstActivity;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

public class StartTest extends AppTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void withoutLoginSplashOpensFirstActivity() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(AppHost.next(splash, 10000) instanceof FirstActivity);
    }

    @Test
    public void withSavedLoginSplashOpensLanding() throws Exception {
        String phone = "+15550123";
        // signUp registers the phone with password secret1, and logIn saves that user with the
        // same password, so the splash's saved login is one the server accepts.
        AppHost.logIn(AppHost.signUp(server, phone, "alice", "secret1"), "secret1");

        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
        assertTrue(AppHost.next(splash, 10000) instanceof LandingActivity);
    }

    @Test
    public void refusedSavedLoginOpensFirstActivity() throws Exception {
        // The user is saved with a password other than the one it signed up with, so the server
        // refuses the saved login.
        AppHost.logIn(AppHost.signUp(server, "+15550124", "bob", "secret1"), "wrong-password");

        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
        assertTrue(AppHost.next(splash, 10000) instanceof FirstActivity);
    }

    @Test
    public void savedLoginRefusedAfterTheSplashDelayOpensFirstActivity() throws Exception {
        AppHost.logIn(AppHost.signUp(server, "+15550125", "carol", "secret1"), "wrong-password");
        // the splash delay runs out before the network calls are answered
        TestScheduler clock = new TestScheduler();
        TestScheduler network = new TestScheduler();
        // Both handlers are installed before the activity is built, so the splash's computation
        // and io work lands on these two schedulers and runs only when the test moves them.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> network);
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
            clock.advanceTimeBy(1500, TimeUnit.MILLISECONDS);
            // triggerActions runs the queued network work only now, after the computation clock
            // has already moved 1500 ms.
            network.triggerActions();
            assertTrue(AppHost.next(splash, 10000) instanceof FirstActivity);
        } finally {
            // The reset runs in finally, so later tests get the real schedulers even if the
            // assertion fails.
            RxJavaPlugins.reset();
        }
    }
}
