/*
 * Lets the user build a film from an ordered list of clips plus an optional trimmed soundtrack,
 * preview it, and hand it to FilmCreatorService to be saved. The clips list feeds the list
 * adapter, the ExoPlayer playlist and every film-time calculation. Film time is the sum of the
 * durations of the clips before the current window plus the position inside that window. The
 * soundtrack player is kept at soundtrackStart plus that film time. After a change to the list,
 * the code rebuilds the playlist, restarts the one-second progress ticker and recomputes the index
 * of the first clip that runs past the length limit. Missing clip files are fetched by
 * FileDownloadService and reported back through a bus event, and the create action stays disabled
 * until both clipsReady and soundtrackReady are true.
 */
package com.velralio.filmcreator.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.squareup.otto.Subscribe;
import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.BusProvider;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.common.Navigator;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.UiHelper;
import com.velralio.clipeditor.activities.ClipEditorActivity;
import com.velralio.filmcreator.adapters.HorizontalClipsAdapter;
import com.velralio.filmcreator.callbacks.OnClipChangeListener;
import com.velralio.filmcreator.services.FilmCreatorService;
import com.velralio.filmcreator.touch.ItemTouchCallback;
import com.velralio.media.data.download.MusicDownloader;
import com.velralio.media.data.models.Film;
import com.velralio.media.data.models.Music;
import com.velralio.media.playback.MediaUtils;
import com.velralio.media.playback.PlayerHelper;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.payloads.ClipListEvent;
import com.velralio.movies.services.FileDownloadService;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FilmCreatorActivity extends ToolbarActivity {

    /**
     * Request code whose results carry a "type" extra that selects the clip, music or trim-music
     * branch in onActivityResult.
     */
    private static final int REQUEST_SELECT_CLIP = 558;
    /**
     * Request code used when starting ClipEditorActivity; its result replaces the edited clip's
     * media in place.
     */
    private static final int REQUEST_EDIT_CLIP = 580;
    /**
     * Sentinel for "no clip": used for the selection, for the limit index and as the default for
     * missing int extras.
     */
    private static final int NO_POSITION = -1;
    /**
     * Picker types passed through launchPicker and read back from the result's "type" extra to
     * choose how the result is applied.
     */
    private static final int FEATURED_CLIP = 1;
    private static final int FEATURED_MUSIC = 2;
    private static final int FEATURED_TRIM_MUSIC = 3;
    /**
     * Sent to FileDownloadService as DOWNLOAD_TYPE and matched against ClipListEvent.index, so
     * onClipReceived only reacts to clip-download events.
     */
    private static final int DOWNLOAD_CLIPS = 2;
    // Maximum film / soundtrack length in milliseconds
    private static final int FILM_LENGTH_LIMIT_MS = 180000;
    /**
     * Holds the progress ticker subscription. It is cleared when the ticker restarts, before clips
     * are truncated on save, and in onDestroy.
     */
    private CompositeDisposable disposables;
    /**
     * Both flags must be true before the create action is enabled. They start true, so only a
     * running clip or soundtrack download blocks creating.
     */
    boolean soundtrackReady = true;
    boolean clipsReady = true;

    private Toolbar.OnMenuItemClickListener menuListener = this::onMenuItemClick;
    /**
     * Sums all clip durations in ms. If both that sum and the trimmed soundtrack length are within
     * 180000 ms, the name dialog opens at once. Otherwise a warning offers to proceed with
     * truncation or go back. Example: clips of 100000 and 90000 ms add up to 190000, which exceeds
     * the limit and shows the warning.
     */
    private boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_create_film:
                int totalDuration = 0;
                for (int i = 0; i < clips.size(); i++)
                    totalDuration += clips.get(i).getDuration();

                if (totalDuration <= FILM_LENGTH_LIMIT_MS &&
                        soundtrackDuration <= FILM_LENGTH_LIMIT_MS) {
                    showSaveDialog();
                } else {
                    UiHelper.showTwoButtonDialogRes(R.string.text_create_film,
                            R.string.soundtrack_length_limit_message,
                            R.string.proceed, R.string.go_back, this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Read by onSaveConfirm, which then keeps only the
                                            // clips that fit under the limit before building the
                                            // film.
                                            truncateOnSave = true;
                                            showSaveDialog();
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            dialog.dismiss();
                                            break;

                                    }
                                }
                            });
                }

                // Only the create item is consumed here; other ids return false so they get
                // default menu handling.
                return true;
        }
        return false;
    }

    /**
     * Ordered clips of the film. It is handed to the adapter at creation, and structural changes
     * here are paired with adapter notify calls. The same order drives playlist building and all
     * film-time sums.
     */
    private List<Clip> clips;
    private HorizontalClipsAdapter clipsAdapter;
    /**
     * Index of the clip whose edit controls are shown, or -1 when none is selected.
     */
    private int selectedClip = -1;
    private View.OnClickListener clipClickListener = this::onNavigationClicked;
    /**
     * Handles clicks from the buttons inside a clip row, chosen by view id. The row position comes
     * from the containing ViewHolder, and a negative adapter position (a row no longer bound to an
     * item) is ignored.
     */
    private void onNavigationClicked(View v) {
        int position = mRecyclerView.findContainingViewHolder(v).getAdapterPosition();
        if (position < 0)
            return;
        switch (v.getId()) {
            // Editing pauses preview, hides the edit controls and opens ClipEditorActivity only if
            // the clip's file is on the device. The clip's position, id, type, mute flag, path and
            // duration travel as extras.
            case R.id.btnEditClip:
                pausePlayers(clipsPlayer, soundtrackPlayer);
                clipsAdapter.setEditingPosition(NO_POSITION, selectedClip);
                if (clips.get(position).isFileExist()) {
                    Intent intent = new Intent(this, ClipEditorActivity.class);
                    intent.putExtra("attached.from.gallery", true);
                    intent.putExtra("from.film.creator", true);
                    intent.putExtra("media.position", position);
                    intent.putExtra("media.id", clips.get(position).getDbID());
                    intent.putExtra("media.is.video",
                            clips.get(position).getType().equals("VIDEO"));
                    intent.putExtra("media.is.mute", clips.get(position).isMuted());
                    intent.putExtra("media.path", clips.get(position).getMediaPath());
                    intent.putExtra("media.duration", clips.get(position).getDuration());
                    startActivityForResult(intent, REQUEST_EDIT_CLIP);
                }
                break;

            // Removal needs a positive answer in the confirm dialog; removeClip then updates the
            // list, the limit marker and the player.
            case R.id.btnRermoveClip:
                UiHelper.showTwoButtonDialogRes(R.string.remove_clip,
                        R.string.editor_confirm_delete_clip, R.string.yes, R.string.no, this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    removeClip(position);
                                }
                            }
                        });
                break;

            case R.id.imgClipThumb:
                // Thumbnail taps toggle selection: tapping the selected clip clears it, and
                // tapping another clip selects it. The adapter's editMode is set when the clip's
                // file is missing.
                clipsAdapter.editMode = !clips.get(position).isFileExist();
                clipsAdapter.setEditingPosition(NO_POSITION, selectedClip);
                if (selectedClip == position)
                    selectedClip = NO_POSITION;
                else
                    selectedClip = position;
                clipsAdapter.setEditingPosition(selectedClip, selectedClip);

                // Both players are parked at the start of the tapped clip. The soundtrack is
                // sought to soundtrackStart plus the summed durations of earlier clips, but only
                // when that film time is inside the trimmed soundtrack.
                PlayerHelper.pauseAtPosition(clipsPlayer, position);
                pauseAtPosition(soundtrackPlayer, position);
                pausePlayers(clipsPlayer, soundtrackPlayer);
                break;

            case R.id.btnMuteUnMute:
                // The mute flag is stored on the clip and applied to the clips player right away.
                // onPositionDiscontinuity reapplies the flag of whichever clip becomes current.
                clips.get(position).setMuted(!clips.get(position).isMuted());
                clipsAdapter.notifyItemChanged(position);
                PlayerHelper.setVolume(clipsPlayer, clips.get(position).isMuted() ? 0 : 1);
                break;
        }
    }

    /**
     * The clips player is recreated by setupToolbar. The soundtrack player is created once in
     * onCreate and re-prepared whenever the music changes.
     */
    private SimpleExoPlayer clipsPlayer;
    private SimpleExoPlayer soundtrackPlayer;
    /**
     * soundtrackStart and soundtrackEnd bound the trimmed part of the music in ms, and
     * soundtrackDuration is their difference (0 when there is no soundtrack). totalDuration is the
     * summed clip length used as the seek bar maximum.
     */
    private long soundtrackStart, soundtrackEnd, soundtrackDuration, totalDuration;
    /**
     * Index of the first clip whose running total exceeds the limit, or -1. It is kept so the old
     * highlight can be cleared before a new one is set.
     */
    private int limitClipIndex = NO_POSITION;
    private boolean truncateOnSave;
    /**
     * Maps seek bar progress 0..100 onto player volume 0.0..1.0; for example, 35 gives 0.35. The
     * same progress is saved as the film's audio volume.
     */
    private SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (soundtrackPlayer != null) {
                soundtrackPlayer.setVolume((float) (progress / 100.0));
                tvSoundtrackVolume.setText(String.valueOf(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * The time label follows the thumb while dragging; the players are only moved when the drag
     * ends.
     */
    private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            tvFilmCurrentPosition.setText(AppUtils.formatDuration(seekBar.getProgress()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Progress is film time in ms, because startProgressUpdates sets the seek bar maximum
            // to the summed clip durations.
            long progress = seekBar.getProgress();

            // Find the clip that contains the chosen film position
            long base = 0;
            // base is the film time at which clip i ends. Example: durations 4000 and 6000 with
            // progress 7000. At i=0 base is 4000, which is less than 7000. At i=1 base is 10000,
            // so window 1 is chosen with an in-clip offset of 6000 - (10000 - 7000) = 3000.
            for (int i = 0; i < clips.size(); i++) {
                base += clips.get(i).getDuration();
                if (progress <= base) {
                    tvFilmCurrentPosition.setText(AppUtils.formatDuration(seekBar.getProgress()));
                    // The window is selected first because seekTo with a single ms argument seeks
                    // inside the current window.
                    clipsPlayer.seekToDefaultPosition(i);
                    clipsPlayer.seekTo(clips.get(i).getDuration() - (base - progress)
                    );
                    soundtrackPlayer.setPlayWhenReady(true);

                    if (soundtrackPlayer != null) {
                        // The soundtrack is moved to the same film time inside its trimmed range.
                        // Past the trimmed end it is paused rather than sought beyond
                        // soundtrackEnd.
                        if (progress < soundtrackDuration) {
                            soundtrackPlayer.seekTo(soundtrackStart + progress);
                            soundtrackPlayer.setPlayWhenReady(true);
                        } else {
                            soundtrackPlayer.setPlayWhenReady(false);
                        }
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_film_creator);
        truncateOnSave = false;
        disposables = new CompositeDisposable();

        clips = new ArrayList<>();
        // Clips passed by the caller replace the empty list; without the extra, the film starts
        // with no clips.
        if (getIntent().hasExtra("clips")) {
            clips = (ArrayList<Clip>) getIntent().getSerializableExtra("clips");
        }

        EventTracker.logEvent("vq_present_film_creator");
        ButterKnife.bind(this);
        mSeekBarFilmProgress.setOnSeekBarChangeListener(progressListener);
        mSoundtrackVolume.setOnSeekBarChangeListener(volumeListener);

        // The soundtrack row starts in its empty state, and the volume button stays disabled until
        // a soundtrack is ready.
        mSoundtrackEmptyView.setVisibility(View.VISIBLE);
        mSoundtrackTextContainer.setVisibility(View.GONE);
        mSoundtrackVolumeContainer.setVisibility(View.GONE);

        mMusicTrackVolumeImage.setClickable(false);
        mMusicTrackVolumeImage.setEnabled(false);

        toolbar.inflateMenu(R.menu.menu_film_creator);
        toolbar.setOnMenuItemClickListener(menuListener);

        // The title shows edit mode only when both an existing media id and name were passed.
        setTitle(getIntent().hasExtra("media.id") &&
                getIntent().hasExtra("media.name") ?
                R.string.text_edit_film : R.string.text_create_film);
        // Creates the clips player, attaches it to the player view and prepares the playlist from
        // the initial clips.
        setupToolbar();

        soundtrackPlayer = PlayerHelper.createSimplePlayer(this, false);

        clipsAdapter = new HorizontalClipsAdapter(clips, clipClickListener);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.setAdapter(clipsAdapter);
        ItemTouchCallback touchCallback = new ItemTouchCallback(clipEditListener);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mSeekBarFilmProgress.setVisibility(View.VISIBLE);
        mPlayerContainerEmptyView.setVisibility(View.GONE);
        mPlayerControlsContainer.setVisibility(View.VISIBLE);
        mClipsEmptyView.setVisibility(View.GONE);

        updateLimitIndex();
        updateLimitIndex();

        // Fetching missing clip files sets clipsReady and the create item's state before the
        // progress ticker starts.
        downloadMissingClips(clips);
        startProgressUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-shows the edit controls of the selected clip after returning from another screen,
        // such as the clip editor.
        clipsAdapter.setEditingPosition(selectedClip, selectedClip);
        // The bus subscription lives only between onResume and onPause, so download events posted
        // while paused do not reach onClipReceived.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        pausePlayers(clipsPlayer, soundtrackPlayer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ticker is disposed before the players are released because its callback reads
        // clipsPlayer every second.
        disposables.clear();
        PlayerHelper.stopAndRelease(clipsPlayer);
        PlayerHelper.stopAndRelease(soundtrackPlayer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An edited clip takes the editor's output file, thumbnail and mute state. Its id fields
        // are cleared to 0, and its size is taken from the file length.
        if (requestCode == REQUEST_EDIT_CLIP && resultCode == RESULT_OK && data != null) {
            String path = data.getStringExtra("url");
            int position = data.getIntExtra("position", NO_POSITION);
            data.getLongExtra("clip_id", -1L);
            String thumbPath = data.getStringExtra("thumb_path");
            // A missing duration extra arrives as -1 and keeps the clip's previous duration.
            int duration = data.getIntExtra("duration", NO_POSITION);
            boolean videoMute = data.getBooleanExtra("is_mute", false);
            Clip clip = clips.get(position);
            clip.setMediaPath(path);
            clip.setMediaThumb(thumbPath);
            if (duration != NO_POSITION)
                clip.setDuration(duration);
            clip.setId((long) 0);
            clip.setLocalId((long) 0);
            clip.setDbID(0L);
            clip.setManualMode(false);
            File editedFile = new File(path);
            clip.setSize((int)editedFile.length());
            clip.setMuted(videoMute);
            clips.set(position, clip);
            clipsAdapter.notifyItemChanged(position);
            selectedClip = NO_POSITION;
            pausePlayers(clipsPlayer, soundtrackPlayer);
            // The edit can change durations, so the playlist restarts at the beginning, and the
            // ticker and limit marker are recomputed.
            preparePlaylistAt(0, 0);
            startProgressUpdates();
            updateLimitIndex();
        }
        if (requestCode == REQUEST_SELECT_CLIP && resultCode == RESULT_OK && data != null) {
            int type = data.getIntExtra("type", -1);
            // A newly picked track resets the trim to the whole track. Its length label turns red
            // above the 180000 ms limit.
            if (type == FEATURED_MUSIC) {
                Music music = (Music) data.getParcelableExtra("musics");
                soundtrack = music;
                if (soundtrack !=  null) {
                    soundtrackStart = 0;
                    soundtrackDuration = soundtrack.getDuration();
                    soundtrackEnd = soundtrackDuration;
                    mSoundtrackName.setText(soundtrack.getName());
                    mSoundtrackDuration.setTextColor(soundtrackDuration > FILM_LENGTH_LIMIT_MS ?
                            ContextCompat.getColor(this, R.color.red) :
                            ContextCompat.getColor(this, R.color.white));
                    mSoundtrackDuration.setText(AppUtils.formatTime(soundtrackDuration));

                    mSoundtrackEmptyView.setVisibility(View.GONE);
                    mSoundEqualizer.setVisibility(View.GONE);
                    mSoundtrackTextContainer.setVisibility(View.VISIBLE);

                    mSoundtrackVolume.setMax(100);
                    mSoundtrackVolume.setProgress(100);

                    // A track with a positive id is downloaded first. The local name is the id
                    // plus the last dot-separated part of the URL, so id 12 with a URL ending in
                    // "song.mp3" gives "12.mp3". SoundtrackDownloadCallback then prepares the
                    // file. Otherwise the URL is prepared directly and the controls are enabled at
                    // once.
                    if (soundtrack.getId() != null && soundtrack.getId() > 0) {
                        if (soundtrack != null && soundtrack.getId() != null && soundtrack.getUrl() != null) {
                            String[] arr = soundtrack.getUrl().split("\\.");
                            String extension = (String) Flowable.fromArray(arr).blockingLast("m4a");
                            String name = soundtrack.getId().toString() + "." + extension;
                            new MusicDownloader().download(name, soundtrack.getUrl(),
                                    new SoundtrackDownloadCallback(this));
                        }
                    } else {
                        prepareSoundtrack(soundtrack.getUrl());
                        mBtnTrimSoundtrackEnabled.setVisibility(View.VISIBLE);
                        mMusicTrackVolumeImage.setImageResource(R.drawable.ic_sound_on_blue);
                        mMusicTrackVolumeImage.setEnabled(true);
                        mMusicTrackVolumeImage.setClickable(true);
                        mDownloadPercentTxt.setVisibility(View.GONE);
                    }

                    // Both players are rewound to the film start and then left paused, so the new
                    // music does not start playing by itself.
                    replay();
                    pausePlayers(clipsPlayer, soundtrackPlayer);
                }
            } else if (type == FEATURED_CLIP) {
                // Picked clips are appended after the existing ones, and only the new rows are
                // announced to the adapter.
                ArrayList<Clip> newClips = (ArrayList<Clip>) data
                        .getSerializableExtra("clips");
                int beforeSize = clips.size();
                clips.addAll(newClips);
                clipsAdapter.notifyItemRangeInserted(beforeSize, newClips.size());
                // Recreates the clips player and playlist so the appended clips are included.
                setupToolbar();
                preparePlaylistAt(0, 0);
                startProgressUpdates();
                mSeekBarFilmProgress.setVisibility(View.VISIBLE);
                mPlayerContainerEmptyView.setVisibility(View.GONE);
                mPlayerControlsContainer.setVisibility(View.VISIBLE);
                mClipsEmptyView.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                pausePlayers(clipsPlayer, soundtrackPlayer);
                // Only the newly added clips are checked for missing files. If a clip now crosses
                // the length limit, a toast tells the user.
                downloadMissingClips(newClips);
                updateLimitIndex();
                if (clipsAdapter.selectedPosition != NO_POSITION)
                    UiHelper.showToastRes(this, R.string.text_film_length_message);
            } else if (type == FEATURED_TRIM_MUSIC) {
                // The trim screen returns the chosen range. soundtrackDuration is computed from
                // the raw extras before a missing start of -1 is replaced by 0. Example: start
                // 5000 and end 65000 give 60000.
                soundtrackStart = data.getLongExtra("start", -1);
                soundtrackEnd = data.getLongExtra("end", -1);
                soundtrackDuration = this.soundtrackEnd - this.soundtrackStart;
                mSoundtrackDuration.setText(AppUtils.formatTime(soundtrackDuration));
                mSoundtrackDuration.setTextColor(soundtrackDuration > FILM_LENGTH_LIMIT_MS ?
                        ContextCompat.getColor(this, R.color.red) :
                        ContextCompat.getColor(this, R.color.white));

                soundtrackStart = soundtrackStart == -1 ? 0 : soundtrackStart;
                // The trim screen was opened after stopping the soundtrack player, so the track is
                // prepared again and placed at the trim start.
                prepareSoundtrack(soundtrack.getUrl());
                soundtrackPlayer.seekTo((int)soundtrackStart);
                replay();

                pausePlayers(clipsPlayer, soundtrackPlayer);
            }
        }
    }

    /**
     * Bound views are package-private so ButterKnife can bind them, and SoundtrackDownloadCallback
     * also reads and changes several of them directly.
     */
    @BindView(R.id.rlClipsContainer)
    RelativeLayout mClipsContainer;

    @BindView(R.id.btnClipsEmptyView)
    TextView mClipsEmptyView;

    @BindView(R.id.rlSoundtrackContainer)
    RelativeLayout mSoundtrackContainer;

    @BindView(R.id.txtSoundtrackEmptyView)
    TextView mSoundtrackEmptyView;

    @BindView(R.id.rlSoundtrackTextContainer)
    RelativeLayout mSoundtrackTextContainer;

    @BindView(R.id.playerContainerEmptyView)
    View mPlayerContainerEmptyView;

    @BindView(R.id.rlPlayerControlsContainer)
    RelativeLayout mPlayerControlsContainer;

    @BindView(R.id.btnPlayPause)
    ImageButton btnPlayPause;

    @BindView(R.id.btnTrimSoundtrackEnabled)
    ImageButton mBtnTrimSoundtrackEnabled;

    @BindView(R.id.btnTrimSoundtrackDisabled)
    ImageView mMusicEditDisabled;

    @BindView(R.id.btnAddSoundtrack)
    ImageButton mBtnAddSoundtrack;

    @BindView(R.id.layoutAddSoundTrack)
    RelativeLayout mLayoutAddSoundTrack;

    @BindView(R.id.soundTrackDetails)
    RelativeLayout mSoundTrackDetailsLayout;

    @BindView(R.id.rlSoundtrackVolumeContainer)
    RelativeLayout mSoundtrackVolumeContainer;

    @BindView(R.id.txtSoundtrackName)
    TextView mSoundtrackName;

    @BindView(R.id.txtSoundtrackDuration)
    TextView mSoundtrackDuration;

    @BindView(R.id.editor_download_music_percent)
    TextView mDownloadPercentTxt;

    @BindView(R.id.sbSoundtrackVolume)
    SeekBar mSoundtrackVolume;

    @BindView(R.id.btnSoundtrackVolume)
    ImageView mMusicTrackVolumeImage;

    @BindView(R.id.soundEqualizer)
    ImageView mSoundEqualizer;

    @BindView(R.id.btnReplay)
    ImageButton btnReplay;

    @BindView(R.id.exoPlayer)
    SimpleExoPlayerView mPlayerView;

    @BindView(R.id.rvClips)
    RecyclerView mRecyclerView;

    @BindView(R.id.sbFilmProgress)
    SeekBar mSeekBarFilmProgress;

    @BindView(R.id.loading)
    View mLoading;

    @BindView(R.id.txtFilmCurrentPosition)
    TextView tvFilmCurrentPosition;

    @BindView(R.id.txtFilmDuration)
    TextView tvFilmDuration;

    @BindView(R.id.tvSoundtrackVolume)
    TextView tvSoundtrackVolume;

    @BindView(R.id.llPlayerBtnsContainer)
    LinearLayout llPlayerBtnsContainer;

    /**
     * Currently chosen music, or null. After a download its URL is replaced with the local file
     * name. It is passed to the picker and used for the save.
     */
    Music soundtrack;

    @OnClick(R.id.btnFullScreen)
    public void showFilmInFullScreen(ImageButton btnFullScreen) {
        RelativeLayout rlClipsContainer = (RelativeLayout) btnFullScreen.getParent();
        boolean tag = Boolean.parseBoolean(rlClipsContainer.getTag().toString());
        tag = !tag;
        rlClipsContainer.setTag(tag);
        boolean showToolbar = !tag;

        if (showToolbar) {
            toolbar.animate().translationY(0)
                    .setInterpolator(new DecelerateInterpolator(2f)).start();
        } else {
            toolbar.animate().translationY(-toolbar.getHeight())
                    .setInterpolator(new AccelerateInterpolator(2f)).start();
        }
        toolbar.setVisibility(showToolbar ? View.VISIBLE : View.GONE);

        int verticalSpacingSmall = (int)MediaUtils.dpToPx(5);
        int verticalSpacingMedium = (int)MediaUtils.dpToPx(8);
        int verticalSpacingLarge = (int)MediaUtils.dpToPx(0);

        int marginBigSeekBar = (int)MediaUtils.dpToPx(50);
        int marginBigBtn = (int)MediaUtils.dpToPx(50);
        int marginSmallBtn = (int)MediaUtils.dpToPx(30);

        // The seek bar height is read before its layout changes and is reused as the height of the
        // time labels in full screen.
        int height = mSeekBarFilmProgress.getHeight();

        tvFilmCurrentPosition.setTextSize(14);
        tvFilmDuration.setTextSize(14);
        // Runs after the tag is flipped so getPlayPauseIcon picks the icon set for the new mode.
        btnPlayPause.setImageResource(getPlayPauseIcon());

        // Full screen: the container fills the whole height, the seek bar sits between the two
        // time labels near the bottom with a 50dp margin, and the window hides the status bar.
        if (tag) {
            setLayoutHeightPercent(rlClipsContainer, 1.0f);

            btnFullScreen.setImageResource(R.drawable.collapse_blue);
            btnReplay.setImageResource(R.drawable.ic_repeat_blue);
            mPlayerView.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            tvFilmDuration.setTextColor(ContextCompat.getColor(this, R.color.window_background));
            tvFilmCurrentPosition.setTextColor(ContextCompat.getColor(this, R.color.window_background));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, tvFilmCurrentPosition.getId());
            layoutParams.addRule(RelativeLayout.LEFT_OF, tvFilmDuration.getId());
            layoutParams.setMargins(0, 0, 0, marginBigSeekBar);
            mSeekBarFilmProgress.setPadding(verticalSpacingMedium, 0, verticalSpacingMedium, 0);
            mSeekBarFilmProgress.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams currentPositionLayoutParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, height);
            currentPositionLayoutParams.addRule(RelativeLayout.ABOVE, 0);
            currentPositionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            currentPositionLayoutParams.setMargins(verticalSpacingSmall, 0, verticalSpacingSmall, marginBigSeekBar);
            tvFilmCurrentPosition.setLayoutParams(currentPositionLayoutParams);
            tvFilmCurrentPosition.setGravity(Gravity.CENTER);

            RelativeLayout.LayoutParams durationLayoutParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, height);
            durationLayoutParams.addRule(RelativeLayout.ABOVE, 0);
            durationLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            durationLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            durationLayoutParams.setMargins(verticalSpacingSmall, 0, verticalSpacingSmall, marginBigSeekBar);
            tvFilmDuration.setLayoutParams(durationLayoutParams);
            tvFilmDuration.setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams linearLayoutParams =
                    (LinearLayout.LayoutParams)btnReplay.getLayoutParams();
            linearLayoutParams.setMargins(0, 0, 0, verticalSpacingLarge);
            btnReplay.setLayoutParams(linearLayoutParams);

            LinearLayout.LayoutParams linearLayoutParamsPlay =
                    (LinearLayout.LayoutParams)btnPlayPause.getLayoutParams();
            linearLayoutParamsPlay.setMargins(0, 0, 0, verticalSpacingLarge);
            btnPlayPause.setLayoutParams(linearLayoutParamsPlay);

            llPlayerBtnsContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        } else {
            // Normal mode: the container returns to 60% height, the seek bar is vertically
            // centred, the labels sit above it, and the window's full-screen flag is cleared.
            setLayoutHeightPercent(rlClipsContainer, 0.6f);

            btnFullScreen.setImageResource(R.drawable.expand);
            btnReplay.setImageResource(R.drawable.ic_editor_play_all);
            mPlayerView.setBackgroundColor(ContextCompat.getColor(this, R.color.window_background));
            tvFilmDuration.setTextColor(ContextCompat.getColor(this, R.color.editor_timer_color));
            tvFilmCurrentPosition.setTextColor(ContextCompat.getColor(this, R.color.editor_timer_color));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            layoutParams.setMargins(0, 0, 0, 0);
            mSeekBarFilmProgress.setPadding(0, 0, 0, 0);
            mSeekBarFilmProgress.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams currentPositionLayoutParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            currentPositionLayoutParams.addRule(RelativeLayout.ABOVE, mSeekBarFilmProgress.getId());
            currentPositionLayoutParams.addRule(RelativeLayout.LEFT_OF);
            currentPositionLayoutParams.setMargins(verticalSpacingSmall, 0, verticalSpacingSmall, 0);
            tvFilmCurrentPosition.setLayoutParams(currentPositionLayoutParams);
            tvFilmCurrentPosition.setGravity(Gravity.BOTTOM);

            RelativeLayout.LayoutParams durationLayoutParams = new RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            durationLayoutParams.addRule(RelativeLayout.ABOVE, mSeekBarFilmProgress.getId());
            durationLayoutParams.addRule(RelativeLayout.LEFT_OF);
            durationLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            durationLayoutParams.setMargins(verticalSpacingSmall, 0, verticalSpacingSmall, 0);
            tvFilmDuration.setLayoutParams(durationLayoutParams);
            tvFilmDuration.setGravity(Gravity.BOTTOM);

            LinearLayout.LayoutParams linearLayoutParams =
                    (LinearLayout.LayoutParams)btnReplay.getLayoutParams();
            linearLayoutParams.setMargins(0, 0, 0, marginSmallBtn);
            btnReplay.setLayoutParams(linearLayoutParams);

            LinearLayout.LayoutParams linearLayoutParamsPlay =
                    (LinearLayout.LayoutParams)btnPlayPause.getLayoutParams();
            linearLayoutParamsPlay.setMargins(0, 0, 0, marginSmallBtn);
            btnPlayPause.setLayoutParams(linearLayoutParamsPlay);

            llPlayerBtnsContainer.setGravity(Gravity.CENTER);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
    }

    @OnClick(R.id.btnReplay)
    public void replay() {
        pauseAtPosition(soundtrackPlayer, 0);
        PlayerHelper.play(soundtrackPlayer);
        PlayerHelper.replay(clipsPlayer);
        btnPlayPause.setImageResource(getPlayPauseIcon());
    }

    @OnClick(R.id.btnPlayPause)
    public void playPause(ImageButton playPause) {
        // The clips player is toggled first; its new play state is then copied to the soundtrack.
        PlayerHelper.togglePlayWhenReady(clipsPlayer);
        Player player = soundtrackPlayer;
        int currentWindowIndex = clipsPlayer.getCurrentWindowIndex();
        long currentPositionMs = clipsPlayer.getCurrentPosition();
        if (player != null) {
            long positionMs = 0;
            // Film time equals the durations of earlier clips plus the in-clip position. Example:
            // clips of 4000 and 6000 ms, window 1, position 1500 give 5500, so the soundtrack
            // seeks to soundtrackStart + 5500.
            for (int i = 0; i < currentWindowIndex; i++) {
                positionMs += clips.get(i).getDuration();
            }
            positionMs += currentPositionMs;

            // The soundtrack is aligned and set to the clips' new play state only while the film
            // time is inside the trimmed soundtrack; past its end it is left alone.
            if (positionMs < soundtrackDuration) {
                player.seekTo(soundtrackStart + positionMs);
                player.setPlayWhenReady(clipsPlayer.getPlayWhenReady());
            }
        }

        playPause.setImageResource(getPlayPauseIcon());
    }

    @OnClick({R.id.btnClipsEmptyView, R.id.btnAddClip})
    public void addClip(){
        clipsAdapter.setEditingPosition(NO_POSITION, selectedClip);
        launchPicker(FEATURED_CLIP);
    }

    @OnClick({R.id.btnAddSoundtrack, R.id.layoutAddSoundTrack})
    public void addSoundtrack(){
        clipsAdapter.setEditingPosition(NO_POSITION, selectedClip);
        launchPicker(FEATURED_MUSIC);
    }

    @OnClick(R.id.btnSoundtrackVolume)
    public void openSoundtrackVolumeControl() {
        mSoundtrackVolumeContainer.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btnFakeSoundTrack)
    public void hideSoundtrackVolumeControl() {
        mSoundtrackVolumeContainer.setVisibility(View.GONE);
    }

    @OnClick({R.id.btnTrimSoundtrackEnabled, R.id.soundTrackDetails})
    public void openTrimSoundtrackScreen(){
        launchPicker(FEATURED_TRIM_MUSIC);
        PlayerHelper.stop(soundtrackPlayer);
    }

    @OnClick(R.id.btnRemoveSoundtrack)
    public void removeSoundtrack(){
        UiHelper.showTwoButtonDialogRes(R.string.text_create_film,
                R.string.delete_sound_text, R.string.yes, R.string.no, this,
                this::onSoundtrackRemoveConfirm);
    }

    private void onSoundtrackRemoveConfirm(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // With no soundtrack there is nothing to wait for, so the create item depends only on
            // the clips being ready.
            soundtrackReady = true;
            if (this.clipsReady)
                setCreateEnabled(true);
            soundtrackDuration = 0;
            // The removed soundtrack and its trim bounds are not saved with the film.
            soundtrack = null; soundtrackStart = 0; soundtrackEnd = 0;
            mSoundtrackEmptyView.setVisibility(View.VISIBLE);
            mSoundEqualizer.setVisibility(View.VISIBLE);
            mMusicEditDisabled.setVisibility(View.VISIBLE);
            mMusicTrackVolumeImage.setImageResource(R.drawable.ic_sound_on_gray);
            mMusicTrackVolumeImage.setEnabled(false);
            mMusicTrackVolumeImage.setClickable(false);
            mSoundtrackTextContainer.setVisibility(View.GONE);
            PlayerHelper.stop(soundtrackPlayer);
        }
    }

    /**
     * Declared with throws Exception to fit RxJava's Predicate signature, as used in
     * onClipReceived.
     */
    private static boolean isMissingFile(Clip clip) throws Exception {
        return !clip.isFileExist();
    }

    @Subscribe
    public void onClipReceived(ClipListEvent payload) {
        if (payload.index == DOWNLOAD_CLIPS) {
            if (payload.clips != null && payload.clips.size() > 0) {
                for (Clip item : payload.clips) {
                    for (final Clip parentItem : clips) {
                        if (item.getId().equals(parentItem.getId())) {
                            parentItem.setMediaPath(item.getMediaPath());
                        }
                    }
                }
            }
            // The current window and position are kept so the preview continues where it was; a
            // negative position is replaced by 0.
            preparePlaylistAt(clipsPlayer.getCurrentWindowIndex(), clipsPlayer.getCurrentPosition() >= 0 ?
                    clipsPlayer.getCurrentPosition() : 0);
            List<Clip> missingClips = Flowable.fromIterable(clips)
                    .filter(FilmCreatorActivity::isMissingFile)
                    .toList().blockingGet();
            // Create is only enabled here, never disabled. Disabling happened when
            // downloadMissingClips found missing files.
            clipsReady = missingClips.size() == 0;
            if (clipsReady && soundtrackReady) {
                setCreateEnabled(true);
            }
        }
    }

    private void setupToolbar() {
        // Creates a new clips player and playlist each time it is called, including after new
        // clips are added; the previous player is released first.
        PlayerHelper.stopAndRelease(clipsPlayer);
        clipsPlayer = PlayerHelper.createSimplePlayer(this, true);
        mPlayerView.setPlayer(clipsPlayer);
        // The built-in controller is turned off because the activity's own buttons and seek bar
        // drive playback.
        mPlayerView.setUseController(false);
        preparePlaylist();
    }

    private void preparePlaylist() {
        // Only clips of type VIDEO, compared without case, become sources, and they play back to
        // back in list order. playerListener is attached to the newly created player.
        List<MediaSource> sources = Flowable.fromIterable(clips)
                .filter(FilmCreatorActivity::isVideoClip)
                .map(this::buildClipSource)
                .toList().blockingGet();
        MediaSource mediaSource = new ConcatenatingMediaSource(sources.toArray(
                new MediaSource[sources.size()]));
        clipsPlayer.prepare(mediaSource);
        clipsPlayer.setPlayWhenReady(true);
        clipsPlayer.addListener(playerListener);
    }

    /**
     * Case-insensitive type check used as the RxJava filter for the playlist.
     */
    private static boolean isVideoClip(Clip clip) throws Exception {
        return clip.getType().equalsIgnoreCase("VIDEO");
    }

    private MediaSource buildClipSource(Clip clip) throws Exception {
        // Passes whether the clip's file exists on the device along with its URI, so PlayerHelper
        // can build a matching source.
        return PlayerHelper.createMediaSource(this, MediaUtils.clipToUri(clip), clip.isFileExist(),
                false);
    }

    /**
     * Prepares the track paused. Callers then position it with replay, pauseAtPosition or a seek.
     */
    void prepareSoundtrack(String url) {
        MediaSource mediaSource = PlayerHelper.createMediaSource(this, Uri.parse(url), true,
                false);
        soundtrackPlayer.prepare(mediaSource);
        soundtrackPlayer.setPlayWhenReady(false);
    }

    Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        // A spinner is shown while buffering with playback requested and hidden once ready. When
        // the clips end, the soundtrack is paused as well.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playWhenReady && playbackState == Player.STATE_BUFFERING) {
                mLoading.setVisibility(View.VISIBLE);
            } else if (playbackState == Player.STATE_READY) {
                mLoading.setVisibility(View.GONE);
            } else if (playbackState == Player.STATE_ENDED) {
                PlayerHelper.pause(soundtrackPlayer);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // On a window change, the volume follows the mute flag of the clip at the new window
            // index.
            int currentWindowIndex = clipsPlayer.getCurrentWindowIndex();
            PlayerHelper.setVolume(clipsPlayer, clips.get(currentWindowIndex).isMuted() ? 0 : 1);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };

    @Override
    public void onBackPressed() {
        if (isFullScreen()) {
            showFilmInFullScreen((ImageButton) FilmCreatorActivity.this.findViewById(R.id.btnFullScreen));
        } else {
            UiHelper.showTwoButtonDialog(getString(R.string.title_cancel_editing),
                    getString(R.string.message_cancel_editing), getString(R.string.yes),
                    getString(R.string.no), this, exitConfirmListener);
        }
    }

    private DialogInterface.OnClickListener exitConfirmListener = this::onExitConfirm;

    /**
     * Only the positive button closes the screen; the film is not saved on this path.
     */
    private void onExitConfirm(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            finish();
    }

    /**
     * Pauses each given player, then refreshes the play/pause icon from clipsPlayer, so the clips
     * player must already exist.
     */
    private void pausePlayers(Player... players) {
        for (Player p : players) {
            PlayerHelper.pause(p);
        }
        btnPlayPause.setImageResource(getPlayPauseIcon());
    }

    /**
     * Seeks the player to the start of clip number position in film time and leaves it paused.
     * Beyond the trimmed soundtrack it does nothing. Example: durations 4000 and 5000 with
     * position 2 give 9000; with soundtrackDuration 8000, no seek happens.
     */
    private void pauseAtPosition(Player player, int position) {
        if (player == null) {
            return;
        }
        long positionMs = 0;
        for (int i = 0; i < position; i++) {
            positionMs += clips.get(i).getDuration();
        }


        if (positionMs < soundtrackDuration) {
            player.seekTo(soundtrackStart + positionMs);
            player.setPlayWhenReady(false);
        }
    }

    /**
     * The layout's params must be PercentRelativeLayout params. Otherwise the cast fails.
     * requestLayout applies the new height percentage.
     */
    private static void setLayoutHeightPercent(RelativeLayout layout, float percentage) {
        PercentRelativeLayout.LayoutParams lp =
                (PercentRelativeLayout.LayoutParams)layout.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo info =
                lp.getPercentLayoutInfo();
        info.heightPercent = percentage;
        layout.requestLayout();
    }

    private void launchPicker(int type) {
        // The current soundtrack is passed along so the picker can trim it or show it.
        Navigator.openAttachMediaWithMusic(FilmCreatorActivity.this, type, soundtrack);
    }

    /**
     * Receives remove and move events from the ItemTouchCallback attached to the list. Removal
     * here needs no confirmation, unlike the row's remove button.
     */
    private OnClipChangeListener clipEditListener = new OnClipChangeListener() {
        @Override
        public void onClipRemoved(int position) {
            clips.remove(position);
            clipsAdapter.notifyItemRemoved(position);
            // Keeps the limit marker in step with the shortened list before the playlist restarts
            // at the beginning.
            adjustLimitIndex(position);

            preparePlaylistAt(0, 0);
            startProgressUpdates();
        }

        @Override
        public void onClipMoved(int fromPosition, int toPosition) {
            // The edit controls are hidden on the previously selected row and on the dragged row,
            // and the selection follows the clip to its new position.
            clipsAdapter.setEditingPosition(NO_POSITION, selectedClip);
            clipsAdapter.setEditingPosition(NO_POSITION, fromPosition);
            selectedClip = toPosition;
            clipsAdapter.setEditingPosition(selectedClip, selectedClip);

            // The old limit highlight is cleared before the swap so it is refreshed at its current
            // row.
            clipsAdapter.selectedPosition = NO_POSITION;
            clipsAdapter.notifyItemChanged(limitClipIndex);
            Collections.swap(clips, fromPosition, toPosition);
            clipsAdapter.notifyItemMoved(fromPosition, toPosition);

            // The order changed, so the first clip to cross the limit is recomputed and the
            // preview restarts at the start, paused.
            updateLimitIndex();
            preparePlaylistAt(0, 0);
            pausePlayers(clipsPlayer, soundtrackPlayer);
        }
    };

    /**
     * Clears the old limit highlight, then walks the running total and marks the first clip whose
     * total exceeds 180000 ms as the adapter's selectedPosition. Example: 100000, 70000 and 20000
     * give totals of 100000, 170000 and 190000, so index 2 is marked. If no clip crosses the
     * limit, the index becomes -1; an empty list leaves it unchanged.
     */
    private void updateLimitIndex() {
        clipsAdapter.selectedPosition = NO_POSITION;
        clipsAdapter.notifyItemChanged(limitClipIndex);
        int duration = 0;
        for (int i = 0; i < clips.size(); i++) {
            duration += clips.get(i).getDuration();
            if (duration > FILM_LENGTH_LIMIT_MS) {
                clipsAdapter.selectedPosition = i;
                clipsAdapter.notifyItemChanged(i);
                limitClipIndex = i;
                break;
            }
            if (i == clips.size() - 1)
                limitClipIndex = NO_POSITION;
        }
    }

    /**
     * After removing a row, earlier totals are unchanged, so removals after the limit clip need no
     * work. For an earlier row, the index is decremented first so updateLimitIndex clears the
     * highlight at the row's new position.
     */
    private void adjustLimitIndex(int position) {
        if (position < limitClipIndex) {
            limitClipIndex--;
            updateLimitIndex();
        } else if (position == limitClipIndex) {
            updateLimitIndex();
        }
    }

    private void showSaveDialog() {
        // The name field is prefilled with the film's existing name when editing one.
        UiHelper.showInputDialog(this, R.string.save_in_gallery_title,
                R.string.hint_enter_name_for_video, getIntent().getStringExtra("media.name"),
                R.string.btn_text_Close, R.string.save, this::onSaveConfirm);
    }

    private void onSaveConfirm(AlertDialog dialog, int which, String name) {
        // An empty name only shows an alert. The film is built after a non-empty name is
        // confirmed.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (name.length() == 0) {
                UiHelper.showAlertDialog(getString(R.string.text_create_film),
                        getString(R.string.input_film_name), this, null);
            } else {
                dialog.dismiss();
                if (truncateOnSave) {
                    // The ticker is stopped before the clip list is replaced with the filtered
                    // copy.
                    disposables.clear();
                    // Keep only the clips that fit into the length limit
                    int[] tdur = { 0 };
                    clips = Flowable.fromIterable(clips).filter(c -> {
                        tdur[0] += c.getDuration();
                        return tdur[0] < FILM_LENGTH_LIMIT_MS;
                    }).toList().blockingGet();
                    truncateOnSave = false;
                }

                EventTracker.logEventWithProperties("vq_film_creator_save", null);
                // The film carries the editing id (0 for a new film), the clips, the volume as a
                // 0..1 fraction, a fixed video volume of 1.0, the name and the trim range. The
                // soundtrack path is added only when there is one.
                Film video = new Film();
                video.setId(getIntent().getLongExtra("media.id", 0));
                video.setClips(clips);
                video.setAudioVolume((double)mSoundtrackVolume.getProgress() / 100);
                video.setVideoVolume(1.0);
                video.setName(name);
                video.setSoundtrackStartMillis(soundtrackStart);
                video.setSoundtrackEndMillis(soundtrackEnd);
                if (soundtrack != null && soundtrack.getUrl() != null)
                    video.setSoundtrackPath(soundtrack.getUrl());
                // Rendering happens in FilmCreatorService. The activity returns its own start
                // intent as RESULT_OK and closes right away.
                Intent intent = new Intent(this, FilmCreatorService.class);
                intent.putExtra("film", video);
                startService(intent);
                setResult(RESULT_OK, getIntent());
                finish();
            }
        }
    }

    private void downloadMissingClips(List<Clip> toDownloadClips) {

        ArrayList<Clip> clips = new ArrayList<>();
        for (Clip clip : toDownloadClips) {
            if (!clip.isFileExist())
                clips.add(clip);
        }

        if (clips.size() > 0) {
            clipsReady = false;
            setCreateEnabled(false);
            // Without a network, only a snackbar is shown. clipsReady stays false, so create
            // remains disabled until a later download event reports all files present.
            if(!NetworkUtils.isNetworkAvailable(FilmCreatorActivity.this)){
                UiHelper.showSnackbar(mSoundtrackContainer, getString(R.string.error_no_connection));
                return;
            }
            Intent intent = new Intent(FilmCreatorActivity.this, FileDownloadService.class);
            intent.putExtra("DOWNLOAD_TYPE", DOWNLOAD_CLIPS);
            intent.putExtra("clip_list", clips);
            bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {

                }
            }, BIND_AUTO_CREATE);
            startService(intent);
        } else {
            clipsReady = true;
            if (soundtrackReady) {
                setCreateEnabled(true);
            }
        }
    }

    /**
     * Rebuilds the VIDEO-only playlist on the existing player, selects a window, seeks inside it
     * and starts playback. No listener is added because the player already has playerListener.
     */
    private void preparePlaylistAt(int window, long position) {
        List<MediaSource> sources = Flowable.fromIterable(clips)
                .filter(FilmCreatorActivity::isVideoClipForPreview)
                .map(this::buildRangeSource)
                .toList().blockingGet();
        MediaSource mediaSource = new ConcatenatingMediaSource(sources.toArray(
                new MediaSource[sources.size()]));
        clipsPlayer.prepare(mediaSource);
        clipsPlayer.seekToDefaultPosition(window);
        clipsPlayer.seekTo(position);
        PlayerHelper.play(clipsPlayer);
    }

    private static boolean isVideoClipForPreview(Clip clip) throws Exception {
        return clip.getType().equalsIgnoreCase("VIDEO");
    }

    private MediaSource buildRangeSource(Clip clip) throws Exception {
        return PlayerHelper.createMediaSource(this, MediaUtils.clipToUri(clip), clip.isFileExist(),
                false);
    }

    /**
     * Resets the seek bar to the summed clip length and replaces any running ticker, so only one
     * is active. Every second on the main thread, it shows the film time and pauses the soundtrack
     * once film time passes the trimmed duration. Errors from the ticker are ignored.
     */
    private void startProgressUpdates() {
        totalDuration = computeTotalDuration();
        mSeekBarFilmProgress.setMax((int)totalDuration);
        mSeekBarFilmProgress.setProgress(0);
        tvFilmDuration.setText(AppUtils.formatDuration(totalDuration));

        disposables.clear();
        // The interval runs on a new thread, but updates are observed on the main thread because
        // they touch views and the players.
        DisposableSubscriber<Long> d = Flowable.interval(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSubscriber<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        int currentWindowIndex = clipsPlayer.getCurrentWindowIndex();
                        long positionMs = 0;
                        for (int i = 0; i < currentWindowIndex; i++) {
                            positionMs += clips.get(i).getDuration();
                        }
                        positionMs += clipsPlayer.getCurrentPosition();
                        if (positionMs >= 0) {
                            tvFilmCurrentPosition.setText(AppUtils.formatDuration(positionMs));
                            mSeekBarFilmProgress.setProgress((int) positionMs);
                        }

                        // Example: with a 30000 ms trimmed soundtrack, the tick that reads 31000
                        // ms pauses the music, while the clips keep playing.
                        if (positionMs > soundtrackDuration) {
                            PlayerHelper.pause(soundtrackPlayer);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
        disposables.add(d);
    }

    /**
     * Sums durations of all clips, not only video ones; this is the film length shown and used as
     * the seek bar maximum.
     */
    private long computeTotalDuration() {
        long duration = 0L;
        for (int i = 0; i < clips.size(); i++) {
            duration += clips.get(i).getDuration();
        }
        return duration;
    }

    /**
     * Requires the toolbar menu to be inflated, since the item is looked up each time; a disabled
     * item also gets the gray icon.
     */
    public final void setCreateEnabled(boolean enabled) {
        toolbar.getMenu().findItem(R.id.action_create_film).setEnabled(enabled);
        toolbar.getMenu().findItem(R.id.action_create_film).setIcon(enabled ?
                R.drawable.ic_done : R.drawable.ic_done_gray);
    }

    private boolean isFullScreen() {
        return Boolean.parseBoolean(((RelativeLayout) ((ImageButton) FilmCreatorActivity.this
                .findViewById(R.id.btnFullScreen)).getParent()).getTag().toString());
    }

    /**
     * Order matters. The list and adapter are updated first, then the selection and limit marker,
     * then the ticker recomputes the length. An empty list switches to the empty views and stops
     * the clips player. Otherwise preview restarts at the start, paused.
     */
    public final void removeClip(int position) {
        clips.remove(position);
        clipsAdapter.notifyItemRemoved(position);
        clipsAdapter.setEditingPosition(NO_POSITION, selectedClip);
        selectedClip = NO_POSITION;
        adjustLimitIndex(position);
        startProgressUpdates();
        if (clips.size() == 0) {
            mClipsEmptyView.setVisibility(View.VISIBLE);
            mPlayerContainerEmptyView.setVisibility(View.VISIBLE);
            mPlayerControlsContainer.setVisibility(View.GONE);
            mSeekBarFilmProgress.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.GONE);
            PlayerHelper.pause(soundtrackPlayer);
            PlayerHelper.stop(clipsPlayer);
        } else {
            preparePlaylistAt(0, 0);
            pausePlayers(clipsPlayer, soundtrackPlayer);
        }
    }

    /**
     * The icon shows the action opposite to the current play state: pause while playing, play
     * while paused. It uses the blue set in full screen.
     */
    private int getPlayPauseIcon() {
        if (clipsPlayer.getPlayWhenReady()) {
            return isFullScreen() ? R.drawable.ic_pause_blue : R.drawable.ic_editor_pause;
        } else {
            return isFullScreen() ? R.drawable.ic_play_blue : R.drawable.ic_editor_play;
        }
    }
}
