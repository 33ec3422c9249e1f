/*
 * Drives the contacts features end to end against a local AppServer. It covers syncing followed
 * users into the Contact table, search and follow, unfollow by swipe, the Recent page, the
 * one-time follow prompt and SendToActivity's send paths. setUp signs up bob, carol and alice and
 * logs in as alice, so every test acts as her; tearDown shuts the server down. contacts() must run
 * before section(), swipeAndDelete() or the row checks, because it stores the open page's
 * RecyclerView in the list field that they read. Results that arrive asynchronously are polled
 * with waitFor instead of being checked once.
 */
package com.velralio.contacts;

import static com.velralio.contest.Fixtures.dialogMessage;
import static com.velralio.contest.Fixtures.idle;
import static com.velralio.contest.Fixtures.row;
import static com.velralio.contest.Fixtures.rows;
import static com.velralio.contest.Fixtures.string;
import static com.velralio.contest.Fixtures.text;
import static com.velralio.contest.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.app.common.SwipeActionCallback;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.chat.activity.ConversationActivity;
import com.velralio.contacts.activities.SendToActivity;
import com.velralio.contacts.adapters.ContactsSection;
import com.velralio.contacts.adapters.EmptyAwareAdapter;
import com.velralio.contacts.fragments.ContactsTabsFragment;
import com.velralio.contest.Fixtures;
import com.velralio.db.DbContract;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.offline.ServiceHost;
import com.velralio.profile.data.models.User;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Every test runs on a 480dp-wide, 1600dp-tall screen configuration.
 */
@Config(qualifiers = "w480dp-h1600dp")
public class ContactsJobsTest extends AppTest {

    private AppServer server;
    /**
     * alice is the logged-in user; bob and carol are the users she follows, searches for or sends
     * to.
     */
    private User alice, bob, carol;
    /**
     * The RecyclerView of the page last opened by contacts(); null until contacts() runs.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        bob = Fixtures.signUp(server, "+15550601", "bob");
        carol = Fixtures.signUp(server, "+15550602", "carol");
        alice = Fixtures.signUp(server, "+15550603", "alice");
        Fixtures.login(alice);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static void follow(User user) {
        // Follows the user on the server as the logged-in user; blockingFirst waits for the reply,
        // so later steps see the follow.
        ApiServiceProvider.createContactsApiService().addContact(user.getId()).blockingFirst();
    }

    private static List<User> followedOnServer() throws Exception {
        // Asks the server for the logged-in user's followed users, waiting for the reply; used to
        // check follows and unfollows on the server side.
        return ApiServiceProvider.createContactsApiService().getContactsOld().execute().body();
    }

    /** The chat tab, on the Recent (0) or All (1) page. */
    private ContactsTabsFragment contacts(int page, int listId) {
        ContactsTabsFragment tab = (ContactsTabsFragment) Fixtures.tab(R.id.action_chat);
        ((ViewPager) tab.getView().findViewById(R.id.view_pager)).setCurrentItem(page);
        // Lets the pager settle on the requested page before getCurrentFragment is asked for its
        // view.
        idle();
        // Stored for section(), swipeAndDelete() and the row checks, which all read this field.
        list = tab.getCurrentFragment().getView().findViewById(listId);
        return tab;
    }

    private List<User> section(String tag) {
        // Looks up a section of the list's adapter by tag and returns its users; the tests use the
        // tags following and follow.
        return ((ContactsSection) ((EmptyAwareAdapter) list.getAdapter()).getSection(tag)).users;
    }

    /** Swipes a row open as SwipeActionCallback.onSwiped does, taps the trash button of its bar and confirms. */
    private void swipeAndDelete(int position) {
        ((SwipeActionCallback.SwipeAdapter) list.getAdapter()).swipeItem(position, false);
        // Lets the swiped row lay out its action bar before its buttons are looked up.
        idle();
        ((ViewGroup) row(list, position).findViewById(position)).getChildAt(0).performClick();
        // Nothing is deleted until the confirmation dialog's positive button is pressed on the
        // next line.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Writes a followed contact straight into the Contact table, with a last message of "hi <user
     * name>" and the given date; the Recent test orders rows by that date.
     */
    private static void contactRow(User user, long lastMessageDate) {
        ContentValues row = new ContentValues();
        row.put("contact_id", user.getId());
        row.put("display_name", user.getDisplayName());
        row.put("user_name", user.getName());
        row.put("is_friend", 1);
        row.put("last_message", "hi " + user.getName());
        row.put("last_message_date", lastMessageDate);
        resolver().insert(DbContract.Contact.CONTENT_URI, row);
    }

    @Test
    public void followedContactsAreSyncedFromTheServer() throws Exception {
        follow(bob);
        contactRow(carol, 0); // stored, but no longer followed on the server
        contacts(1, R.id.rv_all_contacts);
        // Waits until the sync leaves exactly one Contact row and one followed user, bob; carol's
        // stored row must be gone because she is not followed on the server.
        assertTrue(waitFor(() -> rows(DbContract.Contact.CONTENT_URI, null) == 1
                && section("following").size() == 1 && section("following").get(0).getId() == bob.getId()));
        assertEquals(1, rows(DbContract.Contact.CONTENT_URI, "contact_id = ? AND is_friend = 1", String.valueOf(bob.getId())));
        // bob sits at position 1, not 0, in the sectioned list.
        assertEquals("bob", text(row(list, 1), R.id.contactName));
        // The follow button is hidden for a contact already followed.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.contactFollow).getVisibility());
    }

    @Test
    public void searchAUserAndFollowThem() throws Exception {
        ContactsTabsFragment tab = contacts(1, R.id.rv_all_contacts);
        Toolbar toolbar = tab.getActivity().findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("car", false);
        // The query "car" is set without submitting, and the follow section must end up with one
        // match.
        assertTrue(waitFor(() -> section("follow").size() == 1));
        View found = row(list, 1);
        assertEquals("carol", text(found, R.id.contactUserName));

        // Tapping follow must both store carol locally and follow her on the server, where she
        // becomes alice's only contact.
        found.findViewById(R.id.contactFollow).performClick();
        assertTrue(waitFor(() -> rows(DbContract.Contact.CONTENT_URI, "contact_id = ?", String.valueOf(carol.getId())) == 1));
        assertEquals(carol.getId(), followedOnServer().get(0).getId());
        // the following list (filtered by the query) now has carol, the search list no longer
        assertTrue(waitFor(() -> section("following").size() == 1));
        // The list is still filtered by "car", so carol moves from the follow section to the
        // following section.
        assertTrue(section("follow").isEmpty());
    }

    @Test
    public void unfollowRemovesTheContactHereAndOnTheServer() throws Exception {
        follow(bob);
        contacts(1, R.id.rv_all_contacts);
        assertTrue(waitFor(() -> section("following").size() == 1));
        // Swiping and confirming must empty the Contact table and the list, and also unfollow bob
        // on the server.
        swipeAndDelete(1);
        assertTrue(waitFor(() -> rows(DbContract.Contact.CONTENT_URI, null) == 0 && list.getAdapter().getItemCount() == 0));
        assertTrue(followedOnServer().isEmpty());
    }

    @Test
    public void recentContactsNewestFirstOpenTheChatAndCanBeCleared() throws Exception {
        follow(bob); // followed, so the contact sync of the All page keeps them
        follow(carol);
        contactRow(bob, 1000L);
        contactRow(carol, 2000L);
        // One incoming text from bob to alice, so a Conversation row exists for the clear step to
        // remove.
        ContentValues message = new ContentValues();
        message.put("received_from", bob.getId());
        message.put("send_to", alice.getId());
        message.put("type", "TEXT");
        message.put("self", 0);
        resolver().insert(DbContract.Conversation.CONTENT_URI, message);

        contacts(0, R.id.rv_recent_contacts);
        // Both followed contacts appear; carol, dated 2000, must come before bob, dated 1000.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 2));
        assertEquals("carol", text(row(list, 0), R.id.contactName));
        // Each recent row shows the stored last message, here "hi bob" for bob.
        assertEquals("hi bob", text(row(list, 1), R.id.contactLastMessage));

        // Tapping carol's row starts ConversationActivity with her id as the long extra
        // contact.id.
        row(list, 0).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals((long) carol.getId(), chat.getLongExtra("contact.id", 0));

        // Clearing bob at position 1 leaves one row and one contact with a date above 0 (carol),
        // and his message is deleted, leaving the Conversation table empty.
        swipeAndDelete(1);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1));
        assertEquals(1, rows(DbContract.Contact.CONTENT_URI, "last_message_date > 0"));
        assertEquals(0, rows(DbContract.Conversation.CONTENT_URI, null));
    }

    @Test
    public void theFollowPromptShowsOnTheFirstVisitOnly() {
        // The first open of the chat tab shows the follow prompt.
        Fixtures.tab(R.id.action_chat);
        assertEquals(string(R.string.follow_search_dialog_text), dialogMessage());
        // reset clears the record of shown dialogs, so a second open that shows no prompt leaves
        // getLatestDialog null.
        ShadowDialog.reset();
        Fixtures.tab(R.id.action_chat);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** SendToActivity as its callers start it, with bob followed and listed. */
    private SendToActivity sendTo(Intent intent) throws Exception {
        // bob is followed before the activity starts, so the list loads him as its only entry.
        follow(bob);
        intent.setClass(RuntimeEnvironment.getApplication(), SendToActivity.class);
        // setup() takes the activity through create, start and resume with the caller's intent.
        SendToActivity activity = Robolectric.buildActivity(SendToActivity.class, intent).setup().get();
        ListView people = activity.findViewById(R.id.listViewContactsList);
        assertTrue(waitFor(() -> people.getAdapter().getCount() == 1));
        return activity;
    }

    private static void checkFirst(SendToActivity activity) {
        ListView people = activity.findViewById(R.id.listViewContactsList);
        // The list is measured and laid out at 480x800 so it has child views; without layout,
        // getChildAt(0) would return null and the click would have no view.
        people.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        people.layout(0, 0, 480, 800);
        people.performItemClick(people.getChildAt(0), 0, 0);
    }

    private static void send(SendToActivity activity) {
        // Triggers the toolbar's send item as a tap would, then lets the resulting work run.
        activity.toolbar.getMenu().performIdentifierAction(R.id.action_menu_send_to_send, 0);
        idle();
    }

    /** A new photo from the camera, sent to bob: the self-destruct question is open. */
    private SendToActivity sendNewPhotoToBob() throws Exception {
        // The path need not exist; the tests only check that it is recorded in the stored Clip
        // row.
        CapturedData.getInstance().setCapturedDataPath("/nowhere/captured.jpg");
        CapturedData.getInstance().setVideo(false);
        // Carries the same extras as the ClipEditorActivity caller in ContactsScreensTest:
        // duration 5, an empty command string and an output path.
        SendToActivity activity = sendTo(new Intent().putExtra("duration", 5).putExtra("command_string", "")
                .putExtra("output_path", "/nowhere/out.jpg"));
        checkFirst(activity);
        send(activity);
        return activity;
    }

    /**
     * Returns action_content of the first ActionPending row with the given action_type, or null
     * when there is none; the cursor is closed in both cases.
     */
    private static String queued(int type) {
        Cursor cursor = resolver().query(DbContract.ActionPending.CONTENT_URI, null, "action_type = ?",
                new String[] {String.valueOf(type)}, null);
        String content = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("action_content")) : null;
        cursor.close();
        return content;
    }

    @Test
    public void shareAFilmWithAContact() throws Exception {
        // A film named Mine, stored locally as alice's film of type OUR; the row id taken from the
        // insert Uri is what SendToActivity receives.
        long mine = Fixtures.film("Mine", null);
        ContentValues film = new ContentValues();
        film.put("film_id", mine);
        film.put("user_id", alice.getId());
        film.put("type", "OUR");
        long dbId = Long.parseLong(resolver().insert(DbContract.Film.CONTENT_URI, film).getLastPathSegment());

        SendToActivity activity = sendTo(new Intent().putExtra("share.film", true).putExtra("film.db.id", dbId));
        checkFirst(activity);
        send(activity);
        assertTrue(activity.isFinishing());
        assertEquals(string(R.string.alert_message_share_film), ShadowToast.getTextOfLatestToast());
        // The queued type-5 action's JSON content lists bob's id under send.to.
        assertTrue(queued(5).contains("\"send.to\":[" + bob.getId() + "]"));

        // The services run until the type-5 action leaves the queue, with a limit of 10000; then
        // bob, logged in, must see Mine as his first film on the server.
        ServiceHost services = new ServiceHost();
        assertTrue(services.runUntil(() -> queued(5) == null, 10000));
        services.stopAll();
        Fixtures.login(bob);
        assertEquals("Mine", ApiServiceProvider.createMoviesApiService().getFilms().blockingFirst().get(0).getName());
    }

    @Test
    public void aNewPhotoSentToAContactIsStoredForUpload() throws Exception {
        // The negative button answers no to the self-destruct question.
        SendToActivity activity = sendNewPhotoToBob();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // The clip is found by its capture path and must hold bob's id as a one-element array and
        // the type IMAGE.
        Cursor clip = resolver().query(DbContract.Clip.CONTENT_URI, null, "media_path = ?", new String[] {"/nowhere/captured.jpg"}, null);
        assertTrue(clip.moveToFirst());
        assertEquals("[" + bob.getId() + "]", clip.getString(clip.getColumnIndex("send_to_ids")));
        assertEquals("IMAGE", clip.getString(clip.getColumnIndex("clip_type")));
        clip.close();
    }

    @Test
    public void yesToSelfDestructStoresThePhotoToBeDeletedOnceViewed() throws Exception {
        SendToActivity activity = sendNewPhotoToBob();
        // The open dialog must be the self-destruct question before it is answered yes.
        assertEquals(string(R.string.message_self_destruct), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Cursor clip = resolver().query(DbContract.Clip.CONTENT_URI, null, "media_path = ?", new String[] {"/nowhere/captured.jpg"}, null);
        assertTrue(clip.moveToFirst());
        // Answering yes stores the clip with auto_delete set to 1.
        assertEquals(1, clip.getInt(clip.getColumnIndex("auto_delete")));
        clip.close();
    }

    @Test
    public void sendingToNobodyAsksToChooseAndSearchFiltersByName() throws Exception {
        // Nothing is checked before send, so the activity must stay open, ask the user to choose a
        // contact and queue no type-6 action.
        SendToActivity activity = sendTo(new Intent().putExtra("chat.clip", true).putExtra("clip.db.id", 0L));
        send(activity);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.alert_message_choose_contact_clip), dialogMessage());
        assertNull(queued(6));

        SearchView search = (SearchView) activity.toolbar.getMenu().findItem(R.id.action_menu_send_to_search).getActionView();
        ListView people = activity.findViewById(R.id.listViewContactsList);
        // Only bob is listed, so "car" matches nobody while "BO" matches him regardless of case.
        search.setQuery("car", false);
        assertEquals(0, people.getAdapter().getCount());
        search.setQuery("BO", false);
        assertEquals(1, people.getAdapter().getCount());
    }
}
