package com.velralio.contacts.data.model;

import com.velralio.profile.data.models.User;

/**
 * A contact's profile together with whether it is followed.
 */
public final class ContactEntry {
    public User user;
    public boolean following;

    public ContactEntry(User user, boolean following) {
        this.user = user;
        this.following = following;
    }

    /**
     * Returns the stored flag as set by the constructor or by writing the field.
     */
    public final boolean isFollowing() {
        return following;
    }

}
