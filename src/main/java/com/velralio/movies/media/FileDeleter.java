/*
 * Deletes single files and whole directory trees, either directly or on a new thread per call. The
 * async variants return at once and report nothing back. Errors during tree removal are only
 * printed.
 */
package com.velralio.movies.media;

import android.text.TextUtils;

import com.velralio.app.App;

import java.io.File;

public final class FileDeleter {

    public static void deleteFileAsync(String pathName) {
        new Thread(()->deleteFile(pathName)).start();
    }

    public static void deleteFile(String pathName) {
        // A null or empty path, or a file that does not exist, is ignored without error.
        if (!TextUtils.isEmpty(pathName)) {
            File thumb = new File(pathName);
            if (thumb.exists()) {
                thumb.delete();
            }
        }
    }

    public static void deleteDirectoryAsync(String pathName) {
        new Thread(()->deleteDirectory(pathName)).start();
    }

    private static void deleteDirectory(String pathName) {
        File fileOrDirectory = new File(pathName);
        try {
            deleteRecursively(fileOrDirectory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteAppCacheAsync() {
        // The path to the vQuick folder in internal app storage is computed on the calling thread;
        // only the deletion runs on the new thread.
        String path = App.getAppContext().getFilesDir() + "/vQuick";
        new Thread(()->deleteAppCacheDirectory(path)).start();
    }

    private static void deleteAppCacheDirectory(String path) {
        File fileOrDirectory = new File(path);
        try {
            deleteRecursively(fileOrDirectory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory. If listFiles
     * returns null, the resulting exception reaches the caller's catch.
     */
    private static void deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursively(child);
        fileOrDirectory.delete();
    }
}
