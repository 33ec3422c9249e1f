/*
 * Fills the five view fields of a ContactsSection.ContactViewHolder from its row view and clears
 * them again on unbind. The binding holds the holder until unbind, after which it refuses a second
 * call.
 */
package com.velralio.contacts.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class ContactsSection$ContactViewHolder_ViewBinding implements Unbinder {
    private ContactsSection.ContactViewHolder target;

    @UiThread
    public ContactsSection$ContactViewHolder_ViewBinding(ContactsSection.ContactViewHolder target, View source) {
        this.target = target;

        // Each lookup fails with an exception naming the quoted field if the id is absent from the
        // row or holds a different view type.
        target.avatarImage = Utils.findRequiredViewAsType(source, R.id.contactAvatar, "field 'avatarImage'", ImageView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.contactName, "field 'name'", TextView.class);
        target.userName = Utils.findRequiredViewAsType(source, R.id.contactUserName, "field 'userName'", TextView.class);
        target.contactFollow = Utils.findRequiredViewAsType(source, R.id.contactFollow, "field 'contactFollow'", ImageButton.class);
        target.contactConversation = Utils.findRequiredViewAsType(source, R.id.contactConversation, "field 'contactConversation'", ImageButton.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ContactsSection.ContactViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the target first makes any later unbind throw, and nulling the fields below
        // lets the holder drop its views.
        this.target = null;

        target.avatarImage = null;
        target.name = null;
        target.userName = null;
        target.contactFollow = null;
        target.contactConversation = null;
    }
}
