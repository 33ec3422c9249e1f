/*
 * Static chat operations over the conversation and contact tables of the content provider, the
 * chat socket and the local clip store. The send paths reset seen state, insert outgoing
 * conversation rows and refresh the contact's last-message preview. sendClips also sends a
 * FILEFROMCLIP request over the socket and stores it in request_message. sendClipMessage stores
 * rows without a request, which MessageRetryQueue.resendFailed hands to the file sender service.
 * deleteMessageRow removes a row, tells the peer when the message was ours and repairs the contact
 * preview. Incoming handling updates unread counts, fetches contact profiles over the network and
 * posts one replaceable notification.
 */
package com.velralio.chat.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;

import com.velralio.R;
import com.velralio.app.App;
import com.velralio.app.common.MediaUtils;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiErrorHandler;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.AppUtils;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.db.ClipsEnum;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.movies.data.models.Clip;
import com.velralio.profile.data.models.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public final class MessageHelper {

    /**
     * Deletes the conversation row at the cursor's current position. size is treated as the row
     * count of the adapter's cursor and decides whether that row is the only one or the last one.
     */
    public static void deleteMessageRow(Context context, CursorAdapter adapter, Cursor cursor, int size, Long contactId) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int self = cursor.getInt(cursor.getColumnIndex("self"));
        int sendTo =  cursor.getInt(cursor.getColumnIndex("send_to"));
        String media_path = cursor.getString(cursor.getColumnIndex("message"));
        String messageId = cursor.getString(cursor.getColumnIndex("message_id"));

        // Only messages we sent (self = 1) ask the recipient to delete them, keyed by the
        // message's tracking id.
        if (self == 1) {
            JSONObject json = new JSONObject();

            try {
                json.put("to", sendTo);
                json.put("type", "DELETE");
                json.put("tracking", messageId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String request = json.toString();

            // Rows without a tracking id are removed locally only, and so are rows holding the
            // literal text "null".
            if (!TextUtils.isEmpty(messageId) && !messageId.equals("null")) {
                ChatSocketManager.getInstance().send(request);
            }
        }
        ContentValues values = null;
        if (size <= 1) { //delete last msg. Update contact msg fields
            values = new ContentValues();
            values.put("last_message_date", 0);
            values.put("last_message", "");
        } else {
            if (cursor.getPosition() == size - 1) { //it is last msg. Update contact msg fields
                Cursor c = adapter.getCursor();
                // The preview moves to the row just before the deleted one. For example, with size
                // 5, deleting position 4 reads position 3. Deleting any earlier row leaves values
                // null, and the contact is not touched.
                if (c.moveToPosition(size - 2)) {
                    values = buildLastMessageValues(c);
                }
            }
        }
        if (values != null) {
            context.getContentResolver().update(DbContract.Contact.CONTENT_URI, values, "contact_id = ?", new String[]{String.valueOf(contactId)});
        }
        context.getContentResolver().delete(DbContract.Conversation.CONTENT_URI, "_id = ?",
                new String[]{String.valueOf(id)});

        String messageType = cursor.getString(cursor.getColumnIndex("type"));

        // Media cleanup covers IMAGE rows always and VIDEO rows only when the message column is
        // non-empty. For clip rows that column holds the clip id (see sendClips). With a tracking
        // id, the store entry is removed by tracking id, with the column parsed as a long.
        // Otherwise it is removed by row id.
        if (messageType.equalsIgnoreCase("IMAGE") ||
                (messageType.equalsIgnoreCase("VIDEO") && !TextUtils.isEmpty(media_path))) {
            if (!TextUtils.isEmpty(messageId)) {
                LocalContentStore.getInstance(context).deleteChatMessage(messageId, Long.valueOf(media_path));
            } else {
                LocalContentStore.getInstance(context).deleteChatMessageById(id);
            }
        }
    }

    /**
     * Builds the contact preview from a row. IMAGE, VIDEO and CONTACT get fixed labels, TEXT uses
     * the message text, and any other type gives an empty string. The date is copied as stored, so
     * a VIDEO row yields last_message "Video" with that row's date.
     */
    private static ContentValues buildLastMessageValues(Cursor c) {
        ContentValues values = new ContentValues();
        String lastMessage = "";
        switch (c.getString(c.getColumnIndex("type"))) {
            case "IMAGE":
                lastMessage = "Image";
                break;
            case "VIDEO":
                lastMessage = "Video";
                break;
            case "CONTACT":
                lastMessage = "ContactContainer";
                break;
            case "TEXT":
                lastMessage = c.getString(c.getColumnIndex("message"));
                break;
            default:
                break;
        }
        values.put("last_message_date", c.getString(c.getColumnIndex("date")));
        values.put("last_message", lastMessage);
        return values;
    }

    /**
     * Sets seen to -1 on every row sent to the contact whose seen is above -1. Rows already at -1
     * are left alone, so repeated calls change nothing more.
     */
    public static void resetSeenState(Context context, Long contactId) {
        ContentValues values = new ContentValues();
        values.put("seen", -1);

        String selection = "send_to = ? AND seen > ?";

        context.getContentResolver().update(DbContract.Conversation.CONTENT_URI,
                values,
                selection,
                new String[]{String.valueOf(contactId), "-1"});
    }

    /**
     * Stamps the preview with the current time rather than with any message's own date.
     */
    public static void updateLastMessage(Context context, long contactId, String lastMessage) {
        ContentValues values = new ContentValues();
        values.put("last_message_date", System.currentTimeMillis());
        values.put("last_message", lastMessage);

        context.getContentResolver().update(DbContract.Contact.CONTENT_URI,
                values,
                "contact_id = ?",
                new String[]{String.valueOf(contactId)});

    }

    /**
     * Returns the id of the new conversation row. A video's duration is read from the file; any
     * other type gets a fixed 1000.
     */
    public static long sendClipMessage(Context context, String mediaType, String filePath, Long contactId, boolean autoDelete) {
        resetSeenState(context, contactId);
        int duration = mediaType.equals("VIDEO") ? AppUtils.getVideoDuration(filePath) : 1000;

        Clip clip = new Clip();
        clip.setDuration(duration);
        clip.setAutoDelete(autoDelete);
        clip.setType(mediaType);
        clip.setMediaPath(filePath);
        if (mediaType.equals("VIDEO")) {
            // The thumbnail file is named from the current time in milliseconds. Non-video clips
            // reuse the media file itself as their thumbnail.
            String thumbPath = MediaPaths.getMediaPath("THUMB", String.valueOf(System.currentTimeMillis()));
            MediaUtils.saveVideoThumbnail(filePath, thumbPath);
            clip.setMediaThumb(thumbPath);
        } else {
            clip.setMediaThumb(filePath);
        }

        return saveClipMessage(context, contactId, clip);
    }

    /**
     * For each clip, in this order: a fresh UUID tracking id, a stored outgoing row carrying the
     * request, a link from tracking id to clip id, the socket send and a preview update. The
     * contact therefore ends up showing the last clip's label. The request carries the autoDelete
     * argument, while the row takes the clip's own flag.
     */
    public static void sendClips(Context context, ArrayList<Clip> clips, Long contactId, boolean autoDelete) {
        resetSeenState(context, contactId);

        for (Clip clip : clips) {
            JSONObject json = new JSONObject();
            try {
                String trackingId = UUID.randomUUID().toString();
                long currentTime = System.currentTimeMillis();
                json.put("to", contactId);
                json.put("clipId", clip.getId());
                json.put("tracking", trackingId);
                json.put("time", currentTime);
                json.put("type", "FILEFROMCLIP");
                json.put("autoDelete", autoDelete);

                // Store the outgoing message row together with its request for later retries
                LocalContentStore store = LocalContentStore.getInstance(context);
                // request_message is the column that MessageRetryQueue.resendFailed reads back for
                // the rows it schedules.
                String request = json.toString();
                ContentValues values = new ContentValues();
                values.put("received_from", UserPreferences.getInstance().getUserId());
                values.put("send_to", contactId);
                values.put("self", 1);
                values.put("media_path", clip.getMediaPath());
                values.put("media_is_processed", 2);
                values.put("message", clip.getId());
                values.put("message_id", trackingId);
                values.put("thumb_path", clip.getMediaThumb());
                values.put("auto_delete", clip.getAutoDelete() ? 1 : 0);
                values.put("seen", 0);
                values.put("type", clip.getType());
                values.put("date", currentTime);
                values.put("sent_failed", 0);
                values.put("request_message", request);
                store.context.getContentResolver().insert(DbContract.Conversation.CONTENT_URI, values);
                LocalContentStore.getInstance(context).insertChatMessage(trackingId, clip.getId());

                ChatSocketManager.getInstance().send(json.toString());

                updateLastMessage(context, contactId, clip.getType().equals("VIDEO") ? "Video" : "Image");
            } catch (JSONException e) {
                // A JSON failure skips the rest of this clip, so no row is stored and nothing is
                // sent for it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts the conversation row first because its id is the reference saved with the clip
     * record, and that id is also returned. size is the file length in bytes, which File.length
     * reports as 0 when the file does not exist.
     */
    private static long saveClipMessage(Context context, long contactId, Clip clip) {
        long messageId = insertClipRow(context, contactId, clip);

        ContentValues values = new ContentValues();
        values.put("user_id", UserPreferences.getInstance().getUserId());
        values.put("username", UserPreferences.getInstance().getDisplayName());
        values.put("size", new File(clip.getMediaPath()).length());
        values.put("auto_delete", clip.getAutoDelete() ? 1 : 0);
        values.put("created_date", System.currentTimeMillis());
        values.put("duration", clip.getDuration());
        values.put("clip_type", clip.getType());
        values.put("clip_dependence", ClipsEnum.CHAT.flag);
        values.put("media_path", clip.getMediaPath());
        values.put("media_thumb", clip.getMediaThumb());

        LocalContentStore.getInstance(context).saveClipWithRef(context, values, messageId);

        return messageId;
    }

    /**
     * Here auto_delete is always 0 whatever the clip says, and temp_message holds the duration. No
     * message_id or request_message is set. resendFailed therefore treats such IMAGE/VIDEO rows as
     * files for ConsumerFileSenderService.
     */
    private static long insertClipRow(Context context, long contactId, Clip clip) {

        ContentValues values = new ContentValues();
        values.put("self", 1);
        values.put("received_from", UserPreferences.getInstance().getUserId());
        values.put("send_to", contactId);
        values.put("media_path", clip.getMediaPath());
        values.put("thumb_path", clip.getMediaThumb());
        values.put("media_is_processed", 2);
        values.put("auto_delete", 0);
        values.put("seen", 0);
        values.put("type", clip.getType());
        values.put("date", System.currentTimeMillis());
        values.put("sent_failed", 0);
        values.put("temp_message", clip.getDuration());

        Uri messageUri = context.getContentResolver().insert(DbContract.Conversation.CONTENT_URI, values);

        // The row id is the last path segment of the URI returned by insert.
        return ContentUris.parseId(messageUri);
    }

    public static void showMessageNotification(Context context, Long contactId, String messageType, long fromId, String message) {
        // fromId is a primitive, so contactId is unboxed and compared by value, not by reference.
        // The null check short-circuits first, so unboxing never sees null. No notification is
        // shown when the two ids are equal.
        if (contactId == null || contactId != fromId) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Cursor cursor = context.getContentResolver().query(DbContract.Contact.CONTENT_URI,
                    null,
                    "contact_id = ?",
                    new String[]{String.valueOf(fromId)}, null);

            String fromName = "";
            // A sender without a contact row leaves fromName empty.
            if (cursor != null && cursor.moveToFirst()) {
                fromName = cursor.getString(cursor.getColumnIndex("display_name"));
            }
            if (cursor != null) {
                cursor.close();
            }

            String sntTimer = "tx_msg";
            String ticker;
            // sntTimer becomes the fcm.type extra: cn_msg for contacts, md_msg for media and
            // tx_msg otherwise. In the default case the ticker shows messageType, not message. For
            // example, sender "Sam" with type "Hi" gives "Sam : Hi".
            switch (messageType) {
                case "ContactContainer":
                    sntTimer = "cn_msg";
                    ticker = fromName + " " + context.getString(R.string.cn_msg) + ": " + message;
                    break;
                case "Image":
                case "Video":
                    sntTimer = "md_msg";
                    ticker = fromName + ": " + context.getString(R.string.md_msg);
                    break;
                default:
                    ticker = fromName + " : " + messageType;
                    break;
            }
            Intent intent = new Intent(context, LandingActivity.class);
            // Tapping the notification starts LandingActivity in a fresh task, carrying the
            // sender's id and name.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("contact.id", fromId);
            intent.putExtra("contact.name", fromName);
            intent.putExtra("fcm.type", sntTimer);


            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so a tap opens the latest sender.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Below API 21 the launcher icon serves as the small icon; from 21 on, a dedicated
            // drawable is used.
            int smallIcon = (Build.VERSION.SDK_INT < 21) ? R.mipmap.ic_launcher : R.drawable.ic_notification;
            int appColor = ContextCompat.getColor(context, R.color.app_color);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setColor(appColor)
                    .setSmallIcon(smallIcon)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(App.getAppContext().getResources().getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setTicker(ticker)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(ticker))
                    .setContentText(ticker);

            mBuilder.setContentIntent(pendingIntent);

            Notification notification = mBuilder.build();

            // A fixed id makes each new chat notification replace the previous one instead of
            // stacking.
            int chatId = 198265;
            notificationManager.notify(chatId, notification);
        }
    }

    /**
     * Blocking: execute() runs the request on the calling thread, so this must not be called on
     * the main thread. Returns true only when the profile was fetched and stored. It returns false
     * without network, on an error response (after ApiErrorHandler) or on an IOException.
     */
    public static boolean fetchContactDetails(Context context, long contactId) {
        if (!NetworkUtils.isNetworkAvailable(context))
            return false;
        try {
            Response<User> response = ApiServiceProvider.createProfileApiService().getUserDetailsOld(contactId).execute();
            if (response.isSuccessful()) {
                User contact = response.body();
                ContentValues values = new ContentValues();

                values.put("contact_id", contactId);
                values.put("display_name", contact.getDisplayName());
                values.put("user_name", contact.getName());

                // The phone is written only when present, so an empty phone never overwrites a
                // stored one.
                if (!TextUtils.isEmpty(contact.getPhone())) {
                    values.put("phone", contact.getPhone());
                }

                values.put("reg_date", contact.getRegDate());
                values.put("avatar", contact.getAvatar());

                Cursor cursor = context.getContentResolver().query(DbContract.Contact.CONTENT_URI,
                        null,
                        "contact_id = ?",
                        new String[]{String.valueOf(contactId)}, null);

                // Upsert: an existing row is updated in place and keeps its is_friend value. A new
                // row is inserted with is_friend 0.
                if (cursor != null && cursor.moveToFirst()) {
                    context.getContentResolver().update(
                            DbContract.Contact.CONTENT_URI,
                            values,
                            "contact_id = ?",
                            new String[]{String.valueOf(contactId)});
                    cursor.close();
                } else {
                    values.put("is_friend", 0);
                    context.getContentResolver().insert(DbContract.Contact.CONTENT_URI, values);
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return true;
            } else {
                ApiErrorHandler.handleError(context, response);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Increments unread_messages by one and sets the preview to message at the current time; for
     * example, 3 becomes 4. Nothing changes when the contact has no row.
     */
    static void incrementUnread(Context context, long contactId, String message) {
        Cursor cursor = context.getContentResolver().query(DbContract.Contact.CONTENT_URI, null, "contact_id = ?", new String[]{String.valueOf(contactId)}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int unread = cursor.getInt(cursor.getColumnIndex("unread_messages"));
            ContentValues values = new ContentValues();
            values.put("last_message_date", System.currentTimeMillis());
            values.put("last_message", message);
            values.put("unread_messages", ++unread);

            context.getContentResolver().update(
                    DbContract.Contact.CONTENT_URI,
                    values,
                    "contact_id = ?",
                    new String[]{String.valueOf(contactId)});
        }
        if (cursor != null) {
            cursor.close();
        }
    }

}
