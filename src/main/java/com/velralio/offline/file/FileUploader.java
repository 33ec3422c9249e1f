/*
 * Uploads one queued local record to the movies API according to its method type and reports the
 * outcome through the sender service's callback. Each branch loads the local clip or film by its
 * local id, builds multipart bodies from files on disk and enqueues an asynchronous Retrofit call.
 * On a successful response the local rows are rewritten with the server-assigned ids and onDone is
 * called. On an HTTP error or network failure onResult(false) leaves the queue row for a later
 * pass. When the local record or its chat message cannot be found, onResult(true) asks the service
 * to clean up and drop the row.
 */
package com.velralio.offline.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.data.models.Film;
import com.velralio.profile.data.models.FileModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileUploader {

    /**
     * Types 1 and 2 go to uploadClip with recipients and the edit flag, 3 and 4 to uploadMyClip
     * without them, 5 to film creation and 7 to chat upload. Any other type, including 6, starts
     * no call and invokes no callback.
     */
    public final void uploadByType(final Context context, final long queueId, final long baseId, final ConsumerFileSenderService.SendCallback callback, int methodType) {
        switch (methodType) {
            case 1: uploadClip2(context, queueId, baseId, callback); break;
            case 2: uploadVideoClip(context, queueId, baseId, callback); break;
            case 3: uploadMyImageClip(context, queueId, baseId, callback); break;
            case 4: uploadMyVideoClip(context, queueId, baseId, callback); break;
            case 5: uploadFilm(context, queueId, baseId, callback); break;
            case 7: uploadChatMedia(context, queueId, baseId, callback); break;
        }
    }

    private void uploadClip2(final Context context, final long queueId, final long baseId, final ConsumerFileSenderService.SendCallback callback) {
        // Looked up by local id, the key the queue stores in base_id.
        Clip clip = LocalContentStore.getInstance(context).getClipByLocalId(baseId);
        if (clip == null) {
            // If deleted, simply return to remove from queue
            callback.onResult(queueId, true);
            return;
        }
        File fileMedia = new File(clip.getMediaPath());
        // Only the media file is sent; the thumbnail part is null and the type is fixed to IMAGE.
        RequestBody reqBodyMedia = RequestBody.create(MediaType.parse("multipart/form-data"), fileMedia);
        // The edited flag is stored locally as an int and sent as a boolean, so 1 becomes true and
        // 0 becomes false.
        ApiServiceProvider.createMoviesApiService().uploadClip(reqBodyMedia, null, "IMAGE", clip.getDuration(), clip.getAutoDelete(),
                clip.getSendToIds(), clip.getIsEdited() != 0)
                .enqueue(new Callback<Clip>() {
                    @Override
                    public final void onResponse(Call<Clip> call, Response<Clip> response) {
                        // Any non-2xx status counts as a failure and leaves the row queued.
                        if (response.isSuccessful()) {
                            Clip clip = response.body();
                            ContentValues values = new ContentValues();
                            // clip_id receives the server id next to the local id, and
                            // created_date takes the server's upload date.
                            values.put("clip_id", clip.getId());
                            values.put("created_date", clip.getUploadDate());
                            LocalContentStore.getInstance(context).updateClipByLocalId(baseId, values);
                            // Messages referencing the local clip are pointed at the server id
                            // before onDone, so the queue row is removed only after the local rows
                            // are updated.
                            LocalContentStore.getInstance(context).updateMessageClipId(baseId, clip.getId());
                            callback.onDone(queueId);
                        } else {
                            callback.onResult(queueId, false);
                        }
                    }

                    @Override
                    public final void onFailure(Call<Clip> call, Throwable t) {
                        // Network or conversion errors are handled like a failed upload and
                        // retried on a later pass.
                        callback.onResult(queueId, false);
                    }
                });
    }

    private void uploadVideoClip(final Context context, final long queueId, final long baseId, final ConsumerFileSenderService.SendCallback callback) {
        Clip clip = LocalContentStore.getInstance(context).getClipByLocalId(baseId);
        if (clip == null) {
            // If deleted, simply return to remove from queue
            callback.onResult(queueId, true);
            return;
        }
        File fileMedia = new File(clip.getMediaPath());
        // Video uploads add the thumbnail as a second part; both files are read from the paths
        // stored on the clip row.
        RequestBody reqBodyMedia = RequestBody.create(MediaType.parse("multipart/form-data"), fileMedia);
        File fileThumb = new File(clip.getMediaThumb());
        RequestBody reqBodyThumb = RequestBody.create(MediaType.parse("multipart/form-data"), fileThumb);
        // After a success this branch writes back the server id and date, repoints the messages
        // and then calls onDone, the same steps as the image clip.
        ApiServiceProvider.createMoviesApiService().uploadClip(reqBodyMedia, reqBodyThumb, "VIDEO", clip.getDuration(), clip.getAutoDelete(),
                clip.getSendToIds(), clip.getIsEdited() != 0)
                .enqueue(new Callback<Clip>() {
                    @Override
                    public final void onResponse(Call<Clip> call, Response<Clip> response) {
                        if (response.isSuccessful()) {
                            Clip clip = response.body();
                            ContentValues values = new ContentValues();
                            values.put("clip_id", clip.getId());
                            values.put("created_date", clip.getUploadDate());
                            LocalContentStore.getInstance(context).updateClipByLocalId(baseId, values);
                            LocalContentStore.getInstance(context).updateMessageClipId(baseId, clip.getId());
                            callback.onDone(queueId);
                        } else {
                            callback.onResult(queueId, false);
                        }
                    }

                    @Override
                    public final void onFailure(Call<Clip> call, Throwable t) {
                        callback.onResult(queueId, false);
                    }
                });
    }

    private void uploadMyImageClip(final Context context, final long queueId, final long baseId, final ConsumerFileSenderService.SendCallback callback) {
        Clip clip = LocalContentStore.getInstance(context).getClipByLocalId(baseId);
        if (clip == null) {
            // If deleted, simply return to remove from queue
            callback.onResult(queueId, true);
            return;
        }
        File fileMedia = new File(clip.getMediaPath());
        RequestBody reqBodyMedia = RequestBody.create(MediaType.parse("multipart/form-data"), fileMedia);
        // Own clips go to uploadMyClip with only media, thumbnail, type and duration; no
        // recipients, auto-delete or edit flag are sent.
        ApiServiceProvider.createMoviesApiService().uploadMyClip(reqBodyMedia, null, "IMAGE", clip.getDuration())
                .enqueue(new Callback<Clip>() {
                    @Override
                    public final void onResponse(Call<Clip> call, Response<Clip> response) {
                        if (response.isSuccessful()) {
                            Clip clip = response.body();
                            ContentValues values = new ContentValues();
                            values.put("clip_id", clip.getId());
                            values.put("created_date", clip.getUploadDate());
                            LocalContentStore.getInstance(context).updateClipByLocalId(baseId, values);
                            LocalContentStore.getInstance(context).updateMessageClipId(baseId, clip.getId());
                            callback.onDone(queueId);
                        } else {
                            callback.onResult(queueId, false);
                        }
                    }

                    @Override
                    public final void onFailure(Call<Clip> call, Throwable t) {
                        callback.onResult(queueId, false);
                    }
                });
    }

    private void uploadMyVideoClip(final Context context, final long queueId, final long baseId, final ConsumerFileSenderService.SendCallback callback) {
        Clip clip = LocalContentStore.getInstance(context).getClipByLocalId(baseId);
        if (clip == null) {
            // If deleted, simply return to remove from queue
            callback.onResult(queueId, true);
            return;
        }
        File fileMedia = new File(clip.getMediaPath());
        RequestBody reqBodyMedia = RequestBody.create(MediaType.parse("multipart/form-data"), fileMedia);
        File fileThumb = new File(clip.getMediaThumb());
        RequestBody reqBodyThumb = RequestBody.create(MediaType.parse("multipart/form-data"), fileThumb);
        // Video variant of the own-clip upload, adding the thumbnail part.
        ApiServiceProvider.createMoviesApiService().uploadMyClip(reqBodyMedia, reqBodyThumb, "VIDEO", clip.getDuration())
                .enqueue(new Callback<Clip>() {
                    @Override
                    public final void onResponse(Call<Clip> call, Response<Clip> response) {
                        if (response.isSuccessful()) {
                            Clip clip = response.body();
                            ContentValues values = new ContentValues();
                            values.put("clip_id", clip.getId());
                            values.put("created_date", clip.getUploadDate());
                            LocalContentStore.getInstance(context).updateClipByLocalId(baseId, values);
                            LocalContentStore.getInstance(context).updateMessageClipId(baseId, clip.getId());
                            callback.onDone(queueId);
                        } else {
                            callback.onResult(queueId, false);
                        }
                    }

                    @Override
                    public final void onFailure(Call<Clip> call, Throwable t) {
                        callback.onResult(queueId, false);
                    }
                });
    }

    private void uploadFilm(final Context context, final long queueId, final long baseId, final ConsumerFileSenderService.SendCallback callback) {
        Film film = LocalContentStore.getInstance(context).getFilmByLocalId(baseId);
        // Unlike the clip branches, a missing film goes straight to onDone, so only the queue row
        // is removed and no film cleanup runs.
        if (film == null) {
            // If deleted, simply remove the queue row
            callback.onDone(queueId);
            return;
        }
        Map<String, Object> map = new HashMap<>();
        // An id is sent only when the film already has a non-zero server id; null or 0 is treated
        // as having none.
        if (film.getId() != null && film.getId() != 0) {
            map.put("id", film.getId());
        }
        map.put("name", film.getName());
        map.put("start", film.getStart());
        map.put("end", film.getEnd());
        // files carries the film's clip ids as returned by getClipIds.
        map.put("files", film.getClipIds());
        ApiServiceProvider.createMoviesApiService().createFilm(map)
                .enqueue(new Callback<Film>() {
                    @Override
                    public final void onResponse(Call<Film> call, Response<Film> response) {
                        if (response.isSuccessful()) {
                            Film filmResponse = response.body();
                            ContentValues values = new ContentValues();
                            // The server film id and thumbnail are written onto the local film
                            // row.
                            values.put("film_id", filmResponse.getId());
                            values.put("thumbnail", filmResponse.getThumbPath());
                            LocalContentStore.getInstance(context).updateFilmByLocalId(baseId, values);
                            LocalContentStore store = LocalContentStore.getInstance(context);
                            // The response id is unboxed to a long. Access rows still keyed by the
                            // local film id are then moved to it; for example, film_id 10 becomes
                            // 573 on every clip row of that film.
                            long filmId = filmResponse.getId();
                            ContentValues accessValues = new ContentValues();
                            accessValues.put("film_id", Long.valueOf(filmId));
                            store.context.getContentResolver().update(DbContract.ClipAccess.CONTENT_URI, accessValues,
                                    "film_id = ?", new String[]{String.valueOf(baseId)});
                            callback.onDone(queueId);
                        } else {
                            callback.onResult(queueId, false);
                        }
                    }

                    @Override
                    public final void onFailure(Call<Film> call, Throwable t) {
                        // A network failure keeps the film row queued for a later pass.
                        callback.onResult(queueId, false);
                    }
                });
    }

    private void uploadChatMedia(final Context context, final long queueId, final long baseId, final ConsumerFileSenderService.SendCallback callback) {
        Clip clip = LocalContentStore.getInstance(context).getClipByLocalId(baseId);
        if (clip == null) {
            // If deleted, simply return to remove from queue
            callback.onResult(queueId, true);
            return;
        }

        // The clip's first access row gives the chat message it belongs to, and that message row
        // then gives the recipient.
        Cursor cursor = context.getContentResolver().query(DbContract.ClipAccess.CONTENT_URI, new String[]{"message_id"},
                "clip_id = ?", new String[]{String.valueOf(baseId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final String messageId = cursor.getString(cursor.getColumnIndex("message_id"));
                cursor.close();
                // A null or empty message id is handled like a missing parent message.
                if (!TextUtils.isEmpty(messageId)) {
                    Cursor cursor1 = context.getContentResolver().query(DbContract.Conversation.CONTENT_URI, new String[]{"send_to"},
                            "_id = ?", new String[]{messageId}, null);
                    if (cursor1 != null) {
                        if (cursor1.moveToFirst()) {
                            // send_to is read as a long and passed to the API as the single
                            // recipient.
                            Long sendToId = cursor1.getLong(cursor1.getColumnIndex("send_to"));
                            cursor1.close();

                            File fileMedia = new File(clip.getMediaPath());
                            RequestBody reqBodyMedia = RequestBody.create(MediaType.parse("multipart/form-data"), fileMedia);
                            RequestBody reqBodyThumb = null;
                            // Only VIDEO clips carry a thumbnail part; other types send null.
                            if (clip.getType().equals("VIDEO")) {
                                File fileThumb = new File(clip.getMediaThumb());
                                reqBodyThumb = RequestBody.create(MediaType.parse("multipart/form-data"), fileThumb);
                            }
                            ApiServiceProvider.createMoviesApiService().uploadMediaForChat(reqBodyMedia, reqBodyThumb, clip.getType(), clip.getDuration(), clip.getAutoDelete(), sendToId)
                                    .enqueue(new Callback<FileModel>() {
                                        @Override
                                        public final void onResponse(Call<FileModel> call, Response<FileModel> response) {
                                            if (response.isSuccessful()) {
                                                FileModel fileModel = response.body();
                                                ContentValues values = new ContentValues();
                                                values.put("clip_id", fileModel.getId());
                                                values.put("created_date", fileModel.getUploadedDate());
                                                // FileModel supplies the server id and upload date,
                                                // written to the clip row as in the other clip
                                                // branches.
                                                LocalContentStore.getInstance(context).updateClipByLocalId(baseId, values);

                                                try {
                                                    Long clipId = fileModel.getId();
                                                    // The local message id must parse as a long. If it
                                                    // does not, the exception is caught and logged, the
                                                    // message is left unchanged, and the access rows are
                                                    // still updated below.
                                                    long messageIdLong = Long.valueOf(messageId);
                                                    ContentValues msgValues = new ContentValues();
                                                    // Marks the message as processed and stores the
                                                    // server file id both as its body and as a prefixed
                                                    // message id; for example, server id 42 gives
                                                    // message 42 and message_id f_42.
                                                    msgValues.put("media_is_processed", Integer.valueOf(2));
                                                    msgValues.put("sent_failed", Integer.valueOf(1));
                                                    msgValues.put("message", clipId);
                                                    msgValues.put("message_id", "f_" + String.valueOf(clipId));
                                                    context.getContentResolver().update(DbContract.Conversation.CONTENT_URI, msgValues,
                                                            "_id = ?", new String[]{String.valueOf(messageIdLong)});
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                LocalContentStore store = LocalContentStore.getInstance(context);
                                                long uploadedId = fileModel.getId();
                                                ContentValues accessValues = new ContentValues();
                                                accessValues.put("clip_id", Long.valueOf(uploadedId));
                                                // The access rows take the same f_ prefix, so they
                                                // still match the message after its id changes.
                                                accessValues.put("message_id", "f_" + String.valueOf(uploadedId));
                                                store.context.getContentResolver().update(DbContract.ClipAccess.CONTENT_URI, accessValues,
                                                        "clip_id = ?", new String[]{String.valueOf(baseId)});
                                                callback.onDone(queueId);
                                            } else {
                                                callback.onResult(queueId, false);
                                            }
                                        }

                                        @Override
                                        public final void onFailure(Call<FileModel> call, Throwable t) {
                                            callback.onResult(queueId, false);
                                        }
                                    });
                        } else {
                            // Every branch where the message link cannot be followed ends in
                            // onResult(true), which makes the service delete the clip, its files,
                            // any linked message and its access rows.
                            cursor1.close();
                            // Not found parent message, skip sending to remove from queue
                            callback.onResult(queueId, true);
                        }
                    } else {
                        // Not found parent message, skip sending to remove from queue
                        callback.onResult(queueId, true);
                    }
                } else {
                    // Not found parent message, skip sending to remove from queue
                    callback.onResult(queueId, true);
                }
            } else {
                cursor.close();
                // Not found parent message, skip sending to remove from queue
                callback.onResult(queueId, true);
            }
        } else {
            // Not found parent message, skip sending to remove from queue
            callback.onResult(queueId, true);
        }
    }

}
