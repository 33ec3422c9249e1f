/*
 * Connects ChooseMusicsFragment's three bound views to the inflated layout and clears them again
 * on unbind. Each lookup fails at construction if its id is missing. No listeners are attached
 * here, since row clicks and seeks reach the fragment through its adapter.
 */
package com.velralio.media.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class ChooseMusicsFragment_ViewBinding implements Unbinder {
  private ChooseMusicsFragment target;

  @UiThread
  public ChooseMusicsFragment_ViewBinding(ChooseMusicsFragment target, View source) {
    this.target = target;

    target.mCategoryTitle = Utils.findRequiredViewAsType(source, R.id.txt_category_title, "field 'mCategoryTitle'", TextView.class);
    target.mMusicRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_musics, "field 'mMusicRecyclerView'", RecyclerView.class);
    target.pbMusicLoading = Utils.findRequiredViewAsType(source, R.id.pbMusicLoading, "field 'pbMusicLoading'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChooseMusicsFragment target = this.target;
    // A second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCategoryTitle = null;
    target.mMusicRecyclerView = null;
    target.pbMusicLoading = null;
  }
}
