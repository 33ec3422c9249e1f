/*
 * Lets the user pick a span of up to 20 seconds from a video and returns its start and end in
 * milliseconds to the calling screen. onCreate first sets the screen orientation from the shared
 * CapturedData singleton and the intent flags. It then reads the path, duration and any earlier
 * selection from the intent, and builds two ExoPlayer instances on the same source: a looping
 * preview and a paused player that follows the handle being dragged. TrimView reports drags to a
 * listener that updates rangeStart and rangeEnd. A 300 ms poll keeps the preview inside that range
 * and applies the earlier selection once. finishWithResult either refuses a span of 21 seconds or
 * more, or puts video_start and video_end into the result.
 */
package com.velralio.clipeditor.trim;

import android.content.Intent;
import android.content.pm.ActivityInfo;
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

@SuppressWarnings("FieldCanBeLocal")
public class TrimActivity extends AppCompatActivity {

    /**
     * Overlay that a drag moves, by its left margin, to sit under the handle being dragged;
     * moveHideLayout pushes it to a 5000 px margin when the drag ends and at start-up.
     */
    @BindView(R.id.trim_hideLayout) RelativeLayout hideLayout;
    @BindView(R.id.trimView) TrimView mTrimView;
    @BindView(R.id.trim_duration_txt) TextView textDurationTrim;
    /**
     * player plays the selected range in a loop; thumbPlayer stays paused and is seeked to the
     * dragged handle's time so it shows that frame.
     */
    SimpleExoPlayer player;
    SimpleExoPlayer thumbPlayer;
    /**
     * Committed range in milliseconds, set by onRangeSeeked and by the one-time apply in the poll;
     * the poll uses it to bound the preview.
     */
    int rangeStart;
    int rangeEnd;
    /**
     * Values returned to the caller. selectedEnd starts at 20000 and, until done() overwrites it,
     * is also the threshold for the fixed "20 sec" text in onRangeSeeked.
     */
    private int selectedStart;
    int selectedEnd;
    @BindView(R.id.trim_exoPlayer) SimpleExoPlayerView mPlayerView;
    @BindView(R.id.trim_exoPlayer_current_thumb) SimpleExoPlayerView mPlayerViewCurrentThumb;
    private CompositeDisposable subscriptions;

    /**
     * True means there is nothing left to apply. onCreate sets both to false when an intent is
     * present, and the poll applies initialStart/initialEnd on its first tick and then sets them
     * back to true.
     */
    private boolean startPending = true;
    private boolean endPending = true;

    @OnClick(R.id.trim_cancel_img)
    public void cancel() {
        finishWithResult(false);
    }

    /**
     * finishWithResult reads both handles again itself, so these two assignments only matter if
     * that read changes.
     */
    @OnClick(R.id.trim_done_img)
    public void done() {
        selectedStart = mTrimView.getSelectedMinValue();
        selectedEnd = mTrimView.getSelectedMaxValue();
        finishWithResult(true);
    }

    /**
     * Earlier selection passed in as video_start/video_end, or -1 when the extra is absent; the
     * poll skips -1, and for the end it also skips 0.
     */
    private int initialStart = -1;

    private int initialEnd = -1;

    /**
     * Nothing in this class changes this flag, so in practice only the path decides whether the
     * players are built.
     */
    private boolean playbackEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mode1 is landscape and mode2 is portrait. From API 18 the USER_ variants also let the
        // sensor pick the normal or reversed side when the user allows rotation.
        int mode1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        int mode2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // From chat: a still image with a bitmap compares the bitmap's width and height. Otherwise
        // a gallery attachment is measured from its file via AppUtils.getMediaSize, and anything
        // else uses the isVideoLandscape flag.
        if (getIntent().getBooleanExtra("is_from_chat", false)) {
            if (CapturedData.getInstance().getCapturedData() != null
                    && !CapturedData.getInstance().isVideo()) {
                if (CapturedData.getInstance().getCapturedData().getWidth() >
                        CapturedData.getInstance().getCapturedData().getHeight()) {

                    setRequestedOrientation(mode1);
                } else {

                    setRequestedOrientation(mode2);
                }
            } else {

                if (getIntent().getBooleanExtra("attached.from.gallery", false)) {
                    Point size = AppUtils.getMediaSize(CapturedData.getInstance().getCapturedDataPath()
                            , CapturedData.getInstance().isVideo() ? "VIDEO" : "IMAGE");
                    if (size.x > size.y) {

                        setRequestedOrientation(mode1);
                    } else {

                        setRequestedOrientation(mode2);
                    }
                } else {
                    if (CapturedData.getInstance().isVideoLandscape()) {

                        setRequestedOrientation(mode1);
                    } else {

                        setRequestedOrientation(mode2);
                    }
                }
            }
        } else if (getIntent().getBooleanExtra("attached.from.gallery", false)) {
            // This request runs when not opened from chat. A square source (x == y) counts as portrait.
            Point size = AppUtils.getMediaSize(CapturedData.getInstance().getCapturedDataPath()
                    , CapturedData.getInstance().isVideo() ? "VIDEO" : "IMAGE");

            if (size.x > size.y) {
                setRequestedOrientation(mode1);
            } else {
                setRequestedOrientation(mode2);
            }
        } else {
            if (CapturedData.getInstance().isVideoLandscape()){
                setRequestedOrientation(mode1);
            } else {

                setRequestedOrientation(mode2);
            }
        }

        // Views must be bound here, before the player and TrimView code below touches them.
        setContentView(R.layout.activity_trim);
        ButterKnife.bind(this);
        selectedStart = 0;
        selectedEnd = 20000;
        String uri = null;
        int videoDuration = 0;
        subscriptions = new CompositeDisposable();
        Intent intent = getIntent();
        if (intent != null) {
            uri = intent.getStringExtra("trim.video.path");
            videoDuration = intent.getIntExtra("trim.video.duration", 0);
            // Reads the earlier selection. Clearing both pending flags arms the poll to push these
            // values into TrimView once.
            initialStart = intent.getExtras().getInt("video_start", -1);
            initialEnd = intent.getExtras().getInt("video_end", -1);
            endPending = false;
            startPending = false;
        }

        // The players are built only when a path is given and playbackEnabled is set. finish()
        // does not return, so onCreate returns right after it.
        if (!TextUtils.isEmpty(uri) && playbackEnabled) {
            // The main player starts at 0 and plays at once. It is kept looping by the STATE_ENDED
            // handler and the poll, not by a repeat mode.
            player = PlayerHelper.createSimplePlayer(this, true);
            mPlayerView.setPlayer(player);
            mPlayerView.setUseController(false);
            mPlayerView.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            player.addListener(playerListener);
            MediaSource mainMediaSource = PlayerHelper
                    .createMediaSource(this, Uri.parse(uri), true, false);
            player.prepare(mainMediaSource);
            player.seekTo(0);
            PlayerHelper.play(player);

            // Second player on the same source, started and paused right away so it stays still
            // until a drag seeks it.
            thumbPlayer = PlayerHelper.createSimplePlayer(this, true);
            mPlayerViewCurrentThumb.setPlayer(thumbPlayer);
            mPlayerViewCurrentThumb.setUseController(false);
            mPlayerViewCurrentThumb.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            thumbPlayer.addListener(playerListener);
            MediaSource mainMediaSourceThumb = PlayerHelper
                    .createMediaSource(this, Uri.parse(uri), true, false);
            thumbPlayer.prepare(mainMediaSourceThumb);
            thumbPlayer.seekTo(0);
            PlayerHelper.play(thumbPlayer);
            PlayerHelper.pause(thumbPlayer);
        } else {
            UiHelper.showToast(this, "Wrong file directory");
            finish();
            return;
        }
        // Before any drag or earlier selection, the committed range is the whole clip,
        // 0..videoDuration.
        rangeStart = 0;
        rangeEnd = videoDuration;
        // TrimView gets the clip length, the source, the true flag and a 20000 ms maximum span.
        mTrimView.initialize(videoDuration, Uri.parse(uri), true, 20 * 1000);
        mTrimView.setOnRangeSeekBarChangeListener(new TrimView.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeeking(int start, int end) {
                // The thumbnail count minus one gives the number of slots across the strip. With
                // 11 thumbnails, size is 10. If the max is 60000 and start is 30000, relativeValue
                // = 10*30000/60000 = 5. On a 1080 px screen with 16 px margins, width =
                // (1080-32)/10 = 104, so the margin is 520.
                if (CapturedData.getInstance().getCapturedVideoThumbList() != null) {
                    int size = CapturedData.getInstance().getCapturedVideoThumbList().size() - 1;
                    // Only one handle is handled per event. The start handle wins when it differs
                    // from the committed rangeStart; otherwise the end handle is checked against
                    // rangeEnd.
                    if (start != rangeStart) {
                        int relativeValue = size * start / mTrimView.getAbsoluteMaxValue();
                        thumbPlayer.seekTo(start);
                        PlayerHelper.pause(thumbPlayer);
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int padding = 10;
                        int width = (displayMetrics.widthPixels
                                - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                                - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)) / size;

                        int margin = 0;
                        // Slot 0 is nudged 10 px right and slot size-1 is nudged 10 px left. With
                        // size 10 and width 104, slot 9 gives 936-10 = 926.
                        if (relativeValue == 0) {
                            margin = padding + width * relativeValue;
                        } else {
                            margin = width * relativeValue;
                        }

                        if (relativeValue == size - 1) {
                            margin = margin - padding;
                        }

                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) hideLayout.getLayoutParams();
                        mlp.setMargins(margin, 0, 0, 0);
                        hideLayout.setLayoutParams(mlp);
                        hideLayout.requestLayout();
                    } else if (end != rangeEnd) {
                        int relativeValue = size * end / mTrimView.getAbsoluteMaxValue();
                        thumbPlayer.seekTo(end);
                        PlayerHelper.pause(thumbPlayer);
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int padding = 10;
                        int width = (displayMetrics.widthPixels
                                - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                                - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)) / size;

                        int margin = 0;
                        if (relativeValue == 0) {
                            margin = padding + width * relativeValue;
                        } else {
                            margin = width * relativeValue;
                        }

                        if (relativeValue == size - 1) {
                            margin = margin - padding;
                        }
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) hideLayout.getLayoutParams();
                        mlp.setMargins(margin, 0, 0, 0);
                        hideLayout.setLayoutParams(mlp);
                        hideLayout.requestLayout();
                    }
                }
            }

            @Override
            public void onRangeSeeked(int start, int end) {
                // The drag has ended, so the range is committed and the preview restarts from the
                // new start.
                rangeStart = start;
                rangeEnd = end;
                player.seekTo(start);
                // Shown seconds are (end-start)/1000+1. For example, 12500 ms shows "13 sec". A
                // span of 20000 ms or more shows the fixed 20 sec text.
                if (end - start >= selectedEnd) {
                    textDurationTrim.setText("Current duration is 20 sec ( max 20 sec )");
                } else {
                    textDurationTrim.setText("Current duration is " + String.valueOf(
                            (end - start) / 1000 + 1) + " sec  ( max 20 sec )");
                }
                moveHideLayout();
            }
        });
        // Hides the overlay and starts the 300 ms poll once the views and listener are ready.
        moveHideLayout();
        startPolling();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The poll is started again on return to this screen. startPolling clears earlier
        // subscriptions first, so restarts do not stack.
        startPolling();
    }

    @Override
    protected void onResume() {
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
        // Releases both players and stops the poll. This is the last point where they are used.
        PlayerHelper.stopAndRelease(player);
        PlayerHelper.stopAndRelease(thumbPlayer);
        subscriptions.clear();
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }

    /**
     * A successful finish needs a span under 21000 ms. For example, 0..20999 is accepted, but
     * 0..21000 shows a toast and returns without finishing. The shared thumbnail list is cleared
     * only on success.
     */
    private void finishWithResult(boolean success) {
        if (success) {
            selectedEnd = mTrimView.getSelectedMaxValue();
            selectedStart = mTrimView.getSelectedMinValue();
            if (mTrimView.getSelectedMaxValue() - selectedStart >= 20 * 1000 + 1 * 1000) {
                UiHelper.showToast(
                        TrimActivity.this,
                        getString(R.string.file_max_sendend_size_message, 20));
                return;
            }
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("video_start", selectedStart);
            bundle.putInt("video_end", selectedEnd);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            CapturedData.getInstance().setCapturedVideoThumbList(null);

        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Shared by both players. On STATE_ENDED it always rewinds and plays the main player,
     * whichever player sent the event.
     */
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

        @Override
        public void onPlayerStateChanged(final boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_READY:

                    break;
                case Player.STATE_BUFFERING:

                    break;
                case Player.STATE_IDLE:

                    break;
                case Player.STATE_ENDED:
                    player.seekTo(0);
                    PlayerHelper.play(player);
                    break;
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

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }
    };

    /**
     * Every 300 ms on the main thread, a preview outside the committed range is sent back to
     * rangeStart. With a range of 5000..15000, a position of 15200 seeks to 5000. The first tick
     * also applies the earlier selection from the intent.
     */
    private void startPolling() {
        subscriptions.clear();
        subscriptions.add(Flowable.interval(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSubscriber() {
                    @Override
                    public void onNext(Object aLong) {
                        int positionLocal = (int) player.getCurrentPosition();

                        if (positionLocal < rangeStart) {
                            player.seekTo(rangeStart);
                        }

                        if (positionLocal > rangeEnd) {
                            player.seekTo(rangeStart);
                        }

                        if (initialStart != -1 && !startPending) {

                            mTrimView.setSelectedMinValue(initialStart);
                            rangeStart = initialStart;
                            startPending = true;

                        }

                        // An initialEnd of 0 is treated like absent, so the end handle keeps its
                        // default.
                        if (initialEnd != -1 && initialEnd != 0 && !endPending) {
                            mTrimView.setSelectedMaxValue(initialEnd);
                            rangeEnd = initialEnd;

                            endPending = true;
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
     * A fixed 5000 px left margin moves the overlay away from the strip until the next drag places
     * it again.
     */
    void moveHideLayout() {

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) hideLayout.getLayoutParams();
        mlp.setMargins(5000, 0, 0, 0);
        hideLayout.setLayoutParams(mlp);
        hideLayout.requestLayout();
    }
}
