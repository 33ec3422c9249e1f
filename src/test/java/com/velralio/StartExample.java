package com.velralio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velralio.auth.activities.SplashActivity;
import com.velralio.server.AppServer;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start, as the README runs it: the replacement server on 127.0.0.1, the app's restApi and chatApi pointed at it,
 * SplashActivity launched, the main looper run until the next screen shows; prints that screen and its texts.
 * Not a test: it asserts nothing, and Maven runs it only when named (-Dtest=StartExample).
 */
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        AppServer server = AppHost.startServer();
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Activity next = AppHost.next(splash, 10000);
            System.out.println("Screen: " + (next == null ? "(none)" : next.getClass().getName()));
            if (next != null) {
                print(next.getWindow().getDecorView());
            }
        } finally {
            server.shutdown();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
