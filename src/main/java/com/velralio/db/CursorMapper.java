/*
 * Converts content-provider rows into Clip and Film models, and a User into ContentValues for the
 * contacts table. The row readers read each column by name from the cursor's current row, so
 * callers must position the cursor first and query every column used. toClipList does the
 * iterating and closing itself. Film mapping calls back into LocalContentStore for the film's
 * linked clip ids, so it needs a Context.
 */
package com.velralio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.velralio.movies.data.models.Clip;
import com.velralio.movies.data.models.Film;
import com.velralio.profile.data.models.User;

import java.util.ArrayList;

public final class CursorMapper {
    private static CursorMapper instance;

    private CursorMapper() {
    }

    /**
     * Creates the instance lazily and never replaces it. Every mapping method is static, so the
     * instance holds no state, and LocalContentStore fetches it only before calling the static
     * methods.
     */
    public static CursorMapper getInstance() {
        if (instance == null) instance = new CursorMapper();
        return instance;
    }

    /**
     * Reads the current row without moving the cursor. Each named column must be in the
     * projection, because getColumnIndex returns -1 for an absent one. Both flag columns map to
     * true only for a stored 1, so a stored 0 or 2 both read as false.
     */
    public static Clip toClip(Cursor cursor) {
        Clip clip = new Clip();
        clip.setDbID(cursor.getLong(cursor.getColumnIndex("_id")));
        clip.setId(cursor.getLong(cursor.getColumnIndex("clip_id")));
        clip.setLocalId(cursor.getLong(cursor.getColumnIndex("local_id")));
        clip.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
        clip.setMediaPath(cursor.getString(cursor.getColumnIndex("media_path")));
        clip.setMediaThumb(cursor.getString(cursor.getColumnIndex("media_thumb")));
        clip.setType(cursor.getString(cursor.getColumnIndex("clip_type")));
        clip.setAutoDelete(cursor.getInt(cursor.getColumnIndex("auto_delete")) == 1);
        clip.setSize(cursor.getInt(cursor.getColumnIndex("size")));
        clip.setUploadDate(cursor.getLong(cursor.getColumnIndex("created_date")));
        clip.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
        clip.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        clip.setViews(cursor.getInt(cursor.getColumnIndex("views")));
        clip.setSendToIds(cursor.getString(cursor.getColumnIndex("send_to_ids")));
        clip.setIsEdited(cursor.getInt(cursor.getColumnIndex("is_edited")));
        clip.setViewed(cursor.getInt(cursor.getColumnIndex("is_viewed")) == 1);
        return clip;
    }

    /**
     * Advances with moveToNext from the cursor's current position, so a freshly returned cursor
     * yields every row, and then closes the cursor. The caller must not use the cursor afterwards.
     * A null cursor gives an empty list.
     */
    public static ArrayList<Clip> toClipList(Cursor cursor) {
        ArrayList<Clip> clipList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                clipList.add(toClip(cursor));
            }
            cursor.close();
        }
        return clipList;
    }

    public static Film toFilm(Context context, Cursor cursor) {
        Film film = new Film();
        film.setId(cursor.getLong(cursor.getColumnIndex("film_id")));
        film.setLocalId(cursor.getLong(cursor.getColumnIndex("local_id")));
        film.setUserId(cursor.getLong(cursor.getColumnIndex("user_id")));
        film.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        film.setName(cursor.getString(cursor.getColumnIndex("name")));
        film.setThumbPath(cursor.getString(cursor.getColumnIndex("thumbnail")));
        film.setAccessType(cursor.getString(cursor.getColumnIndex("accessType")));
        film.setStart(cursor.getLong(cursor.getColumnIndex("start_clip_id")));
        film.setEnd(cursor.getLong(cursor.getColumnIndex("start_end_id")));
        film.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));
        film.setRecentCount(cursor.getInt(cursor.getColumnIndex("recent_count")));
        // This runs a second query through the LocalContentStore singleton. The link table is
        // searched for film_id equal to this row's local_id, so links stored under a server film
        // id are not found here.
        film.setClipIds(LocalContentStore.getInstance(context).getClipIdsForFilm(film.getLocalId()));
        return film;
    }

    /**
     * Always writes is_blocked = 1 along with the identity fields. Avatar is left out when null,
     * and phone when null or empty, so an update with these values keeps whatever the row already
     * holds for them.
     */
    public static ContentValues toContentValues(User contact) {
        ContentValues cv = new ContentValues();
        cv.put("is_blocked", 1);
        cv.put("contact_id", contact.getId());
        cv.put("display_name", contact.getDisplayName());
        cv.put("reg_date", contact.getRegDate());
        cv.put("user_name", contact.getName());
        if (contact.getAvatar() != null)
            cv.put("avatar", contact.getAvatar());
        if (!TextUtils.isEmpty(contact.getPhone()))
            cv.put("phone", contact.getPhone());
        return cv;
    }
}
