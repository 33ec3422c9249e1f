/*
 * Asks a content provider for the _data column of a URI, optionally narrowed by a selection, and
 * returns the first row's value, or null when no row comes back.
 */
package com.velralio.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

public final class ContentPathUtil {
    static String queryDataColumn(@NonNull final Context context, final Uri uri,
                                          final String  selection, final String[] selectionArgs) {
        Cursor cursor  = null;
        final String   column  = "_data";
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Throws IllegalArgumentException when the result has no _data column; it reaches
                // the caller after the finally block closes the cursor.
                final int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
}
