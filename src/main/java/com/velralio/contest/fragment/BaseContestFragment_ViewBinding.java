/*
 * Connects BaseContestFragment to its layout. The constructor finds the list, the pull-to-refresh
 * container and the spinner by id and stores them in the fragment's fields, and unbind clears them
 * again. One instance serves a single bind and unbind pair.
 */
package com.velralio.contest.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class BaseContestFragment_ViewBinding implements Unbinder {
  private BaseContestFragment target;

  @UiThread
  public BaseContestFragment_ViewBinding(BaseContestFragment target, View source) {
    this.target = target;

    // Each lookup fails at once if the layout lacks the id, and the quoted field name appears in
    // that error.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_contest, "field 'mRecyclerView'", RecyclerView.class);
    target.mRefresh = Utils.findRequiredViewAsType(source, R.id.srl_contest, "field 'mRefresh'", SwipeRefreshLayout.class);
    target.mSpinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'mSpinner'", Spinner.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseContestFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes a second unbind call throw instead of running again.
    this.target = null;

    target.mRecyclerView = null;
    target.mRefresh = null;
    target.mSpinner = null;
  }
}
