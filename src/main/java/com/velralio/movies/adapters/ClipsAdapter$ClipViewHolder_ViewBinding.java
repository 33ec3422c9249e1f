/*
 * Butter Knife binding for ClipsAdapter.ClipViewHolder: it fills the holder's five @BindView
 * fields from the row view and nulls them again on unbind.
 */
package com.velralio.movies.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class ClipsAdapter$ClipViewHolder_ViewBinding implements Unbinder
{
  private ClipsAdapter.ClipViewHolder target;
  /**
   * A missing or wrongly typed view throws IllegalStateException whose message names the field,
   * such as field 'mCheck'.
   */
  @UiThread public ClipsAdapter$ClipViewHolder_ViewBinding(ClipsAdapter.ClipViewHolder target,
      View source)
  {
    this.target = target;

    target.mThumb = Utils.findRequiredViewAsType(source, R.id.imgThumbnail, "field 'mThumb'",
        ImageView.class);
    target.mCheck = Utils.findRequiredViewAsType(source, R.id.imgClipSelected, "field 'mCheck'",
        ImageView.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.txtUserName, "field 'mUserName'",
        TextView.class);
    target.mDuration = Utils.findRequiredViewAsType(source, R.id.txtDuration, "field 'mDuration'",
        TextView.class);
    target.mMenu = Utils.findRequiredViewAsType(source, R.id.imgMenu, "field 'mMenu'",
        ImageView.class);
  }

  /**
   * Setting target to null before clearing the fields makes a repeated unbind throw instead of
   * running twice.
   */
  @Override @CallSuper public void unbind()
  {
    ClipsAdapter.ClipViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mThumb = null;
    target.mCheck = null;
    target.mUserName = null;
    target.mDuration = null;
    target.mMenu = null;
  }
}
