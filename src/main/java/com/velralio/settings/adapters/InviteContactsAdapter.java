/*
 * Shows ContactContainer entries in a RecyclerView. Each entry is a contact plus a selection flag,
 * drawn as a row with avatar, name, phone numbers and a checkbox. setContacts replaces the whole
 * list and redraws every row. onCreateViewHolder inflates a row, and ContactsViewHolder binds its
 * views through Butter Knife. onBindViewHolder then fills those views from the entry at the given
 * position.
 */
package com.velralio.settings.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velralio.R;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.settings.data.models.ContactContainer;

import ds.rxcontacts.Contact;

import java.util.ArrayList;
import java.util.List;

public final class InviteContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Public and replaced wholesale by setContacts; changing it directly does not notify the
     * adapter.
     */
    public List<ContactContainer> contacts = new ArrayList<>();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ContactsViewHolder
        // instances.
        ContactsViewHolder contactViewHolder = (ContactsViewHolder) holder;
        ContactContainer container = getContainer(position);
        Contact contact = container.getContact();
        ImageUtils.loadAvatar(container.getContact().photoUri, contactViewHolder.mContactAvatar);
        contactViewHolder.mContactName.setText(contact.name);
        // One number is shown as is. Otherwise the numbers are joined with ", " and the trailing
        // separator is cut: ["111","222"] builds "111, 222, ", lastIndexOf(",") is 8, and the text
        // becomes "111, 222".
        if (contact.phones.size() == 1) {
            contactViewHolder.mContactPhone.setText(contact.phones.get(0));
        } else {
            StringBuilder phone = new StringBuilder();
            for (String number : contact.phones) {
                phone.append(number).append(", ");
            }
            // Drop the trailing separator; a contact without phones yields an empty text
            contactViewHolder.mContactPhone.setText(phone.toString()
                    .substring(0, Math.max(0, phone.lastIndexOf(","))));
        }
        // The checkbox is tagged with the position it was bound at, and its checked state is reset
        // from the container because rows are recycled.
        contactViewHolder.mContactsCheckbox.setTag(position);
        contactViewHolder.mContactsCheckbox.setChecked(container.isSelected());
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the contact's hash code, so two contacts with equal hashes get the same id.
        return getContainer(position).getContact().hashCode();
    }

    private ContactContainer getContainer(int position) {
        return contacts.get(position);
    }

    /**
     * The caller's list object is stored, not copied, so later edits to it show up without a
     * notify call.
     */
    public void setContacts(List<ContactContainer> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new ContactsViewHolder(view);
    }

    static class ContactsViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.contactAvatar)
        ImageView mContactAvatar;
        @BindView(R.id.contactName)
        TextView mContactName;
        @BindView(R.id.contactPhone)
        TextView mContactPhone;
        @BindView(R.id.checkboxContact)
        CheckBox mContactsCheckbox;

        ContactsViewHolder(View itemView) {
            super(itemView);
            // Fills the @BindView fields through the generated ContactsViewHolder_ViewBinding; the
            // views are null until this runs.
            ButterKnife.bind(this, this.itemView);
        }
    }
}
