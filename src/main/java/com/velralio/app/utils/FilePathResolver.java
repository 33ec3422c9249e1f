/*
 * Turns a picked content or file URI into a local file path and hands it, with the original URI,
 * to a PathCallback. Below API 19 it reads the MediaStore DATA column through a CursorLoader.
 * Content URIs whose authority contains com.google.android.apps are copied on a new thread into a
 * fresh image or video file. Other URIs are mapped by document provider, by content query or by
 * file scheme. The callback runs on the caller's thread except in the copy case, where it runs on
 * the worker thread; a null path means none was found.
 */
package com.velralio.app.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;

import com.velralio.clipeditor.drawing.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public final class FilePathResolver {

    public static void resolvePath(final Activity context, final Uri content, final PathCallback callback) {
        // loadInBackground runs the query synchronously on the calling thread; a null cursor
        // leaves path null.
        if (Build.VERSION.SDK_INT < 19) { // SDK < 19
            final String[] proj = {MediaStore.Images.Media.DATA};
            final CursorLoader loader = new CursorLoader(context, content, proj, null, null, null);
            final Cursor cursor = loader.loadInBackground();
            String path = null;
            if (null != cursor) {
                final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                path = cursor.getString(column_index);
            }
            callback.onPathCreated(path, content);
            return;
        } else if ("content".equalsIgnoreCase(content.getScheme()) && content.getAuthority().contains("com.google.android.apps")) {
            // remote content is copied to a local file on a background thread
            new Thread(() -> {
                copyToLocalFile(content, context, callback);
            }).start();
            return;
        }
        String    filePath = null ;
        boolean   isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        // Document URIs come from the system picker. Three providers are recognised by authority,
        // and any other leaves filePath null.
        if (isKitKat && DocumentsContract.isDocumentUri(context, content)) {
            // ExternalStorageProvider
            if ("com.android.externalstorage.documents".equals(content.getAuthority())) {
                final String   docId = DocumentsContract.getDocumentId(content);
                // Ids look like "primary:Movies/a.mp4", which gives the external storage directory
                // plus "/Movies/a.mp4"; a volume id other than primary leaves filePath null.
                final String[] split = docId.split(":");
                final String   type  = split[0];
                if ("primary".equalsIgnoreCase(type))
                    filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if ("com.android.providers.downloads.documents"
                    .equals(content.getAuthority())) { // DownloadsProvider
                // The document id is parsed as a numeric row id. A non-numeric id leaves
                // filePath null.
                final String       id            = DocumentsContract.getDocumentId(content);
                try {
                    final Uri          contentUri    = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    filePath = ContentPathUtil.queryDataColumn(context, contentUri, null, null);
                } catch (final NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if ("com.android.providers.media.documents"
                    .equals(content.getAuthority())) { // MediaProvider
                // Ids look like "video:1234", and the part after the colon is the _id in the
                // matching MediaStore table. Any other type leaves contentUri, and so filePath, null.
                final String  docId     = DocumentsContract.getDocumentId(content);
                final String[] split    = docId.split(":");
                final String  type      = split[0];
                Uri     contentUri   = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                final String   selection = "_id=?";
                final String[] args      = new String[]{split[1]};
                if (contentUri != null)
                    filePath = ContentPathUtil.queryDataColumn(context, contentUri, selection, args);
            }
        } else if ("content".equalsIgnoreCase(content.getScheme())) { // MediaStore (and general)
            if ("com.google.android.apps.photos.content".equals(content.getAuthority()))
                filePath = content.getLastPathSegment();
            else
                filePath = ContentPathUtil.queryDataColumn(context, content, null, null);
        } else if ("file".equalsIgnoreCase(content.getScheme())) {// File
            // A file URI already carries its path.
            filePath = content.getPath();
        }
        callback.onPathCreated(filePath, content);
    }

    /**
     * Copies the URI's bytes into a new local file, then reports that file's path. On a
     * FileNotFoundException or IOException the path becomes null and is reported as such.
     */
    private static void copyToLocalFile(final Uri content, final Activity context, final FilePathResolver.PathCallback callback) {
        String path = "";
        InputStream is = null;
        OutputStream os = null;
        try {
            final List<String> segment = content.getPathSegments();
            // The second path segment picks the kind: "1" chooses an image path, and any other
            // value, or fewer than two segments, chooses a video path.
            if (segment.size() >= 2 && segment.get(1).equals("1")) {
                path = ImageUtils.newImagePath();
            } else {
                path = ImageUtils.newVideoPath();
            }
            is = context.getContentResolver().openInputStream(content);
            os = new FileOutputStream(new File(path));
            final byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at end of stream; only the bytes actually read are written, so the
            // last short chunk is not padded.
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
            path = null;
        } catch (final IOException e) {
            e.printStackTrace();
            path = null;
        } finally {
            // Both streams are closed whether or not the copy succeeded, output first; a failure
            // while closing is only logged.
            try {
                if (os != null)
                    os.close();
                if (is != null)
                    is.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        // No callback is made when the activity is finishing, so a caller that is leaving gets no
        // result at all, not even null.
        if (context != null && !context.isFinishing())
            callback.onPathCreated(path, content);
    }

    /**
     * Receives the resolved path, or null, together with the URI it was resolved from.
     */
    public interface PathCallback {
        void onPathCreated(final String filepath, final Uri content);
    }
}
