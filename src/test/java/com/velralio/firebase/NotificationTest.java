/*
 * Tests the app's Firebase services against a local AppServer, with alice logged in and bob as a
 * second user. Incoming data messages are built as Intents and handed to FCMService by receive,
 * the way Firebase would deliver them; the tests check that a message from another user becomes
 * one notification whose tap opens Landing and then bob's conversation, and that own messages or a
 * logged-out state give no notification. The token test runs FCMInstanceIDService, checks the
 * token reaches UserPreferences and, once Landing is shown, the server, and that logout keeps it.
 */
package com.velralio.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.app.common.UserPreferences;
import com.velralio.chat.activity.ConversationActivity;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.offline.Fixtures;
import com.velralio.profile.data.models.User;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** FCM messages become a notification that opens Landing; the FCM token is stored and registered. */
public class NotificationTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;
    private User alice;
    /**
     * bob is only a sender; alice is the logged-in receiver in every test.
     */
    private User bob;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        alice = Fixtures.signUp(server, "+15550301", "alice");
        bob = Fixtures.signUp(server, "+15550302", "bob");
        Fixtures.logIn(alice);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void textMessageNotificationOpensTheSendersConversation() {
        // A tx_msg from bob shows one notification with text bob: hi.
        receive(bob.getId(), "tx_msg", "hi");

        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("bob: hi", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap's PendingIntent targets LandingActivity.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(LandingActivity.class.getName(), tap.getComponent().getClassName());

        Activity landing = AppHost.show(tap);
        assertFalse(landing.isFinishing());
        Intent next;
        // Skips every started activity until ConversationActivity, which Landing starts for the
        // tapped message's sender.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(ConversationActivity.class.getName()));
        // The conversation opens with bob's id and name from the message.
        assertEquals(bob.getId().longValue(), next.getLongExtra("contact.id", -1));
        assertEquals("bob", next.getStringExtra("contact.name"));
    }

    @Test
    public void noNotificationForOwnMessagesOrWhenLoggedOut() {
        // A message from alice herself is ignored; after clear logs her out, bob's message is
        // ignored too.
        receive(alice.getId(), "tx_msg", "echo");
        UserPreferences.getInstance().clear();
        receive(bob.getId(), "tx_msg", "hi");

        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void refreshedTokenIsStoredRegisteredByLandingAndKeptOverLogout() throws Exception {
        // The token-refresh action run through FCMInstanceIDService stores the current Firebase
        // token in UserPreferences.
        Robolectric.buildService(FCMInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, UserPreferences.getInstance().getToken());

        AppHost.show(new Intent(app, LandingActivity.class));
        long end = System.currentTimeMillis() + 10000;
        // Landing registers the token with the server in the background; polls for up to 10
        // seconds while running the main looper.
        while (!token.equals(server.deviceTokenOf(alice.getId())) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(token, server.deviceTokenOf(alice.getId()));

        // Logging out keeps the stored token.
        UserPreferences.getInstance().logout(app);
        assertFalse(UserPreferences.isLoggedIn());
        assertEquals(token, UserPreferences.getInstance().getToken());
    }

    /** Delivers a data message the way Firebase hands it to the app's messaging service. */
    private void receive(long fromId, String type, String text) {
        // name is bob for bob's id and alice otherwise, matching who the message claims is
        // sending.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("type", type).putExtra("id", String.valueOf(fromId))
                .putExtra("name", fromId == bob.getId() ? "bob" : "alice").putExtra("text", text);
        // create then startCommand delivers the message intent to FCMService.
        Robolectric.buildService(FCMService.class, message).create().startCommand(0, 1);
    }
}
