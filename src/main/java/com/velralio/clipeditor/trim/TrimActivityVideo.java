/*
 * Lets the user pick a part of a video and returns it as start and end times in milliseconds.
 * onCreate reads the path, length and limit from the intent, starts a looping main player,
 * prepares a second, paused player on the same file, and sets up the TrimView. While a handle is
 * dragged, the second player shows the frame under it and hideLayout is moved over the matching
 * thumbnail. On release the range is stored in seekStart and seekEnd, and a 300 ms timer keeps the
 * main player inside it. done() checks the length and hands the range back through setResult.
 */
package com.velralio.clipeditor.trim;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.velralio.R;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.UiHelper;
import com.velralio.media.playback.PlayerHelper;
import com.velralio.movies.data.models.CapturedData;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.concurrent.TimeUnit;

public class TrimActivityVideo extends AppCompatActivity {
    @BindView(R.id.trim_exoPlayer)
    SimpleExoPlayerView mPlayerView;
    @BindView(R.id.trim_exoPlayer_current_thumb)
    SimpleExoPlayerView mPlayerViewCurrentThumb;
    @BindView(R.id.trimView) TrimView mTrimView;
    @BindView(R.id.trim_duration_txt) TextView textDurationTrim;
    @BindView(R.id.trim_hideLayout)
    RelativeLayout hideLayout;
    /**
     * Committed playback range in ms. The timer loops the main player between these values, and
     * onRangeSeeking compares against them to tell which handle is being dragged.
     */
    int seekStart;
    int seekEnd;
    /**
     * Range put into the result bundle; it is filled from the TrimView only when the user
     * confirms.
     */
    private int selectedStart;
    private int selectedEnd;
    SimpleExoPlayer player;
    SimpleExoPlayer thumbPlayer;
    private CompositeDisposable disposables;
    /**
     * Both flags start true, so nothing is applied unless onCreate clears them, which it does when
     * an intent is present; the timer then applies initialStart and initialEnd at most once each.
     */
    private boolean startSeekApplied = true;
    private boolean endSeekApplied = true;
    /**
     * Range taken from the caller's video_start and video_end extras; -1 means none was given.
     */
    private int initialStart = -1;
    private int initialEnd = -1;
    /**
     * Attached to both players: whenever either one reaches STATE_ENDED, the main player is
     * rewound to 0 and resumed, which makes the preview loop.
     */
    Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) { }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }

        @Override
        public void onLoadingChanged(boolean isLoading) { }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (playbackState == Player.STATE_ENDED) {
                player.seekTo(0);
                PlayerHelper.play(player);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) { }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) { }

        @Override
        public void onPlayerError(ExoPlaybackException error) { }

        @Override
        public void onPositionDiscontinuity(int reason) { }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) { }

        @Override
        public void onSeekProcessed() { }
    };
    /**
     * Longest allowed selection in ms (20000 by default); onCreate replaces it with
     * trim.max.duration from the intent.
     */
    int maxDuration = 20 * 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The values passed to setRequestedOrientation depend on the API level: one pair below
        // JELLY_BEAN_MR2, another from that level on.
        int SCREEN_ORIENTATION_LANDSCAPE = 0;
        int SCREEN_ORIENTATION_USER_PORTRAIT = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SCREEN_ORIENTATION_LANDSCAPE = 11;
            SCREEN_ORIENTATION_USER_PORTRAIT = 12;
        }
        Intent launchedIntent = getIntent();
        // For chat launches the orientation comes from the gallery file's size, from the recorded
        // landscape flag, or from the captured data's width and height. The block below then calls
        // setRequestedOrientation again, so its choice is the one that stays.
        if (launchedIntent.getBooleanExtra("is_from_chat", false)) {
            if (CapturedData.getInstance().getCapturedData() == null || CapturedData.getInstance().isVideo()) {
                if (launchedIntent.getBooleanExtra("attached.from.gallery", false)) {
                    Point size = AppUtils.getMediaSize(CapturedData.getInstance().getCapturedDataPath(), CapturedData.getInstance().isVideo() ? "VIDEO" : "IMAGE");
                    if (size.x > size.y)
                        setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                    else
                        setRequestedOrientation(SCREEN_ORIENTATION_USER_PORTRAIT);
                } else {
                    if (CapturedData.getInstance().isVideoLandscape())
                        setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                    else
                        setRequestedOrientation(SCREEN_ORIENTATION_USER_PORTRAIT);
                }
            } else {
                if (CapturedData.getInstance().getCapturedData().getWidth() > CapturedData.getInstance().getCapturedData().getHeight())
                    setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                else
                    setRequestedOrientation(SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }
        // A file wider than tall, e.g. 1920x1080, selects landscape, and anything else selects
        // portrait; without the gallery extra, the recorded isVideoLandscape flag decides.
        if (launchedIntent.getBooleanExtra("attached.from.gallery", false)) {
            Point size = AppUtils.getMediaSize(CapturedData.getInstance().getCapturedDataPath(), CapturedData.getInstance().isVideo() ? "VIDEO" : "IMAGE");
            if (size.x > size.y)
                setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            if (CapturedData.getInstance().isVideoLandscape())
                setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(SCREEN_ORIENTATION_USER_PORTRAIT);
        }
        setContentView(R.layout.activity_trim);
        // Binding must follow setContentView, because it looks up the views in the layout just
        // set.
        ButterKnife.bind(this);
        String trimVideoPath = null;
        int videoDuration = 0;
        Intent intent = getIntent();
        if (intent != null) {
            maxDuration = intent.getIntExtra("trim.max.duration", 20 * 1000);
            trimVideoPath = intent.getStringExtra("trim.video.path");
            videoDuration = intent.getIntExtra("trim.video.duration", 0);
            initialStart = intent.getExtras().getInt("video_start", -1);
            initialEnd = intent.getExtras().getInt("video_end", -1);
            startSeekApplied = false;
            endSeekApplied = false;
        }
        // The result range starts as 0 to maxDuration and is overwritten only from the TrimView
        // when the user confirms.
        selectedStart = 0;
        selectedEnd = maxDuration;
        // Integer division drops the remainder: 20000 shows "max 20 sec", and 15500 would show 15.
        textDurationTrim.setText("max " + maxDuration / 1000 + " sec");
        disposables = new CompositeDisposable();
        // An empty or missing path shows a toast and finishes, and the return skips all player and
        // TrimView setup.
        if (!TextUtils.isEmpty(trimVideoPath)) {
            player = PlayerHelper.createSimplePlayer(this, true);
            mPlayerView.setPlayer(player);
            mPlayerView.setUseController(false);
            mPlayerView.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            player.addListener(playerListener);
            MediaSource mediaSource = PlayerHelper.createMediaSource(TrimActivityVideo.this, Uri.parse(trimVideoPath), true, false);
            player.prepare(mediaSource);

            player.seekTo(0);
            PlayerHelper.play(player);

            // The second player opens its own source on the same file and only shows the frame
            // under a dragged handle, so it ends paused at position 0.
            thumbPlayer = PlayerHelper.createSimplePlayer(this, true);
            mPlayerViewCurrentThumb.setPlayer(thumbPlayer);
            mPlayerViewCurrentThumb.setUseController(false);
            mPlayerViewCurrentThumb.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            thumbPlayer.addListener(playerListener);
            MediaSource mediaSourceExtra = PlayerHelper.createMediaSource(TrimActivityVideo.this, Uri.parse(trimVideoPath), true, false);
            thumbPlayer.prepare(mediaSourceExtra);

            thumbPlayer.seekTo(0);
            PlayerHelper.play(thumbPlayer);
            PlayerHelper.pause(thumbPlayer);
        } else {
            UiHelper.showToast(this, "Wrong file directory");
            finish();
            return;
        }
        seekStart = 0;
        seekEnd = videoDuration;
        mTrimView.initialize(videoDuration, Uri.parse(trimVideoPath), true, maxDuration);
        mTrimView.setOnRangeSeekBarChangeListener(new TrimView.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeeking(int minValue, int maxValue) {
                // Nothing moves when no thumbnail list is stored. THUMBNAILS_COUNT is one less
                // than the list size, so 11 thumbnails give 10 slots.
                if (CapturedData.getInstance().getCapturedVideoThumbList() != null) {
                    int THUMBNAILS_COUNT = CapturedData.getInstance().getCapturedVideoThumbList().size() - 1;
                    // seekStart still holds the committed start during a drag, so a different
                    // minValue means the left handle is moving; otherwise a different maxValue
                    // means the right one is.
                    if (minValue != seekStart) {
                        // Maps the time to a slot; e.g. 10 slots, minValue 5000 and an absolute
                        // maximum of 20000 give index 2.
                        int index = THUMBNAILS_COUNT * minValue / mTrimView.getAbsoluteMaxValue();
                        thumbPlayer.seekTo(minValue);
                        PlayerHelper.pause(thumbPlayer);

                        /* Move hideLayout over the thumbnail at index */
                        TrimActivityVideo activity = TrimActivityVideo.this;
                        DisplayMetrics mMetrics = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

                        int diff = activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) + activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                        // Slot width is the screen width minus both horizontal margins, divided by
                        // the slot count. E.g. 1080 px with 32 px of margins gives 1048/10 = 104,
                        // so index 2 sits at 208 px. The first slot is pinned at 10 px, and the
                        // last is pulled 10 px left.
                        int marginLeft = ((mMetrics.widthPixels - diff) / THUMBNAILS_COUNT) * index;
                        if (index == 0) marginLeft = 10;
                        if (index == THUMBNAILS_COUNT - 1) marginLeft = marginLeft - 10;

                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) activity.hideLayout.getLayoutParams();
                        params.setMargins(marginLeft, 0, 0, 0);
                        activity.hideLayout.setLayoutParams(params);
                        activity.hideLayout.requestLayout();
                    } else if (maxValue != seekEnd) {
                        // Same slot mapping as for the left handle, applied to maxValue, with the
                        // thumb player moved to the end time.
                        int index = THUMBNAILS_COUNT * maxValue / mTrimView.getAbsoluteMaxValue();
                        thumbPlayer.seekTo(maxValue);
                        PlayerHelper.pause(thumbPlayer);

                        /* Move hideLayout over the thumbnail at index */
                        TrimActivityVideo activity = TrimActivityVideo.this;
                        DisplayMetrics mMetrics = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

                        int diff = activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) + activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                        int marginLeft = ((mMetrics.widthPixels - diff) / THUMBNAILS_COUNT) * index;
                        if (index == 0) marginLeft = 10;
                        if (index == THUMBNAILS_COUNT - 1) marginLeft = marginLeft - 10;

                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) activity.hideLayout.getLayoutParams();
                        params.setMargins(marginLeft, 0, 0, 0);
                        activity.hideLayout.setLayoutParams(params);
                        activity.hideLayout.requestLayout();
                    }
                }
            }

            @Override
            public void onRangeSeeked(int minValue, int maxValue) {
                // The range is committed on release; the main player restarts at the new start,
                // and the timer keeps it inside the range.
                seekStart = minValue;
                seekEnd = maxValue;
                player.seekTo(minValue);
                // The shown length adds one second after integer division; e.g. 0 to 12500 ms
                // shows 13 against the limit.
                textDurationTrim.setText(getString(R.string.file_max_size_message, String.valueOf(((maxValue - minValue) / 1000) + 1), String.valueOf(maxDuration / 1000)));
                /* Reset Margin */
                updateHideLayoutMargin();
            }
        });
        /* Reset Margin */
        updateHideLayoutMargin();
        // The timer starts last, after the players exist, because each tick reads player.
        startPositionPolling();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The timer starts again here; startPositionPolling drops the old subscription first, so
        // only one timer runs.
        startPositionPolling();
    }

    @Override
    public void onResume() {
        super.onResume();
        PlayerHelper.play(player);
    }

    @Override
    public void onPause() {
        super.onPause();
        PlayerHelper.pause(player);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both players are released and the position timer is disposed here.
        PlayerHelper.stopAndRelease(player);
        PlayerHelper.stopAndRelease(thumbPlayer);
        disposables.clear();
    }

    @OnClick(R.id.trim_cancel_btn)
    public void cancel() {
        finishWithResult(false);
    }

    @OnClick(R.id.trim_done_btn)
    public void done() {
        // done() reads the handles, and finishWithResult reads them again before checking the
        // length.
        selectedStart = mTrimView.getSelectedMinValue();
        selectedEnd = mTrimView.getSelectedMaxValue();
        finishWithResult(true);
    }

    @Override
    public void onBackPressed() {
        // Back acts like cancel and returns RESULT_CANCELED with no extras.
        finishWithResult(false);
    }

    private void finishWithResult(boolean success) {
        if (success) {
            selectedEnd = mTrimView.getSelectedMaxValue();
            selectedStart = mTrimView.getSelectedMinValue();
            // A selection is rejected only when it reaches maxDuration plus one second; e.g. with
            // 20000, a 20999 ms span passes and 21000 shows a toast. The early return keeps the
            // activity open.
            int LIMIT = 1000;
            if (mTrimView.getSelectedMaxValue() - selectedStart >= maxDuration + LIMIT) {
                UiHelper.showToast(this, getString(R.string.file_max_sendend_size_message, String.valueOf(maxDuration / 1000)));
                return;
            }
            Intent returnIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("video_start", selectedStart);
            bundle.putInt("video_end", selectedEnd);
            returnIntent.putExtras(bundle);
            setResult(RESULT_OK, returnIntent);
            // The shared thumbnail list is cleared only on success; a cancel leaves it in
            // CapturedData.
            CapturedData.getInstance().setCapturedVideoThumbList(null);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Keeps playback inside the selected range and applies the initial selection once.
     */
    private void startPositionPolling() {
        // Dropping any earlier subscription keeps onRestart from stacking a second timer.
        disposables.clear();
        // Ticks are emitted on a new thread but handled on the main thread, where player and the
        // TrimView are touched.
        DisposableSubscriber disposableSubscriber = Flowable.interval(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        int currentPosition = (int) player.getCurrentPosition();
                        // A position before the start or past the end jumps back to seekStart;
                        // e.g. with a range of 2000 to 8000 and a position of 8100, the player
                        // seeks to 2000.
                        if (currentPosition < seekStart)
                            player.seekTo(seekStart);
                        if (currentPosition > seekEnd)
                            player.seekTo(seekStart);
                        // The caller's start goes into both the TrimView and seekStart only once,
                        // on the first tick, which comes 300 ms after the timer starts.
                        if (initialStart != -1 && !startSeekApplied) {
                            mTrimView.setSelectedMinValue(initialStart);
                            seekStart = initialStart;
                            startSeekApplied = true;
                        }
                        // An initialEnd of 0 is skipped just like -1, so the end handle keeps its
                        // default.
                        if (initialEnd != -1 && initialEnd != 0 && !endSeekApplied) {
                            mTrimView.setSelectedMaxValue(initialEnd);
                            seekEnd = initialEnd;
                            endSeekApplied = true;
                        }
                    }

                    @Override
                    public void onError(Throwable t) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
        disposables.add(disposableSubscriber);
    }

    /* Moves hideLayout out of the screen */
    final void updateHideLayoutMargin() {
        // Called once in onCreate and after each release, to undo the margin set while a handle
        // was being dragged.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) hideLayout.getLayoutParams();
        params.setMargins(5000, 0, 0, 0);
        hideLayout.setLayoutParams(params);
        hideLayout.requestLayout();
    }
}
