/*
 * Connects a FilmCreatorActivity to its inflated layout. The constructor looks up each view by
 * resource ID, stores it in a field of the activity, and attaches debounced click listeners that
 * call the activity's handlers. Views that get a listener are also kept in this object's own
 * fields, because some of them, such as the full-screen, add-clip, fake-soundtrack and
 * remove-soundtrack buttons, have no field on the activity. unbind reverses this work once: it
 * clears the activity's fields and detaches the listeners. It must come after the constructor and
 * may be called only one time.
 */
package com.velralio.filmcreator.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.velralio.R;

/**
 * Binder for film creator's activity.
 */

public class FilmCreatorActivity_ViewBinding
        implements Unbinder
{
    /**
     * Activity being bound. The listeners below call its methods, and unbind sets this to null,
     * which is how a repeated unbind is detected.
     */
    private FilmCreatorActivity target;

    /**
     * This field and the ones after it hold each view that was given a click listener, so unbind
     * can detach the listener later.
     */
    private View volumeButton;

    private View clipsEmptyButton;

    private View replayButton;

    private View playPauseButton;

    private View addSoundtrackButton;

    private View addSoundtrackLayoutButton;

    private View trimSoundtrackButton;

    private View soundTrackDetailsButton;

    private View fullScreenButton;

    private View addClipButton;

    /**
     * Button whose click hides the soundtrack volume control.
     */
    private View fakeSoundtrackButton;

    private View removeSoundtrackButton;

    /**
     * Must run on the main thread because it touches views. Every lookup searches within source,
     * so source has to contain each ID used below. A missing view makes the lookup throw, and the
     * quoted description names the field or method in that error.
     */
    @UiThread
    public FilmCreatorActivity_ViewBinding(
            final FilmCreatorActivity target,
            View source)
    {
        this.target = target;

        // Reused for each view that needs both a field on the activity and a click listener.
        View view;

        // findRequiredViewAsType finds the view and casts it to the given class, so a layout view
        // of another type fails here at bind time rather than later.
        target.mPlayerView = Utils.findRequiredViewAsType(
                source, R.id.exoPlayer, "field 'mPlayerView'",
                SimpleExoPlayerView.class);

        target.mRecyclerView = Utils.findRequiredViewAsType(
                source, R.id.rvClips, "field 'mRecyclerView'",
                RecyclerView.class);

        target.mSoundtrackVolumeContainer =
                Utils.findRequiredViewAsType(
                        source, R.id.rlSoundtrackVolumeContainer,
                        "field 'mSoundtrackVolumeContainer'",
                        RelativeLayout.class);

        target.mClipsContainer = Utils.findRequiredViewAsType(
                source, R.id.rlClipsContainer, "field 'mClipsContainer'",
                RelativeLayout.class);

        target.mSoundtrackTextContainer =
                Utils.findRequiredViewAsType(
                        source, R.id.rlSoundtrackTextContainer,
                        "field 'mSoundtrackTextContainer'",
                        RelativeLayout.class);

        target.mSoundtrackName = Utils.findRequiredViewAsType(
                source, R.id.txtSoundtrackName,
                "field 'mSoundtrackName'", TextView.class);

        target.mSoundtrackDuration = Utils.findRequiredViewAsType(
                source, R.id.txtSoundtrackDuration,
                "field 'mSoundtrackDuration'", TextView.class);

        target.mSoundtrackEmptyView = Utils.findRequiredViewAsType(
                source, R.id.txtSoundtrackEmptyView,
                "field 'mSoundtrackEmptyView'", TextView.class);

        target.mSoundEqualizer = Utils.findRequiredViewAsType(
                source, R.id.soundEqualizer, "field 'mSoundEqualizer'",
                ImageView.class);

        // Only the film progress seek bar itself is bound here; this binding attaches no change
        // listener to it.
        target.mSeekBarFilmProgress = Utils.findRequiredViewAsType(
                source, R.id.sbFilmProgress, "field 'mSeekBarFilmProgress'",
                SeekBar.class);

        target.mSoundtrackVolume = Utils.findRequiredViewAsType(
                source, R.id.sbSoundtrackVolume,
                "field 'mSoundtrackVolume'", SeekBar.class);

        target.tvSoundtrackVolume = Utils.findRequiredViewAsType(
                source, R.id.tvSoundtrackVolume,
                "field 'tvSoundtrackVolume'", TextView.class);

        target.tvFilmCurrentPosition = Utils.findRequiredViewAsType(
                source, R.id.txtFilmCurrentPosition,
                "field 'tvFilmCurrentPosition'", TextView.class);

        target.tvFilmDuration = Utils.findRequiredViewAsType(
                source, R.id.txtFilmDuration, "field 'tvFilmDuration'",
                TextView.class);

        target.mDownloadPercentTxt = Utils.findRequiredViewAsType(
                source, R.id.editor_download_music_percent,
                "field 'mDownloadPercentTxt'", TextView.class);

        target.mMusicEditDisabled = Utils.findRequiredViewAsType(
                source, R.id.btnTrimSoundtrackDisabled,
                "field 'mMusicEditDisabled'", ImageView.class);

        // Found untyped first so that the same View can be cast into mMusicTrackVolumeImage, kept
        // for unbind and given the listener. Clicking it opens the volume control.
        view = Utils.findRequiredView(
                source, R.id.btnSoundtrackVolume,
                "field 'mMusicTrackVolumeImage' and method " +
                        "'openSoundtrackVolumeControl'");

        target.mMusicTrackVolumeImage = Utils.castView(
                view, R.id.btnSoundtrackVolume, "field 'mMusicTrackVolumeImage'",
                ImageView.class);

        this.volumeButton = view;

        // The debounced listener suppresses rapid repeat clicks before passing the click on to the
        // activity.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.openSoundtrackVolumeControl();
            }
        });

        // Both this empty-clips placeholder and btnAddClip further down call addClip, so either
        // one starts adding a clip.
        view = Utils.findRequiredView(
                source, R.id.btnClipsEmptyView,
                "field 'mClipsEmptyView' and method 'addClip'");

        target.mClipsEmptyView = Utils.castView(
                view, R.id.btnClipsEmptyView, "field 'mClipsEmptyView'",
                TextView.class);

        this.clipsEmptyButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.addClip();
            }
        });

        // Bound as a plain View with no cast, as is mLoading below, so any view type is accepted
        // for these IDs.
        target.mPlayerContainerEmptyView = Utils.findRequiredView(
                source, R.id.playerContainerEmptyView,
                "field 'mPlayerContainerEmptyView'");

        target.mPlayerControlsContainer = Utils.findRequiredViewAsType(
                source, R.id.rlPlayerControlsContainer,
                "field 'mPlayerControlsContainer'", RelativeLayout.class);

        target.mLoading = Utils.findRequiredView(
                source, R.id.loading, "field 'mLoading'");

        target.llPlayerBtnsContainer = Utils.findRequiredViewAsType(
                source, R.id.llPlayerBtnsContainer,
                "field 'llPlayerBtnsContainer'", LinearLayout.class);

        view = Utils.findRequiredView(
                source, R.id.btnReplay, "field 'btnReplay' and method " +
                        "'replay'");

        // Replay and play/pause are cast to ImageButton for the activity's fields.
        target.btnReplay = Utils.castView(
                view, R.id.btnReplay, "field 'btnReplay'",
                ImageButton.class);

        this.replayButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.replay();
            }
        });

        view = Utils.findRequiredView(
                source, R.id.btnPlayPause,
                "field 'btnPlayPause' and method 'playPause'");

        target.btnPlayPause = Utils.castView(
                view, R.id.btnPlayPause, "field 'btnPlayPause'",
                ImageButton.class);

        this.playPauseButton = view;

        // playPause receives the clicked view cast to ImageButton. castParam's name and index
        // arguments only describe the listener and the target method in the error raised if that
        // cast fails.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.playPause(Utils.<ImageButton>castParam(
                        view, "doClick", 0, "playPause", 0, ImageButton.class));
            }
        });

        target.mSoundtrackContainer = Utils.findRequiredViewAsType(
                source, R.id.rlSoundtrackContainer,
                "field 'mSoundtrackContainer'", RelativeLayout.class);

        view = Utils.findRequiredView(
                source, R.id.btnAddSoundtrack, "field 'mBtnAddSoundtrack' " +
                        "and method 'addSoundtrack'");

        target.mBtnAddSoundtrack = Utils.castView(
                view, R.id.btnAddSoundtrack, "field 'mBtnAddSoundtrack'",
                ImageButton.class);

        this.addSoundtrackButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.addSoundtrack();
            }
        });

        // The add-soundtrack layout gets the same handler as btnAddSoundtrack, so tapping either
        // one calls addSoundtrack.
        view = Utils.findRequiredView(
                source, R.id.layoutAddSoundTrack,
                "field 'mLayoutAddSoundTrack' and method 'addSoundtrack'");

        target.mLayoutAddSoundTrack = Utils.castView(
                view, R.id.layoutAddSoundTrack,
                "field 'mLayoutAddSoundTrack'", RelativeLayout.class);

        this.addSoundtrackLayoutButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.addSoundtrack();
            }
        });

        view = Utils.findRequiredView(
                source, R.id.btnTrimSoundtrackEnabled,
                "field 'mBtnTrimSoundtrackEnabled' and method " +
                        "'openTrimSoundtrackScreen'");

        target.mBtnTrimSoundtrackEnabled = Utils.castView(
                view, R.id.btnTrimSoundtrackEnabled,
                "field 'mBtnTrimSoundtrackEnabled'", ImageButton.class);

        this.trimSoundtrackButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.openTrimSoundtrackScreen();
            }
        });

        // The soundtrack details area opens the trim screen, just like btnTrimSoundtrackEnabled.
        view = Utils.findRequiredView(
                source, R.id.soundTrackDetails,
                "field 'mSoundTrackDetailsLayout' and method " +
                        "'openTrimSoundtrackScreen'");

        target.mSoundTrackDetailsLayout = Utils.castView(
                view, R.id.soundTrackDetails, "field 'mSoundTrackDetailsLayout'",
                RelativeLayout.class);

        this.soundTrackDetailsButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.openTrimSoundtrackScreen();
            }
        });

        // From here on the views have no field on the activity, only a click handler, so this
        // object's fields are what let unbind find them again.
        view = Utils.findRequiredView(
                source, R.id.btnFullScreen,
                "method 'showFilmInFullScreen'");

        this.fullScreenButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                // As with playPause, the clicked view is cast to ImageButton before it is handed
                // to the activity.
                target.showFilmInFullScreen(Utils.<ImageButton>castParam(
                        view, "doClick", 0, "showFilmInFullScreen", 0, ImageButton.class));
            }
        });

        view = Utils.findRequiredView(
                source, R.id.btnAddClip, "method 'addClip'");

        this.addClipButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.addClip();
            }
        });

        // Hides the volume control that the volume button opens.
        view = Utils.findRequiredView(
                source, R.id.btnFakeSoundTrack,
                "method 'hideSoundtrackVolumeControl'");

        this.fakeSoundtrackButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.hideSoundtrackVolumeControl();
            }
        });

        // A click here calls removeSoundtrack on the activity.
        view = Utils.findRequiredView(
                source, R.id.btnRemoveSoundtrack,
                "method 'removeSoundtrack'");

        this.removeSoundtrackButton = view;

        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.removeSoundtrack();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind()
    {
        FilmCreatorActivity target = this.target;

        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Cleared before any other work, so any later call finds null and throws instead of
        // repeating the teardown.
        this.target = null;

        // Nulling the activity's view fields stops it from holding the layout's views after
        // unbind.
        target.mPlayerView = null;
        target.mRecyclerView = null;
        target.mSoundtrackVolumeContainer = null;
        target.mClipsContainer = null;
        target.mSoundtrackTextContainer = null;
        target.mSoundtrackName = null;
        target.mSoundtrackDuration = null;
        target.mSoundtrackEmptyView = null;
        target.mSoundEqualizer = null;
        target.mSeekBarFilmProgress = null;
        target.mSoundtrackVolume = null;
        target.tvSoundtrackVolume = null;
        target.tvFilmCurrentPosition = null;
        target.tvFilmDuration = null;
        target.mDownloadPercentTxt = null;
        target.mMusicEditDisabled = null;
        target.mMusicTrackVolumeImage = null;
        target.mClipsEmptyView = null;
        target.mPlayerContainerEmptyView = null;
        target.mPlayerControlsContainer = null;
        target.mLoading = null;
        target.llPlayerBtnsContainer = null;
        target.btnReplay = null;
        target.btnPlayPause = null;
        target.mSoundtrackContainer = null;
        target.mBtnAddSoundtrack = null;
        target.mLayoutAddSoundTrack = null;
        target.mBtnTrimSoundtrackEnabled = null;
        target.mSoundTrackDetailsLayout = null;

        // Each anonymous listener captures the activity, so removing the listeners stops the views
        // from referring to it. The stored view fields are then nulled.
        this.volumeButton.setOnClickListener(null);
        this.volumeButton = null;
        this.clipsEmptyButton.setOnClickListener(null);
        this.clipsEmptyButton = null;
        this.replayButton.setOnClickListener(null);
        this.replayButton = null;
        this.playPauseButton.setOnClickListener(null);
        this.playPauseButton = null;
        this.addSoundtrackButton.setOnClickListener(null);
        this.addSoundtrackButton = null;
        this.addSoundtrackLayoutButton.setOnClickListener(null);
        this.addSoundtrackLayoutButton = null;
        this.trimSoundtrackButton.setOnClickListener(null);
        this.trimSoundtrackButton = null;
        this.soundTrackDetailsButton.setOnClickListener(null);
        this.soundTrackDetailsButton = null;
        this.fullScreenButton.setOnClickListener(null);
        this.fullScreenButton = null;
        this.addClipButton.setOnClickListener(null);
        this.addClipButton = null;
        this.fakeSoundtrackButton.setOnClickListener(null);
        this.fakeSoundtrackButton = null;
        this.removeSoundtrackButton.setOnClickListener(null);
        this.removeSoundtrackButton = null;
    }
}
