/*
 * Plays a list of clips as one continuous film. Only clips whose type is VIDEO become media
 * sources, and they are joined into a single player timeline, so player window indexes count video
 * clips only and clipIndexForWindow maps them back to positions in clips. A seek bar spans the
 * summed video durations. A once-per-second timer fills it from the player, and releasing the
 * thumb turns the overall position back into a window and an offset. Buttons, swipes and lifecycle
 * callbacks drive play, pause, skip and close, while the interactive flag holds off timer updates,
 * swipes and control fading during a drag.
 */
package com.velralio.media.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.pwittchen.swipe.library.Swipe;
import com.github.pwittchen.swipe.library.SwipeEvent;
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
import com.velralio.R;
import com.velralio.app.BusProvider;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.UiHelper;
import com.velralio.media.playback.MediaUtils;
import com.velralio.media.playback.PlayerHelper;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.payloads.ClipSelectedEvent;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MediaViewerActivity extends AppCompatActivity {
  /**
   * Created in onCreate and released in onDestroy.
   */
  SimpleExoPlayer player;
  /**
   * Holds every clip passed in, video or not, so its indexes differ from player window indexes
   * whenever non-video clips come before a video clip.
   */
  List<Clip> clips;
  @BindView(R.id.exoPlayer) SimpleExoPlayerView mPlayerView;
  @BindView(R.id.controllers_container) RelativeLayout mMediaControllers;
  @BindView(R.id.txtFilmCurrentPosition) TextView mFilmCurrentPosition;
  @BindView(R.id.txtFilmDuration) TextView mFilmTotalDuration;
  @BindView(R.id.sbFilmProgress) SeekBar mSeekBarFilmProgress;
  @BindView(R.id.btnPlayPause) ImageButton mPlayPause;
  @BindView(R.id.loading) View mLoading;
  @BindView(R.id.btnNext) ImageButton mNext;
  @BindView(R.id.btnPrevious) ImageButton mPrevious;

  /**
   * Registered in onCreate after prepare. It announces the clip now playing on the app bus and
   * drives the loading view.
   */
  Player.EventListener playerListener = new Player.EventListener() {
    @Override public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override public void onTracksChanged(
        TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
      // The player's current period index counts only video clips, so it is mapped back to its
      // index in clips.
      BusProvider.getInstance()
          .post(new ClipSelectedEvent(clips.get(clipIndexForWindow(player.getCurrentPeriodIndex()))));
    }

    @Override public void onLoadingChanged(boolean isLoading) {
    }

    @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

      // The spinner shows only while buffering with play requested; a buffering state while paused
      // leaves it as it is.
      if (playWhenReady && playbackState == Player.STATE_BUFFERING) {
        mLoading.setVisibility(View.VISIBLE);
      } else if (playbackState == Player.STATE_READY) {
        mLoading.setVisibility(View.GONE);
      } else if (playbackState == Player.STATE_ENDED) {
        // Reaching the end of the last concatenated clip closes the viewer.
        finish();
      }
    }

    @Override public void onRepeatModeChanged(int repeatMode) {
    }

    @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override public void onPlayerError(ExoPlaybackException error) {
      // The network snackbar appears only for errors that carry a source exception; other errors
      // are ignored here.
      if (error.getSourceException() != null) {
        UiHelper.showNetworkErrorSnackbar(mPlayerView);
      }
    }

    // Position discontinuities include moving from one concatenated clip to the next and seeks, so
    // the current clip is announced again.
    @Override public void onPositionDiscontinuity(int reason) {
      BusProvider.getInstance()
          .post(new ClipSelectedEvent(clips.get(clipIndexForWindow(player.getCurrentPeriodIndex()))));
    }

    @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override public void onSeekProcessed() {
    }
  };
  private Swipe swipe;
  /**
   * False while the user drags the seek bar. The timer tick, handleSwipe and fadeOutControllers
   * all return early while it is false.
   */
  private boolean interactive;
  /**
   * Set only when onPause itself paused a playing player, so onRestart resumes only playback that
   * onPause stopped.
   */
  private boolean pausedInBackground;
  /**
   * Holds the swipe and timer subscriptions until onDestroy clears them.
   */
  private CompositeDisposable disposables;
  private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Runs for user drags and for the timer's setProgress alike, so the position label follows
      // either source.
      mFilmCurrentPosition.setText(AppUtils.formatDuration(seekBar.getProgress()));
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
      // Keeps the timer from moving the thumb under the user's finger.
      interactive = false;
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
      long pos = seekBar.getProgress();
      long accum = 0;
      int window = 0;

      // Find the clip that contains the selected overall position and seek inside it
      for (int i = 0; i < clips.size(); i++) {
        // Non-video clips are skipped before window++, so window stays equal to the index of the
        // matching concatenated source.
        if (!clips.get(i).getType().equalsIgnoreCase("VIDEO")) {
          continue;
        }

        accum += clips.get(i).getDuration();

        if (pos <= accum) {
          mFilmCurrentPosition.setText(AppUtils.formatDuration(seekBar.getProgress()));
          // Switches to clip i's window first, because seekTo(long) seeks inside the current clip only.
          player.seekToDefaultPosition(window);
          // Offset inside the clip is its duration minus the overshoot. Example with video
          // durations 10000 and 20000 and pos 25000: the first clip gives accum 10000 and window
          // becomes 1; the second gives accum 30000, so the player seeks window 1 to 20000 - 5000
          // = 15000.
          player.seekTo(clips.get(i).getDuration() - (accum - pos));
          break;
        }

        window++;
      }

      // Restored after the seek so timer updates and swipes resume.
      interactive = true;
    }
  };

  /**
   * Order matters here: clips must be final before the media list, total duration and timer read
   * it, and views must be bound before their visibility and listeners are set.
   */
  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_media_viewer);
    disposables = new CompositeDisposable();
    clips = new ArrayList<>();

    // Without the extra, clips stays empty, so the concatenated source has no children and the
    // seek bar maximum is 0.
    if (getIntent().hasExtra("clips")) {
      clips = (ArrayList<Clip>) getIntent().getSerializableExtra("clips");
    }

    ButterKnife.bind(this);
    // The count includes non-video clips, so the arrows can show when only one video clip is
    // playable.
    mNext.setVisibility(clips.size() > 1 ? View.VISIBLE : View.GONE);
    mPrevious.setVisibility(clips.size() > 1 ? View.VISIBLE : View.GONE);
    interactive = true;
    mSeekBarFilmProgress.setOnSeekBarChangeListener(seekBarListener);
    swipe = new Swipe();
    // Swipe events are delivered on the main thread because handleSwipe touches views and the
    // player.
    disposables.add(RxJavaInterop.toV2Flowable(swipe.observe())
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(swipeEvent -> MediaViewerActivity.this.handleSwipe(swipeEvent)));

    player = PlayerHelper.createSimplePlayer(this, true);
    mPlayerView.setPlayer(player);
    mPlayerView.setUseController(false);

    // No scheduler is given, so this runs on the calling thread; the list keeps clip order minus
    // non-video clips, which defines the window numbering.
    List<MediaSource> list = Flowable.fromIterable(clips)
        .filter(MediaViewerActivity::isVideoClip)
        .map(this::createMediaSource)
        .toList()
        .blockingGet();

    ConcatenatingMediaSource concatenatedSource =
        new ConcatenatingMediaSource(list.toArray(new MediaSource[list.size()]));
    player.prepare(concatenatedSource);
    player.setPlayWhenReady(true);
    mPlayPause.setImageResource(R.drawable.ic_pause_blue);
    player.addListener(playerListener);
    // Controls start visible and fade out after two seconds.
    fadeOutControllers(2000);

    long duration = getTotalDuration();
    // The bar's range is the same summed video duration that the timer and onStopTrackingTouch
    // compute positions against.
    mSeekBarFilmProgress.setMax((int) duration);
    mSeekBarFilmProgress.setProgress(0);
    mFilmTotalDuration.setText(AppUtils.formatDuration(duration));

    // Ticks every second on the main thread, and each tick rebuilds the overall position from
    // scratch.
    disposables.add(Flowable.interval(1000, TimeUnit.MILLISECONDS).subscribeOn(
        Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(
        new DisposableSubscriber() {
          @Override public void onNext(Object timer) {
            if (!interactive) {
              return;
            }

            int idx = player.getCurrentWindowIndex();
            long duration = 0;

            // Overall position: durations of the previous clips plus the position in the current one
            for (int i = 0; i < idx; i++) {
              // Window indexes are mapped to clip indexes. Example with types [non-video, VIDEO,
              // VIDEO] at window 1: i = 0 maps to clip 1, so only clip 1's duration is added
              // before the current position.
              duration += clips.get(clipIndexForWindow(i)).getDuration();
            }

            duration += player.getCurrentPosition();

            mFilmCurrentPosition.setText(AppUtils.formatDuration(duration));
            mSeekBarFilmProgress.setProgress((int) duration);
          }

          @Override public void onError(Throwable t) {
          }

          @Override public void onComplete() {
          }
        }));
  }

  /**
   * togglePlayPause turns play-when-ready back on only if onPause had turned it off.
   */
  @Override protected void onRestart() {
    super.onRestart();
    if (pausedInBackground) {
      pausedInBackground = false;
      togglePlayPause();
    }
  }

  @Override public void onPause() {
    super.onPause();
    // A player the user already paused is left paused and not flagged.
    if (player.getPlayWhenReady()) {
      pausedInBackground = true;
      togglePlayPause();
    }
  }

  @Override public void onDestroy() {
    // Disposing the timer and swipe streams first stops callbacks that read the player before it
    // is released.
    disposables.clear();
    PlayerHelper.stopAndRelease(player);
    super.onDestroy();
  }

  @OnClick(R.id.close) public void closeViewer() {
    finish();
  }

  @OnClick(R.id.btnSound) public void muteUnmute(ImageButton target) {
    // Volume switches between 0 and 1, and any non-zero volume counts as unmuted.
    if (this.player.getVolume() == 0) {
      this.player.setVolume(1);
      target.setImageResource(R.drawable.ic_sound_on);
    } else {
      target.setImageResource(R.drawable.ic_sound_off);
      this.player.setVolume(0);
    }
  }

  @OnClick(R.id.rlPlayerContainer) public void showHideControllers() {
    // Tapping while the controls are visible fades them out after one second. Otherwise they fade
    // in, and a fade-out is scheduled two seconds later.
    if (mMediaControllers.getVisibility() == View.VISIBLE) {
      fadeOutControllers(1000);
    } else {
      Animation anim = AnimationUtils.loadAnimation(this, R.anim.video_fade_in);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {
          mMediaControllers.setVisibility(View.GONE);
        }

        @Override public void onAnimationEnd(Animation animation) {
          mMediaControllers.setVisibility(View.VISIBLE);
          mMediaControllers.setEnabled(true);
        }

        @Override public void onAnimationRepeat(Animation animation) {
        }
      });

      this.mMediaControllers.startAnimation(anim);
      fadeOutControllers(2000);
    }
  }

  @OnClick(R.id.btnReplay) public void replay() {
    PlayerHelper.replay(player);
    mPlayPause.setImageResource(R.drawable.ic_pause_blue);
  }

  /**
   * Also called by skipToNextClip. Each call schedules a new two-second fade-out.
   */
  @OnClick(R.id.btnPlayPause) public void playPause(ImageButton target) {
    togglePlayPause();
    fadeOutControllers(2000);
  }

  @OnClick(R.id.btnNext) public void skipToNextClip() {
    // The window count comes from the concatenated timeline, so it counts video clips only; on the
    // last window this does nothing.
    if (this.player.getCurrentWindowIndex() < this.player.getCurrentTimeline().getWindowCount() - 1) {
      PlayerHelper.pauseAtPosition(this.player, this.player.getCurrentWindowIndex() + 1);
      playPause(mPlayPause);
    }
  }

  @OnClick(R.id.btnPrevious) public void skipToPreviousClip() {
    // On the first window, previous restarts playback through replay instead of moving back.
    if (this.player.getCurrentWindowIndex() == 0) {
      replay();
      return;
    }

    PlayerHelper.pauseAtPosition(this.player, this.player.getCurrentWindowIndex() - 1);
    PlayerHelper.togglePlayWhenReady(this.player);
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    if (this.clips != null && player.getCurrentWindowIndex() < this.clips.size()) {
      this.clips.get(player.getCurrentWindowIndex());
    }
  }

  /**
   * Every touch goes to the swipe detector before normal dispatch, so swipes register over any
   * child view and clicks still reach their listeners.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    this.swipe.dispatchTouchEvent(ev);

    return super.dispatchTouchEvent(ev);
  }

  private void handleSwipe(SwipeEvent swipeEvent) throws Exception {
    if (!interactive) {
      return;
    }

    // A right swipe goes back and a left swipe goes forward; up and down close the viewer, each
    // with its own exit animation.
    if (swipeEvent == SwipeEvent.SWIPED_RIGHT) {
      skipToPreviousClip();
    } else if (swipeEvent == SwipeEvent.SWIPED_LEFT) {
      skipToNextClip();
    } else if (swipeEvent == SwipeEvent.SWIPED_UP) {
      finish();
      overridePendingTransition(R.anim.no_change, R.anim.slide_out_activity_bottom);
    } else if (swipeEvent == SwipeEvent.SWIPED_DOWN) {
      finish();
      overridePendingTransition(R.anim.no_change, R.anim.slide_out_activity_top);
    }
  }

  private static boolean isVideoClip(Clip clip) throws Exception {
    return clip.getType().equalsIgnoreCase("VIDEO");
  }

  /**
   * Counts VIDEO clips in order and returns the index in clips of the windowIndex-th one, or -1
   * when there are fewer. The post-increment compares the count before this clip, and &&
   * increments only for video clips. Example: [non-video, VIDEO, VIDEO] with window 1 returns 2.
   */
  private int clipIndexForWindow(int windowIndex) {
    int window = 0;
    for (int i = 0; i < clips.size(); i++) {
      if (clips.get(i).getType().equalsIgnoreCase("VIDEO") && window++ == windowIndex) {
        return i;
      }
    }
    return -1;
  }

  private MediaSource createMediaSource(Clip clip) throws Exception {
    return PlayerHelper.createMediaSource(this, MediaUtils.clipToUri(clip), clip.isFileExist(),
        clip.isAutoDelete());
  }

  /**
   * The icon is chosen from the state after the toggle: pause while playing, play while paused.
   */
  private void togglePlayPause() {
    PlayerHelper.togglePlayWhenReady(player);
    mPlayPause.setImageResource(
        player.getPlayWhenReady() ? R.drawable.ic_pause_blue : R.drawable.ic_play_blue);
  }

  /**
   * Sums durations of VIDEO clips only, matching the concatenated sources.
   */
  private long getTotalDuration() {
    long duration = 0;

    for (int i = 0; i < clips.size(); i++) {
      if (clips.get(i).getType().equalsIgnoreCase("VIDEO")) {
        duration += clips.get(i).getDuration();
      }
    }

    return duration;
  }

  /**
   * offset delays the start of the fade. The controls stay visible until it starts, then end
   * hidden and disabled. Nothing happens while the user is dragging.
   */
  private void fadeOutControllers(long offset) {
    if (!interactive) {
      return;
    }

    Animation anim = AnimationUtils.loadAnimation(this, R.anim.video_fade_out);
    anim.setFillAfter(false);
    anim.setStartOffset(offset);

    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
        mMediaControllers.setVisibility(View.VISIBLE);
      }

      @Override public void onAnimationEnd(Animation animation) {
        mMediaControllers.setVisibility(View.GONE);
        mMediaControllers.setEnabled(false);
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }
    });

    mMediaControllers.startAnimation(anim);
  }
}
