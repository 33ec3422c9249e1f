/*
 * Binds WelcomeActivity's three buttons to its click methods for ButterKnife. The constructor
 * looks up find_and_follow, skip and invite_contacts, keeps each view, and sets a debouncing
 * listener that calls findAndFollow, skip or inviteContacts. unbind clears the target, the
 * listeners and the view references, and a second call throws IllegalStateException.
 */
package com.velralio.landing.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velralio.R;

public class WelcomeActivity_ViewBinding implements Unbinder {
  private WelcomeActivity target;

  private View findAndFollowView;

  private View skipView;

  private View inviteContactsView;

  @UiThread
  public WelcomeActivity_ViewBinding(final WelcomeActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is not in the layout; the text names the bound method in
    // that error.
    view = Utils.findRequiredView(source, R.id.find_and_follow, "method 'findAndFollow'");
    findAndFollowView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, guarding against a double tap running
    // a handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.findAndFollow();
      }
    });
    view = Utils.findRequiredView(source, R.id.skip, "method 'skip'");
    skipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.skip();
      }
    });
    view = Utils.findRequiredView(source, R.id.invite_contacts, "method 'inviteContacts'");
    inviteContactsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.inviteContacts();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    if (target == null){
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Clearing target first makes any repeat unbind fail at the check above.
    target = null;

    findAndFollowView.setOnClickListener(null);
    findAndFollowView = null;
    skipView.setOnClickListener(null);
    skipView = null;
    inviteContactsView.setOnClickListener(null);
    inviteContactsView = null;

  }
}
