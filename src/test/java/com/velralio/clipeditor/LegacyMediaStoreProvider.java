package com.velralio.clipeditor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * MediaStore as the app was written for (before scoped storage): an insert names the file (_data) that the entry's
 * bytes are written to. Robolectric's own media provider follows Android 10 and later, which refuse _data.
 */
public class LegacyMediaStoreProvider extends ContentProvider {

    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        Uri entry = ContentUris.withAppendedId(uri, rows.size());
        // the entry's bytes go to its file (Robolectric's resolver hands out registered streams)
        File file = new File(values.getAsString("_data"));
        Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(entry, () -> {
            file.getParentFile().mkdirs();
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return entry;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
