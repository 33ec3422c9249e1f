/*
 * Butter Knife binding for FilmsAdapter.FilmViewHolder: the constructor assigns its six @BindView
 * fields from the row view by id and expected type, and unbind sets them back to null.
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

public class FilmsAdapter$FilmViewHolder_ViewBinding implements Unbinder
{
  private FilmsAdapter.FilmViewHolder target;
  /**
   * Throws IllegalStateException naming the field if an id is absent from source or has another
   * view type. Fields assigned before the failure stay set.
   */
  @UiThread public FilmsAdapter$FilmViewHolder_ViewBinding(FilmsAdapter.FilmViewHolder target,
      View source)
  {
    this.target = target;

    target.mThumb = Utils.findRequiredViewAsType(source, R.id.imgThumbnail, "field 'mThumb'",
        ImageView.class);
    target.mFilmName = Utils.findRequiredViewAsType(source, R.id.txtFilmName, "field 'mFilmName'",
        TextView.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.txtUserName, "field 'mUserName'",
        TextView.class);
    target.mDuration = Utils.findRequiredViewAsType(source, R.id.txtDuration, "field 'mDuration'",
        TextView.class);
    target.mMenu = Utils.findRequiredViewAsType(source, R.id.imgMenu, "field 'mMenu'",
        ImageView.class);
    target.mSend = Utils.findRequiredViewAsType(source, R.id.imgSendToContest, "field 'mSend'",
        ImageView.class);
  }

  /**
   * Single use: target is cleared first, so a second call throws.
   */
  @Override @CallSuper public void unbind()
  {
    FilmsAdapter.FilmViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mThumb = null;
    target.mFilmName = null;
    target.mUserName = null;
    target.mDuration = null;
    target.mMenu = null;
    target.mSend = null;
  }
}
