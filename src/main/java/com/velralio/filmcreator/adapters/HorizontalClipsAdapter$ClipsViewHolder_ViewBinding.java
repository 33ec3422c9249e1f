/*
 * Wires a clip row's view fields to their views. The constructor looks up each view under the
 * source by id and stores it in the matching holder field, and unbind later clears those same
 * fields. unbind may run only once per binding.
 */
package com.velralio.filmcreator.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class HorizontalClipsAdapter$ClipsViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields get filled; unbind sets this to null, which marks the binding as released.
   */
  private HorizontalClipsAdapter.ClipsViewHolder target;

  @UiThread
  public HorizontalClipsAdapter$ClipsViewHolder_ViewBinding(HorizontalClipsAdapter.ClipsViewHolder target,
      View source) {
    this.target = target;

    // Each lookup fails with an error quoting the field description if the id is absent from the
    // row layout or its view has another type, so a renamed layout id fails at bind time rather
    // than later.
    target.mDuration = Utils.findRequiredViewAsType(source, R.id.txtClipDuration, "field 'mDuration'", TextView.class);
    target.mThumb = Utils.findRequiredViewAsType(source, R.id.imgClipThumb, "field 'mThumb'", ImageView.class);
    target.imgClipSound = Utils.findRequiredViewAsType(source, R.id.imgClipSound, "field 'imgClipSound'", ImageView.class);
    target.mEditClip = Utils.findRequiredViewAsType(source, R.id.btnEditClip, "field 'mEditClip'", ImageButton.class);
    target.mRemoveClip = Utils.findRequiredViewAsType(source, R.id.btnRermoveClip, "field 'mRemoveClip'", ImageButton.class);
    target.mMuteUnMuteClip = Utils.findRequiredViewAsType(source, R.id.btnMuteUnMute, "field 'mMuteUnMuteClip'", ImageButton.class);
    target.mControlsContainer = Utils.findRequiredViewAsType(source, R.id.rlControlsContainer, "field 'mControlsContainer'", RelativeLayout.class);
    target.mLimitContainer = Utils.findRequiredViewAsType(source, R.id.rlLimitContainer, "field 'mLimitContainer'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HorizontalClipsAdapter.ClipsViewHolder target = this.target;
    // A second unbind call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the holder's references to the row's views.
    target.mDuration = null;
    target.mThumb = null;
    target.imgClipSound = null;
    target.mEditClip = null;
    target.mRemoveClip = null;
    target.mMuteUnMuteClip = null;
    target.mControlsContainer = null;
    target.mLimitContainer = null;
  }
}
