/*
 * Exposes the app's SQLite tables through Android's content provider API. A static UriMatcher
 * turns each path under the DbContract authority into an integer code, and each data operation
 * switches on that code to pick a table in the database owned by DatabaseHelper. The platform
 * calls onCreate before any query, insert, update or delete, so those methods rely on dbHelper
 * already being set. After a write, observers are told through the ContentResolver, and query
 * cursors are registered on their URI so they hear those changes. bulkInsert is the only method
 * that groups rows in one transaction.
 */
package com.velralio.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;

public class CustomContentProvider extends ContentProvider {
    private static UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Path names and table names differ in two places: the path "file_pending" reaches table
        // pending and the path "category" reaches table categories, so callers must use these path
        // names, not the table names.
        uriMatcher.addURI(DbContract.CONTENT_URI.getEncodedAuthority(), "contact", 1);
        uriMatcher.addURI(DbContract.CONTENT_URI.getEncodedAuthority(), "conversation", 2);
        uriMatcher.addURI(DbContract.CONTENT_URI.getEncodedAuthority(), "film", 3);
        uriMatcher.addURI(DbContract.CONTENT_URI.getEncodedAuthority(), "clip", 4);
        uriMatcher.addURI(DbContract.CONTENT_URI.getEncodedAuthority(), "file_pending", 5);
        uriMatcher.addURI(DbContract.CONTENT_URI.getEncodedAuthority(), "clip_access", 7);
        uriMatcher.addURI(DbContract.CONTENT_URI.getEncodedAuthority(), "action_pending", 6);
        uriMatcher.addURI(DbContract.CONTENT_URI.getEncodedAuthority(), "category", 13);
        uriMatcher.addURI(DbContract.CONTENT_URI.getEncodedAuthority(), "our_film_max_media_id", 11);
        uriMatcher.addURI(DbContract.CONTENT_URI.getEncodedAuthority(), "clip_max_media_id", 12);
    }

    /**
     * Set in onCreate and shared by every operation; each call asks it for a database rather than
     * keeping one open in a field.
     */
    private DatabaseHelper dbHelper;

    public CustomContentProvider() {
    }

    /**
     * Uses the same URI-to-table mapping as update and insert; a null selection passed through to
     * SQLiteDatabase.delete removes every row of the matched table.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int uriType = uriMatcher.match(uri);
        // Stays -1 when the URI matches no table, so an unknown URI deletes nothing, returns -1
        // and sends no change notification instead of throwing.
        int returnValue = -1;
        switch (uriType) {
            case 13:
                returnValue = db.delete("categories", selection, selectionArgs);
                break;
            case 7:
                returnValue = db.delete("clip_access", selection, selectionArgs);
                break;
            case 6:
                returnValue = db.delete("action_pending", selection, selectionArgs);
                break;
            case 5:
                returnValue = db.delete("pending", selection, selectionArgs);
                break;
            case 4:
                returnValue = db.delete("clip", selection, selectionArgs);
                break;
            case 3:
                returnValue = db.delete("film", selection, selectionArgs);
                break;
            case 2:
                returnValue = db.delete("conversation", selection, selectionArgs);
                break;
            case 1:
                returnValue = db.delete("contact", selection, selectionArgs);
                break;
        }
        if (returnValue != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return returnValue;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case 13:
                id = db.insert("categories", null, values);
                break;
            case 7:
                id = db.insert("clip_access", null, values);
                break;
            case 6:
                id = db.insert("action_pending", null, values);
                break;
            case 5:
                id = db.insert("pending", null, values);
                break;
            case 4:
                id = db.insert("clip", null, values);
                break;
            case 3:
                id = db.insert("film", null, values);
                break;
            case 2:
                id = db.insert("conversation", null, values);
                break;
            case 1:
                id = db.insert("contact", null, values);
                break;
            default:
                throw new UnsupportedOperationException("Uri not defined : " + uri);
        }
        Uri _uri = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(_uri, null);
        return _uri;
    }

    @Override
    public boolean onCreate() {
        // Building the helper does not open the database file; it is opened on the first
        // getReadableDatabase or getWritableDatabase call in a later operation.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Codes 12 and 13 are served by a first switch that returns early, and every other code falls
     * through to the second switch.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case 12:
                // Returns one row with a single column named clip_id holding the largest clip_id
                // in clip, or NULL when the table is empty; projection, selection, selectionArgs
                // and sortOrder are ignored on this route.
                cursor = database.rawQuery("SELECT MAX(clip_id) as clip_id FROM clip", null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            case 13:
                cursor = database.query("categories", projection, selection, selectionArgs, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
        }
        switch (uriMatcher.match(uri)) {
            case 7:
                cursor = database.query("clip_access", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 6:
                cursor = database.query("action_pending", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 5:
                cursor = database.query("pending", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 4:
                cursor = database.query("clip", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 3:
                cursor = database.query("film", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 2:
                cursor = database.query("conversation", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 1:
                cursor = database.query("contact", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                cursor = database.rawQuery("", null);
                break;
        }
        // Registering the request URI lets a holder of this cursor learn of a later notifyChange
        // on that URI and re-query.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Mirrors delete: the same mapping from code to table, a result of -1 with no notification for
     * an unknown URI, and otherwise the number of rows SQLiteDatabase.update changed.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int uriType = uriMatcher.match(uri);
        int returnValue = -1;
        switch (uriType) {
            case 13:
                returnValue = database.update("categories", values, selection, selectionArgs);
                break;
            case 7:
                returnValue = database.update("clip_access", values, selection, selectionArgs);
                break;
            case 6:
                returnValue = database.update("action_pending", values, selection, selectionArgs);
                break;
            case 5:
                returnValue = database.update("pending", values, selection, selectionArgs);
                break;
            case 4:
                returnValue = database.update("clip", values, selection, selectionArgs);
                break;
            case 3:
                returnValue = database.update("film", values, selection, selectionArgs);
                break;
            case 2:
                returnValue = database.update("conversation", values, selection, selectionArgs);
                break;
            case 1:
                returnValue = database.update("contact", values, selection, selectionArgs);
                break;
        }
        if (returnValue != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return returnValue;
    }

    /**
     * Only clip_access (code 7) and contact (code 1) are handled, each running all rows in one
     * transaction so that an exception leaves none of the batch stored. The result is the number
     * of rows counted, or 0 after any exception.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        ArrayList<Uri> uris = new ArrayList<>();
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        int count = 0;
        try {
            int uriType = uriMatcher.match(uri);
            switch (uriType) {
                case 7:
                    database.beginTransaction();
                    long id;

                    for (ContentValues value : values) {
                        id = database.insert("clip_access", null, value);
                        // A failed insert returns -1, so that row is neither counted nor notified;
                        // the count can therefore be lower than values.length.
                        if (id > 0) {
                            count++;
                            uris.add(ContentUris.withAppendedId(uri, id));
                        }
                    }
                    database.setTransactionSuccessful();
                    break;
                case 1:
                    database.beginTransaction();

                    // Update an existing contact, or insert it when no row matched
                    for (ContentValues value : values) {
                        // contact_id is neither unique nor required in the schema, so one value
                        // can update several rows and is still counted once. A value without
                        // contact_id yields the string "null" here, which matches no stored
                        // integer or NULL, so that value is inserted.
                        int updated = database.update("contact", value,
                                "contact_id = ?",
                                new String[]{String.valueOf(value.getAsLong("contact_id"))});
                        // Counts every value, whether it was updated or inserted.
                        count++;
                        if (updated <= 0) {
                            id = database.insert("contact", null, value);
                            uris.add(ContentUris.withAppendedId(uri, id));
                        } else {
                            // An update gives no new row id, so the plain table URI is notified
                            // for that value.
                            uris.add(uri);
                        }
                    }
                    database.setTransactionSuccessful();
                    break;
                default:
                    // Thrown inside the try, so the catch below absorbs it: an unknown URI returns
                    // 0 instead of reaching the caller.
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        } catch (Exception e) {
            // Any failure empties both the tally and the queued notifications, matching the
            // rollback that follows in finally, where the transaction ends without
            // setTransactionSuccessful.
            e.printStackTrace();
            count = 0;
            uris.clear();
        } finally {
            // The default branch throws before beginTransaction, so this check keeps
            // endTransaction from running when no transaction was opened.
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
        // Notifications go out only after the transaction has ended, so an observer that
        // re-queries sees the committed rows.
        for (Uri itemUri : uris) {
            getContext().getContentResolver().notifyChange(itemUri, null);
        }
        return count;
    }
}
