/*
 * Shows the signed-in user's own live clips in a top section and, for non-guests, two sections of
 * other users' live films: those with unviewed clips ("updates") and all of them. Loader 1 reads
 * live films from the local content provider and loader 2 reads the user's live clips;
 * onLoadFinished maps each cursor into models and stores them in the adapter section of the same
 * key. A pull to refresh, or the first view creation, fetches live films from the API and writes
 * them to the local store on an io thread. Bus events mark clips viewed locally and on the server,
 * and swipe deletes clear the clip's live flag locally and queue an offline action.
 */
package com.velralio.movies.fragments;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.BusProvider;
import com.velralio.app.common.Navigator;
import com.velralio.app.common.SwipeActionCallback;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.network.NetworkErrorSubscriber;
import com.velralio.app.ui.ViewClickListener;
import com.velralio.app.utils.UiHelper;
import com.velralio.db.ClipsEnum;
import com.velralio.db.CursorMapper;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.media.playback.ModelCursor;
import com.velralio.movies.adapters.FollowedFilmsSection;
import com.velralio.movies.adapters.MyFilmsAdapter;
import com.velralio.movies.adapters.MyFilmsSection;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.data.models.Film;
import com.velralio.movies.media.ClipCleanup;
import com.velralio.movies.payloads.ClipSelectedEvent;
import com.velralio.offline.action.ActionStore;
import com.velralio.tabs.tab.BaseFragment;
import com.velralio.tabs.tab.TabTitleProvider;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing the user's own live clips and the live films of followed users
 */
public class FollowFragment extends BaseFragment implements TabTitleProvider {

    @BindView(R.id.rv_movies) RecyclerView mRecyclerView;
    @BindView(R.id.swipe_refresh) SwipeRefreshLayout mRefresh;

    /**
     * Created in onViewCreated; its sections are stored under the keys "my_film", "updates" and
     * "all" and are fetched back by those keys and cast throughout the fragment.
     */
    private MyFilmsAdapter sectionAdapter;

    /**
     * Icons for the swipe actions shown by the adapter; deleteClickListener acts only on an action
     * tag of 0.
     */
    private static final int[] actionIcons = {
            R.drawable.ic_trash,
            R.drawable.ic_contacts_close,
    };

    public static FollowFragment newInstance() {
        return new FollowFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so onClipViewed keeps receiving
        // events while the view is destroyed and recreated.
        BusProvider.getInstance()
                .register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movies, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Guests start no loaders and no network fetch, and get only the "my_film" section below.
        if(!UserPreferences.getInstance().isGuest()) {
            // The ids route work in onCreateLoader and onLoadFinished: 1 loads followed films, any
            // other id loads the user's clips.
            getLoaderManager().initLoader(1, null, loaderCallbacks);
            getLoaderManager().initLoader(2, null, loaderCallbacks);
            loadLiveFilms();
        }

        sectionAdapter = new MyFilmsAdapter(actionIcons, deleteClickListener);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(sectionAdapter);
        mRefresh.setOnRefreshListener(refreshListener);

        MyFilmsSection headerSection = new MyFilmsSection(myFilmsClickListener, clipClickListener);
        sectionAdapter.addSection("my_film", headerSection);

        if(!UserPreferences.getInstance().isGuest()) {
            // The first argument matches the key used in addSection, and followedFilmsListener
            // uses the section name it gets back to look the section up again; headers stay hidden
            // until showSectionFilms finds films.
            FollowedFilmsSection updates = new FollowedFilmsSection("updates", R.string.title_updates, followedFilmsListener);
            FollowedFilmsSection all = new FollowedFilmsSection("all", R.string.title_all, followedFilmsListener);
            sectionAdapter.addSection("updates", updates);
            sectionAdapter.addSection("all", all);
            updates.setHasHeader(false);
            all.setHasHeader(false);
        }

        new SwipeActionCallback().attach(mRecyclerView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance()
                .unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view so that the next onViewCreated starts loaders 1 and 2 again with
        // fresh callbacks.
        getLoaderManager().destroyLoader(1);
        getLoaderManager().destroyLoader(2);
    }

    @Override
    public int getTitleRes() {
        return R.string.title_follow;
    }

    /**
     * Marks the clip viewed in the local clip table, lowers the unviewed count of its owner's live
     * film by one, then reports the view to the server on an io thread with the result ignored and
     * errors only printed.
     */
    @Subscribe
    public void onClipViewed(ClipSelectedEvent event) {
        LocalContentStore db = LocalContentStore.getInstance(getActivity());
        Clip clip = event.clip;
        ContentValues cv = new ContentValues();
        cv.put("is_viewed", 1);
        db.context.getContentResolver()
                .update(DbContract.Clip.CONTENT_URI, cv, "clip_id = ?", new String[] {String.valueOf(clip.getId())});

        final Cursor c = db.context.getContentResolver()
                .query(DbContract.Film.CONTENT_URI, new String[] {"_id", "recent_count"}, "type = ? AND user_id = ?", new String[] {ClipsEnum.LIVE.name(), String.valueOf(clip.getUserId())}, null);
        if (c != null) {
            // Only the first live film row of the clip's owner is adjusted.
            if (c.moveToFirst()) {
                int unviewedClipCount = c.getInt(c.getColumnIndex("recent_count"));

                // The count is never taken below zero: a stored 3 becomes 2, while a stored 0 is
                // left alone.
                if (unviewedClipCount > 0) {

                    // Fetch Film Id
                    long filmId = c.getLong(c.getColumnIndex("_id"));

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("recent_count", unviewedClipCount - 1);

                    db.context.getContentResolver()
                            .update(DbContract.Film.CONTENT_URI, contentValues, "_id = ?", new String[] { String.valueOf(filmId) });

                }
            }
            c.close();
        }

        Long clpId = event.clip.getId();

        ApiServiceProvider.createMoviesApiService()
                .sendClipViewed(clpId)
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {}, Throwable::printStackTrace);
    }


    /**
     * For guests the spinner is stopped at once; otherwise it stays on until loadLiveFilms
     * completes.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
        if (UserPreferences.getInstance().isGuest()) {
            mRefresh.setRefreshing(false);
            return;
        }
        loadLiveFilms();
    };

    private void loadLiveFilms() {
        // The subscription is held in disposables, the request runs on io and results arrive on
        // the main thread.
        disposables.add(ApiServiceProvider.createMoviesApiService()
                .getLiveFilms()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new NetworkErrorSubscriber<List<Film>>() {
                    @Override
                    public void onNext(List<Film> films) {
                        // The list is cached on a separate io subscription so the database writes
                        // never run on the main thread.
                        Flowable.just(films)
                                .subscribeOn(Schedulers.io())
                                .subscribe(FollowFragment.this::cacheFilms, Throwable::printStackTrace);
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        mRefresh.setRefreshing(false);
                    }
                }));
    }

    /**
     * Writes the fetched list as LIVE films, then removes stored LIVE films not in the list;
     * syncing before removing keeps every film the server returned.
     */
    private void cacheFilms(List<Film> films) throws Exception {
        LocalContentStore.getInstance(getContext())
                .syncFilms(films, ClipsEnum.LIVE.name());

        ClipCleanup.removeUnlistedFilms(getContext(), films, ClipsEnum.LIVE.name());
    }


    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (1 == id) {
                // Current user's films first, then by name
                String order = "case user_id when " + UserPreferences.getInstance().getUserId() + " then 1 else 2 end , name COLLATE NOCASE";

                // Live films of every user except the current one, ordered by name without regard
                // to case.
                String selection = "type = ?  AND user_id != ?";
                return new CursorLoader(getActivity(), DbContract.Film.CONTENT_URI, null, selection, new String[] {ClipsEnum.LIVE.name(), String.valueOf(UserPreferences.getInstance().getUserId())}, order);
            } else {
                // clip_dependence is a bit mask and a clip is in the live list when the LIVE bit
                // is set: with a flag of 4, a value of 6 gives 6 & 4 = 4 and matches, while 3
                // gives 0 and does not; results come newest first.
                String selection = "(clip_dependence & " + String.valueOf(ClipsEnum.LIVE.flag) + ") = " + String.valueOf(ClipsEnum.LIVE.flag) + " AND user_id = " + String.valueOf(UserPreferences.getInstance().getUserId());
                return new CursorLoader(getActivity(), DbContract.Clip.CONTENT_URI, null, selection, null, "created_date desc");
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Loader 1 cursors are read as films and all others as clips, each list handed to the
            // matching show method.
            ModelCursor modelCursor = new ModelCursor(cursor);
            if (1 == loader.getId()) {
                modelCursor.loadFilms(this::showFollowedFilms);
            } else {
                modelCursor.loadClips(this::showMyFilms);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }

        // Splits one film list into the two sections; with recent counts 2, 0 and 1, "updates"
        // gets two films and "all" gets all three.
        private void showFollowedFilms(List<Film> films) throws Exception {
            // blockingGet returns at once here because fromIterable emits synchronously on the
            // calling thread.
            List<Film> updates = Flowable.fromIterable(films)
                    .filter(this::hasRecentClips)
                    .toList()
                    .blockingGet();

            showSectionFilms(updates, "updates");
            showSectionFilms(films, "all");
        }

        private void showMyFilms(List<Clip> clips) throws Exception {
            // Replaces the section's clip list and redraws the whole adapter.
            MyFilmsSection section = (MyFilmsSection) sectionAdapter.getSection("my_film");
            section.clips = clips;
            sectionAdapter.notifyDataSetChanged();
        }

        private boolean hasRecentClips(Film film) throws Exception {
            return film.getRecentCount() > 0;
        }

    };

    private void showSectionFilms(List<Film> films, String section) {
        FollowedFilmsSection followedFilmsSection = (FollowedFilmsSection) sectionAdapter.getSection(section);
        followedFilmsSection.films = films;
        // An empty section hides its header so it takes no space in the list.
        followedFilmsSection.setHasHeader(followedFilmsSection.films.size() > 0);
        sectionAdapter.notifyDataSetChanged();
    }

    private View.OnClickListener myFilmsClickListener = view -> {
        // Guests get a sign-in prompt instead of any action.
        if(UserPreferences.getInstance().isGuest()) {
            UiHelper.showAuthorizeDialog(getActivity(), R.string.alert_guest_text);
            return;
        }
        MyFilmsSection section = (MyFilmsSection) sectionAdapter.getSection("my_film");
        switch (view.getId()) {
            // -1 is the id of a view without an id, here the header row itself; it plays all of
            // the user's clips from a copy of the section's list.
            case -1:
                ArrayList<Clip> clips = new ArrayList<>(section.clips);
                if (clips.size() > 0) {
                    Navigator.openMediaViewer(getActivity(), clips);
                    EventTracker.logEvent("vq_live_film_preview");
                } else {
                    UiHelper.showToastRes(getActivity(), R.string.can_not_play_video);
                }
                break;
            case R.id.myfilmAvatar:
                Navigator.openProfile(getActivity(), UserPreferences.getInstance().loadUser());
                break;
            case R.id.rlExpand:
                // Flips the section between collapsed and expanded and redraws.
                section.expanded = !section.expanded;
                sectionAdapter.notifyDataSetChanged();
                break;
        }
    };

    private View.OnClickListener clipClickListener = v -> {
        MyFilmsSection section = (MyFilmsSection) sectionAdapter.getSection("my_film");
        // The view's tag holds the clip's index in the section, and only that single clip is
        // played.
        Clip clip = section.getClip((int) v.getTag());

        ArrayList<Clip> clips = new ArrayList<>();
        clips.add(clip);
        Navigator.openMediaViewer(getActivity(), clips);
        EventTracker.logEvent("vq_live_clip_preview");
    };

    private ViewClickListener followedFilmsListener = new ViewClickListener() {
    @Override
    public void onItemClick(int viewId, String section, int position) {
        FollowedFilmsSection filmsSection = (FollowedFilmsSection) sectionAdapter.getSection(section);
        // position indexes the films of the section named by the click, so it must come from the
        // same section.
        Film film = filmsSection.films.get(position);
        switch (viewId) {
            case -1:
                LocalContentStore db = LocalContentStore.getInstance(getActivity());
                long userId = film.getUserId();
                boolean updates = section.equals("updates");
                // Same live bit test as loader 2, but for the film owner's clips; in "updates"
                // only unviewed clips are kept, and they play oldest first.
                String selection = "(clip_dependence & " + String.valueOf(ClipsEnum.LIVE.flag) + ") = " + String.valueOf(ClipsEnum.LIVE.flag) + " AND user_id = " + String.valueOf(userId);
                if (updates) selection += " AND is_viewed = 0";

                final Cursor c = db.context.getContentResolver()
                        .query(DbContract.Clip.CONTENT_URI, null, selection, null, "created_date ASC");

                ArrayList<Clip> clips = CursorMapper.getInstance().toClipList(c);
                if (clips.size() > 0) {
                    Navigator.openMediaViewer(getActivity(), clips);
                    EventTracker.logEvent("vq_live_film_preview");
                } else {
                    // Reset Recent Clip Count
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("recent_count", 0);
                    getActivity().getContentResolver()
                            .update(DbContract.Film.CONTENT_URI, contentValues, "film_id = ?", new String[] { String.valueOf(film.getId()) });
                }
                break;
            case R.id.contactAvatar:
                Navigator.openProfileById(getActivity(), film.getUserId());
                break;
        }
    }
    };

    private View.OnClickListener deleteClickListener = v -> {
        MyFilmsSection myFilmsSection = (MyFilmsSection) sectionAdapter.getSection("my_film");
        // holder is the row selected before this click, vh the row holding the tapped action view.
        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(sectionAdapter.selectedPosition);
        RecyclerView.ViewHolder vh = mRecyclerView.findContainingViewHolder(v);
        int position = vh.getAdapterPosition();
        int action = (int) v.getTag();
        switch (action) {
            case 0:
                // The clip index is the adapter position minus one for the header row at position
                // 0; adapter position 3 gives clip 2.
                Long dbId = myFilmsSection.getClip(position - 1).getDbID();
                UiHelper.showTwoButtonDialog(getString(R.string.title_delete),
                        getString(R.string.delete_clip_text),
                        getString(R.string.yes), getString(R.string.no), getActivity(), (dialog, which) -> onDeleteConfirmed(dbId, dialog, which));
                break;
        }
        // Runs for every action tag, after the switch.
        sectionAdapter.selectItem(holder, position);
    };


    /**
     * Only the positive button acts: it toggles the LIVE flag on the clip's row and queues action
     * type 1 with a payload of {"db_id": id}.
     */
    private void onDeleteConfirmed(Long dbId, DialogInterface dialog, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            FragmentActivity context = getActivity();
            // Unboxing throws NullPointerException if the clip had no database id.
            long clipId = dbId;
            JSONObject actionPayload = new JSONObject();
            try {
                actionPayload.put("db_id", clipId);
                LocalContentStore db = LocalContentStore.getInstance(context);
                db.toggleDependence(clipId, ClipsEnum.LIVE.flag);

                ActionStore actionStore = ActionStore.getInstance(context);

                actionStore.enqueue(1, actionPayload.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Logged once the user confirms, even when building the payload failed.
            EventTracker.logEvent("vq_live_clip_remove");
        }
    }

}
