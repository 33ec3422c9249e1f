package com.velralio.contacts.data.model;

/**
 * Represents a contact in the user's address book.<br>
 */
public final class ContactRecord {

    /**
     * Fields are public and mutable; callers read and write them directly.
     */
    public String displayName;

    public String phone;

    public long createdAt;

    public long updatedAt;

    public long syncedAt;

    public int status;
}
