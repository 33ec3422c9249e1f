/*
 * Binds the two views of ClipsFragment from its inflated layout and clears them again on unbind.
 * Both lookups are required, so a layout without either id fails at bind time.
 */
package com.velralio.movies.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class ClipsFragment_ViewBinding implements Unbinder {
  private ClipsFragment target;

  @UiThread
  public ClipsFragment_ViewBinding(ClipsFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_movies, "field 'mRecyclerView'", RecyclerView.class);
    target.mRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ClipsFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first so any later call hits the check above.
    this.target = null;

    target.mRecyclerView = null;
    target.mRefresh = null;
  }
}
