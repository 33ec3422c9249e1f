/*
 * Drains the pending-file table one row at a time. Each pass reads the first queued row, creates
 * the uploader class named in that row by reflection and hands it this service's callback; the
 * callback then removes the row and starts the next pass. A shared busy flag is set when an upload
 * starts. It is cleared by either callback, by a reflection failure or when offline, so a new
 * intent starts a pass only when no upload is in flight. When the table is empty, control moves on
 * to ConsumerActionService.
 */
package com.velralio.offline.file;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;

import com.velralio.app.common.NetworkUtils;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.movies.media.FileDeleter;
import com.velralio.offline.action.ConsumerActionService;

public class ConsumerFileSenderService extends IntentService {

    /**
     * True from the moment an uploader is handed a row until one of its callbacks fires;
     * onHandleIntent checks it so overlapping intents do not start a second upload.
     */
    private boolean busy = false;
    private SendCallback listener = new SendCallback() {
        @Override
        public final void onResult(long queueId, boolean isUploadSuccess) {
            busy = false;
            if (isUploadSuccess) {
                OfflineActionQueue queue = OfflineActionQueue.getInstance(ConsumerFileSenderService.this);
                Cursor cursor = queue.context.getContentResolver()
                        .query(DbContract.FilePending.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(queueId)}, null);
                // The pending row is read again by its id to learn which kind of local data to
                // clean up; if it no longer exists, only the next pass runs.
                if (cursor != null && cursor.moveToFirst()) {
                    int methodType = cursor.getInt(cursor.getColumnIndex("method_type"));
                    long baseId = cursor.getLong(cursor.getColumnIndex("base_id"));
                    switch (methodType) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        // For clip-based types the files are deleted before the clip row, while
                        // their paths can still be read. The chat message is removed only for the
                        // first access row that has a message id, then every access row for the
                        // clip is deleted.
                        case 7: {
                            // Drop the local clip, its files and any chat message referencing it
                            LocalContentStore store = LocalContentStore.getInstance(queue.context);
                            Cursor clipCursor = store.context.getContentResolver()
                                    .query(DbContract.Clip.CONTENT_URI, new String[]{"media_path", "media_thumb"},
                                            "local_id = ?", new String[]{String.valueOf(baseId)}, null);
                            if (clipCursor != null && clipCursor.moveToFirst()) {
                                String mediaPath = clipCursor.getString(clipCursor.getColumnIndex("media_path"));
                                String mediaThumb = clipCursor.getString(clipCursor.getColumnIndex("media_thumb"));
                                FileDeleter.deleteFile(mediaPath);
                                FileDeleter.deleteFile(mediaThumb);
                                clipCursor.close();
                                store.context.getContentResolver()
                                        .delete(DbContract.Clip.CONTENT_URI, "local_id = ?", new String[]{String.valueOf(baseId)});
                                Cursor accessCursor = store.context.getContentResolver()
                                        .query(DbContract.ClipAccess.CONTENT_URI, null,
                                                "clip_id = ? AND message_id IS NOT NULL", new String[]{String.valueOf(baseId)}, null);
                                if (accessCursor != null) {
                                    if (accessCursor.moveToFirst()) {
                                        String messageId = accessCursor.getString(accessCursor.getColumnIndex("message_id"));
                                        store.context.getContentResolver()
                                                .delete(DbContract.Conversation.CONTENT_URI, "_id = ?", new String[]{messageId});
                                    }
                                    accessCursor.close();
                                }
                                store.context.getContentResolver()
                                        .delete(DbContract.ClipAccess.CONTENT_URI, "clip_id = ?", new String[]{String.valueOf(baseId)});
                            } else if (clipCursor != null) {
                                clipCursor.close();
                            }
                            break;
                        }
                        case 5:
                            // Film rows are cleaned up through the store's own film deletion.
                            LocalContentStore.getInstance(queue.context).deleteFilm(baseId);
                            break;
                        default:
                            break;
                    }
                    cursor.close();
                    queue.context.getContentResolver()
                            .delete(DbContract.FilePending.CONTENT_URI, "_id = ?", new String[]{String.valueOf(queueId)});
                }
                // Runs even when the pending row was already missing, so the queue keeps draining.
                sendNext();
            }
        }

        @Override
        public final void onDone(long queueId) {
            busy = false;
            getContentResolver().delete(DbContract.FilePending.CONTENT_URI, "_id = ?", new String[]{String.valueOf(queueId)});
            sendNext();
        }
    };

    public ConsumerFileSenderService() {
        super(ConsumerFileSenderService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Skipped while an upload is in flight; a chain that completes will read newly queued rows
        // on its own next pass.
        if (!busy) {
            sendNext();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        busy = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        busy = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        busy = false;
        return super.onUnbind(intent);
    }

    private void sendNext() {
        // No sort order is given, so the first row is whichever the provider returns first.
        // handleRecord copies out the values it needs, so the cursor can be closed once it
        // returns.
        Cursor cursor = this.getContentResolver().query(DbContract.FilePending.CONTENT_URI, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            handleRecord(cursor);
        } else {
            // Empty queue: hand over to the action sender.
            startService(new Intent(ConsumerFileSenderService.this, ConsumerActionService.class));
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void handleRecord(Cursor cursor) {
        // When offline the row stays queued and busy is cleared; nothing retries until another
        // intent arrives.
        if (NetworkUtils.isOnline(this)) {
            int queueId = cursor.getInt(cursor.getColumnIndex("_id"));
            long baseId = cursor.getLong(cursor.getColumnIndex("base_id"));
            int methodType = cursor.getInt(cursor.getColumnIndex("method_type"));
            Cursor cursorByType = null;

            // A film row (5) can be replaced by a pending row for one of the film's clips. For
            // example, film base_id 10 whose access rows point at clip 3, which has its own queued
            // row, leads to clip 3's row being uploaded instead. Type 6 always yields null here.
            if (methodType == 5 || methodType == 6) {
                cursorByType = OfflineActionQueue.getInstance(this).queryByType(baseId, methodType);
            }

            String className;
            if (cursorByType != null) {
                queueId = cursorByType.getInt(cursor.getColumnIndex("_id"));
                baseId = cursorByType.getLong(cursor.getColumnIndex("base_id"));
                className = cursorByType.getString(cursor.getColumnIndex("class_name"));
                methodType = cursorByType.getInt(cursor.getColumnIndex("method_type"));
                cursorByType.close();
            } else {
                className = cursor.getString(cursor.getColumnIndex("class_name"));
            }

            try {
                // class_name must name a class with a public no-arg constructor; an instance that
                // is not a FileUploader starts no upload.
                Class<?> classRef = Class.forName(className);
                Object object = classRef.newInstance();
                if (object instanceof FileUploader) {
                    busy = true;
                    ((FileUploader) object).uploadByType(this, queueId, baseId, listener, methodType);
                }
            } catch (ClassNotFoundException e) {
                // Any reflection failure leaves the row queued and clears busy.
                e.printStackTrace();
                busy = false;
            } catch (InstantiationException e) {
                e.printStackTrace();
                busy = false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                busy = false;
            }
        } else {
            busy = false;
        }
    }

    /**
     * Contract between uploaders and this service: onResult(true) means skip and clean up,
     * onResult(false) means retry later, and onDone means the record was uploaded.
     */
    public interface SendCallback {
        void onResult(long queueId, boolean isUploadSuccess);
        void onDone(long queueId);
    }

}
