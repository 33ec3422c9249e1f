/*
 * Wraps the content-provider tables for clips, films, clip links and contacts. A new local clip or
 * film gets an id from AppUtils.nextUniqueId and is inserted; then a FileUploader task keyed by
 * that id goes onto OfflineActionQueue. syncFilms and syncClips merge server lists, upserting by
 * server id. Each clip row keeps a clip_dependence bit mask, and ClipAccess rows link a clip to a
 * film or chat message. The dependence helpers set or clear those bits, and by their rules delete
 * a clip row together with its files.
 */
package com.velralio.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.velralio.app.common.UserPreferences;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.MediaUrls;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.data.models.Film;
import com.velralio.movies.media.ClipCleanup;
import com.velralio.movies.media.FileDeleter;
import com.velralio.offline.file.FileUploader;
import com.velralio.offline.file.OfflineActionQueue;
import com.velralio.profile.data.models.User;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

public final class LocalContentStore {

    private static LocalContentStore sInstance;
    public Context context;

    private LocalContentStore(Context context) {
        this.context = context;
    }

    /**
     * The first Context passed is kept for the life of the process; contexts passed in later calls
     * are ignored.
     */
    public static LocalContentStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocalContentStore(context);
        }
        return sInstance;
    }

    // ── КЛИПЫ ───────────────────────────────────────────────────

    public long insertClip(ContentValues cv) {
        // Returns the new row's _id parsed from the Uri the provider returns. ContentUris.parseId
        // gives -1 when that Uri has no last path segment.
        return ContentUris.parseId(
                context.getContentResolver().insert(DbContract.Clip.CONTENT_URI, cv));
    }

    /**
     * Writes a fresh local_id into cv, so the caller's object is changed in place. On success it
     * returns that local_id, not the _id. On failure it returns the non-positive _id, so callers
     * test for a result above zero.
     */
    private long insertLocalClip(ContentValues cv) {
        long localId = AppUtils.nextUniqueId(context);
        cv.put("local_id", localId);
        long dbId = insertClip(cv);
        return dbId > 0 ? localId : dbId;
    }

    /** Загрузка нового клипа в фоновой очереди. */
    public boolean saveClipWithDependence(ContentValues cv, int methodType) {
        // Returns true only when the insert succeeded and the task was queued. The task row holds
        // the local_id as base_id, the uploader class name and the caller's method_type.
        long localId = insertLocalClip(cv);
        if (localId > 0) {
            ContentValues task = new ContentValues();
            task.put("base_id", localId);
            task.put("class_name", FileUploader.class.getName());
            task.put("method_type", methodType);
            OfflineActionQueue.getInstance(context).enqueue(task);
            return true;
        }
        return false;
    }

    /** Сохранить клип для последующей автоматической загрузки на сервер. */
    public long saveClipForUpload(ContentValues cv) {
        // Same flow with method_type fixed at 2, but it returns the local_id (or the failing
        // non-positive _id) instead of a boolean.
        long localId = insertLocalClip(cv);
        if (localId > 0) {
            ContentValues task = new ContentValues();
            task.put("base_id", localId);
            task.put("class_name", FileUploader.class.getName());
            task.put("method_type", 2);
            OfflineActionQueue.getInstance(context).enqueue(task);
        }
        return localId;
    }

    /**
     * After the insert, insertChatMessage links the new clip to the message and sets the CHAT bit
     * on the row it finds by local_id. Only after that is the upload queued with method_type 7. If
     * the insert fails, nothing is linked or queued.
     */
    public long saveClipWithRef(Context context, ContentValues cv, long clipIdOnServer) {
        long localId = insertLocalClip(cv);
        if (localId > 0) {
            LocalContentStore.getInstance(context)
                    .insertChatMessage(String.valueOf(clipIdOnServer), localId);
            ContentValues task = new ContentValues();
            task.put("base_id", localId);
            task.put("class_name", FileUploader.class.getName());
            task.put("method_type", 7);
            OfflineActionQueue.getInstance(this.context).enqueue(task);
        }
        return localId;
    }

    /**
     * Синхронизировать список клипов с локальной базой.
     * @param dependence бит-флаг источника этих клипов
     * @param ownerId    id владельца; при отрицательном значении берётся из клипа
     */
    public synchronized void syncClips(List<Clip> clips, int dependence, long ownerId) {
        // Synchronized, so concurrent syncClips calls run one after another. Each clip is upserted
        // by server clip_id. An existing row is written only when its stored mask lacks the
        // incoming bits. Otherwise views, is_viewed and the other fields keep their stored values.
        if (context == null) return;

        for (Clip clip : clips) {
            ContentValues cv = new ContentValues();
            cv.put("clip_id", clip.getId());
            cv.put("user_id", ownerId < 0 ? clip.getUserId() : ownerId);
            // True only when every bit of LIVE is present in dependence. In that case the stored
            // username is the signed-in user's display name from UserPreferences, not the clip's
            // own.
            boolean isLive = (ClipsEnum.LIVE.flag & dependence) == ClipsEnum.LIVE.flag;
            cv.put("username", isLive ? UserPreferences.getInstance().getDisplayName() : clip.getUsername());
            cv.put("size", clip.getSize());
            cv.put("auto_delete", clip.getAutoDelete());
            cv.put("duration", clip.getDuration());
            cv.put("created_date", clip.getUploadDate());
            cv.put("media_thumb", MediaUrls.thumb200Url(clip.getId()));
            cv.put("views", clip.getViews());
            cv.put("clip_type", clip.getType());
            cv.put("clip_dependence", dependence);
            cv.put("is_viewed", clip.isViewed());

            Cursor cursor = context.getContentResolver().query(
                    DbContract.Clip.CONTENT_URI, null,
                    "clip_id = ?",
                    new String[]{String.valueOf(clip.getId())}, null);

            if (cursor != null && cursor.moveToFirst()) {
                int existingDep = cursor.getInt(cursor.getColumnIndex("clip_dependence"));
                // Example: stored 0b01 and dependence 0b10 merge to 0b11, and the whole row is
                // rewritten through updateClipByClipId. If FlagUtils.containsFlags reports the
                // incoming bits as already present, nothing is written.
                if (!FlagUtils.containsFlags(dependence, existingDep)) {
                    cv.put("clip_dependence", existingDep | dependence);
                    updateClipByClipId(clip.getId(), cv);
                }
            } else {
                insertClip(cv);
            }
            if (cursor != null) cursor.close();
        }
    }

    /** Сохранить список фильмов и синхронизировать их клипы. */
    public void syncFilms(List<Film> filmList, String type) {
        // Each film row is upserted by server film_id. When the film carries clips, they are
        // synced with the LIVE flag under the film owner's id and then passed with the same list
        // to ClipCleanup.removeUnlistedClips. This method itself is not synchronized; only the
        // nested syncClips call is.
        if (context == null) return;

        for (Film film : filmList) {
            // Films of type "LIVE" are stored with duration 0; every other type keeps the film's
            // own duration.
            int duration = !type.equals("LIVE") ? film.getDuration() : 0;

            ContentValues cv = new ContentValues();
            cv.put("film_id", film.getId());
            cv.put("user_id", film.getUserId());
            cv.put("username", film.getUsername());
            cv.put("name", film.getName());
            cv.put("duration", duration);
            cv.put("views", film.getViews());
            cv.put("thumbnail", film.getThumbPath());
            cv.put("type", type);

            if (!TextUtils.isEmpty(film.getAccessType()))
                cv.put("accessType", film.getAccessType());

            // recent_count is the number of clips not yet viewed; for example, 5 clips with 2
            // viewed gives 3. It is left out for a null or empty list, so an update keeps the
            // previous count.
            if (film.getClipsList() != null && !film.getClipsList().isEmpty()) {
                int unviewedCount = Flowable.fromIterable(film.getClipsList())
                        .filter(clip -> !clip.isViewed())
                        .toList()
                        .blockingGet()
                        .size();
                cv.put("recent_count", unviewedCount);
            }

            Cursor cursor = context.getContentResolver().query(
                    DbContract.Film.CONTENT_URI, null,
                    "film_id = ?",
                    new String[]{String.valueOf(film.getId())}, null);

            // Updates when a row with this film_id exists and inserts otherwise. If the query
            // returns null, no film row is written, but the clip sync below still runs.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    context.getContentResolver().update(DbContract.Film.CONTENT_URI, cv,
                            "film_id = ?",
                            new String[]{String.valueOf(film.getId())});
                } else {
                    context.getContentResolver().insert(DbContract.Film.CONTENT_URI, cv);
                }
                cursor.close();
            }

            if (film.getClipsList() != null && film.getClipsList().size() > 0) {
                syncClips(film.getClipsList(), ClipsEnum.LIVE.flag, film.getUserId());
                ClipCleanup.removeUnlistedClips(
                        context, film.getClipsList(), ClipsEnum.LIVE.flag, film.getUserId());
            }
        }
    }

    // ── ФИЛЬМЫ ───────────────────────────────────────────────────

    /** Загрузка нового фильма в фоновой очереди. */
    public boolean insertFilmWithClips(ContentValues cv, List<Long> clipIds) {
        // Links, flags and queues work only after the film row exists, and the link rows use the
        // local_id as film_id. If the provider reports no link rows inserted, deleteFilm removes
        // the film again and false is returned. On success, the linked clips get the FILM bit
        // before the upload task with method_type 5 is queued.
        long localId = AppUtils.nextUniqueId(context);
        cv.put("local_id", localId);
        long dbId = ContentUris.parseId(
                context.getContentResolver().insert(DbContract.Film.CONTENT_URI, cv));

        // Keeps the generated local_id only when the insert returned a positive _id. Otherwise the
        // non-positive _id is carried forward and the method returns false.
        localId = dbId <= 0 ? dbId : localId;
        if (localId > 0) {
            if (insertFilmClipLinks(localId, clipIds) > 0) {
                ContentValues task = new ContentValues();
                task.put("base_id", localId);
                task.put("class_name", FileUploader.class.getName());
                task.put("method_type", 5);
                markClipsAsFilm(clipIds);
                OfflineActionQueue.getInstance(context).enqueue(task);
                return true;
            }
            deleteFilm(localId);
        }
        return false;
    }

    /** Сохранить список клипов и создать записи связи с фильмом. */
    public void saveFilmClips(long filmId, List<Clip> clips, int dependence, long ownerId) {
        // Upserts the clips before writing the link rows, keyed by filmId and each clip's server
        // id. The bulk insert count is discarded.
        syncClips(clips, dependence, ownerId);
        List<Long> clipIds = new ArrayList<>();
        for (Clip clip : clips) {
            clipIds.add(clip.getId());
        }
        insertFilmClipLinks(filmId, clipIds);
    }

    // ── сообщения ───────────────────────────────────────────────

    /**
     * Связать клип с сообщением чата и отметить клип флагом CHAT.
     *
     * @return id вставленной записи связи
     */
    public long insertChatMessage(String serverMessageId, long localClipId) {
        ContentValues cv = new ContentValues();
        cv.put("message_id", serverMessageId);
        cv.put("clip_id", localClipId);
        Uri uri = context.getContentResolver().insert(DbContract.ClipAccess.CONTENT_URI, cv);
        // The flag is added only after the link row is inserted. The returned id is the link
        // row's. Callers pass a server clip_id or a local_id, while addDependenceFlag takes the _id.
        Cursor clipRow = context.getContentResolver().query(DbContract.Clip.CONTENT_URI, new String[]{"_id"},
                "clip_id = ? OR local_id = ?", new String[]{String.valueOf(localClipId), String.valueOf(localClipId)}, null);
        if (clipRow != null && clipRow.moveToFirst()) addDependenceFlag(clipRow.getLong(0), ClipsEnum.CHAT.flag);
        if (clipRow != null) clipRow.close();
        return ContentUris.parseId(uri);
    }

    /** Вставить несколько записей связи фильма с клипами. */
    private int insertFilmClipLinks(long filmId, List<Long> clipIds) {
        // Builds one film_id/clip_id row per id and inserts them in a single bulkInsert. Returns
        // the count the provider reports; insertFilmWithClips treats 0 as failure.
        ContentValues[] rows = new ContentValues[clipIds.size()];
        for (int i = 0; i < clipIds.size(); i++) {
            ContentValues cv = new ContentValues();
            cv.put("film_id", filmId);
            cv.put("clip_id", clipIds.get(i));
            rows[i] = cv;
        }
        return context.getContentResolver().bulkInsert(DbContract.ClipAccess.CONTENT_URI, rows);
    }

    // ── ОБНОВЛЕНИЕ ИД ─────────────────────────────────────────────

    public int updateClipByLocalId(long localId, ContentValues cv) {
        // These update helpers return the number of rows changed, or 0 when nothing matches. Here
        // local_id is the id written by insertLocalClip.
        return context.getContentResolver().update(
                DbContract.Clip.CONTENT_URI, cv,
                "local_id = ?",
                new String[]{String.valueOf(localId)});
    }

    public int updateFilmByLocalId(long localId, ContentValues cv) {
        return context.getContentResolver().update(
                DbContract.Film.CONTENT_URI, cv,
                "local_id = ?",
                new String[]{String.valueOf(localId)});
    }

    public int updateClipByClipId(long clipId, ContentValues cv) {
        return context.getContentResolver().update(
                DbContract.Clip.CONTENT_URI, cv,
                "clip_id = ?",
                new String[]{String.valueOf(clipId)});
    }

    /**
     * Repoints every ClipAccess row whose clip_id is oldClipId, both film links and message links,
     * to newClipId.
     */
    public int updateMessageClipId(long oldClipId, long newClipId) {
        ContentValues cv = new ContentValues();
        cv.put("clip_id", newClipId);
        return context.getContentResolver().update(DbContract.ClipAccess.CONTENT_URI, cv,
                "clip_id = ?",
                new String[]{String.valueOf(oldClipId)});
    }

    // ▬▬ ПОИСК ПО ID ▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬▬

    public Clip getClipByLocalId(long localId) {
        // Maps the first matching row to a Clip. Returns null when no row has this local_id or the
        // query returns null.
        Cursor cursor = context.getContentResolver().query(
                DbContract.Clip.CONTENT_URI, null,
                "local_id = ?",
                new String[]{String.valueOf(localId)}, null);

        Clip clip = null;
        if (cursor != null && cursor.moveToFirst()) {
            CursorMapper.getInstance();
            clip = CursorMapper.toClip(cursor);
        }
        if (cursor != null) cursor.close();
        return clip;
    }

    /**
     * toFilm runs its own link query while this cursor is still open; the cursor is closed only
     * afterwards.
     */
    public Film getFilmByLocalId(long localId) {
        Cursor cursor = context.getContentResolver().query(
                DbContract.Film.CONTENT_URI, null,
                "local_id = ?",
                new String[]{String.valueOf(localId)}, null);

        Film film = null;
        if (cursor != null && cursor.moveToFirst()) {
            CursorMapper.getInstance();
            film = CursorMapper.toFilm(context, cursor);
        }
        if (cursor != null) cursor.close();
        return film;
    }

    /** Получить клипы фильма по серверному или, если его нет, по локальному идентификатору. */
    public ArrayList<Clip> getClipsByIds(long serverId, long localId) {
        // Picks the link set by serverId when it is positive, otherwise by localId. It then loads
        // clips with two queries over the same ids, one against clip_id and one against local_id,
        // because a link row may hold either. An empty link set returns an empty list.
        ArrayList<Clip> clips = new ArrayList<>();

        List<Long> ids = serverId > 0
                ? getClipIdsForFilm(serverId)
                : getClipIdsForFilm(localId);

        if (ids.size() > 0) {
            String[] idStrings = new String[ids.size()];
            for (int i = 0; i < idStrings.length; i++)
                idStrings[i] = String.valueOf(ids.get(i));

            // Builds one placeholder per id. The char array holds n-1 NUL chars, each replaced by
            // "?,", and a final "?" closes the list, so 3 ids give clip_id IN(?,?,?).
            String selection = "clip_id IN("
                    + new String(new char[idStrings.length - 1]).replace("\0", "?,") + "?)";
            Cursor cursor = context.getContentResolver().query(
                    DbContract.Clip.CONTENT_URI, null, selection, idStrings, null);
            CursorMapper.getInstance();
            clips = CursorMapper.toClipList(cursor);

            selection = "local_id IN("
                    + new String(new char[idStrings.length - 1]).replace("\0", "?,") + "?)";
            Cursor localCursor = context.getContentResolver().query(
                    DbContract.Clip.CONTENT_URI, null, selection, idStrings, null);
            CursorMapper.getInstance();
            clips.addAll(CursorMapper.toClipList(localCursor));

            // Восстанавливаем порядок клипов
            ArrayList<Clip> sorted = new ArrayList<>();
            // Rebuilds the list in link order. For each id, every loaded clip whose server or
            // local id equals it is added. An id with no stored clip is skipped, and duplicates
            // are kept, for example a clip returned by both queries.
            for (long clipId : ids)
                for (Clip clip : clips)
                    if (clipId == clip.getId() || clipId == clip.getLocalId())
                        sorted.add(clip);

            clips = sorted;
        }
        return clips;
    }

    /** Получить все clip_id, привязанные к данному фильму. */
    public List<Long> getClipIdsForFilm(long filmId) {
        // Compares filmId with ClipAccess.film_id as given, so the caller decides whether it is a
        // server or a local film id. Returns ids in cursor order, or an empty list.
        List<Long> clipIds = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                DbContract.ClipAccess.CONTENT_URI,
                new String[]{"clip_id"},
                "film_id = ?",
                new String[]{String.valueOf(filmId)}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                clipIds.add(cursor.getLong(
                        cursor.getColumnIndex("clip_id")));
            }
            cursor.close();
        }
        return clipIds;
    }

    // ── УДАЛЕНИЕ ───────────────────────────────────────────────

    private void deleteClipById(long clipDbId) {
        // Finds the row by _id and queues async deletion of its media file, its thumbnail and the
        // directory MediaPaths.clipDir plus the server clip_id. Only then is the row deleted. If
        // no row matches, nothing is removed.
        Cursor cursor = context.getContentResolver().query(DbContract.Clip.CONTENT_URI,
                new String[]{
                        "media_path",
                        "media_thumb",
                        "clip_id"
                },
                "_id = ?",
                new String[]{String.valueOf(clipDbId)},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            String filePath = cursor.getString(cursor.getColumnIndex("media_path"));
            String thumbPath = cursor.getString(cursor.getColumnIndex("media_thumb"));
            long clipId = cursor.getLong(cursor.getColumnIndex("clip_id"));

            FileDeleter.deleteFileAsync(filePath);
            FileDeleter.deleteFileAsync(thumbPath);
            FileDeleter.deleteDirectoryAsync(MediaPaths.clipDir + clipId);
            cursor.close();

            context.getContentResolver().delete(
                    DbContract.Clip.CONTENT_URI,
                    "_id = ?",
                    new String[]{String.valueOf(clipDbId)});
        }
    }

    /**
     * Matches localId against both local_id and film_id in the film table, but against film_id
     * only in ClipAccess. The FILM bit is cleared while the link rows still exist, so
     * removeDependence counts this film's own link. Example: a clip whose mask holds only FILM,
     * with this single link, gets mask 0 and a link count of 1, so it is deleted with its files.
     * Only after that are the link rows deleted.
     */
    public void deleteFilm(long localId) {
        // Удаляем запись о фильме из базы
        context.getContentResolver().delete(DbContract.Film.CONTENT_URI,
                "local_id = ? OR film_id = ?",
                new String[]{String.valueOf(localId), String.valueOf(localId)});

        // Снимаем флаг FILM с каждого клипа
        Cursor cursor = context.getContentResolver().query(
                DbContract.ClipAccess.CONTENT_URI,
                new String[]{"clip_id"},
                "film_id = ?",
                new String[]{String.valueOf(localId)},
                null);

        if (cursor != null) {
            List<Long> clipIds = new ArrayList<>();
            while (cursor.moveToNext()) {
                clipIds.add(cursor.getLong(
                        cursor.getColumnIndex("clip_id")));
            }
            cursor.close();
            removeDependenceList(clipIds, ClipsEnum.FILM.flag);
        }

        // Удаляем записи связи фильм-клип
        context.getContentResolver().delete(
                DbContract.ClipAccess.CONTENT_URI,
                "film_id = ?",
                new String[]{String.valueOf(localId)});
    }

    // ── ВСПОМОГАТЕЛЬНЫЕ МЕТОДЫ ЗАВИСИМОСТИ ─────────────────────────────────

    private void markClipsAsFilm(List<Long> clipIds) {
        // For each id, takes the first clip whose local_id or server clip_id equals it. It ORs in
        // the FILM bit unless all of FILM's bits are already set. Ids with no matching row are
        // skipped.
        for (Long id : clipIds) {
            Cursor cursor = context.getContentResolver().query(
                    DbContract.Clip.CONTENT_URI,
                    new String[]{"clip_dependence", "_id"},
                    "local_id = ? OR clip_id = ?",
                    new String[]{String.valueOf(id), String.valueOf(id)},
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                int dep = cursor.getInt(cursor.getColumnIndex("clip_dependence"));
                if ((ClipsEnum.FILM.flag & dep) != ClipsEnum.FILM.flag) {
                    Long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                    ContentValues cv = new ContentValues();
                    cv.put("clip_dependence", dep | ClipsEnum.FILM.flag);
                    context.getContentResolver().update(DbContract.Clip.CONTENT_URI, cv,
                            "_id = ?", new String[]{String.valueOf(rowId)});
                }
            }
            if (cursor != null) cursor.close();
        }
    }

    /** Установить бит-флаг зависимости у клипа. */
    public void addDependenceFlag(Long localId, int flag) {
        // The argument is matched against the row's _id, not local_id, and negative values are
        // ignored. Example: mask 0b001 with flag 0b100 becomes 0b101. Nothing is written when
        // FlagUtils.containsFlags reports the flag as already present.
        if (localId < 0) return;

        Cursor cursor = context.getContentResolver().query(
                DbContract.Clip.CONTENT_URI,
                new String[]{"clip_dependence", "_id"},
                "_id = ?",
                new String[]{String.valueOf(localId)},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            int dep = cursor.getInt(cursor.getColumnIndex("clip_dependence"));
            if (!FlagUtils.containsFlags(flag, dep)) {
                Long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                ContentValues cv = new ContentValues();
                cv.put("clip_dependence", dep | flag);
                context.getContentResolver().update(DbContract.Clip.CONTENT_URI, cv,
                        "_id = ?", new String[]{String.valueOf(rowId)});
            }
        }
        if (cursor != null) cursor.close();
    }

    /** Удалить данный флаг зависимости для указанных клипов. */
    public void applyDependenceList(List<Long> clipIds, int flag) {
        // Sends each id through applyDependence with set true, so it is matched on server clip_id
        // and the flag is XORed.
        for (Long id : clipIds) {
            applyDependence(id, flag, true);
        }
    }

    /**
     * Если set=true: переключить флаг; клип без оставшихся зависимостей удаляется.
     * Если set=false: удалить клип только при нулевой зависимости.
     */
    public void applyDependence(Long clipId, int flag, boolean set) {
        // With set true: 0b11 XOR 0b01 gives 0b10 and the row is updated; 0b01 XOR 0b01 gives 0
        // and the clip and its files are deleted. A stored 0 is deleted whatever the flag is. With
        // set false, only a stored 0 leads to deletion, and any other row is left untouched. Only
        // the first row with this clip_id is handled.
        Cursor cursor = context.getContentResolver().query(DbContract.Clip.CONTENT_URI,
                new String[]{"clip_dependence", "_id"},
                "clip_id = ?",
                new String[]{String.valueOf(clipId)},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            int oldDep = cursor.getInt(cursor.getColumnIndex("clip_dependence"));
            int newDep = set ? oldDep ^ flag : 0;
            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));

            if (oldDep == 0 || (newDep == 0 && set)) {
                deleteClipById(rowId);
            } else if (set) {
                ContentValues cv = new ContentValues();
                cv.put("clip_dependence", newDep);
                context.getContentResolver().update(DbContract.Clip.CONTENT_URI, cv,
                        "_id = ?", new String[]{String.valueOf(rowId)});
            }
        }
        if (cursor != null) cursor.close();
    }

    /** Убрать флаг зависимости, удалить при необходимости. */
    private void removeDependenceList(List<Long> clipIds, int flag) {
        for (Long id : clipIds) {
            removeDependence(id, flag);
        }
    }

    /**
     * Works on the first row whose clip_id or local_id equals clipId. The new mask is written and
     * the row kept when the old and new masks are both non-zero, or when two or more ClipAccess
     * rows name clipId; otherwise the clip and its files are deleted. Example: mask 0b01, flag
     * 0b01 and one link gives 0 and deletion; with two links, 0 is written and the row stays.
     */
    private void removeDependence(Long clipId, int flag) {
        Cursor cursor = context.getContentResolver().query(DbContract.Clip.CONTENT_URI,
                new String[]{"clip_dependence", "_id"},
                "clip_id = ? OR local_id = ?",
                new String[]{String.valueOf(clipId), String.valueOf(clipId)},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            int oldDep = cursor.getInt(cursor.getColumnIndex("clip_dependence"));
            // The flag is cleared when it is set; otherwise the flags are left unchanged.
            int newDep = FlagUtils.containsFlags(flag, oldDep) ? oldDep ^ flag : oldDep;
            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));

            Cursor usageCursor = context.getContentResolver().query(
                    DbContract.ClipAccess.CONTENT_URI, null,
                    "clip_id = ?",
                    new String[]{String.valueOf(clipId)}, null);
            int accessCount = usageCursor != null ? usageCursor.getCount() : 0;
            if (usageCursor != null) usageCursor.close();

            if ((oldDep != 0 && newDep != 0) || accessCount >= 2) {
                ContentValues cv = new ContentValues();
                cv.put("clip_dependence", newDep);
                context.getContentResolver().update(DbContract.Clip.CONTENT_URI, cv,
                        "_id = ?", new String[]{String.valueOf(rowId)});
            } else {
                deleteClipById(rowId);
            }
        }
        if (cursor != null) cursor.close();
    }

    /** Переключить бит-флаг зависимости. */
    public void toggleDependence(Long localId, int flag) {
        // XORs the flag into the mask of the row with this _id, adding it if absent and removing
        // it if present. Unlike applyDependence it never deletes, so the mask can reach 0 while
        // the row stays.
        Cursor cursor = context.getContentResolver().query(DbContract.Clip.CONTENT_URI,
                new String[]{"clip_dependence"},
                "_id = ?",
                new String[]{String.valueOf(localId)},
                null);

        if (cursor != null && cursor.moveToFirst()) {
            int dep = cursor.getInt(cursor.getColumnIndex("clip_dependence"));
            dep ^= flag;
            ContentValues cv = new ContentValues();
            cv.put("clip_dependence", dep);
            context.getContentResolver().update(DbContract.Clip.CONTENT_URI, cv,
                    "_id = ?", new String[]{String.valueOf(localId)});
        }
        if (cursor != null) cursor.close();
    }

    /** Удалить связь сообщения с клипом; без других сообщений снять с клипа флаг CHAT. */
    public void deleteChatMessage(String messageId, long clipId) {
        // Removes every link row for the message. If no remaining message link names clipId, CHAT
        // goes through applyDependence with set true, which XORs it and deletes the clip when the
        // result or the stored mask is 0. Film links are not counted, because the check requires a
        // non-null message_id.
        context.getContentResolver().delete(DbContract.ClipAccess.CONTENT_URI,
                "message_id = ?",
                new String[]{messageId});
        Cursor cursor = context.getContentResolver().query(DbContract.ClipAccess.CONTENT_URI, null,
                "message_id IS NOT NULL AND clip_id = ?",
                new String[]{String.valueOf(clipId)}, null);
        if (cursor == null || !cursor.moveToFirst()) {
            applyDependence(clipId, ClipsEnum.CHAT.flag, true);
        }
        if (cursor != null) cursor.close();
    }

    /**
     * Reads the clip from the message's first link row, then removes all link rows for the
     * message. If no other message link names that clip, CHAT is cleared through removeDependence,
     * whose keep-or-delete count still includes film links. Nothing happens when the message has
     * no link row.
     */
    public void deleteChatMessageById(long messageId) {
        Cursor cursor = context.getContentResolver().query(DbContract.ClipAccess.CONTENT_URI, null,
                "message_id = ?",
                new String[]{String.valueOf(messageId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long clipId = cursor.getLong(
                        cursor.getColumnIndex("clip_id"));
                cursor.close();
                context.getContentResolver().delete(DbContract.ClipAccess.CONTENT_URI,
                        "message_id = ?",
                        new String[]{String.valueOf(messageId)});
                cursor = context.getContentResolver().query(DbContract.ClipAccess.CONTENT_URI, null,
                        "message_id IS NOT NULL AND clip_id = ?",
                        new String[]{String.valueOf(String.valueOf(clipId))}, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    removeDependence(clipId, ClipsEnum.CHAT.flag);
                }
                if (cursor != null) cursor.close();
            } else {
                cursor.close();
            }
        }
    }

    /** Сохранить пользователя в контактах как друга. */
    public void saveContact(User user) {
        // Upserts by contact_id and sets is_friend = 1, leaving is_blocked untouched. Avatar and
        // phone are written only when present, so an existing row keeps its stored values when the
        // user lacks them.
        long id = user.getId();
        ContentValues cv = new ContentValues();
        cv.put("contact_id", id);
        if (user.getAvatar() != null)
            cv.put("avatar", user.getAvatar());
        cv.put("display_name", user.getDisplayName());
        if (!TextUtils.isEmpty(user.getPhone()))
            cv.put("phone", user.getPhone());
        cv.put("user_name", user.getName());
        cv.put("reg_date", user.getRegDate());
        cv.put("is_friend", 1);

        Cursor cursor = context.getContentResolver().query(DbContract.Contact.CONTENT_URI, null,
                "contact_id = ?",
                new String[]{String.valueOf(id)}, null);

        if (cursor != null && cursor.moveToFirst()) {
            context.getContentResolver().update(DbContract.Contact.CONTENT_URI, cv,
                    "contact_id = ?",
                    new String[]{String.valueOf(id)});
        } else {
            context.getContentResolver().insert(DbContract.Contact.CONTENT_URI, cv);
        }
        if (cursor != null) cursor.close();
    }
}
