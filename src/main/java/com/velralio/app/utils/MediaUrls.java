/*
 * Builds server URLs for files and thumbnails by filling an id into templates that share the REST
 * base address from UserPreferences. A long id prints as plain decimal digits; a String id is
 * inserted as given.
 */
package com.velralio.app.utils;

import com.velralio.app.common.UserPreferences;

public final class MediaUrls {

    /**
     * The base is read once, when the class is first loaded, so a later change is not seen; it is
     * joined without a separator, so it must end with its own slash.
     */
    private static final String fileUrlFormat = UserPreferences.getInstance().getRestApi() + "file/%s";
    private static final String avatarUrlFormat = UserPreferences.getInstance().getRestApi() + "user/avatar/%s";
    private static final String thumb200UrlFormat = UserPreferences.getInstance().getRestApi() + "file/thumb/%s?width=200&height=200";
    private static final String thumbUrlFormat = UserPreferences.getInstance().getRestApi() + "file/thumb/%s";
    private static final String thumbSizeUrlFormat = UserPreferences.getInstance().getRestApi() + "file/thumb/%s?width=%s&height=%s";

    public static String fileUrl(long fileId) {
        return String.format(fileUrlFormat, fileId);
    }

    public static String fileUrl(String fileId) {
        return String.format(fileUrlFormat, fileId);
    }

    public static String thumb200Url(long fileId) {
        return String.format(thumb200UrlFormat, fileId);
    }

    public static String thumbUrl(long fileId) {
        return String.format(thumbUrlFormat, fileId);
    }

    public static String thumbUrl(String fileId) {
        return String.format(thumbUrlFormat, fileId);
    }
}
