/*
 * Looks up the four header views (avatar image, expand area, count and title text) in the given
 * layout and stores them on the holder. unbind nulls them along with the kept target.
 */
package com.velralio.movies.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class MyFilmsSection$HeaderViewHolder_ViewBinding implements Unbinder {
  private MyFilmsSection.HeaderViewHolder target;

  @UiThread
  public MyFilmsSection$HeaderViewHolder_ViewBinding(MyFilmsSection.HeaderViewHolder target, View source) {
    this.target = target;

    target.avatar = Utils.findRequiredViewAsType(source, R.id.myfilmAvatar, "field 'avatar'", ImageView.class);
    // Each lookup checks both presence and type, so this fails if rlExpand is missing or is not a
    // RelativeLayout.
    target.expand = Utils.findRequiredViewAsType(source, R.id.rlExpand, "field 'expand'", RelativeLayout.class);
    target.count = Utils.findRequiredViewAsType(source, R.id.count, "field 'count'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MyFilmsSection.HeaderViewHolder target = this.target;
    // A second unbind throws, since the first one already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatar = null;
    target.expand = null;
    target.count = null;
    target.title = null;
  }
}
