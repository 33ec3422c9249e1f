/*
 * Binds a FilmsFragment's recycler view and refresh layout by id from its inflated view, and
 * findRequiredViewAsType fails if either is missing or of the wrong type.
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

public class FilmsFragment_ViewBinding implements Unbinder {
  private FilmsFragment target;

  @UiThread
  public FilmsFragment_ViewBinding(FilmsFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_movies, "field 'mRecyclerView'", RecyclerView.class);
    target.mRefresh = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mRefresh'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FilmsFragment target = this.target;
    // unbind clears target first, so a second call throws instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mRefresh = null;
  }
}
