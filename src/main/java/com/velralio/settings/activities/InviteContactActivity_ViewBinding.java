/*
 * Assigns InviteContactActivity's annotated view fields from the given root view and routes taps
 * on the invite button to sendContacts; unbind clears the fields and detaches that listener.
 */
package com.velralio.settings.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velralio.R;

public class InviteContactActivity_ViewBinding implements Unbinder {
  private InviteContactActivity target;

  private View inviteButtonView;

  @UiThread
  public InviteContactActivity_ViewBinding(final InviteContactActivity target, View source) {
    this.target = target;

    View view;
    target.mContactsRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_addressbook_contacts, "field 'mContactsRecyclerView'", RecyclerView.class);
    // One lookup serves both the mInviteButton field and the click binding; the view is kept in
    // inviteButtonView so unbind can detach its listener after the fields are cleared.
    view = Utils.findRequiredView(source, R.id.fab, "field 'mInviteButton' and method 'sendContacts'");
    target.mInviteButton = Utils.castView(view, R.id.fab, "field 'mInviteButton'", FloatingActionButton.class);
    inviteButtonView = view;
    // DebouncingOnClickListener drops a click that follows another too closely, limiting repeated
    // sendContacts calls.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.sendContacts();
      }
    });
    target.mPbContacsLoading = Utils.findRequiredViewAsType(source, R.id.pbContacsLoading, "field 'mPbContacsLoading'", ProgressBar.class);
    target.mContactsEmptyText = Utils.findRequiredViewAsType(source, R.id.contacts_empty_view, "field 'mContactsEmptyText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InviteContactActivity target = this.target;
    // A second unbind throws, since target is nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContactsRecyclerView = null;
    target.mInviteButton = null;
    target.mPbContacsLoading = null;
    target.mContactsEmptyText = null;

    inviteButtonView.setOnClickListener(null);
    inviteButtonView = null;
  }
}
