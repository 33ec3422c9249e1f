/*
 * Butter Knife view binding for TrimSoundTrackFragmentClip. The constructor looks up each required
 * view in the source layout, assigns it to the fragment's fields, and sets debounced click
 * handlers on the play/pause and clip-sound buttons. The binding keeps the fragment and those two
 * buttons so unbind can null the fields and detach the listeners. unbind works only once, because
 * it clears target first and a later call finds it null and throws.
 */
package com.velralio.media.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.velralio.R;
import com.velralio.clipeditor.trim.TrimView;

public class TrimSoundTrackFragmentClip_ViewBinding implements Unbinder
{
  private TrimSoundTrackFragmentClip target;
  /**
   * Held only so unbind can remove the click listener set in the constructor, since the fragment
   * has no field for this button.
   */
  private View viewPlayPause;
  private View viewClipSoundOnOff;
  /**
   * Must run on the UI thread. A missing id or a view of the wrong type makes the lookup throw
   * IllegalStateException naming the field, and fields assigned before that point stay set.
   */
  @UiThread public TrimSoundTrackFragmentClip_ViewBinding(final TrimSoundTrackFragmentClip target,
      View source)
  {
    this.target = target;

    View view;
    target.txtFilmDuration = Utils.findRequiredViewAsType(source, R.id.txtFilmDuration,
        "field 'txtFilmDuration'", TextView.class);
    target.currentDurationTxt = Utils.findRequiredViewAsType(source, R.id.currentDurationTxt,
        "field 'currentDurationTxt'", TextView.class);
    target.mPlayerView = Utils.findRequiredViewAsType(source, R.id.exoPlayer,
        "field 'mPlayerView'", SimpleExoPlayerView.class);
    target.mainImg = Utils.findRequiredViewAsType(source, R.id.main_img, "field 'mainImg'",
        ImageView.class);
    target.sbSoundtrackVolume = Utils.findRequiredViewAsType(source, R.id.sbSoundtrackVolume,
        "field 'sbSoundtrackVolume'", SeekBar.class);
    target.sbVideoProgress = Utils.findRequiredViewAsType(source, R.id.sbVideoProgress,
        "field 'sbVideoProgress'", SeekBar.class);
    target.tvSoundtrackVolume = Utils.findRequiredViewAsType(source, R.id.tvSoundtrackVolume,
        "field 'tvSoundtrackVolume'", TextView.class);
    // Field and id names differ here and for layoutProgress, so a layout change must follow the
    // id, not the field name.
    target.mBtnAddSoundtrack = Utils.findRequiredViewAsType(source, R.id.btnAddClip,
        "field 'mBtnAddSoundtrack'", ImageButton.class);
    target.layoutProgress = Utils.findRequiredViewAsType(source, R.id.layout_login_progress,
        "field 'layoutProgress'", RelativeLayout.class);
    target.mDownloadPercentTxt = Utils.findRequiredViewAsType(source, R.id.download_percent_txt,
        "field 'mDownloadPercentTxt'", TextView.class);
    target.mEqualiser = Utils.findRequiredViewAsType(source, R.id.imgEqualiser, "field 'mEqualiser'",
        ImageView.class);
    target.mSoundHover = Utils.findRequiredViewAsType(source, R.id.ivSoundHover, "field 'mSoundHover'",
        ImageView.class);
    target.mTrimView = Utils.findRequiredViewAsType(source, R.id.soundtrack_trimView,
        "field 'mTrimView'", TrimView.class);
    target.mStartPosition = Utils.findRequiredViewAsType(source, R.id.txtStart, "field 'mStartPosition'",
        TextView.class);
    target.mDuration = Utils.findRequiredViewAsType(source, R.id.txtDuration, "field 'mDuration'",
        TextView.class);
    target.mEndPosition = Utils.findRequiredViewAsType(source, R.id.txtEnd, "field 'mEndPosition'",
        TextView.class);
    target.ivSoundHoverFake = Utils.findRequiredViewAsType(source, R.id.ivSoundHoverFake,
        "field 'ivSoundHoverFake'", ImageView.class);
    // The description names the handler method rather than a field, because this view is only used
    // for its click.
    view = Utils.findRequiredView(source, R.id.btnPlayPause, "method 'playPauseBtn'");
    viewPlayPause = view;
    // DebouncingOnClickListener collapses rapid repeat clicks into one doClick, so a quick double
    // tap calls playPauseBtn once.
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override public void doClick(View v)
      {
        // castParam casts the clicked view to ImageButton for the handler's parameter and throws
        // if it is another type.
        target.playPauseBtn(Utils.castParam(v, "doClick", 0, "playPauseBtn", 0, ImageButton.class));
      }
    });
    view = Utils.findRequiredView(source, R.id.btnClipSoundOnOff, "method 'OnOffclipSound'");
    viewClipSoundOnOff = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override public void doClick(View v)
      {
        target.OnOffclipSound(Utils.castParam(v, "doClick", 0, "OnOffclipSound", 0, ImageButton.class));
      }
    });
  }

  @Override @CallSuper public void unbind()
  {
    TrimSoundTrackFragmentClip target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtFilmDuration = null;
    target.currentDurationTxt = null;
    target.mPlayerView = null;
    target.mainImg = null;
    target.sbSoundtrackVolume = null;
    target.sbVideoProgress = null;
    target.tvSoundtrackVolume = null;
    target.mBtnAddSoundtrack = null;
    target.layoutProgress = null;
    target.mDownloadPercentTxt = null;
    target.mEqualiser = null;
    target.mSoundHover = null;
    target.mTrimView = null;
    target.mStartPosition = null;
    target.mDuration = null;
    target.mEndPosition = null;
    target.ivSoundHoverFake = null;

    // Removing the listeners drops the anonymous classes' captured reference to the fragment, so
    // the buttons no longer keep it reachable.
    viewPlayPause.setOnClickListener(null);
    viewPlayPause = null;
    viewClipSoundOnOff.setOnClickListener(null);
    viewClipSoundOnOff = null;
  }
}
