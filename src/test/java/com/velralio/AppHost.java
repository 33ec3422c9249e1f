package com.velralio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.profile.data.models.User;
import com.velralio.server.AppServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Does the host's part for tests and the start example: the server on this machine, and the activity hand-over. */
public final class AppHost {

    private AppHost() {}

    private static int port;

    /** Starts the replacement server on 127.0.0.1 and points the app's restApi and chatApi preferences at it. */
    public static AppServer startServer() throws Exception {
        AppServer server = new AppServer();
        // The same port in every test of the run: the app's MediaUrls keeps the REST base of its first use.
        // A port named on start lets the server take it again while old connections to it close.
        if (port == 0) {
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        try {
            server.start(port);
        } catch (java.net.BindException taken) {
            server = new AppServer();
            server.start(0);
        }
        UserPreferences.getInstance().setRestApi(server.restBase());
        UserPreferences.getInstance().getPrefs().edit().putString("chatApi", server.chatBase()).apply();
        ApiServiceProvider.clearRetrofit();
        return server;
    }

    /** Signs a user up through the app's own API services: a verification code from the server, then the profile. */
    public static User signUp(AppServer server, String phone, String name, String password) throws Exception {
        ApiServiceProvider.createAuthApiService().getVerificationCode(phone, "device-" + name).execute();
        return ApiServiceProvider.createProfileApiService()
                .createProfile(phone, server.lastCodeFor(phone), name, password).execute().body();
    }

    /** Keeps the login in the app, as a finished login does; the next request carries it. */
    public static void logIn(User user, String password) {
        UserPreferences.getInstance().saveUser(user, password);
        ApiServiceProvider.clearRetrofit();
    }

    /** Runs the main looper until the shown activity starts another one, then shows that one and returns it. */
    public static Activity next(Activity current, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return show(intent);
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity show(Intent intent) {
        try {
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
