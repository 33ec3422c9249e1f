/*
 * Tests that the contest screens open and show their key views, against a local AppServer with
 * alice signed up and logged in for each test. Three tests go through the landing screen's contest
 * tab: the tab's fragment type and resumed state, the winners activity reached from the tab menu,
 * and the rules dialog opened from the list header. The last test shows SendToContestDialog on a
 * bare AppCompatActivity with no server data involved, checking that it lists exactly the
 * categories it was given.
 */
package com.velralio.contest;

import static com.velralio.contest.Fixtures.idle;
import static com.velralio.contest.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.contest.activities.ContestWinnersActivity;
import com.velralio.contest.fragment.ContestInfoFragment;
import com.velralio.contest.fragment.ContestWinnersFragment;
import com.velralio.contest.fragment.RulesOrPrizesDialog;
import com.velralio.contest.fragment.SendToContestDialog;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

public class ContestScreensTest extends AppTest {

    /**
     * Started in setUp and shut down in tearDown so every test has its own server.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        // alice is signed up and logged in before any screen opens, so the tab shows the logged-in
        // landing screen.
        Fixtures.login(Fixtures.signUp(server, "+15550301", "alice"));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void contestTabShowsTheHeaderLinks() {
        // The contest item of the bottom navigation shows a ContestInfoFragment whose header links
        // are visible.
        Fragment tab = Fixtures.tab(R.id.action_contest);
        assertTrue(tab instanceof ContestInfoFragment);
        assertTrue(tab.isResumed());
        assertTrue(tab.getView().findViewById(R.id.txtContestRules).isShown());
    }

    @Test
    public void winnersOpenFromTheContestMenu() throws Exception {
        Fragment tab = Fixtures.tab(R.id.action_contest);
        // Choosing the winners menu item starts ContestWinnersActivity, which hosts a
        // ContestWinnersFragment in content_frame and carries the winners title.
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_winners));
        Activity winners = AppHost.next(tab.getActivity(), 5000);
        assertTrue(winners instanceof ContestWinnersActivity);
        assertFalse(winners.isFinishing());
        Fragment shown = ((AppCompatActivity) winners).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof ContestWinnersFragment);
        assertEquals(winners.getString(R.string.title_winners), winners.getTitle().toString());
    }

    @Test
    public void rulesDialogOpensFromTheHeader() throws Exception {
        Fragment tab = Fixtures.tab(R.id.action_contest);
        RecyclerView list = tab.getView().findViewById(R.id.rv_contest);
        // The header row is found inside the RecyclerView; the dialog it opens is tagged with its
        // title, which also appears in its header view.
        list.findViewById(R.id.txtContestRules).performClick();
        String title = tab.getString(R.string.official_rules);
        assertTrue(waitFor(() -> tab.getFragmentManager().findFragmentByTag(title) != null));
        RulesOrPrizesDialog dialog = (RulesOrPrizesDialog) tab.getFragmentManager().findFragmentByTag(title);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(title, ((TextView) dialog.getView().findViewById(R.id.titleHeader)).getText().toString());
    }

    @Test
    public void sendToContestDialogShowsTheCategories() {
        // A plain activity is enough to host the dialog, because the categories are passed in
        // through newInstance.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SendToContestDialog dialog = SendToContestDialog.newInstance(new ArrayList<>(Arrays.asList("Comedy", "Music")), 7L);
        dialog.show(host.getSupportFragmentManager(), "SendToContestDialog");
        // show commits the fragment transaction on the main looper, so idle is needed before the
        // dialog and its views exist.
        idle();
        assertTrue(dialog.getDialog().isShowing());
        RecyclerView categories = dialog.getView().findViewById(R.id.rv_categories);
        // Two categories given, two rows listed.
        assertEquals(2, categories.getAdapter().getItemCount());
    }
}
