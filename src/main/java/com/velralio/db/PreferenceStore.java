/*
 * Keeps one shared instance, created on first use, that saves and loads strings through a
 * PrefStore. Callers must assign the public prefs field before calling either method.
 */
package com.velralio.db;

import android.content.Context;

import com.velralio.app.common.PrefStore;

/**
 * Preference data store.
 */

public final class PreferenceStore
{
    public PrefStore prefs;
    public Context context;
    private final String prefsName = "NCVPreferences";
    private static PreferenceStore instance = null;

    private PreferenceStore() {}

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static PreferenceStore getInstance()
    {
        if ( instance == null )
        {
            instance = new PreferenceStore();
        }
        return instance;
    }

    public final void saveString(String key, String value)
    {
        prefs.getEditor().put(key, value).apply();
    }

    public final String loadString(String key, String defaultValue)
    {
        return prefs.getString(key, defaultValue);
    }
}
