/*
 * Connects MediaViewerActivity's annotated view fields and click handlers to the views under a
 * given root. The constructor finds each required view by id, casts it and stores it in the
 * activity. For clickable views it also keeps the view and attaches a debouncing listener that
 * calls the matching activity method. unbind undoes all of this once, clearing the activity's
 * fields and detaching every listener, and throws if called again.
 */
package com.velralio.media.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.velralio.R;

public class MediaViewerActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is also how a repeated unbind is detected.
   */
  private MediaViewerActivity target;

  /**
   * Each clickable view is kept so unbind can remove its listener.
   */
  private View playPauseView;
  private View nextView;
  private View previousView;
  private View closeView;
  private View soundView;
  private View playerContainerView;
  private View replayView;

  @UiThread public MediaViewerActivity_ViewBinding(MediaViewerActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups fail with the quoted description if the id is absent from source or the
    // view has another type.
    target.mPlayerView = Utils.findRequiredViewAsType(source, R.id.exoPlayer,
        "field 'mPlayerView'", SimpleExoPlayerView.class);
    target.mMediaControllers = Utils.findRequiredViewAsType(source, R.id.controllers_container,
        "field 'mMediaControllers'", RelativeLayout.class);
    target.mFilmCurrentPosition = Utils.findRequiredViewAsType(source, R.id.txtFilmCurrentPosition,
        "field 'mFilmCurrentPosition'", TextView.class);
    target.mFilmTotalDuration = Utils.findRequiredViewAsType(source, R.id.txtFilmDuration,
        "field 'mFilmTotalDuration'", TextView.class);
    target.mSeekBarFilmProgress = Utils.findRequiredViewAsType(source, R.id.sbFilmProgress,
        "field 'mSeekBarFilmProgress'", SeekBar.class);
    // The play/pause view fills a field and also gets a click handler, so it is found once and
    // then cast for the field.
    view = Utils.findRequiredView(source, R.id.btnPlayPause, "field 'mPlayPause' and method 'playPause'");
    target.mPlayPause = Utils.castView(view, R.id.btnPlayPause, "field 'mPlayPause'", ImageButton.class);
    playPauseView = view;
    // The clicked view is cast to ImageButton to match playPause's parameter; rapid repeat clicks
    // are dropped by the debouncing listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.playPause(Utils.castParam(v, "doClick", 0, "playPause", 0, ImageButton.class));
      }
    });
    target.mLoading = Utils.findRequiredView(source, R.id.loading, "field 'mLoading'");
    view = Utils.findRequiredView(source, R.id.btnNext, "field 'mNext' and method 'skipToNextClip'");
    target.mNext = Utils.castView(view, R.id.btnNext, "field 'mNext'", ImageButton.class);
    nextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.skipToNextClip();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrevious, "field 'mPrevious' and method 'skipToPreviousClip'");
    target.mPrevious = Utils.castView(view, R.id.btnPrevious, "field 'mPrevious'", ImageButton.class);
    previousView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.skipToPreviousClip();
      }
    });
    // The close, sound, container and replay views only get click handlers and fill no fields.
    view = Utils.findRequiredView(source, R.id.close, "method 'closeViewer'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.closeViewer();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSound, "method 'muteUnmute'");
    soundView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.muteUnmute(Utils.castParam(v, "doClick", 0, "muteUnmute", 0, ImageButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.rlPlayerContainer, "method 'showHideControllers'");
    playerContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.showHideControllers();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnReplay, "method 'replay'");
    replayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View v) {
        target.replay();
      }
    });
  }

  @Override @CallSuper public void unbind() {
    MediaViewerActivity target = this.target;
    // A second call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the activity's bound view fields, so any access to them after unbind finds null.
    target.mPlayerView = null;
    target.mMediaControllers = null;
    target.mFilmCurrentPosition = null;
    target.mFilmTotalDuration = null;
    target.mSeekBarFilmProgress = null;
    target.mPlayPause = null;
    target.mLoading = null;
    target.mNext = null;
    target.mPrevious = null;

    // Removing each listener drops the views' references back to the activity.
    playPauseView.setOnClickListener(null);
    playPauseView = null;
    nextView.setOnClickListener(null);
    nextView = null;
    previousView.setOnClickListener(null);
    previousView = null;
    closeView.setOnClickListener(null);
    closeView = null;
    soundView.setOnClickListener(null);
    soundView = null;
    playerContainerView.setOnClickListener(null);
    playerContainerView = null;
    replayView.setOnClickListener(null);
    replayView = null;
  }
}
