/*
 * Sectioned adapter that tells a listener whether it is empty every time its item count is read.
 */
package com.velralio.contacts.adapters;

import android.view.View;

import com.velralio.app.common.SwipeActionCallback;
import com.velralio.app.widgets.SelectableSectionedAdapter;
import com.velralio.contacts.fragments.ContactsTabsFragment;

public final class EmptyAwareAdapter extends SelectableSectionedAdapter implements SwipeActionCallback.SwipeAdapter {

    private ContactsTabsFragment.EmptyStateListener emptyListener;

    public EmptyAwareAdapter(ContactsTabsFragment.EmptyStateListener emptyListener, int[] ids,
                             View.OnClickListener onClickListener) {
        super(ids, onClickListener);
        this.emptyListener = emptyListener;
    }

    @Override
    public final int getItemCount() {
        int count = super.getItemCount();

        // Runs on each count query, so the listener can receive the same state many times; a null
        // listener just skips the report.
        if (emptyListener != null)
            emptyListener.onEmptyStateChanged(count == 0);

        return count;
    }
}
