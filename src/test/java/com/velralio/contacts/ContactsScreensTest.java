/*
 * Checks that the contacts screens come up when opened the way the app reaches them: the chat
 * tab's Recent and All pages, and SendToActivity from each of its four callers. setUp starts a
 * local AppServer and logs in a new user, alice, and tearDown shuts the server down. The clip
 * inserted in sendToOpensFromEachCaller belongs to her id. sendTo() returns whether the My Films
 * row is visible, which separates the film caller from the others.
 */
package com.velralio.contacts;

import static com.velralio.contest.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.contacts.activities.SendToActivity;
import com.velralio.contacts.fragments.AllContactsFragment;
import com.velralio.contacts.fragments.ContactsTabsFragment;
import com.velralio.contacts.fragments.RecentContactsFragment;
import com.velralio.contest.Fixtures;
import com.velralio.db.DbContract;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ContactsScreensTest extends AppTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        Fixtures.login(Fixtures.signUp(server, "+15550401", "alice"));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Opens SendToActivity with the caller's extras; returns whether the My Films row is shown. */
    private static boolean sendTo(Intent intent) {
        // setClass points the intent at SendToActivity and keeps the caller's extras.
        intent.setClass(RuntimeEnvironment.getApplication(), SendToActivity.class);
        Activity activity = Robolectric.buildActivity(SendToActivity.class, intent).setup().get();
        idle();
        assertFalse(activity.isFinishing());
        // The contact list must be on screen for every caller.
        assertTrue(activity.findViewById(R.id.listViewContactsList).isShown());
        // True only when the My Films row is VISIBLE; GONE and INVISIBLE both count as hidden.
        return activity.findViewById(R.id.ll_activity_send_to_my).getVisibility() == View.VISIBLE;
    }

    @Test
    public void contactsTabShowsRecentThenAll() {
        ContactsTabsFragment tab = (ContactsTabsFragment) Fixtures.tab(R.id.action_chat);
        // The tab is resumed and opens on its Recent page.
        assertTrue(tab.isResumed());
        assertTrue(tab.getCurrentFragment() instanceof RecentContactsFragment);
        ViewPager pager = tab.getView().findViewById(R.id.view_pager);
        // Page 1 is All, and it is resumed once the pager has switched to it.
        pager.setCurrentItem(1);
        idle();
        Fragment all = tab.getCurrentFragment();
        assertTrue(all instanceof AllContactsFragment && all.isResumed());
        // The All page's title comes from title_contacts.
        assertEquals(tab.getString(R.string.title_contacts), pager.getAdapter().getPageTitle(1).toString());
    }

    @Test
    public void sendToOpensFromEachCaller() {
        // ClipEditorActivity, with a new photo
        CapturedData.getInstance().setCapturedDataPath("/nowhere/captured.jpg");
        CapturedData.getInstance().setVideo(false);
        assertTrue(sendTo(new Intent().putExtra("duration", 5).putExtra("command_string", "").putExtra("output_path", "/nowhere/out.jpg")));
        // ClipsFragment, with an own stored clip
        ContentValues clip = new ContentValues();
        // clip_id 11 and the logged-in user's id make this a clip of her own; the local row id
        // from the returned Uri goes into clip.db.id.
        clip.put("clip_id", 11L);
        clip.put("user_id", UserPreferences.getInstance().getUserId());
        String dbId = RuntimeEnvironment.getApplication().getContentResolver().insert(DbContract.Clip.CONTENT_URI, clip).getLastPathSegment();
        assertTrue(sendTo(new Intent().putExtra("share.clip", true).putExtra("clip.db.id", Long.parseLong(dbId))));
        // FilmsFragment: a film can't go to My Films
        assertFalse(sendTo(new Intent().putExtra("share.film", true).putExtra("film.db.id", 3L)));
        // ConversationActivity
        assertTrue(sendTo(new Intent().putExtra("chat.clip", true).putExtra("clip.db.id", 0L)));
    }
}
