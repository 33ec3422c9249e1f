/*
 * Shows the signed-in user's own films in a list and lets them be played, edited, sent, shared,
 * hidden or entered in a contest. The list comes from a cursor loader (id 3) over the local film
 * table, filtered to type "OUR" and visibility 1. loadFilms refreshes that table from the movies
 * API on an io thread, and the loader then refills the adapter. When a film's clips are not stored
 * locally, loadFilmClips fetches and saves them and then runs the requested action. Sharing starts
 * a download service; while the fragment is registered on the bus (onResume to onPause), a
 * clip-list event with index 7 watermarks the last clip and shares the result. Contest categories
 * are fetched once and then kept in a field.
 */
package com.velralio.movies.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.velralio.R;
import com.velralio.app.BusProvider;
import com.velralio.app.common.SwipeActionCallback;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.network.NetworkErrorSubscriber;
import com.velralio.app.utils.ShareUtil;
import com.velralio.app.utils.UiHelper;
import com.velralio.analytics.EventTracker;
import com.velralio.contacts.activities.SendToActivity;
import com.velralio.contest.data.models.CompetitionCategory;
import com.velralio.contest.data.models.ContestStep;
import com.velralio.contest.fragment.SendToContestDialog;
import com.velralio.db.ClipsEnum;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.filmcreator.activities.FilmCreatorActivity;
import com.velralio.media.activities.MediaViewerActivity;
import com.velralio.media.playback.MediaPaths;
import com.velralio.media.playback.ModelCursor;
import com.velralio.movies.adapters.FilmsAdapter;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.data.models.Film;
import com.velralio.movies.media.ClipCleanup;
import com.velralio.movies.media.VideoProcessor;
import com.velralio.movies.payloads.ClipListEvent;
import com.velralio.movies.services.FileDownloadService;
import com.velralio.offline.action.ActionStore;
import com.velralio.offline.file.ConsumerFileSenderService;
import com.velralio.settings.activities.EmailVerificationActivity;
import com.velralio.tabs.tab.BaseFragment;
import com.velralio.tabs.tab.TabTitleProvider;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

public class FilmsFragment extends BaseFragment implements SendToContestDialog.ContestSendListener, TabTitleProvider {
    /**
     * The switch in menuClickListener maps each case to a position in this array: 0 edit, 1 send,
     * 2 share, 3 delete. Position 4 has no case, so tapping it only closes the menu.
     */
    private static final int[] menuIcons = new int[]{R.drawable.edit_clip, R.drawable.share_my_films, R.drawable.share, R.drawable.ic_trash, R.drawable.ic_contacts_close};
    @BindView(R.id.rv_movies)
    RecyclerView mRecyclerView;
    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout mRefresh;
    private FilmsAdapter adapter;
    /**
     * A pull-to-refresh runs the same network reload as the first load, and loadFilms clears the
     * spinner in onComplete.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = this::loadFilms;
    private View.OnClickListener itemClickListener = this::handleItemClick;
    // The view tag holds the index of the chosen menu icon
    private View.OnClickListener menuClickListener = view -> {
        // The open row's holder is looked up before the action so its menu can be closed
        // afterwards. It is null if that row is not laid out.
        RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(adapter.selectedPosition);
        // The film comes from the row holding the tapped icon, not from selectedPosition.
        int adapterPosition = mRecyclerView.findContainingViewHolder(view).getAdapterPosition();
        int pos = (int) view.getTag();
        Film film = adapter.getFilm(adapterPosition);
        switch (pos) {
            // Edit uses the stored clips when there are any. Otherwise it fetches them with action
            // 2, which opens the film creator once they are saved.
            case 0: {
                ArrayList<Clip> clips = LocalContentStore.getInstance(getActivity()).getClipsByIds(film.getId(), film.getLocalId());
                if (clips.size() > 0) {
                    openFilmCreator(clips, film.getId(), film.getLocalId(), film.getName());
                } else {
                    loadFilmClips(film, 2);
                }
            }
            break;
            case 1:
                // Guests get the sign-in prompt instead of the contacts screen.
                if (!UserPreferences.getInstance().isGuest()) {
                    Intent intent = new Intent(getContext(), SendToActivity.class);
                    intent.putExtra("share.film", true);
                    intent.putExtra("film.db.id", film.getDbId());
                    startActivity(intent);
                    EventTracker.logEventWithProperties("vq_films_send_clip", null);
                } else {
                    UiHelper.showAuthorizeDialog(getActivity(), R.string.alert_guest_text);
                }
                break;
            case 2:
                // When clips are stored, progress is shown and the clips go to the download
                // service. Otherwise action 3 fetches them first. Progress is cleared later by
                // onClipListReceivedEvent. The share event is logged on both paths.
                ArrayList<Clip> clips = LocalContentStore.getInstance(getContext()).getClipsByIds(film.getId(), film.getLocalId());
                if (clips.size() > 0) {
                    showProgress();
                    downloadClips(clips);
                } else {
                    loadFilmClips(film, 3);
                }
                EventTracker.logEventWithProperties("vq_films_share_clip", null);
                break;
            case 3:
                // The database id is read before the dialog opens, so the confirm lambda uses this
                // film even if the list changes meanwhile.
                long id = film.getDbId();
                UiHelper.showTwoButtonDialog(getContext().getString(R.string.title_delete), getContext().getString(R.string.delete_film_text), getContext().getString(R.string.yes), getContext().getString(R.string.no), getContext(), (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        FragmentActivity activity = getActivity();
                        JSONObject object = new JSONObject();
                        try {
                            // Deleting only hides the row. Visibility 0 drops it from the loader's
                            // visibility = "1" query, and an action of type 3 carrying {"db_id":
                            // id} is queued in ActionStore. If put throws, neither the update nor
                            // the enqueue runs.
                            object.put("db_id", id);
                            ContentValues values = new ContentValues();
                            values.put("visibility", 0);
                            LocalContentStore.getInstance(activity).context.getContentResolver().update(DbContract.Film.CONTENT_URI,
                                    values,
                                    "_id = ?",
                                    new String[]{String.valueOf(id)});
                            ActionStore.getInstance(activity).enqueue(3, object.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The event is logged as soon as the dialog is shown, whatever the answer.
                EventTracker.logEventWithProperties("vq_films_remove_clip", null);
                break;
        }
        // This runs after every case, including position 4, and toggles the open row's menu
        // closed.
        adapter.selectItem(viewHolder, adapter.selectedPosition);
    };
    /**
     * Stays null until the first category fetch succeeds. After that, every contest tap reuses it
     * without another request.
     */
    List<CompetitionCategory> contestCategories;
    /**
     * Created on the first index-7 clip-list event and reused for later ones.
     */
    private VideoProcessor videoProcessor;

    public FilmsFragment() {
    }


    public static FilmsFragment newInstance() {
        return new FilmsFragment();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The bus is registered only while resumed, so clip-list events posted while paused do not
        // reach this fragment.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_movies, container, false);
        // ButterKnife fills mRecyclerView and mRefresh here through FilmsFragment_ViewBinding. The
        // returned Unbinder is kept so those fields can be cleared later.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loader id 3 must match the destroyLoader call in onDestroyView.
        getLoaderManager().initLoader(3, null, loaderCallbacks);
        adapter = new FilmsAdapter(itemClickListener, menuIcons, menuClickListener);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
        mRefresh.setOnRefreshListener(refreshListener);
        // Adds swipe handling to the rows; the per-row menu is also opened in code by swipeItem.
        new SwipeActionCallback().attach(mRecyclerView);
        // Each new view starts a server sync; the loader shows stored rows in the meantime.
        loadFilms();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops loader 3 with the view, so the next onViewCreated creates a new one.
        getLoaderManager().destroyLoader(3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 30 is the film-creator launch in openFilmCreator. On RESULT_OK the edited film
        // is hidden locally (visibility 0) while the new one is built.
        if (requestCode == 30 && resultCode == Activity.RESULT_OK && data != null) {
            UiHelper.showSnackbar(getView(), getString(R.string.film_is_in_construction));
            // A missing extra gives 0L, and the check below then skips the update. For example, a
            // result carrying film.local.id 12 hides the row with local id 12.
            Long film_local_id = data.getLongExtra("film.local.id", 0L);
            if (film_local_id != 0) {
                ContentValues values = new ContentValues();
                values.put("visibility", 0);
                LocalContentStore.getInstance(getActivity()).updateFilmByLocalId(film_local_id, values);
            }
        }
    }


    @Subscribe
    public void onClipListReceivedEvent(ClipListEvent event) {
        // Only index 7 is handled; any other index is ignored.
        switch (event.index) {
            case 7: {
                ArrayList<Clip> clips = event.clips;
                // A null or empty list is reported as a connection error, and no encoding starts.
                if (clips == null || clips.size() == 0) {
                    hideProgress();
                    UiHelper.showToast(getActivity(), getString(R.string.error_no_connection));
                    return;
                }
                if (videoProcessor == null)
                    videoProcessor = new VideoProcessor(getContext());
                // Progress is shown at each step, the output file is shared on success, and
                // progress is cleared on success or error.
                VideoProcessor.Callback2 callback = new VideoProcessor.Callback2() {
                    @Override
                    public void onStepDone() {
                        showProgress();
                    }

                    @Override
                    public void onSuccess(String outputFile) {
                        ShareUtil.share(getActivity(), outputFile);
                        hideProgress();
                    }

                    @Override
                    public void onError() {
                        hideProgress();
                    }
                };
                // Called directly so progress appears before the first encode step.
                callback.onStepDone();
                // The merge directory is emptied and removed, then created again, so files from an
                // earlier run cannot mix into this one. If the path is not a directory, it is just
                // deleted.
                File mergedDir = new File(MediaPaths.mergeDir);
                if (mergedDir.isDirectory()) {
                    File[] mergedDirListFiles = mergedDir.listFiles();
                    for (File file : mergedDirListFiles) {
                        file.delete();
                    }
                    mergedDir.delete();
                } else
                    mergedDir.delete();

                mergedDir = new File(MediaPaths.mergeDir);
                if (!mergedDir.exists()) {
                    mergedDir.mkdirs();
                }
                // preserveAspect ends up true only when every clip is rotated. For example, 3 of 3
                // rotated gives true, and 2 of 3 gives false. The list is non-empty here, so the
                // count is never compared against zero.
                videoProcessor.preserveAspect = false;
                int last = clips.size() - 1;
                int counter = 0;
                for (Clip clip : clips) {
                    if (VideoProcessor.isRotated(clip.getMediaPath()))
                        counter++;
                }
                if (counter == clips.size())
                    videoProcessor.preserveAspect = true;
                // ffmpeg arguments that put the watermark over the last clip
                String filterCondition = VideoProcessor.isRotated(clips.get(last).getMediaPath()) && !videoProcessor.preserveAspect
                        ? " -filter_complex [1:v]scale=70:-1[wm];[0:v]scale=480:-1[sv];[sv]crop=in_w:in_h-583[cv];[cv][wm]overlay=W-w-25:H-h-25[out] -map 0:a? -map [out] -codec:v libx264 -preset ultrafast -codec:a copy -bsf:v h264_mp4toannexb -f mpegts "
                        : " -filter_complex [1:v]scale=70:-1[wm];[0:v][wm]overlay=W-w-25:H-h-25[out] -map 0:a? -map [out] -codec:v libx264 -preset ultrafast -codec:a copy -bsf:v h264_mp4toannexb -f mpegts ";
                // Inputs are the last clip and the watermark image; output is out<last>.ts in the
                // merge directory, e.g. out3.ts for 4 clips. The string is split on single spaces,
                // except inside the clip path.
                String command = "" +
                        "-i " +
                        clips.get(last).getMediaPath()
                        + " -i " +
                        com.velralio.chat.storage.MediaPaths.externalDir + "/watermark.png" +
                        filterCondition +
                        MediaPaths.mergeDir + "out" + last + ".ts";

                // Encoding begins with the last clip's watermark command. encodeClipStep takes the
                // step number, the last index, the full clip list and the callback, so later steps
                // can report through the same callback.
                videoProcessor.encodeClipStep(com.velralio.app.common.VideoProcessor.splitCommand(command, clips.get(last).getMediaPath()), 1, last, clips, "", callback);
            }
        }

    }


    /**
     * The fetch runs on io and results come back on the main thread. The list is then passed to a
     * second io Flowable, so the database sync stays off the main thread. Sync errors are only
     * printed.
     */
    private void loadFilms() {
        Disposable disposable = ApiServiceProvider.createMoviesApiService()
                .getFilms()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new NetworkErrorSubscriber<List<Film>>() {

                    @Override
                    public void onNext(final List<Film> filmList) {
                        Flowable.just(filmList)
                                .subscribeOn(Schedulers.io())
                                .subscribe(list -> saveFilms(filmList, list), Throwable::printStackTrace);

                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        // Clears the spinner set by a pull-to-refresh.
                        mRefresh.setRefreshing(false);
                    }
                });
        // Kept in disposables with the fragment's other subscriptions.
        disposables.add(disposable);
    }

    /**
     * The store sync and the cleanup both use type "OUR", the same value the cursor loader selects
     * on. The second parameter holds the same list as the first.
     */
    private void saveFilms(List<Film> filmList, List<Film> list) throws Exception {
        LocalContentStore.getInstance(getContext()).syncFilms(filmList, "OUR");
        ClipCleanup.removeUnlistedFilms(getContext(), filmList, "OUR");
    }

    private void onEmailDialogResult(DialogInterface dialog, int which) {
        // Only the positive button opens email verification; any other button just closes the
        // dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            startActivity(new Intent(getActivity(), EmailVerificationActivity.class));
        }
    }


    private void handleItemClick(View view) {
        int pos = mRecyclerView.findContainingViewHolder(view).getAdapterPosition();
        Film film = adapter.getFilm(pos);
        switch (view.getId()) {
            // -1 equals View.NO_ID, so a tapped view with no id set plays the film.
            case -1:
                playFilm(film);
                break;
            case R.id.imgSendToContest: {
                if (UserPreferences.getInstance().isGuest()) {
                    UiHelper.showAuthorizeDialog(getActivity(), R.string.alert_guest_text);
                    return;
                }
                // -1 means there is no email problem. A missing email is checked before an
                // unverified one, so a user with neither gets "add your email".
                int errorRes = -1;
                if (TextUtils.isEmpty(UserPreferences.getInstance().getEmail()))
                    errorRes = R.string.add_your_email;
                else if (!UserPreferences.getInstance().isEmailVerified())
                    errorRes = R.string.verify_your_email;
                if (errorRes >= 0) {
                    UiHelper.showTwoButtonDialogRes(R.string.title_tab_contest, errorRes,
                            R.string.action_settings, R.string.cancel,
                            getActivity(), this::onEmailDialogResult);
                    return;
                }
                // A film owned by another user cannot be entered; the user is offered playback
                // instead.
                if (!(film.getUserId() == UserPreferences.getInstance().getUserId())) {
                    UiHelper.showTwoButtonDialog(getString(R.string.title_tab_contest),
                            getString(R.string.alert_message_play_other_user_film),
                            getResources().getString(R.string.yes), getResources().getString(R.string.no),
                            getActivity(), (dialog, which) -> {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    playFilm(film);
                                }
                            });
                    return;
                }
                // A null or non-positive server id means the film is not yet on the server. The
                // user is told it is still uploading, and the sender service is started.
                if (film.getId() == null || film.getId() < 1) {
                    UiHelper.showAlertDialog(getResources().getString(R.string.app_name)
                            , getString(R.string.film_under_upload)
                            , getActivity(), null);
                    getActivity().startService(new Intent(getActivity(), ConsumerFileSenderService.class));
                    return;
                }

                if (contestCategories != null) {
                    showContestDialog(film);
                } else {
                    // Results are observed on the main thread, since progress and errors touch the
                    // UI.
                    Disposable disposable = ApiServiceProvider.createCompetitionApiService()
                            .getCurrentCompetitionStep()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new NetworkErrorSubscriber<ContestStep>() {
                                @Override
                                public void onStart() {
                                    super.onStart();
                                    showProgress();
                                }

                                @Override
                                public void onNext(ContestStep step) {
                                    // The categories request is nested, because it needs the
                                    // current step's id. The inner subscriber clears progress on
                                    // complete, and the outer one clears it on error.
                                    Disposable disposable = ApiServiceProvider.createCompetitionApiService()
                                            .getCompetitionCategories(step.getId())
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribeWith(new NetworkErrorSubscriber<List<CompetitionCategory>>() {
                                                @Override
                                                public void onNext(List<CompetitionCategory> categories) {
                                                    // Cached here, so later contest taps open the dialog
                                                    // straight away.
                                                    contestCategories = categories;
                                                    showContestDialog(film);
                                                }

                                                @Override
                                                public void onComplete() {
                                                    super.onComplete();
                                                    hideProgress();
                                                }
                                            });
                                    disposables.add(disposable);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    super.onError(e);
                                    hideProgress();
                                }


                            });
                    disposables.add(disposable);
                }
            }
            break;
            case R.id.imgMenu: {
                // Any open row's menu is closed before this row's is opened, so at most one menu
                // is shown from here. The holder is null if that row is off-screen, and then the
                // close is skipped.
                RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(adapter.selectedPosition);
                if (viewHolder != null)
                    adapter.selectItem(viewHolder, adapter.selectedPosition);
                adapter.swipeItem(pos, true);
            }
            break;
            default:
                break;
        }
    }

    private void playFilm(Film film) {
        // Same lookup as edit and share: stored clips are previewed directly; otherwise action 1
        // fetches and then previews.
        ArrayList<Clip> clips = LocalContentStore.getInstance(getActivity()).getClipsByIds(film.getId(), film.getLocalId());
        if (clips.size() > 0) {
            previewClips(clips);
        } else {
            loadFilmClips(film, 1);
        }
    }

    private void previewClips(ArrayList<Clip> clips) {
        // A null or empty list starts nothing and logs nothing.
        if (clips != null && clips.size() > 0) {
            Intent clipViewIntent = new Intent(getActivity(), MediaViewerActivity.class);
            clipViewIntent.putExtra("clips", clips);
            startActivity(clipViewIntent);
            EventTracker.logEvent("vq_films_preview_clip");
        }
    }

    private void openFilmCreator(ArrayList<Clip> list, long filmId, long filmLocalId, String filmName) {
        Intent intent = new Intent(getActivity(), FilmCreatorActivity.class);
        intent.putExtra("clips", list);
        intent.putExtra("media.id", filmId);
        intent.putExtra("film.local.id", filmLocalId);
        intent.putExtra("media.name", filmName);
        // Request code 30 is matched in onActivityResult.
        startActivityForResult(intent, 30);
    }


    // action: 1 preview, 2 edit, 3 share
    private void loadFilmClips(Film film, int action) {
        Disposable disposable = ApiServiceProvider.createMoviesApiService().
                getFilmClips(film.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new NetworkErrorSubscriber<ArrayList<Clip>>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgress();
                    }

                    @Override
                    public void onNext(ArrayList<Clip> list) {
                        // The clips are saved with the FILM flag before the action runs, so the
                        // next tap on this film finds them locally.
                        LocalContentStore.getInstance(getActivity()).saveFilmClips(film.getId(), list, ClipsEnum.FILM.flag, film.getUserId());
                        switch (action) {
                            case 1: {
                                hideProgress();
                                previewClips(list);

                            }
                            break;
                            case 2: {
                                hideProgress();
                                openFilmCreator(list, film.getId(), film.getLocalId(), film.getName());
                            }
                            break;
                            case 3: {
                                // Action 3 leaves progress showing; onClipListReceivedEvent clears
                                // it when sharing ends or fails.
                                downloadClips(list);
                            }
                            break;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Progress is cleared before the base subscriber handles the error.
                        hideProgress();
                        super.onError(e);
                    }
                });
        disposables.add(disposable);
    }

    private void showContestDialog(Film film) {
        // fromIterable over a list runs synchronously on the calling thread, so blockingGet
        // returns straight away. The names keep the category order.
        List<String> contestTitleList = Flowable.fromIterable(contestCategories)
                .map(CompetitionCategory::getName)
                .toList().blockingGet();
        SendToContestDialog categoriesDialogFragment
                = SendToContestDialog.newInstance(new ArrayList<>(contestTitleList), film.getId());
        // With target request code 300, the dialog can return its choice to this fragment through
        // onSend.
        categoriesDialogFragment.setTargetFragment(FilmsFragment.this, 300);
        categoriesDialogFragment
                .show(getFragmentManager(), categoriesDialogFragment.getClass().getSimpleName());
    }

    private void downloadClips(ArrayList<Clip> clipList) {
        Intent intent = new Intent(getContext(), FileDownloadService.class);
        // Type 7 together with the clip list tells the service what to download.
        intent.putExtra("DOWNLOAD_TYPE", 7);
        intent.putExtra("clip_list", clipList);
        getActivity().startService(intent);
    }

    @Override
    public void onSend(final String name, final long category) {
        // The film name and category id come from the contest dialog.
        Disposable disposable = ApiServiceProvider.createCompetitionApiService()
                .sendFileForCompetition(name, category)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new NetworkErrorSubscriber<Response<Void>>() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        showProgress();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        hideProgress();
                    }

                    @Override
                    public void onNext(Response<Void> response) {
                        if (response.isSuccessful()) {
                            hideProgress();
                            UiHelper.showAlertRes(R.string.film_uploaded_to_contest_title,
                                    R.string.film_uploaded_to_contest_message,
                                    getActivity());
                            EventTracker.logEventWithProperties("vq_films_send_to_contest", null);
                        } else {
                            // A non-2xx response becomes an HttpException and goes through the
                            // same error path as a network failure.
                            onError(new HttpException(response));
                        }

                    }
                });
        disposables.add(disposable);
    }

    @Override
    public int getTitleRes() {
        return R.string.title_films;
    }

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks() {

        @Override
        public Loader onCreateLoader(int id, Bundle args) {
            // Selects stored films of type "OUR" with visibility "1", newest film_id first. Hiding
            // a film (visibility 0) removes it on the next load.
            return new CursorLoader(getActivity(), DbContract.Film.CONTENT_URI,
                    null,
                    "type = ? AND visibility = ?",
                    new String[]{"OUR", "1"},
                    "film_id desc");
        }


        @Override
        public void onLoadFinished(Loader loader, Object data) {
            Cursor cursor = (Cursor) data;
            // ModelCursor turns the cursor rows into films and passes the list to updateAdapter.
            new ModelCursor(cursor)
                    .loadFilms(this::updateAdapter);
        }

        private void updateAdapter(List list) throws Exception {
            // Replaces the whole list and redraws every row.
            adapter.films = list;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }

    };


}
