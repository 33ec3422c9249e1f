/*
 * Binds the four views of an invite-contact row into the fields of
 * InviteContactsAdapter.ContactsViewHolder, and clears them again on unbind. The constructor looks
 * up each id inside the source view. It fails with a message naming the field when a view is
 * missing or has the wrong type. Unbind may run only once.
 */
package com.velralio.settings.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class InviteContactsAdapter$ContactsViewHolder_ViewBinding implements Unbinder {
  private InviteContactsAdapter.ContactsViewHolder target;

  @UiThread
  public InviteContactsAdapter$ContactsViewHolder_ViewBinding(
      InviteContactsAdapter.ContactsViewHolder target, View source) {
    this.target = target;

    // The quoted field name is used only in the exception message raised when the id is absent or
    // the view's class does not match.
    target.mContactAvatar = Utils.findRequiredViewAsType(source, R.id.contactAvatar, "field 'mContactAvatar'", ImageView.class);
    target.mContactName = Utils.findRequiredViewAsType(source, R.id.contactName, "field 'mContactName'", TextView.class);
    target.mContactPhone = Utils.findRequiredViewAsType(source, R.id.contactPhone, "field 'mContactPhone'", TextView.class);
    target.mContactsCheckbox = Utils.findRequiredViewAsType(source, R.id.checkboxContact, "field 'mContactsCheckbox'", CheckBox.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InviteContactsAdapter.ContactsViewHolder target = this.target;
    // The target is nulled before its fields, so a second unbind call throws here instead of
    // clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContactAvatar = null;
    target.mContactName = null;
    target.mContactPhone = null;
    target.mContactsCheckbox = null;
  }
}
