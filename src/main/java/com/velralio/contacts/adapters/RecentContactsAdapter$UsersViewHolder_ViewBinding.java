/*
 * Fills the avatar and four text fields of a RecentContactsAdapter.UsersViewHolder from its row
 * view and clears them again on unbind. The views are found by id once, in the constructor, and
 * the binding keeps its holder only until unbind.
 */
package com.velralio.contacts.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class RecentContactsAdapter$UsersViewHolder_ViewBinding implements Unbinder {
    private RecentContactsAdapter.UsersViewHolder target;

    @UiThread
    public RecentContactsAdapter$UsersViewHolder_ViewBinding(RecentContactsAdapter.UsersViewHolder target, View source) {
        this.target = target;

        // Each lookup throws, naming the quoted field, if the id is missing from the row or points
        // to a view of another type.
        target.avatarImage = Utils.findRequiredViewAsType(source, R.id.contactAvatar, "field 'avatarImage'", ImageView.class);
        target.contactName = Utils.findRequiredViewAsType(source, R.id.contactName, "field 'contactName'", TextView.class);
        target.contactLastMessage = Utils.findRequiredViewAsType(source, R.id.contactLastMessage, "field 'contactLastMessage'", TextView.class);
        target.contactLastMessageDate = Utils.findRequiredViewAsType(source, R.id.contactLastMessageDate, "field 'contactLastMessageDate'", TextView.class);
        target.contactMessagesStatus = Utils.findRequiredViewAsType(source, R.id.contactMessagesStatus, "field 'contactMessagesStatus'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        RecentContactsAdapter.UsersViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Dropping the target first turns a repeated unbind into an exception rather than a silent
        // no-op.
        this.target = null;

        target.avatarImage = null;
        target.contactName = null;
        target.contactLastMessage = null;
        target.contactLastMessageDate = null;
        target.contactMessagesStatus = null;
    }
}
