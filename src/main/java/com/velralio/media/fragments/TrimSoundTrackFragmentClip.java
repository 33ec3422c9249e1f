/*
 * Lets the user choose which stretch of a music track plays under a recorded video clip or a
 * captured still frame, and previews both together. The arguments either carry a track, which goes
 * straight to setupTrack, or send the user to a picker whose result arrives in onActivityResult;
 * there the track is set up from its URL, then downloaded and re-prepared from the local file.
 * setupTrack creates the disposables, the music player and the trim view, and every range change
 * then passes through onRangeChanged into startPosition and endPosition. A 100 ms main-thread
 * ticker keeps the music inside that window, loops the preview and keeps reporting the trim and
 * volumes to mediaListener.
 */
package com.velralio.media.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.velralio.R;
import com.velralio.app.common.Navigator;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.UiHelper;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.clipeditor.trim.TrimView;
import com.velralio.media.data.download.DownloadCallback;
import com.velralio.media.data.download.MusicDownloader;
import com.velralio.media.data.models.Music;
import com.velralio.media.playback.PlayerHelper;
import com.velralio.movies.data.models.CapturedData;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.concurrent.TimeUnit;

public class TrimSoundTrackFragmentClip extends BaseMediaFragment {

    /**
     * Plays the recorded clip; it is only created by initVideoPlayer, so it stays null when the
     * captured media is a still frame.
     */
    SimpleExoPlayer videoPlayer;
    /**
     * Plays the chosen track; prepareMusicPlayer replaces it for each newly set up track.
     */
    SimpleExoPlayer musicPlayer;
    /**
     * Shared play state: the tickers act only while it is true, and onResume restarts both players
     * only if it is true.
     */
    private boolean playing;
    @BindView(R.id.soundtrack_trimView)
    TrimView mTrimView;

    @BindView(R.id.txtDuration)
    TextView mDuration;
    @BindView(R.id.txtStart)
    TextView mStartPosition;
    @BindView(R.id.txtEnd)
    TextView mEndPosition;
    @BindView(R.id.imgEqualiser)
    ImageView mEqualiser;
    @BindView(R.id.ivSoundHover)
    ImageView mSoundHover;
    @BindView(R.id.btnAddClip)
    ImageButton mBtnAddSoundtrack;
    @BindView(R.id.main_img)
    ImageView mainImg;
    @BindView(R.id.exoPlayer)
    SimpleExoPlayerView mPlayerView;
    @BindView(R.id.currentDurationTxt)
    TextView currentDurationTxt;
    @BindView(R.id.layout_login_progress)
    RelativeLayout layoutProgress;
    @BindView(R.id.download_percent_txt)
    TextView mDownloadPercentTxt;

    @BindView(R.id.ivSoundHoverFake)
    ImageView ivSoundHoverFake;


    /**
     * Start and end of the selected window in the music track, in milliseconds (trim units times
     * timeScale); endPosition begins as the video length until the first range change.
     */
    private long startPosition;
    private long endPosition;
    /**
     * Music length as last read from the player; a negative value means the length was not yet
     * known, and the tickers read it again until it is positive, while syncMusicRange reports only
     * once it is positive.
     */
    private long playerDuration;

    /**
     * Bounds of the video clip in player time, read from the arguments only for video media; the
     * seek bar and the looping work relative to clipStart.
     */
    private int clipStart;
    private int clipEnd;


    @BindView(R.id.sbSoundtrackVolume)
    SeekBar sbSoundtrackVolume;
    @BindView(R.id.sbVideoProgress)
    SeekBar sbVideoProgress;
    /**
     * Null until setupTrack runs, which is why the lifecycle hooks test it before touching the
     * ticker.
     */
    private CompositeDisposable disposables;


    @OnClick(R.id.btnPlayPause)
    public void playPauseBtn(ImageButton pauseBtn) {
        // The icon and both players follow the toggled flag, so the players and the button stay in
        // step.
        playing = !playing;

        pauseBtn.setImageResource(playing ? R.drawable.ic_editor_pause : R.drawable.ic_editor_play);
        if (CapturedData.getInstance().isVideo()) {
            if (playing) {
                PlayerHelper.play(videoPlayer);
            } else {
                PlayerHelper.pause(videoPlayer);
            }
        } else {
            PlayerHelper.play(videoPlayer);
        }

        // Music follows the same flag for both kinds of media.
        if (playing) {
            PlayerHelper.play(musicPlayer);
        } else {
            PlayerHelper.pause(musicPlayer);
        }

    }

    @OnClick(R.id.btnClipSoundOnOff)
    public void OnOffclipSound(ImageButton ivVideoSound) {
        // A volume of exactly zero counts as muted, so the button flips between full and no
        // volume; soundOn and clipVolume are what syncMusicRange forwards.
        if (videoPlayer.getVolume() == 0) {
            videoPlayer.setVolume(1f);
            soundOn = true;
            clipVolume = 1.0;
            ivVideoSound.setImageResource(R.drawable.ic_sound_on);
        } else {
            ivVideoSound.setImageResource(R.drawable.ic_sound_off);
            videoPlayer.setVolume(0f);
            soundOn = false;
            clipVolume = 0.0;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trim_soundtrack_media, container, false);
        // The unbinder is kept so the bound views can be released when the view goes away;
        // callbacks that may outlive the view therefore test them for null.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            // duration and videoDuration both start as the video length; setupTrack later
            // overwrites videoDuration with its argument.
            videoDuration = getArguments().getInt("video.duration");
            duration = videoDuration;
            mediaPath = getArguments().getString("media.path");

            if (CapturedData.getInstance().isVideo()) {
                clipStart = getArguments().getInt("video.start");
                clipEnd = getArguments().getInt("video.end");
            }
        }
        // With a track already in the arguments the trim screen is set up at once; without one the
        // picker opens and the track comes back through onActivityResult.
        if (getArguments() != null && getArguments().containsKey("music.path")) {
            musicPath = getArguments().getString("music.path");
            musicDuration = getArguments().getLong("music.duration");
            selectedMusic = getArguments().getParcelable("musics");
            // the music duration is handed on as an int
            if (musicDuration < Integer.MIN_VALUE || musicDuration > Integer.MAX_VALUE) {
                throw new IllegalArgumentException(musicDuration + " cannot be cast to int without changing its value.");
            }
            // The long is narrowed only after the range check above, so the cast cannot change the
            // value.
            setupTrack(musicPath, duration, (int) musicDuration, mediaPath);
            return;
        }
        Navigator.openAttachVideo(this, videoDuration);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playing) {
            PlayerHelper.play(musicPlayer);
            PlayerHelper.play(videoPlayer);
        }
        // The ticker is restarted only after setupTrack has created the disposables; onPause
        // cleared it rather than disposing it, so the same container can take a new subscription.
        if (disposables != null) {
            startProgressUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PlayerHelper.pause(musicPlayer);
        PlayerHelper.pause(videoPlayer);
        // clear stops the ticker while keeping the container usable for onResume, whereas
        // onDestroyView disposes it for good.
        if (disposables != null) {
            disposables.clear();
        }
    }

    @Override
    public void onDestroyView() {
        if (disposables != null) {
            disposables.dispose();
        }
        PlayerHelper.stopAndRelease(musicPlayer);
        PlayerHelper.stopAndRelease(videoPlayer);
        super.onDestroyView();
    }

    /**
     * Rebuilds the whole trim screen for a track: it runs once from onViewCreated and again each
     * time the picker returns a track, so every state it sets is reset here rather than kept from
     * an earlier track.
     */
    private void setupTrack(String selected, int videoDuration, int rangeLength, String mediaPath) {
        getActivity().setTitle(getString(R.string.title_trim_music));
        txtFilmDuration.setText(AppUtils.formatDuration(videoDuration));
        // A fresh container per setup; the ticker methods clear it before subscribing, so only one
        // ticker runs in it.
        disposables = new CompositeDisposable();
        leftMargin = 0;
        rightMargin = 0;
        // The trim view works in units of timeScale milliseconds; with timeScale 1 a 180000 ms
        // track gives a range of 180000.
        this.rangeLength = rangeLength / timeScale;


        if (!TextUtils.isEmpty(selected)) {
            prepareMusicPlayer(selected);
            // Read right after prepare, so this may still be negative; the tickers refresh it
            // until it is positive.
            playerDuration = musicPlayer.getDuration();
        }
        this.videoDuration = videoDuration;
        // Until the user moves the handles, the selected window spans the video length.
        endPosition = this.videoDuration;


        ImageUtils.loadResourceImage(R.raw.visualiser, mEqualiser);

        // The trim view spans the whole track while its selectable width is set by the video
        // length, so the window starts as long as the video.
        mTrimView.initialize(this.rangeLength, Uri.parse(""), false, this.videoDuration);
        mTrimView.setOnRangeSeekBarChangeListener(rangeListener);
        mStartPosition.setText(AppUtils.formatDuration(0L));
        mEndPosition.setText(AppUtils.formatDuration(this.rangeLength * timeScale));
        mDuration.setText(AppUtils.formatDuration(this.rangeLength * timeScale));


        // Widths are zero before layout, so the margin maths in onRangeChanged is repeated once
        // after the first layout pass; the listener removes itself so it fires only once.
        mSoundHover.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mSoundHover.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onRangeChanged(0, TrimSoundTrackFragmentClip.this.videoDuration);
            }
        });

        if (CapturedData.getInstance().isVideo()) {
            initVideoPlayer(mediaPath);
        } else {
            showCapturedFrame();
        }

        mBtnAddSoundtrack.setOnClickListener(this::onAddClicked);

        // The seek bars and ticker need the players and duration set above.
        setupVideoSeekBar();
        setupVolumeSeekBar();
        startProgressUpdates();
        // Resets the handles to 0 and the video length so the view matches the range applied by
        // the next line.
        mTrimView.setSelectedMinValue(0);
        mTrimView.setSelectedMaxValue(videoDuration);
        onRangeChanged(0, videoDuration);
    }

    /**
     * Reopens the picker so the user can replace the track; the result comes back through
     * onActivityResult.
     */
    private void onAddClicked(View view) {
        Navigator.openAttachVideo(this, videoDuration);
    }


    private void prepareMusicPlayer(String selected) {
        // The previous player is stopped and released before a new one replaces it for a newly
        // chosen track.
        if (musicPlayer != null) {
            PlayerHelper.stopAndRelease(musicPlayer);
        }
        // The player starts at once and playing is set to true, so the preview begins playing as
        // soon as the track is set up.
        musicPlayer = PlayerHelper.createSimplePlayer(getActivity(), false);
        Uri uri = Uri.parse(selected);
        MediaSource source = PlayerHelper.createMediaSource(getActivity(), uri, true, false);
        musicPlayer.prepare(source);
        musicPlayer.setPlayWhenReady(true);
        playing = true;
    }


    /**
     * Reports the current trim, mute state and both volumes to the host, but only once the music
     * length is known.
     */
    private void syncMusicRange() {
        if (playerDuration > 0) {
            mediaListener.onMusicTrimChanged(selectedMusic, startPosition, endPosition, soundOn, soundtrackVolume, clipVolume);
        }
    }

    /**
     * Converts trim units to milliseconds and seeks the music there, so the preview restarts from
     * the new start.
     */
    private void applyStartPosition(int start) {
        startPosition = start * timeScale;
        if (musicPlayer != null) {
            musicPlayer.seekTo(startPosition);
        }
    }

    private void applyEndPosition(int end) {
        endPosition = end * timeScale;
    }

    /**
     * Pixel margins of the hover overlay; each update method sets one and reuses the other's last
     * value.
     */
    private int leftMargin, rightMargin;

    /**
     * Places the overlay's left edge at the same fraction of the reference width as start is of
     * rangeLength; rangeLength must be non-zero or the division throws ArithmeticException.
     */
    private void updateLeftMargin(ImageView imageView, int leftMargin) {
        // The long cast keeps the product from overflowing int for long tracks; with width 600,
        // start 30000 and rangeLength 180000 the margin is 600 * 30000 / 180000 = 100 px.
        this.leftMargin = (int) ((long) ivSoundHoverFake.getWidth() * leftMargin / this.rangeLength);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageView
                .getLayoutParams();
        params.setMargins(this.leftMargin, 0, rightMargin, 0);
        imageView.setLayoutParams(params);
        imageView.requestLayout();
    }

    private void updateRightMargin(ImageView imageView, int rightMargin) {
        // The right margin is the unselected share past end; with width 600, end 90000 and
        // rangeLength 180000 it is 600 * 90000 / 180000 = 300 px, so the overlay covers 100 to 300
        // px.
        this.rightMargin = (int) ((long) ivSoundHoverFake.getWidth() * (rangeLength - rightMargin) / rangeLength);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageView
                .getLayoutParams();
        params.setMargins(leftMargin, 0, this.rightMargin, 0);
        imageView.setLayoutParams(params);
        imageView.requestLayout();
    }


    /**
     * Common path for every range change (handle drags, first layout, setup and finished
     * downloads): it updates the labels, the music window and the overlay together.
     */
    private void onRangeChanged(int start, int end) {
        mStartPosition.setText(AppUtils.formatDuration(Long.parseLong(String.valueOf(start * timeScale))));
        mEndPosition.setText(AppUtils.formatDuration(Long.parseLong(String.valueOf(end * timeScale))));
        mDuration.setText(AppUtils.formatDuration(Long.parseLong(String.valueOf((end - start) * timeScale))));

        // This report runs before the new positions are applied, so it carries the previous
        // window; the ticker reports again every 100 ms.
        syncMusicRange();
        applyStartPosition(start);
        updateLeftMargin(mSoundHover, start);
        applyEndPosition(end);
        updateRightMargin(mSoundHover, end);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 558 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Only a successful result with request code 558 and type 2 sets up a new track;
                // other types are ignored.
                int type = data.getIntExtra("type", -1);
                if (type == 2) {
                    selectedMusic = data.getParcelableExtra("musics");
                    if (selectedMusic != null) {
                        setupTrack(selectedMusic.getUrl(), duration, selectedMusic.getDuration().intValue(), mediaPath);

                        if (selectedMusic == null || selectedMusic.getId() == null || selectedMusic.getUrl() == null) {
                            return;
                        }
                        // The last dot-separated piece of the URL becomes the file extension, and
                        // blockingLast falls back to "m4a" only when the split yields no pieces; a
                        // URL ending in "song.mp3" with id 42 gives "42.mp3".
                        String temp = Flowable.fromArray(selectedMusic.getUrl().split("\\.")).blockingLast("m4a");
                        String fileName = selectedMusic.getId().toString() + "." + temp;

                        MusicDownloader downloader = new MusicDownloader();

                        // The track is first streamed from its URL by setupTrack above, then
                        // swapped for the downloaded file when the download completes.
                        downloader.download(fileName, selectedMusic.getUrl(), new DownloadCallback() {
                            @Override
                            public void onDownloadStart() {
                                // Disabling the add button keeps a second pick from starting while
                                // this download runs.
                                layoutProgress.setVisibility(View.VISIBLE);
                                mBtnAddSoundtrack.setEnabled(false);
                            }

                            @Override
                            public void onDownloadProgress(long progress) {
                                if (mDownloadPercentTxt != null) {
                                    // Percent is progress over the track's size, truncated;
                                    // 2500000 of 5000000 shows 50%.
                                    mDownloadPercentTxt.setText((int) ((double) progress / (double) selectedMusic.getSize() * 100) + "%");
                                }
                            }

                            @Override
                            public void onDownloadComplete(String filePath) {
                                // The null test covers a view that was destroyed while the
                                // download ran.
                                if (layoutProgress != null)
                                    layoutProgress.setVisibility(View.GONE);
                                // A detached fragment has no context for building the media
                                // source, and a destroyed view has nothing to update, so
                                // nothing more is done.
                                if (getActivity() == null || mTrimView == null) {
                                    return;
                                }
                                // A null path leaves the streamed track in place; the add button
                                // is re-enabled either way.
                                if (filePath != null) {

                                    // The track now points at the local file, so what is reported
                                    // to the host refers to the downloaded copy.
                                    selectedMusic.setId(0L);
                                    selectedMusic.setUrl(filePath);

                                    Uri uri = Uri.parse(selectedMusic.getUrl());
                                    MediaSource source = PlayerHelper.createMediaSource(getActivity(), uri, true, false);
                                    musicPlayer.prepare(source);
                                    musicPlayer.setPlayWhenReady(false);

                                    PlayerHelper.play(musicPlayer);
                                    PlayerHelper.replay(videoPlayer);

                                    // The window is reset to start at 0 with the video's length,
                                    // matching the freshly prepared track.
                                    mTrimView.setSelectedMinValue(0);
                                    mTrimView.setSelectedMaxValue(duration);
                                    TrimSoundTrackFragmentClip.this.onRangeChanged(0, duration);
                                }
                                mBtnAddSoundtrack.setEnabled(true);
                            }

                            // Restores the controls so the user can pick again, and shows a
                            // connection error.
                            @Override
                            public void onDownloadError() {
                                if (layoutProgress != null)
                                    layoutProgress.setVisibility(View.GONE);
                                mBtnAddSoundtrack.setEnabled(true);
                                UiHelper.showSnackbar(mBtnAddSoundtrack, getString(R.string.error_no_connection));
                            }
                        });
                    }
                }
            }
        } else if (selectedMusic == null) {
            // Any other result while no track has been chosen leaves the screen, since there is
            // nothing to trim.
            getActivity().onBackPressed();
        }


    }

    /**
     * For still media the captured bitmap is shown in place of the video player.
     */
    private void showCapturedFrame() {
        mainImg.setImageBitmap(CapturedData.getInstance().getCapturedData());
    }

    /**
     * Releases any earlier video player before creating the one bound to the player view; the
     * built-in controller is off because this screen supplies its own buttons and seek bars.
     */
    private void initVideoPlayer(String mediaPath) {
        PlayerHelper.stopAndRelease(videoPlayer);
        videoPlayer = PlayerHelper.createSimplePlayer(getActivity(), true);
        mPlayerView.setPlayer(videoPlayer);
        mPlayerView.setUseController(false);
        mPlayerView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.black));
        prepareVideoPlayer(mediaPath);
    }

    private void prepareVideoPlayer(String mediaPath) {
        Uri uri = Uri.parse(mediaPath);
        MediaSource source = PlayerHelper.createMediaSource(getActivity(), uri, true, false);
        videoPlayer.prepare(source);
        videoPlayer.setPlayWhenReady(true);
    }

    /**
     * The seek bar shows time since the clip's start, from 0 to the video length.
     */
    private void setupVideoSeekBar() {
        sbVideoProgress.setVisibility(View.VISIBLE);
        sbVideoProgress.setMax(duration);
        sbVideoProgress.setProgress(0);
        sbVideoProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Seeks act only when the user lets go; the music jumps by the same offset from
            // startPosition.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (videoPlayer != null) {
                    videoPlayer.seekTo(seekBar.getProgress() + clipStart);
                }
                // With clipStart 5000, startPosition 30000, endPosition 60000 and progress 10000,
                // the video seeks to 15000 and the music to 40000; an offset beyond endPosition
                // pauses the music instead.
                long soundTrackProgress = seekBar.getProgress() + startPosition;

                if (soundTrackProgress > endPosition) {
                    PlayerHelper.pause(musicPlayer);
                } else {
                    musicPlayer.seekTo(soundTrackProgress);
                }
            }
        });
    }

    /**
     * The bar runs 0 to 100 and starts full.
     */
    private void setupVolumeSeekBar() {
        sbSoundtrackVolume.setVisibility(View.VISIBLE);
        sbSoundtrackVolume.setMax(100);
        sbSoundtrackVolume.setProgress(100);
        sbSoundtrackVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (musicPlayer != null) {
                    // Progress maps linearly to player volume, so 40 gives 0.4; the same value is
                    // stored for syncMusicRange and shown in the label.
                    musicPlayer.setVolume((float) progress / 100f);
                    soundtrackVolume = (float) progress / 100f;
                    tvSoundtrackVolume.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * A video is clocked by its own player, while a still frame has no player, so the audio ticker
     * uses the seek bar as its clock.
     */
    private void startProgressUpdates() {
        if (CapturedData.getInstance().isVideo()) {
            startVideoTicker();
        } else {
            startAudioTicker();
        }
    }

    /**
     * Every 100 ms on the main thread: reports the trim, keeps the music inside its window and
     * loops both players at clipEnd; the interval never completes.
     */
    private void startVideoTicker() {
        // Clearing first keeps a second call, from setupTrack and then onResume, from leaving two
        // tickers running.
        disposables.clear();
        disposables.add(Flowable.interval(100, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        syncMusicRange();
                        if (playing) {
                            // The tick that first reads a known length stops there and does the
                            // rest next tick.
                            if (musicPlayer != null && playerDuration < 0) {
                                playerDuration = musicPlayer.getDuration();
                                return;
                            }


                            // Stops the music once it plays past the window's end in track time.
                            if (musicPlayer != null && playerDuration > 0 && musicPlayer.getCurrentPosition() >= endPosition) {
                                PlayerHelper.pause(musicPlayer);
                            }


                            // With clipStart 5000 and video position 12000, the seek bar shows
                            // 7000.
                            int position = (int) videoPlayer.getCurrentPosition();


                            if (sbVideoProgress != null) {
                                sbVideoProgress.setProgress(position - clipStart);
                            }
                            if (currentDurationTxt != null) {
                                currentDurationTxt.setText(AppUtils.formatDuration(position));
                            }


                            // The music plays only while the elapsed clip time fits the window;
                            // with a window of 30000 to 45000, it pauses after 15000 ms of clip
                            // and resumes once a seek or loop brings the time back under it.
                            if ((position - clipStart) > endPosition - startPosition) {
                                PlayerHelper.pause(musicPlayer);
                            } else if (!musicPlayer.getPlayWhenReady()) {
                                PlayerHelper.play(musicPlayer);
                            }
                            // Reaching clipEnd rewinds the video to clipStart and the music to
                            // startPosition, so both loop together.
                            if (videoPlayer != null && position >= clipEnd) {
                                videoPlayer.seekTo(clipStart);
                                PlayerHelper.play(videoPlayer);
                                musicPlayer.seekTo(startPosition);
                                PlayerHelper.play(musicPlayer);
                            }


                        }

                    }

                    @Override
                    public void onError(Throwable t) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }


    /**
     * Runs the same checks as the video ticker, but advances the seek bar by 100 per tick as the
     * clock for a still frame.
     */
    private void startAudioTicker() {
        disposables.clear();
        disposables.add(Flowable.interval(100, TimeUnit.MILLISECONDS)  //tick every 100 ms
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        syncMusicRange();
                        if (playing) {
                            if (musicPlayer != null && playerDuration < 0) {
                                playerDuration = musicPlayer.getDuration();
                                return;

                            }


                            if (musicPlayer != null && playerDuration > 0 && musicPlayer.getCurrentPosition() >= endPosition) {
                                PlayerHelper.pause(musicPlayer);
                            }


                            // The value read here is from before this tick's step, so the label
                            // shows it while the bar moves 100 ahead.
                            int position = sbVideoProgress.getProgress();
                            sbVideoProgress.setProgress(position + 100);
                            currentDurationTxt.setText(AppUtils.formatDuration(position));


                            // The music plays only while the elapsed time fits the selected
                            // window's length.
                            if (position > endPosition - startPosition) {
                                PlayerHelper.pause(musicPlayer);
                            } else if (!musicPlayer.getPlayWhenReady()) {
                                PlayerHelper.play(musicPlayer);
                            }

                            // With duration 10000, the tick that reads 9500 resets the clock to 0
                            // and rewinds the music to startPosition.
                            if (position >= duration - 500) {

                                sbVideoProgress.setProgress(0);
                                musicPlayer.seekTo(startPosition);
                                PlayerHelper.play(musicPlayer);
                            }

                        }

                    }

                    @Override
                    public void onError(Throwable t) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * Volumes from 0 to 1 and the mute flag, all forwarded by syncMusicRange; clipVolume moves
     * only between 0 and 1 through the sound button.
     */
    private double soundtrackVolume = 1.0;
    private double clipVolume = 1.0;

    private boolean soundOn = true;
    Music selectedMusic;
    /**
     * Length of the trim range in trim units; setupTrack replaces this default before any margin
     * maths runs.
     */
    private int rangeLength = 1000;
    private String musicPath;
    private long musicDuration;
    private int videoDuration = -1;
    /**
     * Length of the video in milliseconds; it sets the seek bar's maximum, the window reset after
     * downloads and the still-frame loop point.
     */
    int duration;
    private String mediaPath;
    /**
     * Milliseconds per trim unit; every conversion between the trim view and the players
     * multiplies or divides by it.
     */
    private int timeScale = 1;
    /**
     * Dragging and releasing both go through onRangeChanged, so labels, overlay and music update
     * live during a drag.
     */
    private TrimView.OnRangeSeekBarChangeListener rangeListener = new TrimView.OnRangeSeekBarChangeListener() {


        @Override
        public void onRangeSeeking(int start, int end) {
            onRangeChanged(start, end);
        }

        @Override
        public void onRangeSeeked(int start, int end) {
            onRangeChanged(start, end);
        }
    };
    @BindView(R.id.tvSoundtrackVolume)
    TextView tvSoundtrackVolume;
    @BindView(R.id.txtFilmDuration)
    TextView txtFilmDuration;
}
