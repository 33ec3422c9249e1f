/*
 * Connects AllContactsFragment's three view fields to their views in the inflated layout by
 * resource id, and clears them again on unbind. The constructor fails if any of those views is
 * missing or has a different type.
 */
package com.velralio.contacts.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class AllContactsFragment_ViewBinding implements Unbinder {
  private AllContactsFragment target;

  @UiThread
  public AllContactsFragment_ViewBinding(AllContactsFragment target, View source) {
    this.target = target;

    target.mContactsRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_all_contacts, "field 'mContactsRecyclerView'", RecyclerView.class);
    target.mRefresh = Utils.findRequiredViewAsType(source, R.id.srl_contacts, "field 'mRefresh'", SwipeRefreshLayout.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.contacts_empty_view, "field 'mEmptyView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AllContactsFragment target = this.target;
    // A second unbind call throws instead of silently doing nothing, because target is cleared on
    // the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are set to null so that the fragment no longer holds references to the views.
    target.mContactsRecyclerView = null;
    target.mRefresh = null;
    target.mEmptyView = null;
  }
}
