/*
 * Fills list rows from a cursor of blocked contacts, showing a name, an avatar and an unblock
 * button. Tapping the button posts an UnblockRequest with that row's contact id on the shared
 * event bus. One listener serves every row and reads the contact id from the button's tag, which
 * bindView sets on each bind.
 */
package com.velralio.settings.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.BusProvider;
import com.velralio.app.utils.MediaUrls;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.settings.blocking.UnblockRequest;

public final class BlockedUsersAdapter extends CursorAdapter {

    public BlockedUsersAdapter(Activity activity, Cursor cursor) {
        super(activity, cursor, 0);
    }

    /**
     * Casts back the Long that bindView stored with setTag, so it only works on buttons that have
     * been bound at least once.
     */
    private static void onUnblockClick(View v) {
        Long mContactId = (Long)v.getTag();
        BusProvider.getInstance().post(new UnblockRequest(mContactId));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_blocked_users, parent, false);
    }

    /**
     * A single instance is shared by all rows; anything specific to a row must travel in the view
     * tag, not in the listener.
     */
    View.OnClickListener unblockClickListener = v -> onUnblockClick(v);

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long contactId = cursor.getLong(cursor.getColumnIndex("contact_id"));
        String userName = cursor.getString(cursor.getColumnIndex("display_name"));
        int userAvatar = cursor.getInt(cursor.getColumnIndex("avatar"));
        ImageView mUserAvatarView = view.findViewById(R.id.blocked_user_avatar);
        TextView mUserNameView = view.findViewById(R.id.blocked_user_name);
        ImageView mUnblockBtn = view.findViewById(R.id.unblock_user);
        mUserNameView.setText(userName);
        mUnblockBtn.setOnClickListener(unblockClickListener);
        // The long is autoboxed to Long here, which is the type onUnblockClick casts the tag to.
        mUnblockBtn.setTag(contactId);
        // Only positive ids are loaded from a file URL. Zero or negative ids get the default
        // drawable, and it must be set explicitly because recycled rows would otherwise keep the
        // previous contact's avatar.
        if (userAvatar > 0) {
            ImageUtils.loadAvatar(MediaUrls.fileUrl(userAvatar), mUserAvatarView);
        } else {
            mUserAvatarView.setImageResource(R.drawable.ic_contacts_avatar_default);
        }
    }
}
