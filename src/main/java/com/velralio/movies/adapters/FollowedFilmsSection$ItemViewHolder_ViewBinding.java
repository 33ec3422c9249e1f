/*
 * Fills the item holder's avatar ImageView and name TextView from the row layout. On unbind it
 * nulls both fields and the kept target, so the holder no longer references the row's views.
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

public class FollowedFilmsSection$ItemViewHolder_ViewBinding implements Unbinder {
  private FollowedFilmsSection.ItemViewHolder target;

  @UiThread
  public FollowedFilmsSection$ItemViewHolder_ViewBinding(FollowedFilmsSection.ItemViewHolder target, View source) {
    this.target = target;

    target.contactAvatar = Utils.findRequiredViewAsType(source, R.id.contactAvatar, "field 'contactAvatar'", ImageView.class);
    target.contactName = Utils.findRequiredViewAsType(source, R.id.contactName, "field 'contactName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FollowedFilmsSection.ItemViewHolder target = this.target;
    // Guards against a second unbind: the target is cleared just below, so a repeat call throws
    // instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contactAvatar = null;
    target.contactName = null;
  }
}
