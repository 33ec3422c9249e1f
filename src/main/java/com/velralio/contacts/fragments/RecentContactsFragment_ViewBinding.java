/*
 * Wires the fragment's two bound views by id on construction and sets them back to null on unbind.
 * findRequiredViewAsType throws if a view is missing or has the wrong type. The target reference
 * is cleared on the first unbind, so a second call throws IllegalStateException.
 */
package com.velralio.contacts.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class RecentContactsFragment_ViewBinding implements Unbinder {
  private RecentContactsFragment target;

  @UiThread
  public RecentContactsFragment_ViewBinding(RecentContactsFragment target, View source) {
    this.target = target;

    target.mRecentContactsRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_recent_contacts, "field 'mRecentContactsRecyclerView'", RecyclerView.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.contacts_empty_view, "field 'mEmptyView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RecentContactsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecentContactsRecyclerView = null;
    target.mEmptyView = null;
  }
}
