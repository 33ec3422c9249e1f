/*
 * Wraps a database cursor and maps its rows to Clip, Film or CompetitionFilm objects by column
 * name. Each getter moves the wrapped cursor to the first row and walks every row, so the cursor
 * position is shared state. Calls must not overlap, and afterwards the cursor sits past the last
 * row. The load methods run the matching getter on the io scheduler and deliver the list to the
 * consumer on the Android main thread. None of these methods close the cursor; that stays with the
 * caller.
 */
package com.velralio.media.playback;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.velralio.contest.data.models.CompetitionFilm;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.data.models.Film;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public final class ModelCursor extends CursorWrapper {

    public ModelCursor(Cursor cursor) {
        super(cursor);
    }

    public final List<Clip> getClips()  {
        List<Clip> result = new ArrayList<>();
        final Cursor cursor = getWrappedCursor();

        // An empty cursor gives an empty list because moveToFirst returns false. Values are read
        // through the wrapper, which forwards to the same wrapped cursor, so they follow its
        // position.
        if (cursor.moveToFirst()) {
            do {
                Clip clip = new Clip();
                clip.setId(getLong(getColumnIndex("clip_id")));
                clip.setDbID(getLong(getColumnIndex("_id")));
                clip.setLocalId(getLong(getColumnIndex("local_id")));
                clip.setUserId(getLong(getColumnIndex("user_id")));
                clip.setType(getString(getColumnIndex("clip_type")));
                clip.setUsername(getString(getColumnIndex("username")));
                clip.setMediaPath(getString(getColumnIndex("media_path")));
                // duration is read as a long and narrowed to int, and size below is read with
                // getInt.
                clip.setDuration((int) getLong(getColumnIndex("duration")));
                // Any non-zero stored value counts as true here, unlike voted and following_user,
                // which accept only 1.
                clip.setAutoDelete(getInt(getColumnIndex("auto_delete")) != 0);
                clip.setMediaThumb(getString(getColumnIndex("media_thumb")));
                clip.setSize(getInt(getColumnIndex("size")));
                clip.setUploadDate(getLong(getColumnIndex("created_date")));
                clip.setViews(getInt(getColumnIndex("views")));
                clip.setSendToIds(getString(getColumnIndex("send_to_ids")));
                clip.setIsEdited(getInt(getColumnIndex("is_edited")));
                result.add(clip);
                 } while (cursor.moveToNext());
		      }

        return result;
    }

    public final List<Film> getFilms() {
        List<Film> result = new ArrayList<>();
        final Cursor cursor = getWrappedCursor();

        if (cursor.moveToFirst()) {
            do {
                Film film = new Film();
                film.setDbId(getLong(getColumnIndex("_id")));
                film.setId(getLong(getColumnIndex("film_id")));
                film.setLocalId(getLong(getColumnIndex("local_id")));
                // Here thumbnail is read as a string path.
                film.setThumbPath(getString(getColumnIndex("thumbnail")));
                film.setUserId(getLong(getColumnIndex("user_id")));
                film.setDuration(getInt(getColumnIndex("duration")));
                film.setUsername(getString(getColumnIndex("username")));
                film.setAccessType(getString(getColumnIndex("accessType")));
                film.setName(getString(getColumnIndex("name")));
                film.setRecentCount(getInt(getColumnIndex("recent_count")));
                result.add(film);
            } while (cursor.moveToNext());
        }

        return result;
     }

    public final List<CompetitionFilm> getCompetitionFilms() {
        List<CompetitionFilm> result = new ArrayList<>();
        final Cursor cursor = getWrappedCursor();

        if (cursor.moveToFirst()) {
            do {
                CompetitionFilm film = new CompetitionFilm();
                film.setDbId(getLong(getColumnIndex("_id")));
                film.setFilmId(getLong(getColumnIndex("film_id")));
                film.setLocalId(getLong(getColumnIndex("local_id")));
                // Here thumbnail and avatar are read as long values, unlike the string thumbnail
                // in getFilms.
                film.setThumbnail(getLong(getColumnIndex("thumbnail")));
                film.setAvatar(getLong(getColumnIndex("avatar")));
                film.setUserId(getLong(getColumnIndex("user_id")));
                film.setDuration(getInt(getColumnIndex("duration")));
                film.setUsername(getString(getColumnIndex("username")));
                film.setAccessType(getString(getColumnIndex("accessType")));
                film.setName(getString(getColumnIndex("name")));
                film.setRecentCount(getInt(getColumnIndex("recent_count")));
                film.setCategory(getString(getColumnIndex("category")));
                film.setCompetitionDate(getLong(getColumnIndex("competition_date")));
                film.setAddDate(getLong(getColumnIndex("add_date")));
                film.setVotes(getInt(getColumnIndex("votes")));
                // Only a stored 1 maps to true, so 2 or -1 map to false.
                film.setVoted(getInt(getColumnIndex("voted")) == 1);
                film.setViews(getInt(getColumnIndex("views")));
                film.setFollowingUser(getInt(getColumnIndex("following_user")) == 1);

                result.add(film);
            } while (cursor.moveToNext());
        }

        return result;
    }

    public final void loadClips(Consumer<List<Clip>> onOperationCompleted) {
        // fromCallable runs getClips only when subscribed, and that happens immediately. The
        // returned Disposable is not kept, so the caller cannot cancel the load.
        Flowable.fromCallable(this::getClips)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onOperationCompleted);
    }



    public final void loadFilms(Consumer<List<Film>> onOperationCompleted) {
        // Uses the same threading as loadClips, with getFilms.
        Flowable.fromCallable(this::getFilms)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onOperationCompleted);
    }

    public final void loadCompetitionFilms(Consumer<List<CompetitionFilm>> onOperationCompleted) {
        // Uses the same threading again, with getCompetitionFilms.
        Flowable.fromCallable(this::getCompetitionFilms)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onOperationCompleted);
    }

}
