/*
 * Binds chat messages from a cursor into six row layouts, chosen by whether the current user wrote
 * the message and by its type. getItemViewType and newView share getItemType, so a recycled view
 * always matches the row's layout. bindView fills the content for each type and calls bindBubble,
 * which compares the row's author with the previous row's to pick the bubble, avatar, send status
 * and mark indicator. Media thumbnails use the click listener, and every bubble part uses the
 * long-click listener; both read the row position from the item_position tag.
 */
package com.velralio.chat.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.utils.MediaUrls;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.profile.activities.ProfileActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class MessagesAdapter extends CursorAdapter {

    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;
    /**
     * Set at the start of each bindView and read by bindBubble, so it always refers to the row
     * being bound.
     */
    private ImageView markedView;
    /**
     * Used as the file id for the other participant's avatar in bindBubble.
     */
    private long contactId;

    public MessagesAdapter(final Context context, final long contactId, final Cursor messagesCursor,
                           final View.OnLongClickListener longClickListener, final View.OnClickListener clickListener) {
        super(context, messagesCursor, 0);
        this.contactId = contactId;
        this.longClickListener = longClickListener;
        this.clickListener = clickListener;
    }

    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
        View view = null;
        // Codes 0 to 2 are the current user's text, contact and media layouts; codes 3 to 5 are
        // the same types from the other side.
        switch (getItemType(cursor)) {
            case 0:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_message_text_right, viewGroup, false);
                break;
            case 1:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_message_contact_right, viewGroup, false);
                break;
            case 2:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_message_media_right, viewGroup, false);
                break;
            case 3:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_message_text_left, viewGroup, false);
                break;
            case 4:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_message_contact_left, viewGroup, false);
                break;
            case 5:
                view = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_message_media_left, viewGroup, false);
                break;
        }

        return view;
    }

    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
        // Fetched before the type switch because bindBubble, called from each case, sets its
        // visibility.
        markedView = (ImageView) view.findViewById(R.id.img_marked);

        switch (cursor.getString(cursor.getColumnIndex("type"))) {
            case "TEXT":
                final TextView txtMsg = (TextView) view.findViewById(R.id.txtMsg);
                txtMsg.setText(cursor.getString(cursor.getColumnIndex("message")));
                bindBubble(view, cursor);
                break;
            case "CONTACT":
                ImageView imgContact = (ImageView) view.findViewById(R.id.imgContact);
                // For contacts, the message column holds the contact's user id. It is used both as
                // the tag that openProfile reads and as the avatar file id, while temp_message
                // holds the text that is shown.
                String contactUserId = cursor.getString(cursor.getColumnIndex("message"));
                imgContact.setTag(R.id.user_id, contactUserId);
                TextView txtMsg2 = (TextView) view.findViewById(R.id.txtMsg);
                String contactInfo = cursor.getString(cursor.getColumnIndex("temp_message"));

                ImageUtils.loadAvatar(MediaUrls.fileUrl(contactUserId), imgContact);

                txtMsg2.setText(contactInfo);
                imgContact.setOnClickListener(v -> openProfile(context, v));
                bindBubble(view, cursor);
                break;
            case "IMAGE":
            case "VIDEO":
                ImageView imgThumbnail = (ImageView) view.findViewById(R.id.imgThumb);
                ImageView imgPlay = (ImageView) view.findViewById(R.id.imgVideoPlay);
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pbVideoLoading);

                String type = cursor.getString(cursor.getColumnIndex("type"));
                // A value of 1 makes the thumbnail unclickable and shows the spinner; any other
                // value lets it be tapped.
                int isProcessing = cursor.getInt(cursor.getColumnIndex("media_is_processed"));

                String message = cursor.getString(cursor.getColumnIndex("message"));
                // A null or empty thumb_path falls back to a thumbnail URL built from the message
                // column.
                String thumb = cursor.isNull(cursor.getColumnIndex("thumb_path")) ?
                        null : cursor.getString(cursor.getColumnIndex("thumb_path"));

                // The white placeholder replaces any image left from a recycled row before the new
                // thumbnail is requested.
                imgThumbnail.setImageResource(android.R.color.white);
                ImageUtils.loadRoundedImage(TextUtils.isEmpty(thumb) ? MediaUrls.thumbUrl(message) : thumb,
                        imgThumbnail,
                        (int) imgThumbnail.getContext().getResources().getDimension(R.dimen.chat_media_round_corner_size));
                if (type.equals("VIDEO")) {
                    imgPlay.setVisibility(View.VISIBLE);
                } else {
                    imgPlay.setVisibility(View.GONE);
                }
                if (isProcessing != 1) {
                    imgThumbnail.setClickable(true);
                    progressBar.setVisibility(View.GONE);
                } else {
                    imgThumbnail.setClickable(false);
                    progressBar.setVisibility(View.VISIBLE);
                }
                // These tags are set before bindBubble moves the cursor, so the click listener
                // gets the row's own position.
                imgThumbnail.setTag(R.id.item_position, cursor.getPosition());
                imgPlay.setTag(R.id.item_position, cursor.getPosition());
                imgThumbnail.setOnClickListener(clickListener);
                imgPlay.setOnClickListener(clickListener);
                bindBubble(view, cursor);
                break;
        }

        // bindBubble moves the cursor one row back, hence the +1
        int position = cursor.getPosition() + 1;

        // Each long-clickable part gets the same listener and position tag, so the row is found
        // whichever part is pressed; parts missing from a layout are skipped by the null checks.
        // Row 5 moves to 4 inside bindBubble, giving 5 here. Row 0 fails moveToPrevious, leaving
        // the cursor at -1, which gives 0.
        View msgTextWrapper = view.findViewById(R.id.llMsgField);
        msgTextWrapper.setOnLongClickListener(longClickListener);
        msgTextWrapper.setTag(R.id.item_position, position);

        View imgThumb = view.findViewById(R.id.imgThumb);
        if (imgThumb != null) {
            imgThumb.setOnLongClickListener(longClickListener);
            imgThumb.setTag(R.id.item_position, position);
        }

        View txtMsg = view.findViewById(R.id.txtMsg);
        if (txtMsg != null) {
            txtMsg.setOnLongClickListener(longClickListener);
            txtMsg.setTag(R.id.item_position, position);
        }

        View imgContact = view.findViewById(R.id.imgContact);
        if (imgContact != null) {
            imgContact.setOnLongClickListener(longClickListener);
            imgContact.setTag(R.id.item_position, position);
        }
    }

    /**
     * Reads the user id that the contact case stored as a String tag. Long.valueOf throws if the
     * tag is not numeric. An id equal to the logged-in user's opens the own-profile screen; any
     * other id is passed as contact.id.
     */
    private static void openProfile(final Context context, final View v) {
        Intent intent = new Intent(context, ProfileActivity.class);
        long userId = Long.valueOf((String) v.getTag(R.id.user_id));

        if (userId == UserPreferences.getInstance().getUserId()) {
            intent.putExtra("my_profile", true);
        } else {
            intent.putExtra("contact.id", userId);
        }
        context.startActivity(intent);
    }

    @Override
    public final int getViewTypeCount() {
        return 6;
    }

    @Override
    public final int getItemViewType(final int position) {
        // getItem moves the adapter's cursor to that position and returns it, so getItemType reads
        // the requested row.
        Cursor cursor = (Cursor) getItem(position);
        return getItemType(cursor);
    }

    /**
     * A self value of 1 selects codes 0 to 2, and any other value selects codes 3 to 5. For
     * example, self 0 with type IMAGE gives 5. A type other than TEXT, CONTACT, IMAGE or VIDEO
     * gives -1.
     */
    private static int getItemType(Cursor cursor) {
        int authorId = cursor.getInt(cursor.getColumnIndex("self"));
        String type = cursor.getString(cursor.getColumnIndex("type"));

        if (authorId == 1) {
            switch (type) {
                case "TEXT":
                    return 0;
                case "CONTACT":
                    return 1;
                case "VIDEO":
                case "IMAGE":
                    return 2;
            }
        } else {
            switch (type) {
                case "TEXT":
                    return 3;
                case "CONTACT":
                    return 4;
                case "VIDEO":
                case "IMAGE":
                    return 5;
            }
        }

        return -1;
    }

    /**
     * Sets the date, send status, avatar, bubble drawable and mark indicator for the current row.
     * It leaves the cursor one row earlier, or before the first row, which bindView's position
     * arithmetic relies on.
     */
    private void bindBubble(final View view, final Cursor cursor) {
        ImageView img = (ImageView) view.findViewById(R.id.imgMsgAvatar);
        TextView txtDate = (TextView) view.findViewById(R.id.txtMessageDate);
        LinearLayout layoutMsg = (LinearLayout) view.findViewById(R.id.llMsgField);
        ImageView imgStatus = (ImageView) view.findViewById(R.id.imgMessageStatus);
        int isAuthor = cursor.getInt(cursor.getColumnIndex("self"));
        String date = cursor.getString(cursor.getColumnIndex("date"));
        int isSeen = cursor.getInt(cursor.getColumnIndex("seen"));
        // The date column holds epoch milliseconds as text; Long.valueOf throws if the value is
        // not numeric.
        String formatedDate = formatDate(Long.valueOf(date));

        txtDate.setText(formatedDate);

        // The status icon is set only for the user's own messages: seen 0 gives a grey check, 1 a
        // white check, and any other value hides it. Rows from the other side leave the icon as it
        // is.
        if (isAuthor == 1) {
            switch (isSeen) {
                case 0:
                    imgStatus.setImageResource(R.drawable.ic_check_grey);
                    imgStatus.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    imgStatus.setImageResource(R.drawable.ic_check_white);
                    imgStatus.setVisibility(View.VISIBLE);
                    break;
                default:
                    imgStatus.setImageResource(android.R.color.transparent);
                    imgStatus.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        // The user's own messages use the stored avatar id, and the other side's use contactId.
        ImageUtils.loadAvatar(
                MediaUrls.fileUrl(isAuthor == 1 ? UserPreferences.getInstance().getAvatarId() : contactId), img);

        // The mark is read before the cursor moves, because it belongs to the current row.
        int mark = getMarkValue(cursor);

        // Two consecutive messages from the same author get the bubble without an avatar and hide
        // the avatar image. Any other pairing, and the first row, get the with-avatar bubble and
        // show the image. A nonzero mark turns the bubble green and shows markedView. For example,
        // previous self 1, current self 1 and mark 0 give the blue right bubble without an avatar.
        if (cursor.moveToPrevious()) {
            final int lastAuthor = cursor.getInt(cursor.getColumnIndex("self"));

            if (isAuthor == 1 && lastAuthor == 1) {
                if (mark == 0) {
                    layoutMsg.setBackgroundResource(R.drawable.chat_bubble_without_avatar_blue_right);
                    markedView.setVisibility(View.INVISIBLE);
                } else {
                    layoutMsg.setBackgroundResource(R.drawable.chat_bubble_without_avatar_green_right);
                    markedView.setVisibility(View.VISIBLE);
                }

                img.setVisibility(View.INVISIBLE);
            } else if (isAuthor == 0 && lastAuthor == 0) {
                if (mark == 0) {
                    layoutMsg.setBackgroundResource(R.drawable.chat_bubble_without_avatar_grey_left);
                    markedView.setVisibility(View.INVISIBLE);
                } else {
                    layoutMsg.setBackgroundResource(R.drawable.chat_bubble_without_avatar_green_left);
                    markedView.setVisibility(View.INVISIBLE);
                    markedView.setVisibility(View.VISIBLE);
                }
                img.setVisibility(View.INVISIBLE);
            } else {
                if (isAuthor == 1) {
                    if (mark == 0) {
                        layoutMsg.setBackgroundResource(R.drawable.chat_bubble_with_avatar_blue_right);
                        markedView.setVisibility(View.INVISIBLE);
                    } else {
                        layoutMsg.setBackgroundResource(R.drawable.chat_bubble_with_avatar_green_right);
                        markedView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mark == 0) {
                        layoutMsg.setBackgroundResource(R.drawable.chat_bubble_with_avatar_grey_left);
                        markedView.setVisibility(View.INVISIBLE);
                    } else {
                        layoutMsg.setBackgroundResource(R.drawable.chat_bubble_with_avatar_green_left);
                        markedView.setVisibility(View.VISIBLE);
                    }
                }

                img.setVisibility(View.VISIBLE);
            }
        } else {
            if (isAuthor == 1) {
                if (mark == 0) {
                    layoutMsg.setBackgroundResource(R.drawable.chat_bubble_with_avatar_blue_right);
                    markedView.setVisibility(View.INVISIBLE);
                } else {
                    layoutMsg.setBackgroundResource(R.drawable.chat_bubble_with_avatar_green_right);
                    markedView.setVisibility(View.VISIBLE);
                }
            } else {
                if (mark == 0) {
                    layoutMsg.setBackgroundResource(R.drawable.chat_bubble_with_avatar_grey_left);
                    markedView.setVisibility(View.INVISIBLE);
                } else {
                    layoutMsg.setBackgroundResource(R.drawable.chat_bubble_with_avatar_green_left);
                    markedView.setVisibility(View.VISIBLE);
                }
            }

            img.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns 0 when the cursor is null or has no mark column, so queries without that column bind
     * every row as unmarked.
     */
    private static int getMarkValue(Cursor cursor) {
        int mark = 0;
        if (cursor != null && cursor.getColumnIndex("mark") >= 0) {
            mark = cursor.getInt(cursor.getColumnIndex("mark"));
        }
        return mark;
    }

    /**
     * Messages more than 86,400,000 ms (24 hours) old show dd/MM/yyyy; newer ones, and future
     * timestamps, show HH:mm. For example, a message 90,000,000 ms old shows the date. A new
     * formatter is built on each call with the default locale and time zone.
     */
    private static String formatDate(final long timestamp) {
        SimpleDateFormat sdf;

        if ((System.currentTimeMillis() - timestamp) > 1000 * 60 * 60 * 24) {
            sdf = new SimpleDateFormat("dd/MM/yyyy");
        } else {
            sdf = new SimpleDateFormat("HH:mm");
        }

        return sdf.format(new Date(timestamp));
    }
}
