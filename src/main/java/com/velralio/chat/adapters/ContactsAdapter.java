/*
 * Binds rows of a contacts cursor to a list layout, showing the display name, the user name and an
 * avatar. Columns are looked up by name on every bind, so the cursor must provide display_name,
 * user_name and avatar.
 */
package com.velralio.chat.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.utils.MediaUrls;
import com.velralio.clipeditor.drawing.ImageUtils;

public final class ContactsAdapter extends CursorAdapter {

    public ContactsAdapter(final Context context, final Cursor contactsCursor) {
        // Flag 0 registers no content observer, so the list refreshes only when the caller
        // supplies a new cursor.
        super(context, contactsCursor, 0);
    }

    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
        // newView only inflates the row; all data is set in bindView, so recycled rows are filled
        // again on each bind.
        return LayoutInflater.from(context).inflate(R.layout.contacts_single_row, viewGroup, false);
    }

    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
        TextView txtDisplayName = (TextView) view.findViewById(R.id.contactName);
        TextView txtUserName = (TextView) view.findViewById(R.id.username);
        ImageView imgAvatar = (ImageView) view.findViewById(R.id.contactAvatar);
        ImageView imgFollow = (ImageView) view.findViewById(R.id.contact_follow_icon);

        String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
        String userName = cursor.getString(cursor.getColumnIndex("user_name"));
        long avatarId = cursor.getLong(cursor.getColumnIndex("avatar"));

        txtDisplayName.setText(displayName);
        txtUserName.setText(userName);
        // The follow icon is hidden on every row of this list.
        imgFollow.setVisibility(View.GONE);

        // An avatar id of zero or less shows the default drawable, which also replaces any image
        // left over from a recycled row.
        if (avatarId > 0) {
            ImageUtils.loadAvatar(MediaUrls.thumb200Url(avatarId), imgAvatar);
        } else {
            imgAvatar.setImageResource(R.drawable.ic_contacts_avatar_default);
        }
    }
}
