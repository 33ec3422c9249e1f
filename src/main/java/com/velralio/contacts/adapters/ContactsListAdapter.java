/*
 * Backs a list of contacts in which each row shows a name, an avatar and a checkbox tied to that
 * row's ContactEntry. getView inflates a row layout once, keeps its three views in a
 * ContactRowHolder stored as the view's tag, and rebinds them whenever the list reuses the view.
 * Ticking a box writes the new state into the entry's following field, so the choices live in the
 * entry objects themselves, which are shared with whoever supplied the list.
 */
package com.velralio.contacts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.utils.MediaUrls;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.contacts.data.model.ContactEntry;

import java.util.ArrayList;
import java.util.List;

public final class ContactsListAdapter extends ArrayAdapter {
    private final Context context;
    private final List<ContactEntry> items;

    public ContactsListAdapter(Context context, List<ContactEntry> items) {
        super(context, 0, items);
        this.context = context;
        // Copies the references into a private list, so later changes to the caller's list do not
        // reach getCount, getItem or getView, which all read this copy.
        this.items = new ArrayList<>();
        this.items.addAll(items);
    }

    @Override
    public final int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public final Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    /**
     * Replaces the rows in place and notifies the view; passing null fails in addAll after the old
     * rows have already been cleared.
     */
    public final void setItems(List<ContactEntry> items){
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    private ContactEntry getItemAt(int position) {
        return (items != null) ? items.get(position)
                : null;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final ContactEntry rowItem = getItemAt(position);
        final ContactRowHolder viewHolder;
        final View rowView;
        if (convertView == null) {
            viewHolder = new ContactRowHolder();
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.listview_item_contacts_list, parent, false);
            viewHolder.nameText = (TextView) rowView.findViewById(R.id.txtContactName);
            viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.chboxContacts);
            viewHolder.avatar = (ImageView) rowView.findViewById(R.id.imgAvatar);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (ContactRowHolder) convertView.getTag();
        }
        viewHolder.nameText.setText(rowItem.user.getDisplayName());
        // Detach the listener so restoring the state does not report a change
        viewHolder.checkBox.setOnCheckedChangeListener(null);
        viewHolder.checkBox.setChecked(rowItem.isFollowing());
        // A positive avatar id loads an image from its file URL; zero or below sets the default
        // drawable, which also replaces any picture left on a reused row.
        if (rowItem.user.getAvatar() > 0)
            ImageUtils.loadAvatar(MediaUrls.fileUrl(rowItem.user.getAvatar()), viewHolder.avatar);
        else viewHolder.avatar.setImageResource(R.drawable.ic_contacts_avatar_default);
        // The listener is reattached only after setChecked and captures this row's entry, so a
        // reused view writes taps to the entry it now shows.
        viewHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                setFollowing(rowItem, buttonView, isChecked));
        return rowView;
    }

    private static void setFollowing(ContactEntry entry, CompoundButton buttonView, boolean isChecked) {
        entry.following = isChecked;
    }

    final class ContactRowHolder {
        TextView nameText;
        CheckBox checkBox;
        ImageView avatar;
    }
}
