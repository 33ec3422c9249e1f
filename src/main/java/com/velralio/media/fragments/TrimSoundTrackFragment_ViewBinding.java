/*
 * Butter Knife view binding for TrimSoundTrackFragment: the constructor assigns seven required
 * views from the source layout to the fragment's fields, and unbind nulls those same fields. It
 * sets no click handlers, so there is nothing to detach. The ids match the trim-view fields of the
 * clip variant.
 */
package com.velralio.media.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;
import com.velralio.clipeditor.trim.TrimView;

public class TrimSoundTrackFragment_ViewBinding implements Unbinder
{
  private TrimSoundTrackFragment target;
  /**
   * Throws if any id is missing from source or holds a view of another type, and fields assigned
   * before the failure stay set.
   */
  @UiThread public TrimSoundTrackFragment_ViewBinding(TrimSoundTrackFragment target, View source)
  {
    this.target = target;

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
  }

  @Override @CallSuper public void unbind()
  {
    TrimSoundTrackFragment target = this.target;
    // A second unbind throws here because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEqualiser = null;
    target.mSoundHover = null;
    target.mTrimView = null;
    target.mStartPosition = null;
    target.mDuration = null;
    target.mEndPosition = null;
    target.ivSoundHoverFake = null;
  }
}
