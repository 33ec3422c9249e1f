/*
 * Builds file paths for chat media, both inside an app-private "vQuick" folder and in a folder of
 * the same name on shared storage. Each path is a plain string built once, when the class loads.
 * getMediaPath turns a media type and id into a prefixed file name with a fixed extension.
 */
package com.velralio.chat.storage;

import android.os.Environment;

import com.velralio.app.App;

public final class MediaPaths {

    /**
     * Built from App.getAppContext() when the class loads, so that context must exist before any
     * member of this class is first used.
     */
    public static final String rootDir = App.getAppContext()
            .getFilesDir() + "/vQuick";

    /**
     * The same vQuick folder on shared storage that the editor writes through
     * Environment.getExternalStorageDirectory().
     */
    public static final String externalDir = Environment.getExternalStorageDirectory() + "/vQuick";

    private static final String imagePrefix = rootDir + "/image_";
    private static final String videoPrefix = rootDir + "/video_";
    private static final String thumbPrefix = rootDir + "/thumb_";
    public static final String clipDir = rootDir + "/Clip/";
    public static final String editorDir = rootDir + "/Editor/";
    public static final String trimDir = rootDir + "/Trim/";
    public static final String avatarDir = rootDir + "/Avatar/";
    public static final String thumbDir = rootDir + "/Thumb/";

    /**
     * For example, ("VIDEO", "42") gives rootDir + "/video_42.mp4". Any type other than the three
     * upper-case names returns null. A null type throws NullPointerException, since a Java switch
     * on a null string does.
     */
    public static String getMediaPath(String mediaType, String mediaId) {
        switch (mediaType) {
            case "IMAGE":
                return imagePrefix + mediaId + ".jpg";

            case "VIDEO":
                return videoPrefix + mediaId + ".mp4";

            case "THUMB":
                return thumbPrefix + mediaId + ".jpg";

            default:
                return null;
        }
    }
}
