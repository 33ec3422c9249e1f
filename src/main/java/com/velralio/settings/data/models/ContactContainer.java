package com.velralio.settings.data.models;

import ds.rxcontacts.Contact;

/**
 * A phone book contact with the invite screen's selection flag, which starts unselected.
 */
public class ContactContainer {

    private Contact contact;

    private boolean selected;

    public ContactContainer(Contact contact) {
        this.contact = contact;
    }

    public Contact getContact() {
        return contact;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
