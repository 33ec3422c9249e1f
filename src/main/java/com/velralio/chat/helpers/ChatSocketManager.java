/*
 * Keeps one process-wide WebSocket connection to the chat server and turns each incoming JSON
 * frame into local database changes, bus events, toasts or notifications. connect opens the socket
 * through OkHttp with the stored credentials, and OkHttp's onOpen, onFailure and onClosed
 * callbacks set or clear the socket and the connecting flag, with onOpen running the listener last
 * given to connect. send writes a frame only while the socket is open, first handing trackable
 * outgoing messages to MessageRetryQueue; otherwise it starts a reconnect and returns false.
 * onMessage acknowledges most frames with a GOT message, then dispatches on "type" to write
 * Conversation and Clip rows. setCurrentUserId supplies the user id passed to every notification.
 */
package com.velralio.chat.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velralio.R;
import com.velralio.app.App;
import com.velralio.app.BusProvider;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.network.OkHttpClientFactory;
import com.velralio.app.utils.MediaUrls;
import com.velralio.app.utils.UiHelper;
import com.velralio.chat.event.ChatStatusEvent;
import com.velralio.db.ClipsEnum;
import com.velralio.db.DbContract;
import com.velralio.db.FlagUtils;
import com.velralio.db.LocalContentStore;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatSocketManager extends WebSocketListener {

    /**
     * Created eagerly at class load; with the private constructor, getInstance always returns this
     * same object.
     */
    private static ChatSocketManager instance = new ChatSocketManager();

    /**
     * Non-null only from onOpen until failure or close; connect and send test it to decide whether
     * a connection exists.
     */
    private WebSocket webSocket;
    /**
     * The application context is read once, so database and toast calls made through it are not
     * tied to any activity.
     */
    private Context context = App.getAppContext();
    /**
     * Holds the listener from the latest connect call; send reuses it when it has to reconnect.
     */
    private ConnectionOpenListener openListener;
    /**
     * Volatile because OkHttp's callbacks clear it on their own threads while connect reads it
     * under the lock; it stops a second socket from being opened while a handshake is still
     * pending.
     */
    private volatile boolean connecting;
    /**
     * Static and null until setCurrentUserId runs; it is passed to every message notification.
     */
    private static Long currentUserId;

    private ChatSocketManager() {
    }

    public static ChatSocketManager getInstance() {
        return instance;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        this.webSocket = webSocket;
        connecting = false;
        // Runs on OkHttp's callback thread, not the main thread.
        if (openListener != null)
            openListener.onOpen();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // Failure and close both drop the socket, so the next send or connect starts a new
        // handshake.
        this.webSocket = null;
        connecting = false;
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        this.webSocket = null;
        connecting = false;
    }

    /**
     * Synchronized so two callers can't both pass the checks below and open two sockets.
     */
    public synchronized void connect(ConnectionOpenListener openListener) {
        this.openListener = openListener;

        // The listener is stored before this check, so when a handshake is already pending, onOpen
        // later runs this newest listener rather than an earlier caller's.
        if (!NetworkUtils.isConnected(context) || webSocket != null || connecting) {
            // an open socket gets no second onOpen, so the caller's request goes out now
            if (webSocket != null && openListener != null)
                openListener.onOpen();
            return;
        }

        OkHttpClient httpClient = OkHttpClientFactory.createClient(null);
        String chatApi = UserPreferences.getInstance().getPrefs().getString("chatApi", "wss://chat.service.example/chat");
        // The server URL is the stored chatApi value followed by the stored user name and password
        // as path segments and a v=2 query parameter.
        String url = chatApi + "/" + UserPreferences.getInstance().getUserName() + "/" + UserPreferences.getInstance().getPassword() + "?v=2";
        Request request = new Request.Builder().url(url).build();
        // Set before newWebSocket so that a callback arriving early on OkHttp's thread can't be
        // overwritten by a later true, which would leave connect refusing every later attempt.
        connecting = true;
        httpClient.newWebSocket(request, this);
    }

    public synchronized void disconnect() {
        // Sends a normal close with code 1000; the field is cleared only when onClosed arrives.
        if (webSocket != null)
            webSocket.close(1000, null);
    }

    public static void setCurrentUserId(Long currentUserId) {
        ChatSocketManager.currentUserId = currentUserId;
    }

    /**
     * Returns true when a socket existed and the frame was handed to it; with no socket nothing is
     * stored or sent, and false tells the caller to try again after reconnecting.
     */
    public boolean send(String message) {
        if (webSocket != null) {
            // Saved before sending, so a copy is held for retry even if the write is lost.
            saveTrackedMessage(message);
            webSocket.send(message);
            return true;
        } else {
            connect(openListener);
            return false;
        }
    }

    /**
     * Only outgoing messages that have both "type" and "tracking", are not status or receipt types
     * and carry a real tracking id reach the retry queue. For example,
     * {"type":"TEXT","tracking":"a1"} is scheduled under "a1", while
     * {"type":"GOT","tracking":"a1"} returns at the type check.
     */
    private static void saveTrackedMessage(String message) {
        if (message == null)
            return;

        try {
            JSONObject object = new JSONObject(message);
            if (!object.has("type") || !object.has("tracking"))
                return;

            String type = object.getString("type");
            if (type.equals("STATUS") ||
                    type.equals("GOT") ||
                    type.equals("CHECKDELIVEREDSTATUS") ||
                    type.equals("DELIVERED"))
                return;

            String tracking = object.getString("tracking");
            // A JSON null tracking value comes back from getString as the text "null", so it is
            // skipped like an empty one.
            if (TextUtils.isEmpty(tracking) || tracking.equals("null"))
                return;
            MessageRetryQueue.getInstance().scheduleRetry(tracking, message);

        } catch (JSONException e) {
            // Unparsable text is not scheduled, but send still writes it to the socket.
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // A frame whose whole text is "x", in any case, is dropped without parsing or
        // acknowledgement.
        if (text.equalsIgnoreCase("x"))
            return;

        try {
            JSONObject json = new JSONObject(text);
            String msgType = json.getString("type");
            // opt is null only when the key is missing. When fetchContactDetails returns false,
            // the frame is dropped before any acknowledgement, so the sender gets no GOT for it.
            if (json.opt("from") != null) {
                long contactId = json.getLong("from");
                if (!MessageHelper.fetchContactDetails(context, contactId))
                    return;
            }
            // Every other type, unknown ones included, is acknowledged by echoing its tracking id;
            // a frame without "tracking" throws here and nothing below runs.
            if (!msgType.equals("STATUS") &&
                    !msgType.equals("CHECKDELIVEREDSTATUS") &&
                    !msgType.equals("DELIVERED")) {

                JSONObject messageAckObj = new JSONObject();
                messageAckObj.put("type", "GOT");
                messageAckObj.put("tracking", json.getString("tracking"));

                // GOT is excluded by saveTrackedMessage, so acknowledgements never enter the retry
                // queue; if the socket is gone, the acknowledgement is lost and a reconnect
                // starts.
                send(messageAckObj.toString());
            }

            switch (msgType) {

            case "STATUS":
                boolean chatStatus = json.getBoolean("online");
                // The server sends this setting as an integer, where only 1 means true.
                boolean receiveChatFromAll = (json.getInt("receiveChatFromAll") == 1);
                BusProvider.getInstance().post(new ChatStatusEvent(chatStatus, receiveChatFromAll));
                break;

            case "SIGN_UP":
                String name = json.getString("name");
                // Toasts must be shown on the main thread, while this callback runs on OkHttp's
                // thread.
                new Handler(Looper.getMainLooper()).post(() -> UiHelper.showToast(context, name + " " + context.getString(R.string.alert_message_user_registered)));
                break;

            case "TEXT": {
                long fromId = json.getLong("from");
                long time = json.getLong("time");
                String tracking = json.getString("tracking");
                String messageBody = json.getString("text");

                MessageHelper.incrementUnread(context, fromId, messageBody);
                ContentValues values = new ContentValues();
                values.put("received_from", fromId);
                values.put("send_to", UserPreferences.getInstance().getUserId());
                values.put("message", messageBody);
                values.put("message_id", tracking);
                values.put("type", msgType);
                values.put("self", 0);
                values.put("date", time);

                // Looking the row up by tracking id makes a redelivered frame rewrite its existing
                // row instead of adding a duplicate.
                Cursor cursor = context.getContentResolver().query(
                        DbContract.Conversation.CONTENT_URI,
                        null,
                        "message_id = ?",
                        new String[]{tracking},
                        null);

                if (cursor != null && cursor.moveToFirst()) {
                    context.getContentResolver().update(DbContract.Conversation.CONTENT_URI, values,
                            "message_id = ?", new String[]{tracking});
                } else {
                    context.getContentResolver().insert(DbContract.Conversation.CONTENT_URI, values);
                }
                if (cursor != null)
                    cursor.close();

                MessageHelper.showMessageNotification(context, currentUserId, messageBody, fromId, "");
                break;
            }

            // A shared contact keeps its user id in "message" and its name in "temp_message", and
            // "ContactContainer" stands in for the preview text in the unread count and the
            // notification.
            case "CONTACT": {
                long fromId = json.getLong("from");
                long time = json.getLong("time");
                String tracking = json.getString("tracking");
                long userId = json.getLong("contact");
                String userName = json.getString("name");

                MessageHelper.incrementUnread(context, fromId, "ContactContainer");

                ContentValues values = new ContentValues();
                values.put("received_from", fromId);
                values.put("send_to", UserPreferences.getInstance().getUserId());
                values.put("message", userId);
                values.put("temp_message", userName);
                values.put("message_id", tracking);
                values.put("type", msgType);
                values.put("self", 0);
                values.put("date", time);

                Cursor cursor = context.getContentResolver().query(
                        DbContract.Conversation.CONTENT_URI,
                        null,
                        "message_id = ?",
                        new String[]{tracking},
                        null);

                if (cursor != null && cursor.moveToFirst()) {
                    context.getContentResolver().update(DbContract.Conversation.CONTENT_URI, values,
                            "message_id = ?", new String[]{tracking});
                } else {
                    context.getContentResolver().insert(DbContract.Conversation.CONTENT_URI, values);
                }
                if (cursor != null)
                    cursor.close();

                MessageHelper.showMessageNotification(context, currentUserId, "ContactContainer", fromId, userName);
                break;
            }

            case "SEEN": {
                String tracking = json.getString("tracking");
                ContentValues values = new ContentValues();
                values.put("seen", 1);

                // A tracking id with no matching row updates nothing.
                context.getContentResolver().update(DbContract.Conversation.CONTENT_URI, values,
                        "message_id = ?",
                        new String[]{tracking});
                break;
            }

            case "DELETE": {
                String tracking = json.getString("tracking");
                context.getContentResolver().delete(DbContract.Conversation.CONTENT_URI,
                        "message_id = ?",
                        new String[]{tracking});
                break;
            }

            case "FILE": {
                long fromId = json.getLong("from");
                long time = json.getLong("time");
                String tracking = json.getString("tracking");
                String fileType = json.getString("fileType");
                int duration = json.getInt("duration");
                long fileId = json.getLong("file");
                boolean autoDelete = json.getBoolean("autoDelete");

                // Skip clips that are already stored for chat
                Cursor cursor = context.getContentResolver().query(
                        DbContract.Clip.CONTENT_URI,
                        new String[]{"clip_dependence"},
                        "clip_id = ?",
                        new String[]{String.valueOf(fileId)},
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int clip_dependence = cursor.getInt(cursor.getColumnIndex("clip_dependence"));
                        // Returns rather than breaks, so a clip already flagged for chat gets no
                        // notification, unread count or conversation row; the GOT acknowledgement
                        // has already been sent.
                        if (FlagUtils.containsFlags(ClipsEnum.CHAT.flag, clip_dependence)) {
                            cursor.close();
                            return;
                        }
                    }
                    cursor.close();
                }

                // The preview says "Image" when fileType is IMAGE in any case and "Video" for
                // every other file type.
                MessageHelper.showMessageNotification(context, currentUserId, fileType.equalsIgnoreCase("IMAGE") ? "Image" : "Video", fromId, "");

                MessageHelper.incrementUnread(context, fromId, fileType.equalsIgnoreCase("IMAGE") ? "Image" : "Video");

                String filePath = MediaUrls.fileUrl(fileId);
                String thumbnailPath = MediaUrls.thumb200Url(fileId);

                ContentValues values = new ContentValues();
                values.put("received_from", fromId);
                values.put("send_to", UserPreferences.getInstance().getUserId());
                values.put("message", fileId);
                values.put("temp_message", duration);
                values.put("message_id", tracking);
                values.put("type", fileType);
                values.put("auto_delete", autoDelete ? 1 : 0);
                values.put("self", 0);
                values.put("date", time);
                values.put("thumb_path", thumbnailPath);
                values.put("media_path", filePath);
                context.getContentResolver().insert(DbContract.Conversation.CONTENT_URI, values);

                // Get sender name from Contact2 if exists
                String user = "";
                cursor = context.getContentResolver().query(
                        DbContract.Contact.CONTENT_URI,
                        new String[]{"user_name", "display_name"},
                        "contact_id = ?",
                        new String[]{String.valueOf(fromId)},
                        null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        user = cursor.getString(cursor.getColumnIndex("display_name"));
                        // Falls back to user_name when display_name is empty, and stays "" when
                        // the sender has no contact row.
                        if (TextUtils.isEmpty(user))
                            user = cursor.getString(cursor.getColumnIndex("user_name"));
                    }
                    cursor.close();
                }

                // Store the media metadata into local store
                ContentValues clip2 = new ContentValues();
                clip2.put("user_id", fromId);
                clip2.put("username", user);
                clip2.put("size", 0);
                clip2.put("auto_delete", autoDelete ? 1 : 0);
                clip2.put("created_date", time);
                // A zero duration becomes 5000 in the clip metadata only; the conversation row
                // keeps the raw value in temp_message.
                clip2.put("duration", duration == 0 ? 5000 : duration);
                clip2.put("clip_id", fileId);
                clip2.put("clip_type", fileType);
                clip2.put("clip_dependence", ClipsEnum.CHAT.flag);
                clip2.put("media_thumb", thumbnailPath);

                // Merge the dependence flags into an existing clip, otherwise insert a new one
                LocalContentStore store = LocalContentStore.getInstance(context);
                long clipId = clip2.getAsLong("clip_id");
                int dependence = clip2.getAsInteger("clip_dependence");
                Cursor existingClip = store.context.getContentResolver().query(
                        DbContract.Clip.CONTENT_URI,
                        null,
                        "clip_id = ?",
                        new String[]{String.valueOf(clipId)},
                        null);
                if (existingClip != null && existingClip.moveToFirst()) {
                    int storedDependence = existingClip.getInt(existingClip.getColumnIndex("clip_dependence"));
                    // When the check fails, the row is rewritten with the bitwise OR of both flag
                    // sets, keeping flags stored for other uses beside the chat flag; when it
                    // passes, the stored clip is left unchanged.
                    if (!FlagUtils.containsFlags(dependence, storedDependence)) {
                        clip2.put("clip_dependence", dependence | storedDependence);
                        store.updateClipByClipId(clipId, clip2);
                    }
                    existingClip.close();
                } else {
                    if (existingClip != null)
                        existingClip.close();
                    store.insertClip(clip2);
                }
                // Links the message's tracking id to the file id in the local store.
                LocalContentStore.getInstance(context).insertChatMessage(tracking, fileId);

                break;
            }

            case "DELIVERED": {
                String tracking = json.getString("tracking");
                int status = json.getInt("status");
                // Status 1 marks the message as failed and stops its retries; any other status
                // resends the copy still held by the retry queue.
                if (status == 1) {
                    ContentValues values = new ContentValues();
                    values.put("sent_failed", 1);

                    context.getContentResolver().update(DbContract.Conversation.CONTENT_URI, values,
                            "message_id = ?", new String[]{tracking});

                    MessageRetryQueue.getInstance().cancelRetry(tracking);
                } else {

                    MessageRetryQueue queue = MessageRetryQueue.getInstance();
                    // Without a pending copy, the empty string leaves nothing to resend; a resend
                    // goes through send, which schedules the retry again.
                    String resend = queue.pendingMessages.containsKey(tracking) ? queue.pendingMessages.get(tracking) : "";
                    if (!TextUtils.isEmpty(resend))
                        send(resend);
                }
                break;
            }

            // Unknown types have already been acknowledged above and are otherwise ignored.
            default:
                break;

            }

        } catch (JSONException e) {
            // A parse error or missing key stops the rest of this frame, but acknowledgements and
            // database writes already made are kept.
            e.printStackTrace();
        }
    }

    /**
     * Called once the socket is open, either from onOpen or straight from connect when a socket
     * already exists.
     */
    public interface ConnectionOpenListener {
        void onOpen();
    }
}
