/*
 * Keeps a single process-wide holder of a context for the pending-file table. It inserts queued
 * rows and wakes the sender service. For film rows it finds a pending upload for one of the film's
 * clips that must be sent first. The sender service reads the package-visible context field
 * directly for its own provider queries.
 */
package com.velralio.offline.file;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;

public final class OfflineActionQueue {

    private static OfflineActionQueue instance;
    Context context;

    private OfflineActionQueue(final Context context) {
        this.context = context;
    }

    /**
     * The first context passed is kept for the life of the process; later calls ignore their
     * argument.
     */
    public static OfflineActionQueue getInstance(final Context context) {
        if (instance == null) {
            instance = new OfflineActionQueue(context);
        }
        return instance;
    }

    /**
     * Only type 5 looks for a row to send first. A returned cursor is positioned on its first row,
     * and the caller must close it.
     */
    public final Cursor queryByType(long baseId, int methodType) {
        switch (methodType) {
            case 6: return null;
            case 5: return queryFilmClips(baseId);
            default: return null;
        }
    }

    private Cursor queryFilmClips(long baseId) {
        Cursor cursor = context.getContentResolver().query(DbContract.ClipAccess.CONTENT_URI, null,
                "film_id = ?", new String[]{String.valueOf(baseId)}, null);
        if (cursor == null) {
            return null;
        }
        // Walks every access row of the film. For each clip whose server id is absent or differs
        // from its local id, a queued row for that clip is returned at once; for example, clip 3
        // with a null clip_id and a pending row with base_id 3.
        while (cursor.moveToNext()) {
            long clipId = cursor.getLong(cursor.getColumnIndex("clip_id"));
            Cursor cursor1 = context.getContentResolver().query(DbContract.Clip.CONTENT_URI, new String[]{"clip_id"},
                    "local_id = ?", new String[]{String.valueOf(clipId)}, null);
            if (cursor1 != null && cursor1.moveToFirst()) {
                // Only clips whose server id is missing or differs from the local id still need handling
                if (cursor1.isNull(cursor1.getColumnIndex("clip_id")) || cursor1.getLong(cursor1.getColumnIndex("clip_id")) != clipId) {
                    // When the column is null this value is never used, because hasServerId gates
                    // the update below.
                    long messageClipId = cursor1.getLong(cursor1.getColumnIndex("clip_id"));
                    boolean hasServerId = !cursor1.isNull(cursor1.getColumnIndex("clip_id"));
                    cursor1.close();

                    Cursor cursor2 = context.getContentResolver().query(DbContract.FilePending.CONTENT_URI, null,
                            "base_id = ?", new String[]{String.valueOf(clipId)}, null);
                    if (cursor2 != null && cursor2.moveToFirst()) {
                        cursor.close();
                        return cursor2;
                    }
                    if (cursor2 != null) {
                        cursor2.close();
                    }

                    // A clip with no pending row is not re-sent. Only its messages are pointed at
                    // the clip_id just read, when one was present.
                    if (hasServerId) {
                        LocalContentStore.getInstance(context).updateMessageClipId(clipId, messageClipId);
                    }
                }
            }
            // Closes cursor1 on the paths that have not closed it already.
            if (cursor1 != null && !cursor1.isClosed()) {
                cursor1.close();
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }

        // None of the film's clips has a pending row, so the caller sends the film row itself.
        return null;
    }

    public final void enqueue(final ContentValues values) {
        // The service starts a pass only if no upload is in flight; otherwise the new row waits in
        // the table.
        context.getContentResolver().insert(DbContract.FilePending.CONTENT_URI, values);
        Intent i = new Intent(context, ConsumerFileSenderService.class);
        context.startService(i);
    }

}
