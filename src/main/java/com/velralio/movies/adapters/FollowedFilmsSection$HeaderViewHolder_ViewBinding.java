/*
 * Binds the header holder's title TextView from the section_title view of the given layout. unbind
 * nulls that field and the kept target, so a binding can be unbound only once.
 */
package com.velralio.movies.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class FollowedFilmsSection$HeaderViewHolder_ViewBinding implements Unbinder {
  private FollowedFilmsSection.HeaderViewHolder target;

  @UiThread
  public FollowedFilmsSection$HeaderViewHolder_ViewBinding(FollowedFilmsSection.HeaderViewHolder target,
      View source) {
    this.target = target;

    // Fails if the layout has no section_title view or it is not a TextView; the quoted field name
    // goes into that error.
    target.title = Utils.findRequiredViewAsType(source, R.id.section_title, "field 'title'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FollowedFilmsSection.HeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
  }
}
