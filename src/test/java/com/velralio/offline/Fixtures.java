package com.velralio.offline;

import com.velralio.AppHost;
import android.database.Cursor;
import android.net.Uri;

import com.velralio.movies.data.models.Clip;
import com.velralio.profile.data.models.User;
import com.velralio.server.AppServer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Accounts made through the app's own sign-up calls, the saved login, and reads of the app's provider. */
public final class Fixtures {

    public static final String PASSWORD = "secret1";

    private Fixtures() {}

    public static User signUp(AppServer server, String phone, String name) throws Exception {
        return AppHost.signUp(server, phone, name, PASSWORD);
    }

    /** Saves the login as the auth screens do; the next request carries it. */
    public static void logIn(User user) {
        AppHost.logIn(user, PASSWORD);
    }

    public static int count(Uri uri, String selection) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    /** The column of the first row that matches, or -1. */
    public static long longOf(Uri uri, String column, String selection) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{column}, selection, null, null);
        long value = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return value;
    }

    public static List<Long> ids(List<Clip> clips) {
        List<Long> ids = new ArrayList<>();
        for (Clip c : clips) ids.add(c.getId());
        return ids;
    }
}
