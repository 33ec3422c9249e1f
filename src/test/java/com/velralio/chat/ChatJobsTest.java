/*
 * Drives the chat screens against an in-process AppServer. The logged-in user is on the app side,
 * and the contact is played by Peer, a raw OkHttp WebSocket on the server's chat endpoint. setUp
 * starts the server, signs up both users, logs in one and connects the peer; tearDown closes the
 * socket and stops the server. Tests create traffic from either side and check it through the
 * peer's queue of received JSON, the Conversation and Contact provider rows, views, notifications
 * and Robolectric's records of started activities. Waits poll in real time while idling the main
 * looper, so both network threads and main-thread work can move forward.
 */
package com.velralio.chat;

import static com.velralio.chat.ChatScreensTest.signUp;
import static com.velralio.chat.ChatScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.chat.activity.ConversationActivity;
import com.velralio.chat.activity.SelectContactActivity;
import com.velralio.db.DbContract;
import com.velralio.profile.activities.ProfileActivity;
import com.velralio.profile.data.models.User;
import com.velralio.server.AppServer;
import com.velralio.settings.data.models.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class ChatJobsTest extends AppTest {

    private AppServer server;
    private User alice;
    private User bob;
    /**
     * The contact's socket is connected in setUp, so the contact is already online when a
     * conversation opens.
     */
    private Peer bobPeer;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        bob = signUp(server, "+15550211", "bobbyb", "secret2");
        alice = signUp(server, "+15550212", "alicea", "secret1");
        // Logging in after both sign-ups leaves the app session belonging to the second user
        // signed up.
        ChatScreensTest.logIn(alice, "secret1");
        bobPeer = new Peer("bobbyb", "secret2");
    }

    @After
    public void tearDown() throws Exception {
        // Code 1000 is a normal WebSocket closure; the socket is closed before the server stops.
        bobPeer.socket.close(1000, null);
        server.shutdown();
    }

    /** The other user's phone: a plain WebSocket on the chat server that acknowledges what it gets. */
    final class Peer extends WebSocketListener {
        /**
         * The OkHttp reader thread fills this queue and next() drains it on the test thread, so it
         * has to be a thread-safe queue.
         */
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        final WebSocket socket;

        Peer(String name, String password) {
            // Name and password go in as path segments, with v=2 as the query; newWebSocket
            // connects in the background.
            socket = new OkHttpClient().newWebSocket(new Request.Builder()
                    .url(server.chatBase() + "/" + name + "/" + password + "?v=2").build(), this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject json = new JSONObject(text);
                received.add(json);
                // Only frames that carry a "from" field are acknowledged with GOT and the same
                // tracking id; frames without it are only queued.
                if (json.has("from")) socket.send(new JSONObject().put("type", "GOT").put("tracking", json.getString("tracking")).toString());
            } catch (Exception e) {
                // Wrapped because onMessage cannot throw a checked JSON exception.
                throw new IllegalStateException(e);
            }
        }

        JSONObject next(String type) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                // Idling the main looper between polls lets the app's queued work run while the
                // test waits on the socket.
                shadowOf(Looper.getMainLooper()).idle();
                JSONObject json = received.poll(20, TimeUnit.MILLISECONDS);
                // Frames of other types are discarded while polling, so a later next() for those
                // types will not find them.
                if (json != null && json.getString("type").equals(type)) return json;
            }
            // The peer waits at most 10 s of wall-clock time.
            throw new AssertionError("no " + type + " reached the peer");
        }

        void send(String type, String tracking, String text) throws Exception {
            // Addressed to the logged-in user; a null text removes the key from the JSON, so SEEN
            // and DELETE frames carry no text.
            socket.send(new JSONObject().put("to", alice.getId()).put("type", type).put("tracking", tracking).put("text", text).toString());
        }
    }

    static Cursor row(String messageId) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(DbContract.Conversation.CONTENT_URI, null, "message_id = ?", new String[]{messageId}, null);
        // Returns the cursor already on the message's row, or null when no row matches; the caller
        // reads from it without moving it.
        return c != null && c.moveToFirst() ? c : null;
    }

    static int column(String messageId, String column) {
        Cursor c = row(messageId);
        // Integer.MIN_VALUE stands for a missing row, so a wait for 0 or 1 keeps polling instead
        // of matching early.
        return c == null ? Integer.MIN_VALUE : c.getInt(c.getColumnIndex(column));
    }

    static Intent chatIntent(User contact) {
        return new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)   // as Navigator.openConversation
                .putExtra("contact.id", contact.getId()).putExtra("contact.name", contact.getName());
    }

    /** Opens the conversation and waits for the server's STATUS answer (the contact is online). */
    private ConversationActivity openChatWith(User contact) throws Exception {
        ConversationActivity conv = (ConversationActivity) AppHost.show(chatIntent(contact));
        String online = conv.getString(R.string.online);
        // The STATUS answer shows as the toolbar subtitle becoming the online string;
        // String.valueOf turns a null subtitle into "null", so the check fails instead of
        // throwing.
        waitFor("STATUS", () -> online.contentEquals(String.valueOf(conv.toolbar.getSubtitle())));
        return conv;
    }

    private static void type(ConversationActivity conv, String text) {
        ((EditText) conv.findViewById(R.id.inputMsg)).setText(text);
        // Fills the input field and clicks send, as a user would.
        conv.findViewById(R.id.btnSend).performClick();
    }

    @Test
    public void textSentFromTheConversationReachesTheContactAndIsAcknowledged() throws Exception {
        ConversationActivity conv = openChatWith(bob);
        // The surrounding spaces check that the text is trimmed before sending.
        type(conv, "  hello bob  ");
        JSONObject got = bobPeer.next("TEXT");
        assertEquals("hello bob", got.getString("text"));
        assertEquals(alice.getId().longValue(), got.getLong("from"));
        String tracking = got.getString("tracking");
        // A self value of 1 marks the stored row as sent from this device.
        assertEquals(1, column(tracking, "self"));
        // the contact unknown locally was fetched and stored
        Cursor contact = conv.getContentResolver().query(DbContract.Contact.CONTENT_URI, null, "contact_id = ?", new String[]{String.valueOf(bob.getId())}, null);
        assertTrue(contact.moveToFirst());
        assertEquals("bobbyb", contact.getString(contact.getColumnIndex("user_name")));

        // the delivery probe 3 s later is answered DELIVERED 1, stored as sent_failed = 1
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The 3 s advance fires the delivery probe; the reply comes back in the background, hence
        // the polling.
        waitFor("DELIVERED", () -> column(tracking, "sent_failed") == 1);
        // The contact reports the message as seen, using the same tracking id.
        bobPeer.send("SEEN", tracking, null);
        waitFor("SEEN", () -> column(tracking, "seen") == 1);
    }

    @Test
    public void textFromTheContactIsStoredShownAndReportedSeen() throws Exception {
        ConversationActivity conv = openChatWith(bob);
        bobPeer.send("TEXT", "t-1", "hi alice");
        // The row appears only after the server relays the frame and the app stores it.
        waitFor("stored message", () -> row("t-1") != null);
        Cursor stored = row("t-1");
        assertEquals("hi alice", stored.getString(stored.getColumnIndex("message")));
        assertEquals(bob.getId().longValue(), stored.getLong(stored.getColumnIndex("received_from")));
        // A self value of 0 marks the row as received, not sent.
        assertEquals(0, stored.getInt(stored.getColumnIndex("self")));
        // Because the conversation is open, the app answers the incoming message with SEEN for the
        // same tracking id.
        assertEquals("t-1", bobPeer.next("SEEN").getString("tracking"));
        ListView list = conv.findViewById(R.id.list_view_messages);
        // Footer views are subtracted so that only message rows are counted.
        assertEquals(1, list.getCount() - list.getFooterViewsCount());

        bobPeer.send("DELETE", "t-1", null);
        // A DELETE from the contact removes the stored row.
        waitFor("deletion", () -> row("t-1") == null);
    }

    @Test
    public void anAfternoonMessageOfTheLastDayShowsItsTimeOnThe24HourClock() throws Exception {
        Calendar at = Calendar.getInstance();
        // Uses today at 15:30 if it is already 15:00 or later, otherwise yesterday at 15:30, so
        // the message always lies within the last day; e.g. at 09:10 it becomes yesterday 15:30.
        if (at.get(Calendar.HOUR_OF_DAY) < 15) at.add(Calendar.DAY_OF_MONTH, -1);
        at.set(Calendar.HOUR_OF_DAY, 15);
        at.set(Calendar.MINUTE, 30);
        ContentValues message = new ContentValues();
        message.put("received_from", bob.getId());
        message.put("send_to", alice.getId());
        message.put("message", "hi alice");
        message.put("message_id", "t-2");
        message.put("type", "TEXT");
        message.put("self", 0);
        message.put("date", at.getTimeInMillis());
        // Inserted straight into the provider before the chat opens, so the list loads it from
        // there.
        RuntimeEnvironment.getApplication().getContentResolver().insert(DbContract.Conversation.CONTENT_URI, message);
        ListView list = openChatWith(bob).findViewById(R.id.list_view_messages);
        waitFor("the message", () -> list.getCount() - list.getFooterViewsCount() == 1);
        // getView builds the row straight from the adapter, so its date text can be read without a
        // layout pass.
        View shown = list.getAdapter().getView(0, null, list);
        assertEquals("15:30", ((TextView) shown.findViewById(R.id.txtMessageDate)).getText().toString());
    }

    @Test
    public void onlyMessagesFromOtherChatsRaiseANotification() throws Exception {
        // A third user with a socket of its own; its messages arrive while the open chat is with
        // the contact.
        User carol = signUp(server, "+15550213", "carolc", "secret3");
        Peer carolPeer = new Peer("carolc", "secret3");
        openChatWith(bob);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        bobPeer.send("TEXT", "b-1", "from bob");
        waitFor("bob's message", () -> row("b-1") != null);
        // A message in the conversation that is open raises no notification.
        assertEquals(0, shadowOf(notifications).size());

        carolPeer.send("TEXT", "c-1", "from carol");
        waitFor("carol's notification", () -> shadowOf(notifications).getNotification(198265) != null);
        // The notification's PendingIntent keeps the Intent it would start; that Intent's extras
        // name the message type and the sender to open.
        Intent open = shadowOf(shadowOf(notifications).getNotification(198265).contentIntent).getSavedIntent();
        assertEquals("tx_msg", open.getStringExtra("fcm.type"));
        assertEquals(carol.getId().longValue(), open.getLongExtra("contact.id", 0));
        // This extra socket is closed here because tearDown closes only the contact's.
        carolPeer.socket.close(1000, null);
    }

    @Test
    public void contactPickedFromTheAttachDialogIsSentAsAContactMessage() throws Exception {
        ContentValues carol = new ContentValues();
        carol.put("contact_id", 4242L);
        carol.put("display_name", "Carol");
        carol.put("user_name", "carolc");
        carol.put("reg_date", 5L);
        // Inserted straight into the provider so the contact picker has this entry to list.
        RuntimeEnvironment.getApplication().getContentResolver().insert(DbContract.Contact.CONTENT_URI, carol);
        ConversationActivity conv = openChatWith(bob);

        conv.findViewById(R.id.imgAttach).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogList)).performItemClick(null, 2, 2);   // "contact"
        // Choosing the contact entry in the attach dialog starts SelectContactActivity for a
        // result; the test takes that request from the shadow.
        ShadowActivity.IntentForResult pick = shadowOf(conv).getNextStartedActivityForResult();
        assertEquals(SelectContactActivity.class.getName(), pick.intent.getComponent().getClassName());
        android.app.Activity select = AppHost.show(pick.intent);
        ((ListView) select.findViewById(R.id.selectContactListView)).performItemClick(null, 0, 0);
        // Picking a row sets a result and finishes the picker.
        assertTrue(select.isFinishing());
        // Hands the picker's result back to the conversation, as the system does when the picker
        // closes.
        shadowOf(conv).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        JSONObject got = bobPeer.next("CONTACT");
        assertEquals(4242L, got.getLong("contact"));
        assertEquals("Carol", got.getString("name"));
        Cursor stored = row(got.getString("tracking"));
        assertEquals("CONTACT", stored.getString(stored.getColumnIndex("type")));
        // For a contact message, the stored row keeps the display name in temp_message.
        assertEquals("Carol", stored.getString(stored.getColumnIndex("temp_message")));
    }

    @Test
    public void textTypedOfflineIsDeliveredWhenTheConversationOpensAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the app reports no connection instead of sending.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Built directly, not through openChatWith, because no STATUS answer can arrive while
        // offline.
        ActivityController<ConversationActivity> offline = Robolectric.buildActivity(ConversationActivity.class, chatIntent(bob)).setup();
        type(offline.get(), "sent later");
        assertEquals(offline.get().getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
        // The activity goes through its full teardown, so the next open creates a fresh one.
        offline.pause().stop().destroy();

        // Restores the network the application had at the start of the test.
        shadowOf(cm).setActiveNetworkInfo(network);
        openChatWith(bob);
        // the retry queue probes it, the server answers "not delivered", and the stored request is resent
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JSONObject got = bobPeer.next("TEXT");
        assertEquals("sent later", got.getString("text"));
        String tracking = got.getString("tracking");
        // Another 5 s lets the delivery probe for the resent message run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("DELIVERED", () -> column(tracking, "sent_failed") == 1);
    }

    @Test
    public void theToolbarOpensTheContactsProfileOrReturnsToIt() throws Exception {
        ConversationActivity fromList = openChatWith(bob);
        // In a chat opened from the list, a click on the toolbar starts the contact's profile.
        fromList.toolbar.performClick();
        Intent profile = shadowOf(fromList).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.getId().longValue(), profile.getLongExtra("contact.id", 0));

        android.app.Activity shown = AppHost.show(profile);
        // The profile fills its list in the background; the adapter being set shows the data has
        // arrived.
        waitFor("profile", () -> ((RecyclerView) shown.findViewById(R.id.rv_profile)).getAdapter() != null);
        shown.findViewById(R.id.btn_profile_chat).performClick();
        ConversationActivity fromProfile = (ConversationActivity) AppHost.show(shadowOf(shown).getNextStartedActivity());
        fromProfile.toolbar.performClick();
        // In a chat opened from the profile, the same click finishes the chat and returns to the
        // profile instead.
        assertTrue(fromProfile.isFinishing());
    }

    @Test
    public void theToolbarItemTurnsSelfDestructOnAndOff() throws Exception {
        ConversationActivity conv = openChatWith(bob);
        Menu menu = conv.toolbar.getMenu();
        assertEquals(1, menu.size());
        MenuItem item = menu.getItem(0);
        // Icons are compared by the drawable resource they were created from.
        assertEquals(R.drawable.ic_autodelete_off, shadowOf(item.getIcon()).getCreatedFromResId());

        menu.performIdentifierAction(item.getItemId(), 0);
        // The read defaults to false, so the assertion passes only if true was actually stored.
        assertTrue(UserPreferences.getInstance().getPrefs().getBoolean("autoDelete", false));
        assertEquals(R.drawable.ic_autodelete_on, shadowOf(item.getIcon()).getCreatedFromResId());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        menu.performIdentifierAction(item.getItemId(), 0);
        // The read defaults to true, so the assertion passes only if false was actually stored.
        assertFalse(UserPreferences.getInstance().getPrefs().getBoolean("autoDelete", true));
        assertEquals(R.drawable.ic_autodelete_off, shadowOf(item.getIcon()).getCreatedFromResId());
    }

    @Test
    public void chatIsLockedWhenTheContactTakesChatsOnlyFromPeopleTheyFollow() throws Exception {
        // a second conversation opened while the socket is already open still asks for STATUS
        assertEquals(View.GONE, openChatWith(bob).findViewById(R.id.chat_locked_container).getVisibility());
        User carol = signUp(server, "+15550214", "carolc", "secret3");
        // The app logs in as the new user so that user's own settings can be changed through the
        // API.
        ChatScreensTest.logIn(carol, "secret3");
        Settings settings = new Settings();
        settings.setReceiveChatFromAll(0);
        ApiServiceProvider.createSettingsApiService().saveUserSettings(settings).execute();
        // Puts the original user's login back, and clears the built Retrofit, before the app talks
        // to the server again.
        UserPreferences.getInstance().saveUser(alice, "secret1");
        ApiServiceProvider.clearRetrofit();

        // The third user's socket makes them online, so the STATUS answer that openChatWith waits
        // for can arrive.
        Peer carolPeer = new Peer("carolc", "secret3");
        assertEquals(View.VISIBLE, openChatWith(carol).findViewById(R.id.chat_locked_container).getVisibility());
        carolPeer.socket.close(1000, null);
    }
}
