/*
 * Robolectric tests of the chat screens, run against a local server that `AppHost` starts for each
 * test. `setUp` registers bob, then registers alice and logs her in, so every test runs as alice
 * with bob as the other contact. One test opens a conversation from a notification intent sent to
 * the landing screen. The other fills the contact table and opens the contact picker. The static
 * helpers `signUp`, `logIn` and `waitFor` are public.
 */
package com.velralio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.chat.activity.ConversationActivity;
import com.velralio.chat.activity.SelectContactActivity;
import com.velralio.db.DbContract;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.profile.data.models.User;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class ChatScreensTest extends AppTest {

    /**
     * Started fresh in each `setUp` and shut down in `tearDown`, so no users or data carry over
     * between tests.
     */
    private AppServer server;
    /**
     * Registered but never logged in; the tests use only his id, as the conversation partner and
     * as the contact to leave out.
     */
    private User bob;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        bob = signUp(server, "+15550201", "bobbyb", "secret2");
        // Alice signs up and logs in last, so the session the screens see is hers, not bob's.
        logIn(signUp(server, "+15550202", "alicea", "secret1"), "secret1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Signs a user up through the app's own API service, as the registration screens do. */
    public static User signUp(AppServer server, String phone, String name, String password) throws Exception {
        return AppHost.signUp(server, phone, name, password);
    }

    public static void logIn(User user, String password) {
        AppHost.logIn(user, password);
        UserPreferences.initDatabase(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds (network and socket work runs on other threads). */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Ten seconds of wall-clock time; once it passes the loop throws `AssertionError` naming
        // `what`.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Advances the main looper 50 ms of virtual time so posted callbacks run, then sleeps
            // 20 ms of real time so the other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void conversationOpensFromAChatNotification() throws Exception {
        // LandingActivity routes a text-message notification through Navigator.openConversation
        Intent fcm = new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class)
                .putExtra("fcm.type", "tx_msg").putExtra("contact.id", bob.getId()).putExtra("contact.name", "Bob");
        // The landing activity is expected to hand off to another activity. The checks need it to
        // be a live `ConversationActivity` whose toolbar shows the `contact.name` extra.
        Activity shown = AppHost.next(AppHost.show(fcm), 10000);
        assertTrue(shown instanceof ConversationActivity);
        assertFalse(shown.isFinishing());
        assertEquals("Bob", ((ConversationActivity) shown).toolbar.getTitle().toString());
    }

    @Test
    public void selectContactOpensWithoutTheCurrentContact() throws Exception {
        // Inserts two contacts, 77 and bob. With bob's id passed as `ignoreContact`, the picker
        // list should hold exactly one row.
        for (long id : new long[]{77L, bob.getId()}) {
            ContentValues row = new ContentValues();
            row.put("contact_id", id);
            row.put("display_name", "Contact " + id);
            row.put("user_name", "contact" + id);
            row.put("reg_date", 1L);
            RuntimeEnvironment.getApplication().getContentResolver().insert(DbContract.Contact.CONTENT_URI, row);
        }
        // as ConversationActivity's attach dialog opens it
        Activity shown = AppHost.show(new Intent(RuntimeEnvironment.getApplication(), SelectContactActivity.class)
                .putExtra("ignoreContact", String.valueOf(bob.getId())));
        assertFalse(shown.isFinishing());
        // One row means only contact 77 is left after bob is filtered out.
        assertEquals(1, ((ListView) shown.findViewById(R.id.selectContactListView)).getAdapter().getCount());
    }
}
