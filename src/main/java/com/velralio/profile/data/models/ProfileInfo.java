/*
 * Immutable pair of an icon resource id and a text line, read by ProfileInfoAdapter to fill one
 * row.
 */
package com.velralio.profile.data.models;

public class ProfileInfo {
    private final int iconId;
    private final String info;

    public ProfileInfo(int iconId, String info) {
        this.iconId = iconId;
        this.info = info;
    }

    public int getIconId() {
        return iconId;
    }

    public String getInfo() {
        return info;
    }
}
