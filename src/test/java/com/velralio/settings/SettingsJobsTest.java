/*
 * Robolectric tests that drive the settings, logout, blocked-users, feedback, invite and e-mail
 * verification screens, then check both the UI and the server's copy of the data. Before each test
 * a member is signed in through JobTest. The tests compare screen state with server state read
 * back through serverSettings or the API services. The invite tests install the AddressBook
 * provider as the device's contacts and pick rows with tap, which sends real touch events.
 */
package com.velralio.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.auth.JobTest;
import com.velralio.landing.activities.FirstActivity;
import com.velralio.profile.data.models.User;
import com.velralio.settings.activities.BlockedUsersActivity;
import com.velralio.settings.activities.EmailVerificationActivity;
import com.velralio.settings.activities.FeedbackActivity;
import com.velralio.settings.activities.InviteContactActivity;
import com.velralio.settings.activities.SettingsActivity;
import com.velralio.settings.data.models.BlockUser;
import com.velralio.settings.data.models.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

/** Settings, logout, blocked users, feedback, invitations and e-mail verification against the server. */
public class SettingsJobsTest extends JobTest {

    /**
     * The member signed in before each test; its id is what the invite test expects the server to
     * record as the inviter.
     */
    private User me;

    @Before
    public void signInMember() throws Exception {
        me = signIn("+15550501", "member1");
    }

    /**
     * Fetches the settings synchronously through a new settings service, so assertions see what
     * the server stored rather than the copy cached in UserPreferences.
     */
    private static Settings serverSettings() throws Exception {
        return ApiServiceProvider.createSettingsApiService().getUserSettings().execute().body();
    }

    @Test
    public void settingsShowTheServerCopyAndSaveChanges() throws Exception {
        // Seeds the server with all three flags set to 1 before the screen opens, so what the
        // screen shows must come from the server and not from a default.
        Settings hidden = new Settings();
        hidden.setShowAtSearch(1);
        hidden.setReceiveChatFromAll(1);
        hidden.setReceiveClipFromAll(1);
        ApiServiceProvider.createSettingsApiService().saveUserSettings(hidden).execute();

        SettingsActivity activity = open(SettingsActivity.class);
        // Settings arrive asynchronously; until UserPreferences holds them, the switches and
        // labels are not yet filled in.
        waitFor(() -> UserPreferences.getInstance().getSettings() != null);
        SwitchCompat showInSearch = activity.findViewById(R.id.switch_activity_settings_showInSearch);
        // The test expects showAtSearch 1 to show as an unchecked switch, and a click on that
        // switch to store 0.
        assertFalse(showInSearch.isChecked());
        assertEquals("Everyone", text(activity, R.id.txt_activity_settings_allowChatFrom));
        // opening the screen leaves the user's choice on the server as it was
        assertEquals(1, serverSettings().getShowAtSearch());

        click(activity, R.id.ll_settings_allowChatFrom);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0);
        assertEquals("People I follow", text(activity, R.id.txt_activity_settings_allowChatFrom));
        waitFor(() -> UserPreferences.getInstance().getSettings().getReceiveChatFromAll() == 0);
        assertEquals(0, serverSettings().getReceiveChatFromAll());

        showInSearch.performClick();
        waitFor(() -> UserPreferences.getInstance().getSettings().getShowAtSearch() == 0);
        assertEquals(0, serverSettings().getShowAtSearch());
        // Saving the switch must leave the untouched clip setting at its seeded 1, so a save
        // cannot reset other fields.
        assertEquals(1, serverSettings().getReceiveClipFromAll());
    }

    @Test
    public void logoutReturnsToTheIntroWithoutTheLogin() {
        SettingsActivity activity = open(SettingsActivity.class);
        click(activity, R.id.ll_logOut);
        Intent next;
        // Logout may start other activities first, so started intents are drained until
        // FirstActivity appears or the queue is empty.
        do {
            next = nextStarted();
        } while (next != null && !started(next, FirstActivity.class));
        assertTrue(started(next, FirstActivity.class));
        // CLEAR_TASK must be set so the intro replaces the whole task and Back cannot return to a
        // screen that needs the login.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(UserPreferences.isLoggedIn());
        assertEquals("", UserPreferences.getInstance().getPassword());
    }

    @Test
    public void blockedUsersAreListedAndUnblocked() throws Exception {
        User bob = signUp("+15550502", "bobby01", "secret2");
        // blockingSubscribe waits until the block is stored, so the list is complete when the
        // screen loads.
        ApiServiceProvider.createProfileApiService().blockUser(bob.getId(), new BlockUser("Block")).blockingSubscribe();

        BlockedUsersActivity activity = open(BlockedUsersActivity.class);
        ListView list = activity.findViewById(R.id.blockedUsersListView);
        // The adapter fills in after a server call; populateItems then makes the ListView create
        // its child rows so getChildAt can find them.
        waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        assertEquals("bobby01", ((TextView) list.getChildAt(0).findViewById(R.id.blocked_user_name)).getText().toString());

        list.getChildAt(0).findViewById(R.id.unblock_user).performClick();
        // Runs the queued work so the confirmation dialog exists before getLatestDialog is read.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // The empty server list shows that the unblock reached the server and did not only change
        // the adapter.
        assertTrue(ApiServiceProvider.createSettingsApiService().getBlockedUsers().execute().body().isEmpty());
    }

    @Test
    public void feedbackIsCheckedSentAndClosesTheScreen() throws Exception {
        FeedbackActivity activity = open(FeedbackActivity.class);
        type(activity, R.id.input_activity_feedback_email, "member@example.com");
        // A valid address with a whitespace-only message must be rejected with feedback_error; the
        // next attempt reverses this with a good message and an address without "@".
        type(activity, R.id.input_activity_feedback_message, "   ");
        click(activity, R.id.action_activity_feedback_send);
        waitForToast(R.string.feedback_error);
        type(activity, R.id.input_activity_feedback_email, "member.example.com");
        type(activity, R.id.input_activity_feedback_message, "Nice app");
        click(activity, R.id.action_activity_feedback_send);
        waitForToast(R.string.feedback_invalid_email);
        // Neither rejected attempt may send anything to the server.
        assertTrue(server.feedback().isEmpty());

        type(activity, R.id.input_activity_feedback_email, "member@example.com");
        click(activity, R.id.action_activity_feedback_send);
        waitFor(activity::isFinishing);
        waitForToast(R.string.feedback_sent);
        assertEquals(1, server.feedback().size());
        // The request body is checked as JSON text for both fields.
        assertTrue(server.feedback().get(0).contains("\"message\":\"Nice app\""));
        assertTrue(server.feedback().get(0).contains("\"email\":\"member@example.com\""));
    }

    /** The device's address book: Anna with one number, Bob with two, Carl with one, Dan with only an empty one. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and sort. URIs under the phone table get the number rows,
         * and every other URI gets the contact rows, linked by contact id.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER});
                // Contact 2 (Bob) has two numbers and contact 3 (Dan) only an empty one; the tests
                // expect Dan to be left out, which is why the list holds 3 rows and not 4.
                Object[][] rows = {{1, "+15550601"}, {2, "+15550602"}, {2, "+15550603"}, {3, ""}, {4, "+15550604"}};
                for (Object[] row : rows) phones.addRow(row);
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.PHOTO_URI});
            Object[][] rows = {{1, "Anna", null}, {2, "Bob", null}, {3, "Dan", null}, {4, "Carl", null}};
            for (Object[] row : rows) contacts.addRow(row);
            return contacts;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A finger's tap on the row shown at the position. */
    private static void tap(RecyclerView list, int position) {
        // Lets the main looper run 100 ms of posted work so the row is laid out before its bounds
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.getChildAt(position);
        // Touches the row's horizontal centre, 2 px above its bottom edge, so the point stays
        // inside the row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getBottom() - 2;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down event 40 ms later at the same point, so it reads as a
        // short tap with no movement.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void contactsPickedByTapAndSearchAreInvited() throws Exception {
        // Registers the fake address book under the contacts authority and grants READ_CONTACTS,
        // so the screen reads these rows without asking for permission.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        InviteContactActivity activity = open(InviteContactActivity.class);
        RecyclerView list = activity.findViewById(R.id.rv_addressbook_contacts);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        View fab = activity.findViewById(R.id.fab);
        Menu menu = activity.toolbar.getMenu();
        CheckBox all = (CheckBox) menu.findItem(R.id.action_select_all).getActionView();
        // Select-all checked and then unchecked shows and then hides the send button, so the
        // button is expected to be visible only while something is selected.
        all.performClick();
        assertEquals(View.VISIBLE, fab.getVisibility());
        all.performClick();
        assertEquals(View.GONE, fab.getVisibility());

        tap(list, 0);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // While searching, select-all and the send button are expected to be hidden.
        menu.performIdentifierAction(R.id.action_search_contact, 0);
        assertFalse(menu.findItem(R.id.action_select_all).isVisible());
        assertEquals(View.GONE, fab.getVisibility());
        ((SearchView) menu.findItem(R.id.action_search_contact).getActionView()).setQuery("bo", false);
        // Only Bob matches "bo", so the next tap at row 0 selects him.
        assertEquals(1, list.getAdapter().getItemCount());
        tap(list, 0);
        menu.findItem(R.id.action_search_contact).collapseActionView();
        // Collapsing the search must keep both selections made so far, so the button shows again.
        assertEquals(View.VISIBLE, fab.getVisibility());

        fab.performClick();
        // Anna (tapped first) and Bob (found by search) are expected to be invited on every
        // number, including Bob's second one; Carl was never picked, so his number has no
        // inviters.
        waitFor(() -> !server.invitersOf("+15550603").isEmpty());
        assertEquals(Collections.singleton(me.getId()), server.invitersOf("+15550601"));
        assertEquals(Collections.singleton(me.getId()), server.invitersOf("+15550602"));
        assertTrue(server.invitersOf("+15550604").isEmpty());
        waitFor(activity::isFinishing);
    }

    @Test
    public void invitesThatCannotBeSentKeepTheScreenOpen() throws Exception {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        InviteContactActivity activity = open(InviteContactActivity.class);
        RecyclerView list = activity.findViewById(R.id.rv_addressbook_contacts);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        tap(list, 0);
        // With the server down, sending must fail and produce the network_error toast.
        server.shutdown();
        activity.findViewById(R.id.fab).performClick();
        waitForToast(R.string.network_error);
        // Waits 1.5 s of real time and runs the main looper, giving any delayed close a chance to
        // run before asserting that the screen is still open.
        Thread.sleep(1500);
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emailIsVerifiedWithTheCodeSentToIt() throws Exception {
        EmailVerificationActivity activity = open(EmailVerificationActivity.class);
        type(activity, R.id.edit_email, "member@example.com");
        click(activity, R.id.btnReceiveCodeEmail);
        waitFor(() -> "member@example.com".equals(UserPreferences.getInstance().getEmail()));
        assertFalse(UserPreferences.getInstance().isEmailVerified());
        String code = server.lastCodeFor("member@example.com");
        assertNotNull(code);

        // A two-digit code must be refused locally with an error on the field.
        type(activity, R.id.edtVerificationCodeForEmail, "12");
        click(activity, R.id.btnVerifyEmail);
        assertNotNull(((EditText) activity.findViewById(R.id.edtVerificationCodeForEmail)).getError());
        // Uses a code certain to differ from the real one: if the server sent 1234 the test types
        // 4321, and otherwise it types 1234.
        type(activity, R.id.edtVerificationCodeForEmail, code.equals("1234") ? "4321" : "1234");
        click(activity, R.id.btnVerifyEmail);
        waitForToast(R.string.error_wrong_verification_code);
        assertFalse(UserPreferences.getInstance().isEmailVerified());

        type(activity, R.id.edtVerificationCodeForEmail, code);
        click(activity, R.id.btnVerifyEmail);
        waitFor(() -> UserPreferences.getInstance().isEmailVerified());
        // Once verified, the verify button is disabled and the description shows the verified
        // message.
        assertFalse(activity.findViewById(R.id.btnVerifyEmail).isEnabled());
        assertEquals(activity.getString(R.string.alert_verified_email), text(activity, R.id.txtEmailVerifyCodeDescription));
        // Reads the user back from the server to prove the verified flag and the address were
        // stored there.
        User onServer = ApiServiceProvider.createProfileApiService().getUserDetailsOld(me.getId()).execute().body();
        assertTrue(onServer.isEmailVerified());
        assertEquals("member@example.com", onServer.getEmail());
        // a verified address opens locked
        assertFalse(open(EmailVerificationActivity.class).findViewById(R.id.btnVerifyEmail).isEnabled());
    }
}
