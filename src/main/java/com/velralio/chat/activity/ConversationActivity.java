/*
 * Shows one chat with a contact as a list of Conversation rows: messages the contact sent, plus
 * messages the current user sent to that contact. Loader 2 keeps the list cursor current. Each
 * time it delivers, the newest message from the contact is acknowledged and a SEEN frame is sent
 * over ChatSocketManager. Outgoing text and contact messages are first saved as local rows holding
 * their JSON request, then pushed to the socket; media comes back from the camera, recorder,
 * editor and pickers through onActivityResult request codes. onStart connects the socket, onResume
 * and onPause register with the bus and set the open conversation, and onDestroy disconnects
 * unless failed messages still wait in MessageRetryQueue.
 */
package com.velralio.chat.activity;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.squareup.otto.Subscribe;
import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.App;
import com.velralio.app.BusProvider;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.common.MediaUtils;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.common.VideoProcessor;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.network.ImageRequestManager;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.FilePathResolver;
import com.velralio.app.utils.UiHelper;
import com.velralio.chat.adapters.MessagesAdapter;
import com.velralio.chat.event.ChatStatusEvent;
import com.velralio.chat.helpers.ChatSocketManager;
import com.velralio.chat.helpers.DisplayScale;
import com.velralio.chat.helpers.MessageHelper;
import com.velralio.chat.helpers.MessageRetryQueue;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.clipeditor.activities.ClipEditorActivity;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.contacts.activities.SendToActivity;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.media.activities.AttachMediaActivity;
import com.velralio.media.activities.ImagePreviewActivity;
import com.velralio.media.activities.MediaViewerActivity;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.movies.data.models.Clip;
import com.velralio.profile.activities.ProfileActivity;
import com.velralio.profile.adapters.SpinnerHeaderAdapter;
import com.velralio.profile.data.models.User;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own loader callback for the message cursor, as the click, long-click and touch
 * listener for the input bar and message rows, and as the emoji grid's listener for input and
 * backspace.
 */
public class ConversationActivity extends ToolbarActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener {

    /**
     * Built again on each tap of the attach icon and kept here so onAttachItemClick and
     * setupToolbar can dismiss or cancel it later; it stays null until the first tap.
     */
    private AlertDialog attachDialog;
    /**
     * A MessagesAdapter whose cursor is replaced by loader 2; message rows are read back from it
     * by the position stored in each view's item_position tag.
     */
    private CursorAdapter adapter;
    /**
     * Starts empty, so the title is an empty string when the intent has no "contact.name" extra.
     */
    private String contactName = "";
    /**
     * Boxed so it can stay null when the intent's "contact.id" extra is missing or -1; in every
     * query here it becomes a selection argument through String.valueOf.
     */
    private Long contactId;
    /**
     * Starts false for each new activity and is flipped by the toolbar menu; the value is written
     * to preferences but only read from this field, and it is passed along when clips are sent.
     */
    private boolean autoDelete;
    /**
     * The avatar column of this contact's Contact row, or -1 when no row is found; it is handed to
     * MessagesAdapter once in onCreate.
     */
    private long avatarId = -1;
    private LinearLayout emojiconsField;
    private EditText messageInput;
    private ImageView photoCaptureImage;
    private ImageView videoCaptureImage;
    private ImageView smileImage;
    private LinearLayout mediaField;
    /**
     * Set by onClick when the capture buttons are shown and cleared by hideMediaField, so the same
     * tap target can toggle the field.
     */
    private boolean mediaFieldShown = false;
    /**
     * smileView, attachView and sendView are the containers whose background selectItem swaps
     * between pressed and normal colours.
     */
    private View smileView;
    private View attachView;
    private View sendView;

    /**
     * Handles only loader 2. changeCursor swaps in the fresh cursor and closes the old one. A
     * separate query then takes the last row received from the contact, in the provider's default
     * order, and if that single row is not yet acknowledged it is marked so and reported as seen.
     * Earlier unacknowledged rows are not looked at.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 2) {
            adapter.changeCursor(data);

            // This cursor is separate from the adapter's cursor and is closed at the end of the
            // block; the adapter keeps the loader's cursor.
            Cursor cursor = getContentResolver().query(DbContract.Conversation.CONTENT_URI, null, "received_from = ?", new String[]{String.valueOf(contactId)}, null);

            // Acknowledge the last received message and report it as seen
            if (cursor.moveToLast()) {
                // Example: the last received row has acknowledge 0 and message_id "m1", so the row
                // is updated to 1 and the socket gets
                // {"to":<contactId>,"type":"SEEN","tracking":"m1"}. On the next load the value 1
                // stops a second SEEN.
                if (cursor.getInt(cursor.getColumnIndex("acknowledge")) != 1) {
                    String messageId = cursor.getString(cursor.getColumnIndex("message_id"));

                    final ContentValues values = new ContentValues();
                    values.put("acknowledge", 1);
                    getContentResolver().update(DbContract.Conversation.CONTENT_URI, values, "message_id = ?", new String[]{messageId});

                    long receiverId = contactId;
                    JSONObject seenData = new JSONObject();
                    try {
                        seenData.put("to", receiverId);
                        seenData.put("type", "SEEN");
                        seenData.put("tracking", messageId);
                        String output = seenData.toString();
                        ChatSocketManager.getInstance().send(output);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Closed on every path, including when the query finds no rows at all.
            cursor.close();
        }
    }

    /**
     * Passed to FilePathResolver.resolvePath when a gallery pick returns (request 300); it
     * receives the resolved local path and the picked Uri.
     */
    private final FilePathResolver.PathCallback galleryCallback = this::handleGalleryMedia;

    /**
     * Called once the gallery Uri has been resolved to a file path. It hides the progress shown
     * before resolving, stores the path in the CapturedData singleton for the editor, and opens
     * ClipEditorActivity with request code 600, whose result onActivityResult then sends as an
     * image or a video.
     */
    private void handleGalleryMedia(String path, Uri uri) {
        hideProgress();
        Intent intent = new Intent(ConversationActivity.this, ClipEditorActivity.class);
        intent.putExtra("attached.from.gallery", true);
        // These are set before the size check, so a file that is rejected still leaves its path in
        // CapturedData.
        CapturedData.getInstance().setCapturedDataPath(path);
        CapturedData.getInstance().setCapturedDataPathForTrim(path);
        File check = new File(path);

        // File.length() returns 0 for a file that does not exist, so a missing file and an empty
        // file both end here with a toast and no editor.
        if (check.length() <= 0) {
            UiHelper.showToast(ConversationActivity.this, getString(R.string.error_something_went_wrong));
            return;
        }

        // A plain, case-sensitive suffix test with no dot: "a.jpg" and "a.png" are images, while
        // "a.JPG" or "a.webp" take the video branch.
        if (path.endsWith("jpeg") || path.endsWith("jpg") || path.endsWith("png")) {
            // The decoded bitmap goes to the editor through the singleton instead of an intent
            // extra; only the video branch also puts "media.path" in the intent.
            Bitmap bitmap = ImageUtils.decodeScaled(path);
            CapturedData.getInstance().setCapturedData(bitmap);
            intent.putExtra("from.chat", true);
            CapturedData.getInstance().setVideo(false);
            startActivityForResult(intent, 600);
        } else {
            CapturedData.getInstance().setVideo(true);

            intent.putExtra("media.path", path);
            intent.putExtra("from.chat", true);
            startActivityForResult(intent, 600);
        }
    }

    /**
     * Click handler for message rows, installed through itemClickListener. Rows with auto_delete 1
     * are deleted once opened: a VIDEO first asks the server for the media path of its clip id, an
     * IMAGE opens its local path straight away. Any other row, or an auto-delete row of another
     * type, falls through to a plain openMedia that keeps the row.
     */
    private void openMessageMedia(View v) {
        int position = (int) v.getTag(R.id.item_position);
        Cursor cursor = (Cursor) adapter.getItem(position);
        // media_path may be null in the table, so it is checked before reading; the other columns
        // are read as they are.
        final String path = cursor.isNull(cursor.getColumnIndex("media_path")) ? null : cursor.getString(cursor.getColumnIndex("media_path"));
        final String type = cursor.getString(cursor.getColumnIndex("type"));
        final int autoDelete = cursor.getInt(cursor.getColumnIndex("auto_delete"));
        final int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        final String message = cursor.getString(cursor.getColumnIndex("message"));
        // temp_message is later passed to openMedia in its duration parameter.
        final int tempMessage = cursor.getInt(cursor.getColumnIndex("temp_message"));

        if (autoDelete == 1) {
            switch (type) {
                case "VIDEO":
                    showProgress();

                    // For an auto-deleting video the message column must hold the numeric clip id;
                    // text that is not a number throws here before any request is made.
                    Long messageLong = Long.parseLong(message);

                    Callback<List<String>> callback = new Callback<List<String>>() {
                        @Override
                        public void onResponse(Call<List<String>> call, Response<List<String>> response) {
                            hideProgress();

                            if (response.isSuccessful()) {
                                final List<String> usersList = response.body();

                                // Only the first returned path is used. An empty list or a null
                                // first entry opens nothing and keeps the row, with the progress
                                // already hidden.
                                if (usersList != null && !usersList.isEmpty() && usersList.get(0) != null) {
                                    openMedia(usersList.get(0), type, autoDelete, rowId, message, tempMessage);
                                    // The viewer is started before the row is deleted; the cursor
                                    // passed in is the adapter item read at click time.
                                    MessageHelper.deleteMessageRow(ConversationActivity.this, adapter, cursor, adapter.getCount(), contactId);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<List<String>> call, Throwable t) {
                            hideProgress();
                            UiHelper.showToastRes(ConversationActivity.this, R.string.cant_connect_to_server);
                        }
                    };

                    List<Long> ids = new ArrayList<>();
                    ids.add(messageLong);
                    // The server call takes a list, so the single clip id is wrapped in one.
                    ApiServiceProvider.createMoviesApiService().getClipsMediaPathsOld(ids).enqueue(callback);
                    // Returns so the plain openMedia at the end does not also run while the server
                    // request is still pending.
                    return;
                case "IMAGE":
                    openMedia(path, type, autoDelete, rowId, message, tempMessage);
                    MessageHelper.deleteMessageRow(ConversationActivity.this, adapter, cursor, adapter.getCount(), contactId);
                    return;
            }
        }

        openMedia(path, type, autoDelete, rowId, message, tempMessage);
    }

    /**
     * Wires the views and listeners, resolves the contact and its avatar from the intent extras,
     * and builds the adapter over a direct query with the same selection as loader 2 so the list
     * is filled before the loader first delivers. It then starts loader 2, cancels the
     * notification posted under a fixed id, and, when no local Contact row exists, fetches the
     * user's profile from the server and inserts it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        toolbar.inflateMenu(R.menu.menu_conversation);
        // The toolbar menu item toggles auto-delete, and a tap on the toolbar itself goes to the
        // contact's profile; onCheckStatus can later remove both listeners.
        toolbar.setOnMenuItemClickListener(this::toggleAutoDelete);
        toolbar.setOnClickListener(this::onNavigationClicked);

        ImageView imgAttach = (ImageView) findViewById(R.id.imgAttach);
        emojiconsField = (LinearLayout) findViewById(R.id.llEmojiconsField);
        photoCaptureImage = (ImageView) findViewById(R.id.imgPhotoCapture);
        videoCaptureImage = (ImageView) findViewById(R.id.imgVideoCapture);
        smileImage = (ImageView) findViewById(R.id.imgSmile);
        ImageView imgKeyboard = (ImageView) findViewById(R.id.imgKeyboard);
        mediaField = (LinearLayout) findViewById(R.id.llMediaField);
        ImageView imgTakeMedia = (ImageView) findViewById(R.id.imgTakeMedia);
        View chatCircleView = findViewById(R.id.iv_chat_circle);

        attachView = findViewById(R.id.lnAttach);
        smileView = findViewById(R.id.lnSmile);
        sendView = findViewById(R.id.lnSend);

        messageInput = (EditText) findViewById(R.id.inputMsg);
        // DrawableCompat.wrap lets the white tint apply to the input's background on older API
        // levels as well.
        Drawable drawable = DrawableCompat.wrap(messageInput.getBackground());
        DrawableCompat.setTint(drawable, App.getAppContext().getResources().getColor(android.R.color.white));
        messageInput.setBackground(drawable);

        messageInput.setOnClickListener(this);
        emojiconsField.setOnClickListener(this);
        imgAttach.setOnClickListener(this);
        smileImage.setOnClickListener(this);
        imgKeyboard.setOnClickListener(this);
        imgKeyboard.setOnClickListener(this);
        imgTakeMedia.setOnClickListener(this);
        chatCircleView.setOnClickListener(this);
        photoCaptureImage.setOnClickListener(this);
        videoCaptureImage.setOnClickListener(this);
        findViewById(R.id.lnSend).setOnClickListener(this);
        findViewById(R.id.btnSend).setOnClickListener(this);

        // The container and its inner icon each get the touch listener, so whichever view receives
        // the press, onTouch highlights the same container.
        findViewById(R.id.lnSend).setOnTouchListener(this);
        findViewById(R.id.btnSend).setOnTouchListener(this);
        findViewById(R.id.lnSmile).setOnTouchListener(this);
        findViewById(R.id.imgSmile).setOnTouchListener(this);
        findViewById(R.id.lnAttach).setOnTouchListener(this);
        findViewById(R.id.imgAttach).setOnTouchListener(this);

        if (getIntent().hasExtra("contact.name")) {
            contactName = getIntent().getStringExtra("contact.name");
        }

        // -1 is the sentinel for "no contact"; in that case contactId stays null and avatarId
        // stays -1.
        long contact_id = getIntent().getLongExtra("contact.id", -1);

        if (contact_id != -1) {
            contactId = contact_id;

            final LocalContentStore contentStore = LocalContentStore.getInstance(this);
            final Cursor cursor = contentStore.context.getContentResolver().query(DbContract.Contact.CONTENT_URI, new String[]{"avatar"}, "contact_id = ?", new String[]{String.valueOf(contactId)}, null);
            // Stays -1 when the cursor is null or the contact has no row.
            long avatar = -1;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    avatar = cursor.getLong(cursor.getColumnIndex("avatar"));
                }

                cursor.close();
            }
            avatarId = avatar;
        }

        // The capture buttons start hidden, which matches mediaFieldShown starting false.
        mediaField.setVisibility(View.GONE);

        setTitle(contactName);
        setToolbarSubtitle(R.string.offline);

        ListView listView = (ListView) findViewById(R.id.list_view_messages);
        View footer = LayoutInflater.from(this).inflate(R.layout.footer_layout, null, false);

        // The footer height is 47 scaled by the display density and truncated to int: a scale of
        // 1.5 gives 70 px, a scale of 3.0 gives 141 px.
        AbsListView.LayoutParams camp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) (DisplayScale.getDensityScale(this) * 47));
        footer.setLayoutParams(camp);

        listView.addFooterView(footer);
        // The selection keeps rows received from the contact, or rows sent to the contact by the
        // current user; the arguments are contactId, contactId and the user's own id, in that
        // order.
        adapter = new MessagesAdapter(this, avatarId, getContentResolver().query(DbContract.Conversation.CONTENT_URI, null,
                "received_from = ? OR (send_to = ? AND received_from = ?)",
                new String[]{String.valueOf(contactId), String.valueOf(contactId), String.valueOf(UserPreferences.getInstance().getUserId())}, null),
                this, itemClickListener);
        listView.setAdapter(adapter);

        // Touching the list hides the keyboard, the emoji panel and the capture field;
        // onInputTouch returns false so the list still scrolls and its items still get clicks.
        listView.setOnTouchListener(this::onInputTouch);

        // Failed messages are resent only when a network is available at creation time.
        if (NetworkUtils.isConnected(this)) {
            MessageRetryQueue.getInstance().resendFailed(this);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        VideoProcessor.stopProcessing(this);

        // Id 2 is the only id onCreateLoader and the other loader callbacks handle.
        getSupportLoaderManager().initLoader(2, null, this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Clears the notification posted under this id while the chat screen is opening.
        notificationManager.cancel(198265);

        // Checks whether the contact is known locally. With no row and a connection, the profile
        // is fetched and stored as a non-friend contact; a failed request shows a toast, opens
        // LandingActivity and finishes this screen. With no connection, or with a null contactId,
        // only the no-connection toast is shown and the chat stays open.
        Cursor contact = getContentResolver().query(DbContract.Contact.CONTENT_URI, null, "contact_id = ?",
                new String[]{String.valueOf(contactId)}, null);
        if (contact != null) {
            if (!contact.moveToFirst()) {
                if (contactId != null && NetworkUtils.isConnected(this)) {

                    final long id = contactId;
                    ApiServiceProvider.createProfileApiService().getUserDetailsOld(id).enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful()) {
                                final User user = response.body();

                                final ContentValues contactValues = new ContentValues();
                                contactValues.put("contact_id", id);
                                contactValues.put("display_name", user.getDisplayName());
                                contactValues.put("user_name", user.getName());
                                contactValues.put("phone", user.getPhone());
                                contactValues.put("is_friend", 0);
                                contactValues.put("reg_date", user.getRegDate());
                                // The insert copies display name, user name, phone and
                                // registration date from the response, with is_friend fixed to 0.
                                getContentResolver().insert(DbContract.Contact.CONTENT_URI, contactValues);
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            UiHelper.showToast(ConversationActivity.this, getString(R.string.error_something_went_wrong));
                            startActivity(new Intent(ConversationActivity.this, LandingActivity.class));
                            finish();
                        }
                    });
                } else {
                    UiHelper.showToastRes(this, R.string.error_no_connection);
                }
            }
            contact.close();
        }

        // Records one analytics event each time the screen is created.
        EventTracker.logEvent("vq_present_messaging_screen");
    }

    /**
     * Connects the socket each time the screen becomes visible and hands sendStatus to connect as
     * its callback.
     */
    @Override
    public void onStart() {
        super.onStart();
        ChatSocketManager.getInstance().connect(this::sendStatus);
    }

    /**
     * Builds {"type":"STATUS","user":<contactId>} and sends it; a JSONException is only printed.
     * The online or offline answer reaches the toolbar through onCheckStatus.
     */
    private void sendStatus() {
        Long id = contactId;
        JSONObject messageData = new JSONObject();
        try {
            messageData.put("type", "STATUS");
            messageData.put("user", id);
            String message = messageData.toString();
            ChatSocketManager.getInstance().send(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers for bus events and tells the socket manager which contact's chat is open. The
     * contact's unread counter is zeroed both here and in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);

        ChatSocketManager.getInstance().setCurrentUserId(contactId);
        final ContentValues values = new ContentValues();
        values.put("unread_messages", 0);
        getContentResolver().update(DbContract.Contact.CONTENT_URI, values, "contact_id = ?", new String[]{String.valueOf(contactId)});
    }

    /**
     * Mirrors onResume: unregisters from the bus, clears the open conversation with null, and
     * zeroes the unread counter again on the way out.
     */
    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);

        ChatSocketManager.getInstance().setCurrentUserId(null);
        final ContentValues values = new ContentValues();
        values.put("unread_messages", 0);
        getContentResolver().update(DbContract.Contact.CONTENT_URI, values, "contact_id = ?", new String[]{String.valueOf(contactId)});
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The socket is disconnected only when MessageRetryQueue holds no pending messages; otherwise
     * it stays open after this screen is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Keep the socket open while failed messages still wait to be resent
        boolean pending = MessageRetryQueue.getInstance().pendingMessages.keySet().size() > 0;
        if (!pending) {
            ChatSocketManager.getInstance().disconnect();
        }
    }

    /**
     * A first back press with the emoji panel open closes it, restores the smile icon and brings
     * back the keyboard; only a later press leaves the screen.
     */
    @Override
    public void onBackPressed() {

        if (emojiconsField.getVisibility() == View.VISIBLE) {
            smileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_smile));
            emojiconsField.setVisibility(View.GONE);
            AppUtils.showKeyboard(this, messageInput);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Runs for every result, even a cancelled one: it first hides the capture field and resets
     * both capture icons. Only RESULT_OK then goes on by request code: 100 camera photo, 200
     * recorded video, 600 edited gallery media, 300 raw gallery pick, 558 picked clips and 500
     * picked contact.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        hideMediaField();

        photoCaptureImage.setImageResource(R.drawable.ic_select_camera);
        videoCaptureImage.setImageResource(R.drawable.ic_select_video);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 200:
                case 100:
                case 600:

                    // Results 100, 200 and 600 share one path: the file comes from the
                    // "media.path" extra, or from CapturedData when the extra is missing or empty.
                    String mediaPath = null;

                    if (intent != null && intent.hasExtra("media.path")) {
                        mediaPath = intent.getStringExtra("media.path");
                    }

                    if (TextUtils.isEmpty(mediaPath)) {
                        mediaPath = CapturedData.getInstance().getCapturedDataPath();
                    }

                    long id;
                    // Uses the same suffix test as handleGalleryMedia. The label "Image" or
                    // "Video" becomes the contact's last-message text, and sendClipMessage returns
                    // the id of the row it created.
                    if (mediaPath.endsWith("jpeg") || mediaPath.endsWith("jpg") || mediaPath.endsWith("png")) {
                        MessageHelper.updateLastMessage(this, contactId, "Image");
                        id = MessageHelper.sendClipMessage(ConversationActivity.this, "IMAGE", mediaPath, contactId, autoDelete);
                    } else {
                        MessageHelper.updateLastMessage(this, contactId, "Video");
                        id = MessageHelper.sendClipMessage(ConversationActivity.this, "VIDEO", mediaPath, contactId, autoDelete);
                    }
                    // That new row is then flagged media_is_processed 1 by its _id.
                    String messageRowId = String.valueOf(id);
                    final ContentValues values = new ContentValues();
                    values.put("media_is_processed", 1);
                    getContentResolver().update(DbContract.Conversation.CONTENT_URI, values, "_id = ?", new String[]{messageRowId});
                    break;
                case 300:
                    // The gallery result is only resolved here; progress stays visible until
                    // galleryCallback runs handleGalleryMedia, which may start the editor and come
                    // back as request 600.
                    Uri originalUri = intent.getData();

                    showProgress();
                    FilePathResolver.resolvePath(this, originalUri, galleryCallback);
                    break;
                case 558:
                    // The picker returns a serialized list of Clip objects; a missing or empty
                    // list sends nothing.
                    ArrayList<Clip> usersData = (ArrayList<Clip>) intent.getSerializableExtra("clips");

                    if (usersData != null && usersData.size() > 0) {
                        MessageHelper.sendClips(this, usersData, contactId, autoDelete);
                    }
                    break;
                // Sends the picked contact as a CONTACT message: the socket JSON carries the
                // picked id and name under "contact" and "name", while the local row stores the id
                // in message and the name in temp_message.
                case 500:
                    if (intent != null) {
                        String name = intent.getStringExtra("name");
                        long docId = intent.getLongExtra("id", -1);

                        Long contactIdLong = contactId;
                        JSONObject messageData = new JSONObject();
                        try {
                            String messageId = UUID.randomUUID().toString();

                            messageData.put("type", "CONTACT");
                            messageData.put("to", contactIdLong);
                            messageData.put("contact", docId);
                            messageData.put("name", name);
                            messageData.put("tracking", messageId);

                            String requestMessage = messageData.toString();
                            // Seen state is reset before the new outgoing row is inserted.
                            MessageHelper.resetSeenState(this, contactIdLong);

                            ContentValues contactValues = new ContentValues();
                            contactValues.put("received_from", UserPreferences.getInstance().getUserId());
                            contactValues.put("send_to", contactIdLong);
                            contactValues.put("message", docId);
                            contactValues.put("temp_message", name);
                            contactValues.put("message_id", messageId);
                            contactValues.put("type", "CONTACT");
                            contactValues.put("seen", 0);
                            contactValues.put("self", 1);
                            contactValues.put("date", System.currentTimeMillis());
                            contactValues.put("sent_failed", 0);
                            // request_message keeps the exact JSON string that is then sent, and
                            // the row is marked self 1, seen 0 and sent_failed 0.
                            contactValues.put("request_message", requestMessage);
                            getContentResolver().insert(DbContract.Conversation.CONTENT_URI, contactValues);
                            ChatSocketManager.getInstance().send(requestMessage);

                            // The literal "ContactContainer" is what this stores as the last
                            // message for a contact card.
                            MessageHelper.updateLastMessage(this, contactIdLong, "ContactContainer");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The text input is cleared here as well, even though its text is not part
                        // of the contact message.
                        messageInput.setText("");
                    }
                    break;
            }
        }
    }

    /**
     * Only updates pressed colours and hides the capture field; it always returns false, so the
     * views' click listeners still fire after the touch.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.ll_activity_conversation_message_box:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideMediaField();
                }
                break;
            case R.id.lnSend:
            case R.id.btnSend:
                selectItem(sendView, event);
                break;
            case R.id.lnSmile:
            case R.id.imgSmile:
                selectItem(smileView, event);
                break;
            case R.id.lnAttach:
            case R.id.imgAttach:
                selectItem(attachView, event);
                break;
        }
        return false;
    }

    /**
     * One handler for every clickable view of the input bar, switched on view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgAttach:
                // Option order matters: onAttachItemClick maps positions 0 to 3 to clips, gallery,
                // contact and cancel.
                AlertDialog.Builder attachDialogBuilder = new AlertDialog.Builder(this);
                View alertView = getLayoutInflater().inflate(R.layout.custom_attach_dialog, null);
                attachDialogBuilder.setView(alertView);

                TextView title = new TextView(this);
                title.setText(R.string.alert_title_attachment);

                title.setPadding(10, 10, 10, 10);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.BLACK);
                title.setTextSize(20);

                String[] attachmentOptions = new String[]{getString(R.string.select_from_clips),
                        getString(R.string.gallery), getString(R.string.attach_contact), getString(R.string.cancel)};

                ListView dialogList = (ListView) alertView.findViewById(R.id.dialogList);
                attachDialogBuilder.setCustomTitle(title);

                dialogList.setAdapter(new SpinnerHeaderAdapter(this, attachmentOptions));
                dialogList.setOnItemClickListener(this::onAttachItemClick);
                attachDialog = attachDialogBuilder.create();
                attachDialog.show();
                break;
            // Toggles between emoji panel and keyboard; the icon shows the mode a tap would switch
            // to, so it becomes the keyboard icon while the panel is open.
            case R.id.imgSmile:
                if (emojiconsField.getVisibility() == View.VISIBLE) {
                    smileImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_smile));
                    emojiconsField.setVisibility(View.GONE);
                    AppUtils.showKeyboard(this, messageInput);
                } else {
                    smileImage.setImageResource(R.drawable.ic_keyboard);
                    AppUtils.hideKeyboard(this, messageInput);
                    emojiconsField.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.imgKeyboard:
                smileImage.setImageResource(R.drawable.ic_smile);
                emojiconsField.setVisibility(View.GONE);
                AppUtils.showKeyboard(this, messageInput);
                break;
            case R.id.imgPhotoCapture:
                photoCaptureImage.setImageResource(R.drawable.chat_photo_selected);
                // The output file name comes from the current time in milliseconds; request 100
                // returns to onActivityResult.
                MediaUtils.openCameraForChat(this, MediaPaths.getMediaPath("IMAGE", String.valueOf(System.currentTimeMillis())), true, 100);
                EventTracker.logEvent("vq_conversation_attach_photo");
                break;
            case R.id.imgVideoCapture:
                videoCaptureImage.setImageResource(R.drawable.chat_video_selected);
                // Request code 200 is the value onActivityResult matches for a recorded video.
                MediaUtils.openVideoRecorder(this, MediaPaths.getMediaPath("VIDEO", String.valueOf(System.currentTimeMillis())), true, 20, 200);
                EventTracker.logEvent("vq_conversation_attach_video");
                break;
            case R.id.lnSend:
            case R.id.btnSend:
                // Text is trimmed first, so "  hi  " sends "hi" and an input of only spaces sends
                // nothing; the input is cleared either way.
                final String message = messageInput.getText().toString().trim();
                final Long receiverId = contactId;
                if (!TextUtils.isEmpty(message)) {
                    JSONObject messageData = new JSONObject();
                    try {
                        if (!message.isEmpty()) {
                            String messageId = UUID.randomUUID().toString();

                            messageData.put("to", receiverId);
                            messageData.put("type", "TEXT");
                            messageData.put("text", message);
                            messageData.put("tracking", messageId);

                            // Order: reset seen state, insert the local row holding the JSON
                            // request, then push it to the socket. If send returns false, only a
                            // toast is shown and the inserted row is left as it was written.
                            String requestMessage = messageData.toString();
                            MessageHelper.resetSeenState(this, receiverId);

                            ContentValues values = new ContentValues();
                            values.put("received_from", UserPreferences.getInstance().getUserId());
                            values.put("send_to", receiverId);
                            values.put("message", message);
                            values.put("message_id", messageId);
                            values.put("type", "TEXT");
                            values.put("seen", 0);
                            values.put("self", 1);
                            values.put("date", System.currentTimeMillis());
                            values.put("sent_failed", 0);
                            values.put("request_message", requestMessage);
                            getContentResolver().insert(DbContract.Conversation.CONTENT_URI, values);
                            boolean sent = ChatSocketManager.getInstance().send(requestMessage);
                            if (!sent) {
                                UiHelper.showToastRes(this, R.string.error_no_connection);
                            }

                            // The trimmed text becomes the contact's last-message preview.
                            MessageHelper.updateLastMessage(this, receiverId, message);
                            EventTracker.logEvent("vq_chat_send_message");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                messageInput.setText("");
                break;
            // Both targets toggle the capture field. Opening it animates the photo and video
            // buttons in from opposite sides, fades in the dark background and starts a 2000 ms
            // timer that hides the field again; a tap while it is shown hides it at once.
            case R.id.imgTakeMedia:
            case R.id.iv_chat_circle:
                if (!mediaFieldShown) {
                    mediaField.setVisibility(View.VISIBLE);
                    mediaFieldShown = true;
                    UiHelper.playEntranceAnimation(photoCaptureImage, 150, -10, 1);
                    UiHelper.playEntranceAnimation(videoCaptureImage, -150, 10, 2);
                    UiHelper.setViewVisibleAnimated(this, true, findViewById(R.id.chatBlackBackground));

                    // The last observeOn decides the thread, so onTimerTick runs on the main
                    // thread where the views can be changed.
                    Flowable.timer(2000, TimeUnit.MILLISECONDS)
                            .observeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::onTimerTick);
                } else {
                    hideMediaField();
                }
                break;
            // A tap on the input closes the emoji panel; the keyboard is left to the system.
            case R.id.inputMsg:
                emojiconsField.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Hides the capture field when the timer started in onClick fires; the tick value is not used.
     */
    private void onTimerTick(Long aLong) throws Exception {
        hideMediaField();
    }

    /**
     * Builds the cursor loader for id 2 with the same selection and arguments as the adapter's
     * first query and no sort order; any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader;

        switch (id) {
            case 2:
                loader = new CursorLoader(ConversationActivity.this, DbContract.Conversation.CONTENT_URI, null,
                        "received_from = ? OR (send_to = ? AND received_from = ?)",
                        new String[]{String.valueOf(contactId), String.valueOf(contactId), String.valueOf(UserPreferences.getInstance().getUserId())}, null);
                break;
            default:
                loader = null;
        }

        return loader;
    }

    /**
     * Drops the cursor from the adapter so it does not keep using one the loader is about to
     * close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 2) {
            adapter.changeCursor(null);
        }
    }

    /**
     * Both emoji callbacks edit messageInput through the library's static helpers.
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(messageInput);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(messageInput, emojicon);
    }

    /**
     * Bus subscriber, delivered only between onResume and onPause. The subtitle follows the online
     * flag. When the contact does not accept chats from everyone, the lock overlay is shown and
     * the toolbar's click and menu listeners are removed; a later event with the flag true does
     * not restore them.
     */
    @Subscribe
    public void onCheckStatus(ChatStatusEvent event) {
        setToolbarSubtitle(event.online ? R.string.online : R.string.offline);

        if (!event.receiveChatFromAll) {
            findViewById(R.id.chat_locked_container).setVisibility(View.VISIBLE);
            toolbar.setOnClickListener(null);
            toolbar.setOnMenuItemClickListener(null);
        }
    }

    /**
     * The dialog title is chosen from the value before the flip: with autoDelete false, the "on"
     * title is picked, the flag becomes true, the icon switches to on, and the "enabled" message
     * is shown. From N upward, Html.fromHtml needs an explicit mode. Returns true to mark the menu
     * click as handled.
     */
    private boolean toggleAutoDelete(MenuItem menuItem) {
        String title = getString(autoDelete ? R.string.alert_title_auto_delete_off : R.string.alert_title_auto_delete_on);
        autoDelete = !autoDelete;
        menuItem.setIcon(autoDelete ? R.drawable.ic_autodelete_on : R.drawable.ic_autodelete_off);

        UserPreferences.getInstance().getPrefs()
                .edit()
                .putBoolean("autoDelete", autoDelete)
                .apply();

        String message = getString(autoDelete ? R.string.auto_delete_enabled : R.string.auto_delete_disabled);

        UiHelper.showMessageDialog(ConversationActivity.this, title,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));

        Map<String, String> params = new HashMap<>();
        params.put("vq_message_autodelete", String.valueOf(autoDelete));
        EventTracker.logEventWithProperties("vq_conversation_autodelete", params);
        return true;
    }

    /**
     * When this chat was opened from a profile ("at.profile" extra), finishing returns to that
     * profile; otherwise a new ProfileActivity is opened with "at.chat" set.
     */
    private void onNavigationClicked(View view) {
        if (getIntent() != null && getIntent().hasExtra("at.profile")) {
            finish();
        } else {
            Intent profileClick = new Intent(this, ProfileActivity.class);

            Bundle bundle = new Bundle();
            // putLong unboxes contactId.
            bundle.putLong("contact.id", contactId);
            bundle.putBoolean("at.chat", true);

            profileClick.putExtras(bundle);
            startActivity(profileClick);
        }
    }

    /**
     * Attached to the message list, not to the input: on a press it hides the keyboard, the emoji
     * panel and the capture field, and returns false so the list still handles the touch.
     */
    private boolean onInputTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            AppUtils.hideKeyboard(this, messageInput);
            emojiconsField.setVisibility(View.GONE);
            hideMediaField();
        }
        return false;
    }

    /**
     * Handles the long-press popup for one row. Every argument was read from the cursor when the
     * menu opened, except in delete, which reads the row again by position once confirmed. Returns
     * true for every item.
     */
    private boolean onMessageMenuItem(Cursor cursor, String type, String path, String messageId, String message, int mark, Long rowid, Integer position, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                // Images are loaded through Glide as a future on a new thread and delivered on the
                // main thread. media_is_processed moves through 1 on start, 2 on complete and 0 on
                // error for the row with this message_id.
                if (type.equals("IMAGE")) {
                    final Context applicationContext = getApplicationContext();

                    Flowable.fromFuture(((ImageRequestManager) Glide.with((Context) this))
                            .load(path)
                            .submit())
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSubscriber() {
                                @Override
                                public void onStart() {
                                    super.onStart();
                                    final ContentValues values = new ContentValues();
                                    values.put("media_is_processed", 1);
                                    getContentResolver().update(DbContract.Conversation.CONTENT_URI, values, "message_id = ?", new String[]{messageId});
                                }

                                @Override
                                public void onNext(Object o) {
                                    Drawable drawable = (Drawable) o;
                                    Context appContext = applicationContext;

                                    // Assumes Glide delivered a BitmapDrawable.
                                    Bitmap temp = ((BitmapDrawable) drawable).getBitmap();
                                    // The name is the current second plus the imageName string;
                                    // two saves within one second produce the same name, and
                                    // FileOutputStream replaces the earlier file.
                                    CharSequence s = DateFormat.format("yyyyMMdd_HHmmss", new Date().getTime());

                                    // The folder sits directly under the external storage root and
                                    // is created on first use.
                                    File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/vQuick");
                                    if (!f.exists()) {
                                        f.mkdirs();
                                    }

                                    FileOutputStream outStream = null;
                                    try {
                                        outStream = new FileOutputStream(f.getAbsolutePath() + "/" + s.toString() + appContext.getString(R.string.imageName));
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        UiHelper.showToastRes(appContext, R.string.cant_save_file);
                                        return;
                                    }

                                    // Draws a copy onto a new bitmap of the same size and config,
                                    // so the watermark goes on the copy and the loaded bitmap is
                                    // not changed.
                                    int width = temp.getWidth();
                                    int height = temp.getHeight();
                                    Bitmap destBitmap = Bitmap.createBitmap(width, height, temp.getConfig());
                                    Canvas canvas = new Canvas(destBitmap);
                                    canvas.drawBitmap(temp, 0, 0, null);

                                    // Stamp the watermark into the bottom-right corner
                                    Bitmap watermark = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(appContext.getResources(),
                                            R.raw.watermark),
                                            appContext.getResources().getDimensionPixelOffset(R.dimen.watermark_width),
                                            appContext.getResources().getDimensionPixelOffset(R.dimen.watermark_height), true);
                                    // Places the watermark at the bottom-right, inset by the
                                    // margin. Example: a 1080x1920 image, a 200x60 watermark and a
                                    // 16 px margin give left 864 and top 1844.
                                    int left = width - watermark.getWidth() - appContext.getResources().getDimensionPixelOffset(R.dimen.watermark_margin);
                                    int top = height - watermark.getHeight() - appContext.getResources().getDimensionPixelOffset(R.dimen.watermark_margin);
                                    canvas.drawBitmap(watermark, left, top, null);

                                    // Saved as JPEG at quality 100, whatever the source format
                                    // was.
                                    destBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                                    try {
                                        outStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // Registers the written file with MediaStore by its path, then
                                    // broadcasts a scan for the returned Uri.
                                    final ContentValues values = new ContentValues(2);
                                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                                    values.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath() + "/" + s.toString() + appContext.getString(R.string.imageName));
                                    Uri contentUri = appContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                                    appContext.sendBroadcast(scanFileIntent);
                                    UiHelper.showToast(appContext, appContext.getString(R.string.text_saved_in_gallery));
                                }

                                @Override
                                public void onError(Throwable t) {
                                    final ContentValues values = new ContentValues();
                                    values.put("media_is_processed", 0);
                                    getContentResolver().update(DbContract.Conversation.CONTENT_URI, values, "message_id = ?", new String[]{messageId});

                                    UiHelper.showToastRes(applicationContext, R.string.cant_save_file);
                                }

                                // Marks the save finished with 2 and disposes the subscriber.
                                @Override
                                public void onComplete() {
                                    final ContentValues values = new ContentValues();
                                    values.put("media_is_processed", 2);
                                    getContentResolver().update(DbContract.Conversation.CONTENT_URI, values, "message_id = ?", new String[]{messageId});

                                    dispose();
                                }
                            });

                } else {
                    // For non-image media, the message column holds the server clip id. The file
                    // is cached as clipDir plus that id plus an extension. An existing file is
                    // exported at once; otherwise the row is marked 1 and the file is downloaded
                    // first.
                    if (NetworkUtils.isConnected(this)) {
                        Long lId = null;

                        if (message != null) {
                            // The message column must hold a numeric clip id; a null message does
                            // nothing here, not even a toast.
                            lId = Long.valueOf(message);
                            String filePath = "";

                            switch (type) {
                                case "VIDEO":
                                    filePath = MediaPaths.clipDir + lId + ".mp4";
                                    break;
                                case "IMAGE":
                                    filePath = MediaPaths.clipDir + lId + ".jpg";
                                    break;
                            }

                            final String filePath1 = filePath;
                            File file = new File(filePath1);
                            if (file.exists()) {
                                // A cached file is exported directly, and the row's processing
                                // flag is left as it is.
                                VideoProcessor.exportVideo(this, filePath1);
                            } else {
                                final ContentValues values = new ContentValues();
                                values.put("media_is_processed", 1);
                                getContentResolver().update(DbContract.Conversation.CONTENT_URI, values, "message_id = ?", new String[]{messageId});

                                // The callback reuses the same ContentValues that already holds
                                // media_is_processed 1 and adds its own keys to it.
                                Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        if (response.isSuccessful()) {
                                            // The download is written to the clip cache path;
                                            // export and the row update happen only when the copy
                                            // succeeds and messageId is set.
                                            boolean res = MediaUtils.copyStreamToFile(response.body().byteStream(), new File(filePath1));

                                            if (res && messageId != null) {
                                                VideoProcessor.exportVideo(ConversationActivity.this, filePath1);
                                                values.put("media_path", filePath1);
                                                values.put("media_is_processed", 2);
                                                getContentResolver().update(DbContract.Conversation.CONTENT_URI, values, "message_id = ?", new String[]{messageId});

                                                // Cleared so the Clip table update, keyed by clip
                                                // id, carries only media_path and not the
                                                // conversation flags.
                                                values.clear();
                                                values.put("media_path", filePath1);
                                                LocalContentStore.getInstance(ConversationActivity.this).updateClipByClipId(Long.valueOf(message), values);
                                            } else {
                                                // Every failure path writes media_is_processed back
                                                // to 0 and shows the cannot-save toast.
                                                values.put("media_is_processed", 0);
                                                getContentResolver().update(DbContract.Conversation.CONTENT_URI, values, "message_id = ?", new String[]{messageId});
                                                UiHelper.showToastRes(ConversationActivity.this, R.string.cant_save_file);
                                            }
                                        } else {
                                            UiHelper.showToastRes(ConversationActivity.this, R.string.cant_save_file);
                                            values.put("media_is_processed", 0);
                                            getContentResolver().update(DbContract.Conversation.CONTENT_URI, values, "message_id = ?", new String[]{messageId});
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        UiHelper.showToastRes(ConversationActivity.this, R.string.cant_save_file);
                                        values.put("media_is_processed", 0);
                                        getContentResolver().update(DbContract.Conversation.CONTENT_URI, values, "message_id = ?", new String[]{messageId});
                                    }
                                };

                                ApiServiceProvider.createMoviesApiService().downloadFile(lId).enqueue(callback);
                            }
                        }
                    } else {
                        UiHelper.showToastRes(ConversationActivity.this, R.string.error_no_connection);
                    }
                }
                break;
            // Forwards the sent clip: the message column holds the server clip id, and empty or
            // literal "null" text is rejected. The local Clip _id is looked up by that clip id;
            // when no row matches, SendToActivity still opens with 0. Any exception, such as
            // non-numeric text, ends in a toast.
            case R.id.menu_send:
                try {
                    Long originalClipLocId = 0L;
                    String returnedName = cursor.getString(cursor.getColumnIndex("message"));

                    if (TextUtils.isEmpty(returnedName) || returnedName.equals("null")) {
                        UiHelper.showToastRes(this, R.string.error_something_went_wrong);
                    } else {
                        // Find the local row of the clip that was sent
                        LocalContentStore contentStore = LocalContentStore.getInstance(this);
                        long sentClipId = Long.valueOf(returnedName);
                        Cursor clipCursor = contentStore.context.getContentResolver().query(DbContract.Clip.CONTENT_URI,
                                new String[]{"_id"}, "clip_id = ?", new String[]{String.valueOf(sentClipId)}, null);
                        if (clipCursor != null) {
                            if (clipCursor.moveToFirst()) {
                                originalClipLocId = clipCursor.getLong(clipCursor.getColumnIndex("_id"));
                            }
                            clipCursor.close();
                        }
                        Long clipDbId = originalClipLocId;
                        Intent intent = new Intent(ConversationActivity.this, SendToActivity.class);
                        intent.putExtra("chat.clip", true);
                        intent.putExtra("clip.db.id", clipDbId);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UiHelper.showToastRes(this, R.string.error_something_went_wrong);
                }
                break;
            // Asks first; on "yes" the row is fetched again by position from the adapter at
            // confirm time rather than reusing the cursor passed in.
            case R.id.menu_delete:
                final int pos = position;
                UiHelper.showTwoButtonDialogRes(R.string.title_delete, R.string.message_do_you_want_to_delete,
                        R.string.yes, R.string.no, this, (di, which) ->  {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Cursor cursor1 = (Cursor) adapter.getItem(pos);
                                MessageHelper.deleteMessageRow(ConversationActivity.this, adapter, cursor1, adapter.getCount(), contactId);
                            }
                        });
                break;
            // Flips the mark flag by _id: a row with mark 0 is written as 1, and anything else is
            // written as 0.
            case R.id.menu_mark:
                final long rowId = rowid;
                ContentValues values = new ContentValues();
                values.put("mark", mark == 0 ? 1 : 0);
                getContentResolver().update(DbContract.Conversation.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(rowId)});
                break;
            case R.id.menu_copy:
                // Copies the message column as plain text; for media rows that column holds what
                // the row stored there, such as a clip id.
                ClipData clip = ClipData.newPlainText("text label", message);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);
                break;
        }
        return true;
    }

    /**
     * Down sets the pressed colour, move changes nothing, and up, cancel and any other action
     * restore the primary colour. It always returns false, so the touch is never consumed.
     */
    private static boolean selectItem(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundResource(R.color.colorPress);
                return false;
            case MotionEvent.ACTION_MOVE:
                return false;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            default:
                view.setBackgroundResource(R.color.colorPrimary);
        }
        return false;
    }

    /**
     * Positions follow the attach dialog's option order. 0 opens the clip picker (558), 1 the
     * system gallery (300), using ACTION_PICK below API 19 and ACTION_GET_CONTENT otherwise, and 2
     * the contact picker (500), passing the current contact's id so it can be left out. 3 only
     * dismisses the dialog. The first three cancel the dialog after launching.
     */
    private void onAttachItemClick(AdapterView adapterView, View view, int pos, long l) {
        Intent intent;
        final String queryString = String.valueOf(contactId);

        switch (pos) {
            case 0:
                intent = new Intent(ConversationActivity.this, AttachMediaActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("exclude.external.sources", true);
                startActivityForResult(intent, 558);
                setupToolbar();
                EventTracker.logEvent("vq_conversation_attach_clip");
                break;
            case 1:
                if (Build.VERSION.SDK_INT < 19) {
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/* video/*");
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("video/*,image/*");
                }
                startActivityForResult(intent, 300);
                setupToolbar();
                EventTracker.logEvent("vq_conversation_attach_from_gallery");
                break;

            case 2:
                intent = new Intent(ConversationActivity.this, SelectContactActivity.class);
                intent.putExtra("ignoreContact", queryString);
                startActivityForResult(intent, 500);
                setupToolbar();
                EventTracker.logEvent("vq_conversation_attach_contact");
                break;
            case 3:
                attachDialog.dismiss();
                break;
        }
    }

    /**
     * Cancels the attach dialog if it is currently shown; the null check covers the case where
     * attach was never tapped.
     */
    private void setupToolbar() {
        if (attachDialog != null && attachDialog.isShowing()) {
            attachDialog.cancel();
        }
    }

    /**
     * IMAGE opens ImagePreviewActivity with the path, and VIDEO opens MediaViewerActivity with a
     * one-clip list; any other type opens nothing. The duration parameter receives the row's
     * temp_message value.
     */
    private void openMedia(String path, String type, int autoDelete, long dbId, String message, int duration) {
        Intent intent = null;
        switch (type) {
            case "IMAGE":
                intent = new Intent(this, ImagePreviewActivity.class);
                Bundle extras = new Bundle();
                extras.putString("mediaPath", path);
                intent.putExtras(extras);
                break;

            case "VIDEO":
                intent = new Intent(this, MediaViewerActivity.class);
                ArrayList<Clip> clips = new ArrayList<>();
                Clip myClip = new Clip();

                // The message column holds the clip id; a null message gives id 0.
                myClip.setId(message != null ? Long.valueOf(message) : 0);
                myClip.setType("VIDEO");
                myClip.setDbID(dbId);

                // Prefers the cached clip file when the clip reports one exists: id 42 gives
                // clipDir + "42.mp4"; otherwise the row's own media path is used.
                final String sentFailedCheckPath = myClip.isFileExist() ? MediaPaths.clipDir + myClip.getId() + ".mp4" : path;

                myClip.setMediaPath(sentFailedCheckPath);
                myClip.setDuration(duration);
                myClip.setAutoDelete(autoDelete == 1);
                clips.add(myClip);
                intent.putExtra("clips", clips);
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Resets the flag, plays both exit animations, fades out the dark background and hides the
     * field. It is called from several places, including when the field is already hidden.
     */
    private void hideMediaField() {
        mediaFieldShown = false;

        UiHelper.playExitAnimation(photoCaptureImage, 150);
        UiHelper.playExitAnimation(videoCaptureImage, -150);
        UiHelper.setViewVisibleAnimated(this, false, findViewById(R.id.chatBlackBackground));

        mediaField.setVisibility(View.GONE);
    }

    /**
     * Opens a popup menu chosen by message type and ownership and returns true, so the long press
     * is consumed. Rows without a message_id get no menu.
     */
    @Override
    public boolean onLongClick(View view) {
        Integer position = (Integer) view.getTag(R.id.item_position);

        final Cursor cursor = (Cursor) adapter.getItem(position);
        final Long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        final String path = cursor.getString(cursor.getColumnIndex("media_path"));
        final String message = cursor.getString(cursor.getColumnIndex("message"));
        final String messageId = cursor.getString(cursor.getColumnIndex("message_id"));
        final int mark = cursor.getInt(cursor.getColumnIndex("mark"));
        // Normalizes auto_delete to 0 or 1.
        final int autoDelete = cursor.getInt(cursor.getColumnIndex("auto_delete")) == 1 ? 1 : 0;

        // Auto-deleting media received from the contact gets the reduced menu
        final int isAutoDeletedMessage = cursor.getLong(cursor.getColumnIndex("received_from")) !=
                UserPreferences.getInstance().getUserId() && autoDelete != 0 ? 1 : 0;

        if (TextUtils.isEmpty(messageId)) {
            return true;
        }

        int menuId;

        // "TEXT" is matched case-sensitively while media types ignore case. Received auto-deleting
        // media and every other type, such as CONTACT, get the reduced autodelete menu.
        if (type.equals("TEXT")) {
            menuId = R.menu.menu_conversation_item_text;
        } else if (type.equalsIgnoreCase("IMAGE") || type.equalsIgnoreCase("VIDEO")) {
            if (isAutoDeletedMessage != 0) {
                menuId = R.menu.menu_conversation_item_autodelete;
            } else {
                menuId = R.menu.menu_conversation_item;
            }
        } else {
            menuId = R.menu.menu_conversation_item_autodelete;
        }

        PopupMenu popup = new PopupMenu(this, view);
        Menu menu = popup.getMenu();

        popup.getMenuInflater().inflate(menuId, menu);

        // For a marked row, the first item of the inflated menu is retitled to "unmark".
        if (mark == 1) {
            menu.getItem(0).setTitle(R.string.title_unmark);
        }

        // The lambda captures this row's values now; only delete reads the adapter again when it
        // runs.
        popup.setOnMenuItemClickListener(item -> onMessageMenuItem(cursor, type, path, messageId, message, mark, rowId, position, item));
        popup.show();

        return true;
    }

    /**
     * Instance field initializers run before onCreate, so this listener exists when onCreate
     * passes it to MessagesAdapter.
     */
    private View.OnClickListener itemClickListener = this::openMessageMedia;
}
