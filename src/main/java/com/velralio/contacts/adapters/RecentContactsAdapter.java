package com.velralio.contacts.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.velralio.R;
import com.velralio.app.utils.MediaUrls;
import com.velralio.app.widgets.BindingViewHolder;
import com.velralio.app.widgets.SelectableAdapter;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.contacts.data.model.ContactRecord;
import com.velralio.contacts.fragments.ContactsTabsFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Flat list of recent contact records with a date column and an unread-count badge; it reports
 * emptiness whenever the count is read.
 */
public final class RecentContactsAdapter extends SelectableAdapter {

    private ContactsTabsFragment.EmptyStateListener emptyListener;
    private View.OnClickListener clickListener2;
    public List<ContactRecord> items;

    public RecentContactsAdapter(View.OnClickListener clickListener2, ContactsTabsFragment.EmptyStateListener emptyListener,
                                 int[] ids, View.OnClickListener clickListener) {
        // ids and clickListener go to the base class; clickListener2 is used only for avatar and
        // row clicks.
        super(ids, clickListener);
        this.emptyListener = emptyListener;
        this.clickListener2 = clickListener2;
        items = new ArrayList<>();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        UsersViewHolder h = (UsersViewHolder) holder;
        ContactRecord u = getItem(position);
        // updatedAt is passed as the avatar's file id; zero or below shows the default drawable.
        if (u.updatedAt > 0)
            ImageUtils.loadAvatar(MediaUrls.fileUrl(u.updatedAt), h.avatarImage);
        else h.avatarImage.setImageResource(R.drawable.ic_contacts_avatar_default);
        h.contactName.setText(u.displayName);
        h.contactLastMessage.setText(u.phone);
        // createdAt is epoch milliseconds, compared against the current clock.
        long millis = u.createdAt;
        // Older than one day: show the date, otherwise only the time
        SimpleDateFormat simpleDateFormat = ((System.currentTimeMillis() - millis) > 86400000)
                ? new SimpleDateFormat("dd/MM/yyyy") : new SimpleDateFormat("HH:mm");
        // 86400000 ms is 24 hours: a record from 25 hours ago shows dd/MM/yyyy, and one from 3
        // hours ago shows time only, on the 24-hour clock. Future times also show time only.
        h.contactLastMessageDate.setText(simpleDateFormat.format(new Date(millis)));
        // A positive status shows the badge with the count. Otherwise a grey check with empty
        // text, so a recycled row loses its old count.
        h.contactMessagesStatus.setBackgroundResource((u.status > 0) ? R.drawable.ic_badg
                : R.drawable.ic_check_grey);
        h.contactMessagesStatus
                .setText((u.status > 0) ? String.valueOf(u.status) : "");
        // Set on every bind, so recycled rows always use clickListener2.
        h.avatarImage.setOnClickListener(clickListener2);
        h.itemView.setOnClickListener(clickListener2);

    }

    /**
     * RecyclerView reads the count often, so the listener gets many repeated calls with the same
     * value.
     */
    @Override
    public final int getItemCount() {
        int size = items.size();
        if (emptyListener != null)
            emptyListener.onEmptyStateChanged(size == 0);
        return size;
    }

    /**
     * Throws IndexOutOfBoundsException outside 0..size-1.
     */
    public final ContactRecord getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_recent_contacts_row, parent, false);
        return new UsersViewHolder(view);
    }

    static class UsersViewHolder extends BindingViewHolder {
        @BindView(R.id.contactAvatar)
        ImageView avatarImage;
        @BindView(R.id.contactName)
        TextView contactName;
        @BindView(R.id.contactLastMessage)
        TextView contactLastMessage;
        @BindView(R.id.contactLastMessageDate)
        TextView contactLastMessageDate;
        @BindView(R.id.contactMessagesStatus)
        TextView contactMessagesStatus;

        UsersViewHolder(View itemView) {
            super(itemView);
        }
    }
}
