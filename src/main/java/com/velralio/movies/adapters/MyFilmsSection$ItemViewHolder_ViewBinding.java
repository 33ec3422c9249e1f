/*
 * Wires the clip row holder's thumbnail ImageView and duration TextView from the row layout. On
 * unbind it releases them together with the kept target, so the views are no longer held.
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

public class MyFilmsSection$ItemViewHolder_ViewBinding implements Unbinder {
  private MyFilmsSection.ItemViewHolder target;

  @UiThread
  public MyFilmsSection$ItemViewHolder_ViewBinding(MyFilmsSection.ItemViewHolder target, View source) {
    this.target = target;

    target.thumb = Utils.findRequiredViewAsType(source, R.id.myfilmThumb, "field 'thumb'", ImageView.class);
    target.duration = Utils.findRequiredViewAsType(source, R.id.duration, "field 'duration'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MyFilmsSection.ItemViewHolder target = this.target;
    // Calling unbind twice throws, because the first call clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.thumb = null;
    target.duration = null;
  }
}
