/*
 * Holds three int settings and a rapidShooting flag, and converts them to and from a JSON string
 * carrying all four keys. rapidShooting is transient, so Java serialization and serializers that
 * skip transient fields leave it out. The from and toString pair do keep it.
 */
package com.velralio.settings.data.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    private int receiveClipFromAll;
    private int receiveChatFromAll;
    private int showAtSearch;
    private transient boolean rapidShooting;

    public int getReceiveClipFromAll() {
        return receiveClipFromAll;
    }

    public void setReceiveClipFromAll(int receiveClipFromAll) {
        this.receiveClipFromAll = receiveClipFromAll;
    }

    public int getReceiveChatFromAll() {
        return receiveChatFromAll;
    }

    public void setReceiveChatFromAll(int receiveChatFromAll) {
        this.receiveChatFromAll = receiveChatFromAll;
    }

    public int getShowAtSearch() {
        return showAtSearch;
    }

    public void setShowAtSearch(int showAtSearch) {
        this.showAtSearch = showAtSearch;
    }

    public boolean isRapidShooting() {
        return rapidShooting;
    }

    public void setRapidShooting(boolean rapidShooting) {
        this.rapidShooting = rapidShooting;
    }

    /**
     * Null input gives null. On malformed JSON or a missing key, the stack trace is printed and a
     * partly filled object is returned. Keys read before the failure keep their values, and the
     * rest stay 0 or false. Example: JSON without "showAtSearch" sets the two receive fields,
     * while showAtSearch stays 0 and rapidShooting stays false.
     */
    public static Settings from(String encoded) {
        if (encoded == null) {
            return null;
        }
        Settings settings = new Settings();
        try {
            JSONObject json = new JSONObject(encoded);
            settings.receiveChatFromAll = json.getInt("receiveChatFromAll");
            settings.receiveClipFromAll = json.getInt("receiveClipFromAll");
            settings.showAtSearch = json.getInt("showAtSearch");
            settings.rapidShooting = json.getBoolean("rapidShooting");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings;
    }

    @Override
    public String toString() {
        // Writes the same four keys that from reads, so Settings.from(s.toString()) restores every
        // field.
        JSONObject obj = new JSONObject();
        try {
            obj.put("receiveChatFromAll", receiveChatFromAll);
            obj.put("receiveClipFromAll", receiveClipFromAll);
            obj.put("showAtSearch", showAtSearch);
            obj.put("rapidShooting", rapidShooting);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
