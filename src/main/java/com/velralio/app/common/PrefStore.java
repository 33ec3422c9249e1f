package com.velralio.app.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps one named SharedPreferences file (private mode). Reads go straight to the file; writes go
 * through an Editor, which is saved with apply().
 */
public final class PrefStore {

    private final SharedPreferences preferences;

    public PrefStore(Context context, String name) {
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public Editor editor() {
        return new Editor(preferences.edit());
    }

    public Editor edit() {
        return editor();
    }

    public Editor getEditor() {
        return editor();
    }

    /**
     * Collects changes until apply(). Each put keeps the value's own type, so an int must be read
     * back with getInt and a long with getLong.
     */
    public static final class Editor {

        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor put(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Editor put(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public Editor put(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public Editor put(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public Editor putString(String key, String value) {
            return put(key, value);
        }

        public Editor putInt(String key, int value) {
            return put(key, value);
        }

        public Editor putLong(String key, long value) {
            return put(key, value);
        }

        public Editor putBoolean(String key, boolean value) {
            return put(key, value);
        }

        /**
         * Removes every key of the file when applied; puts made on this editor are kept.
         */
        public Editor clearAll() {
            editor.clear();
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
