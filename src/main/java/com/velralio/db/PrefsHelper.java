/*
 * Reads an int setting from a PrefStore named "com.vquick", building a new store object on every
 * getPrefs call.
 */
package com.velralio.db;

import android.content.Context;

import com.velralio.app.common.PrefStore;

public final class PrefsHelper {
    public static int getColor(Context context) {
        return getPrefs(context).getInt("com.vquick.color", 78);
    }

    public static PrefStore getPrefs(Context context) {
        return new PrefStore(context, "com.vquick");
    }
}
