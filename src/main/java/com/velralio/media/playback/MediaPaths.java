/*
 * Fixed directory paths, resolved once at class load from the app's internal files directory.
 * tempFilmDir is placed under the chat storage root instead.
 */
package com.velralio.media.playback;

import com.velralio.app.App;

public final class MediaPaths {
    public static final String rootDir = App.getAppContext().getFilesDir() + "/vQuick";
    public static final String mergeDir = rootDir + "/Merge/";
    public static final String editorDir = rootDir + "/Editor/";
    public static final String musicDir = rootDir + "/Musics/";
    public static final String tempFilmDir = com.velralio.chat.storage.MediaPaths.rootDir + "/tempFilm/";
}
