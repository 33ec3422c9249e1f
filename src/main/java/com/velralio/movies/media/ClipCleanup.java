/*
 * Reconciles locally stored clips and films with freshly fetched lists, and queues offline clip
 * deletions. Each reconcile method queries the content provider for the stored rows of one kind
 * and collects every stored id absent from the given list. Only after the cursor is closed does it
 * change the store. Clips only have a dependence flag applied, while films are deleted outright.
 */
package com.velralio.movies.media;

import android.content.Context;
import android.database.Cursor;

import com.velralio.contest.data.models.CompetitionFilm;
import com.velralio.db.ClipsEnum;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.data.models.Film;
import com.velralio.offline.action.ActionStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClipCleanup {

    // Updates the dependence of stored clips that are no longer in the given list
    public static void removeUnlistedClips(Context context, List<Clip> clips, int dependence, long userId) {
        if (context == null) return;
        List<Long> deletedClipDbIds = new ArrayList<>();
        // Bitmask test: with dependence 4, a row whose clip_dependence is 6 matches (6 & 4 = 4),
        // while one with 3 does not (3 & 4 = 0).
        String selection = "(clip_dependence & " + dependence + ") = " + dependence;
        // A userId of zero or less drops the user filter, so flagged clips of every user are
        // reconciled.
        if (userId > 0) {
            selection += " AND user_id = " + userId;
        }
        Cursor cursor = context.getContentResolver().query(DbContract.Clip.CONTENT_URI, null, selection, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Long localDbId = cursor.getLong(cursor.getColumnIndex("clip_id"));
                boolean wasRemoved = true;
                // Linear scan for each stored row, so cost grows with stored rows times list size.
                // An empty list marks every matching row as removed.
                for (Clip clip : clips) {
                    // The ids are compared with equals against the boxed Long, so they match by
                    // value, not by identity.
                    if (clip.getId().equals(localDbId)) {
                        wasRemoved = false;
                    }
                }
                if (wasRemoved)
                    deletedClipDbIds.add(localDbId);
            }
            cursor.close();
        }
        if (deletedClipDbIds.size() > 0) {
            // A single batched store call covers all unlisted clips, together with the flag to
            // apply.
            LocalContentStore.getInstance(context).applyDependenceList(deletedClipDbIds, dependence);
        }
    }

    public static void removeUnlistedFilms(Context context, List<Film> films, String type) {
        if (context == null) return;
        ArrayList<Long> deletedFilmDbIds = new ArrayList<>();
        // Only visible films of the given type with a non-zero film_id are candidates; rows with
        // film_id 0 are never deleted here.
        String selection = "type = ? AND film_id != ? AND visibility = ?";
        String[] args = new String[]{type, String.valueOf(0), String.valueOf(1)};
        Cursor cursor = context.getContentResolver().query(DbContract.Film.CONTENT_URI, null, selection, args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long localDbId = cursor.getLong(cursor.getColumnIndex("film_id"));
                boolean wasDeleted = true;
                for (Film film : films) {
                    if (film.getId() == localDbId) {
                        wasDeleted = false;
                    }
                }
                if (wasDeleted)
                    deletedFilmDbIds.add(localDbId);
            }
            cursor.close();
        }
        // Deletion runs after the cursor is closed, with one store call per film.
        for (Long localDbId : deletedFilmDbIds) {
            LocalContentStore.getInstance(context).deleteFilm(localDbId);
        }
    }

    /**
     * Same reconcile as removeUnlistedFilms, but each stored film_id is matched against the
     * entries' getFilmId.
     */
    public static void removeUnlistedCompetitionFilms(Context context, List<CompetitionFilm> films, String type) {
        ArrayList<Long> deletedFilmDbIds = new ArrayList<>();
        String selection = "type = ? AND film_id != ? AND visibility = ?";
        String[] args = new String[]{type, String.valueOf(0), String.valueOf(1)};
        Cursor cursor = context.getContentResolver().query(DbContract.Film.CONTENT_URI, null, selection, args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long localDbId = cursor.getLong(cursor.getColumnIndex("film_id"));
                boolean wasDeleted = true;
                for (CompetitionFilm film : films) {
                    if (film.getFilmId() == localDbId) {
                        wasDeleted = false;
                    }
                }
                if (wasDeleted)
                    deletedFilmDbIds.add(localDbId);
            }
            cursor.close();
        }
        for (Long localDbId : deletedFilmDbIds) {
            LocalContentStore.getInstance(context).deleteFilm(localDbId);
        }
    }

    /**
     * Toggles the CLIP flag locally and queues action type 2 with a payload such as {"db_id":42}.
     * Because the toggle comes after the put, a JSON failure skips both the store change and the
     * queueing.
     */
    public static void deleteClipOffline(Context context, long clipDbId) {
        JSONObject middleWare = new JSONObject();
        try {
            middleWare.put("db_id", clipDbId);
            LocalContentStore.getInstance(context).toggleDependence(clipDbId, ClipsEnum.CLIP.flag);
            ActionStore.getInstance(context).enqueue(2, middleWare.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
