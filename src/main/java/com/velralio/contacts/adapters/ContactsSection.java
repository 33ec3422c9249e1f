/*
 * Supplies one titled group of users to a sectioned RecyclerView adapter: a header row with a
 * string resource title, then one row per user with avatar, display name, user name and follow and
 * chat buttons. setUsers swaps the list and shows the header only when it has users. Every row
 * view and its buttons report clicks to one static listener, and each row carries its section type
 * and index as tags, which is how a click can be traced back to an entry in users.
 */
package com.velralio.contacts.adapters;

import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.velralio.R;
import com.velralio.app.ui.ViewClickListener;
import com.velralio.app.utils.MediaUrls;
import com.velralio.app.widgets.BindingViewHolder;
import com.velralio.app.widgets.HeaderItemSection;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.profile.data.models.User;

import java.util.Collections;
import java.util.List;

public final class ContactsSection extends HeaderItemSection {

    // Shared by all view holders, which attach it in their constructors
    private static ViewClickListener clickListener;
    public List<User> users;
    private String type;
    @StringRes
    private int titleRes;
    private boolean hideFollow;


    public ContactsSection(String type, boolean hideFollow, @StringRes int titleRes,
                           ViewClickListener listener) {
        super(R.layout.fragment_all_contacts_section, R.layout.fragment_all_contacts_row);
        this.type = type;
        this.titleRes = titleRes;
        this.hideFollow = hideFollow;
        users = Collections.emptyList();
        // Replaces the listener for all holders created from now on, including those of other
        // ContactsSection instances.
        clickListener = listener;
    }

    public final void setUsers(List<User> users){
        this.users = users;
        // An empty list hides the header, so an empty section takes no rows at all.
        setHasHeader(this.users.size() > 0);
    }

    public final void removeUser(int pos){
        users.remove(pos);
    }


    @Override
    public final int getContentItemsTotal() {
        return users.size();
    }

    @Override
    public final RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ContactViewHolder(view);
    }

    @Override
    public final void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder h = (ContactViewHolder) holder;
        User user = users.get(position);

        // getAvatar is a boxed value, so null is checked before the comparison; null, zero or a
        // negative id all fall back to the default drawable.
        if (user.getAvatar() != null && user.getAvatar() > 0)
            ImageUtils.loadAvatar(MediaUrls.fileUrl(user.getAvatar()), h.avatarImage);
        else
            h.avatarImage.setImageResource(R.drawable.ic_contacts_avatar_default);

        h.name.setText(user.getDisplayName());
        h.userName.setText(user.getName());
        h.contactConversation.setImageResource(R.drawable.ic_chat_blue);
        h.contactFollow.setVisibility(hideFollow ? View.GONE : View.VISIBLE);
        h.itemView.setTag(R.id.type, type);
        // position here is the index into users, matching the argument removeUser expects.
        h.itemView.setTag(R.id.position, position);
    }

    @Override
    public final RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new SectionViewHolder(view);
    }

    @Override
    public final void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        SectionViewHolder h = (SectionViewHolder) holder;
        h.title.setText(titleRes);
    }

    @Override
    public final boolean isSelectable() {
        // Sections that hide the follow button are the selectable ones.
        return hideFollow;
    }

    static class ContactViewHolder extends BindingViewHolder {
        @BindView(R.id.contactAvatar)
        ImageView avatarImage;
        @BindView(R.id.contactName)
        TextView name;
        @BindView(R.id.contactUserName)
        TextView userName;
        @BindView(R.id.contactFollow)
        ImageButton contactFollow;
        @BindView(R.id.contactConversation)
        ImageButton contactConversation;


        ContactViewHolder(View itemView) {
            super(itemView);
            // The bound fields must already be set when these calls run; each holder keeps
            // whatever listener the static field held at this moment.
            avatarImage.setOnClickListener(clickListener);
            contactFollow.setOnClickListener(clickListener);
            contactConversation.setOnClickListener(clickListener);
            itemView.setOnClickListener(clickListener);
        }
    }

    static class SectionViewHolder extends BindingViewHolder {
        @BindView(R.id.section_title)
        TextView title;

        SectionViewHolder(View itemView) {
            super(itemView);
        }
    }
}
