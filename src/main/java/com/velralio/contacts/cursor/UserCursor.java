/*
 * Converts between contact table rows and User objects in both directions. toUsers reads every row
 * of the wrapped cursor into a User, and toContentValues builds one value set per user using the
 * same column names. Every value set it builds marks the user as a friend.
 */
package com.velralio.contacts.cursor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.velralio.profile.data.models.User;

import java.util.ArrayList;
import java.util.List;

public final class UserCursor extends CursorWrapper {

    public UserCursor(Cursor cursor) { super(cursor); }

    public final List<User> toUsers() {
        final List<User> users = new ArrayList<User>();

        final Cursor cursor = getWrappedCursor();

        // Reading starts from the first row whatever the current position. An empty cursor yields
        // an empty list.
        if (cursor.moveToFirst()) {
            do {
                final User user = new User();

                user.setDisplayName(getString(getColumnIndex("display_name")));
                user.setName(getString(getColumnIndex("user_name")));
                user.setPhone(getString(getColumnIndex("phone")));
                user.setId(getLong(getColumnIndex("contact_id")));
                user.setAvatar((int)getLong(getColumnIndex("avatar")));
                // A NULL reg_date stays null, rather than taking whatever getLong returns for a
                // NULL column.
                final Long regDate = isNull(getColumnIndex("reg_date"))
                        ? null
                        : Long.valueOf(getLong(getColumnIndex("reg_date")));
                user.setRegDate(regDate);
                // Only a stored 1 counts as following. Any other value maps to false.
                user.setFollowing(getLong(getColumnIndex("is_friend")) == 1);

                users.add(user);
            } while (cursor.moveToNext());
        }

        return users;
    }

    public static List<ContentValues> toContentValues(final List<User> users) {
        final List<ContentValues> values = new ArrayList<ContentValues>();
        for (final User user: users) {
            final ContentValues value = new ContentValues();
            value.put("contact_id", user.getId());
            value.put("avatar", user.getAvatar());
            value.put("display_name", user.getDisplayName());
            value.put("user_name", user.getName());
            value.put("phone", user.getPhone());
            value.put("reg_date", user.getRegDate());
            // is_friend is fixed at 1, so these rows read back through toUsers as following.
            value.put("is_friend", 1);
            values.add(value);
        }
        return values;
    }
}
