/*
 * Fills and clears the title field of a ContactsSection.SectionViewHolder from its header view.
 */
package com.velralio.contacts.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class ContactsSection$SectionViewHolder_ViewBinding implements Unbinder {
    private ContactsSection.SectionViewHolder target;

    @UiThread
    public ContactsSection$SectionViewHolder_ViewBinding(ContactsSection.SectionViewHolder target, View source) {
        this.target = target;

        // Fails with an exception naming field 'title' if the header lacks a TextView with this
        // id.
        target.title = Utils.findRequiredViewAsType(source, R.id.section_title, "field 'title'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ContactsSection.SectionViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // After this, a second unbind throws instead of clearing again.
        this.target = null;

        target.title = null;
    }
}
