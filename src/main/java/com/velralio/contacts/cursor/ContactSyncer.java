/*
 * Brings the local contact table in line with a given list of contact values. Table rows whose
 * contact_id matches no list entry are collected first. Each listed contact with a non-null,
 * nonzero id is then updated or inserted. Finally the collected rows are deleted by _id in one
 * statement. Because deletions are chosen before the upsert runs, rows it inserts are never
 * candidates for removal.
 */
package com.velralio.contacts.cursor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velralio.db.DbContract;

import java.util.ArrayList;
import java.util.List;

public final class ContactSyncer {

    public static void syncContacts(Context context, List<ContentValues> contacts) {
        // A null context or list returns without touching the table.
        if (context == null || contacts == null) return;

        final Cursor cContacts = context.getContentResolver().query(
                DbContract.Contact.CONTENT_URI, null, null, null, null);

        List<String> contactsToDelete = new ArrayList<String>();

        if (cContacts != null && cContacts.getCount() != 0) {
            while (cContacts.moveToNext()) {
                final Long
                        id = cContacts.getLong(cContacts.getColumnIndex("_id")),
                        contactId = cContacts.getLong(cContacts.getColumnIndex("contact_id"));
                boolean exists = false;
                // This is a linear scan of the list for each table row, so the cost grows as rows
                // times entries. A list entry without a contact_id matches nothing.
                for (ContentValues contact: contacts) {
                    final Long cId = contact.getAsLong("contact_id");
                    if (cId != null && cId.equals(contactId)) {
                        exists = true;
                        break;
                    }
                }

                // The row's _id, not its contact_id, is kept, so the delete below removes exactly
                // the rows seen in this pass.
                if (!exists)
                    contactsToDelete.add(
                            String.valueOf(id));

            }
        }
        if (cContacts != null) cContacts.close();

        upsertContacts(context, contacts);

        if (contactsToDelete.size() > 0) {
            final String[] ids = contactsToDelete.toArray(new String[contactsToDelete.size()]);
            // The NUL array has one slot fewer than there are ids. For three ids, two slots become
            // "?,?," and the clause reads _id IN(?,?,?), giving one placeholder per id. The size
            // check above keeps that array length from going negative.
            final String where = "_id IN(" + new String(new char[ids.length - 1]).replace("\0", "?,") + "?)";
            context.getContentResolver().delete(DbContract.Contact.CONTENT_URI, where, ids);
        }
    }

    /**
     * Updates the row with the same contact id, or inserts a new one when none exists.
     * Contacts without a contact id (or with id 0) are skipped.
     */
    private static void upsertContacts(Context context, List<ContentValues> contacts) {
        final ContentResolver resolver = context.getContentResolver();
        for (ContentValues contact: contacts) {
            final Long contactId = contact.getAsLong("contact_id");
            // A null or zero id gets no write here, though a table row carrying that same id still
            // counted as present in the delete pass.
            if (contactId == null || contactId == 0) continue;

            Cursor existing = resolver.query(
                    DbContract.Contact.CONTENT_URI,
                    null,
                    "contact_id = ?",
                    new String[] {String.valueOf(contactId)},
                    null);

            // If any row has this contact_id, all such rows are updated with the full value set.
            // Otherwise a new row is inserted.
            if (existing != null && existing.moveToFirst()) {
                resolver.update(
                        DbContract.Contact.CONTENT_URI,
                        contact,
                        "contact_id = ?",
                        new String[] {String.valueOf(contactId)});
            }
            else {
                resolver.insert(
                        DbContract.Contact.CONTENT_URI,
                        contact);
            }

            if (existing != null) existing.close();
        }
    }
}
