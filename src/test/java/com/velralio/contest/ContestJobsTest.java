/*
 * Robolectric tests of the contest tab on the landing screen, run against a local AppServer
 * started for each test. setUp signs up bob, has him enter two films, then logs alice in, so every
 * test views, votes and follows as alice. Tests reach the list through contestTab, which waits
 * until the adapter holds the films plus two other items (a header row at position 0 and one after
 * the last film). film and row then read the adapter's model or the laid-out row view, so the
 * shared list field must be set before either is used. Requests finish off the main thread, so
 * assertions come after waitFor, settle or idle, and server state is read back through the app's
 * own API services.
 */
package com.velralio.contest;

import static com.velralio.contest.Fixtures.dialogMessage;
import static com.velralio.contest.Fixtures.idle;
import static com.velralio.contest.Fixtures.rows;
import static com.velralio.contest.Fixtures.settle;
import static com.velralio.contest.Fixtures.string;
import static com.velralio.contest.Fixtures.text;
import static com.velralio.contest.Fixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.contest.adapters.ContestAdapter;
import com.velralio.contest.data.models.CompetitionFilm;
import com.velralio.contest.fragment.SendToContestDialog;
import com.velralio.db.DbContract;
import com.velralio.media.activities.MediaViewerActivity;
import com.velralio.profile.data.models.User;
import com.velralio.server.AppServer;
import com.velralio.tabs.tab.TabsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Bob has "Funny" (Comedy) and, newer, "Tune" (Music) in the contest; Alice is logged in. */
@Config(qualifiers = "w480dp-h1600dp")
public class ContestJobsTest extends AppTest {

    /**
     * Started fresh in each setUp and shut down in tearDown, so no users, films or votes carry
     * over between tests.
     */
    private AppServer server;
    private User alice, bob;
    /**
     * Server ids of bob's two contest films, as returned by Fixtures.film.
     */
    private long funny, tune;
    /**
     * Set by contestTab or directly by a test; film and row both read it, so it must point at the
     * list under test before they are called.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The server has to be running first, because signUp and every later fixture call go
        // through the app's API to it.
        server = AppHost.startServer();
        bob = Fixtures.signUp(server, "+15550501", "bob");
        // Fixtures.film creates films for the logged-in user, so bob must be logged in for Funny
        // and Tune to be his.
        Fixtures.login(bob);
        funny = Fixtures.film("Funny", "Comedy");
        // Keeps Funny and Tune from being made in the same millisecond, so Tune is strictly the
        // newer; filmsOfAllCategoriesThenOfTheChosenOne expects Tune at position 1 and Funny at 2.
        Thread.sleep(5);
        tune = Fixtures.film("Tune", "Music");
        alice = Fixtures.signUp(server, "+15550502", "alice");
        // Logged in last, so the tests act as alice on films she does not own.
        Fixtures.login(alice);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The contest tab once it shows the films of all categories. */
    private Fragment contestTab(int films) throws Exception {
        Fragment tab = Fixtures.tab(R.id.action_contest);
        list = tab.getView().findViewById(R.id.rv_contest);
        // With films = 2 this waits for 4 items: the header at 0, the films at 1 and 2, and the
        // trailing item.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == films + 2));
        // Lets loads still running after the count is reached finish, so later assertions do not
        // see the list rebuilt under them.
        settle();
        return tab;
    }

    private CompetitionFilm film(int position) {
        // Positions count the header, so film(1) is the first film, not the first item.
        return ((ContestAdapter) list.getAdapter()).getFilm(position);
    }

    private View row(int position, int id) {
        // Fixtures.row lays the list out at 480 by 1600 first, so the row at position is bound
        // before its child view is looked up.
        return Fixtures.row(list, position).findViewById(id);
    }

    /**
     * Reads the first page (offset 0, 25 entries) of a category and returns the votes of its first
     * entry, which only identifies a film when the category holds one, as Tune's does in
     * voteCountsOnceOnTheServerAndOnScreen.
     */
    private static int votesOnServer(int category) {
        return ApiServiceProvider.createCompetitionApiService()
                .getFilesForCompetitionByCategory(category, 0, 25).blockingFirst().get(0).getVotes();
    }

    @Test
    public void filmsOfAllCategoriesThenOfTheChosenOne() throws Exception {
        Fragment tab = contestTab(2);
        assertEquals("Tune", film(1).getName());
        assertEquals("Funny", film(2).getName());
        // Both contest films are also stored locally with type CONTEST.
        assertEquals(2, rows(DbContract.Film.CONTENT_URI, "type = ?", "CONTEST"));

        Spinner spinner = tab.getView().findViewById(R.id.spinner);
        assertEquals(string(R.string.all_category), spinner.getSelectedItem());
        // After choosing the entry at index 1, the list should shrink to 3 items: header, Funny,
        // and the trailing item.
        spinner.setSelection(1);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 3 && "Funny".equals(film(1).getName())));
        assertEquals("Comedy", text(Fixtures.row(list, 1), R.id.txtCategory));
    }

    @Test
    public void aSecondPageIsAddedWhenScrolledToTheEnd() throws Exception {
        // With bob logged in, 25 Dance films join Funny and Tune, 27 films in all; the login
        // switches back to alice before the tab opens.
        Fixtures.login(bob);
        for (int i = 0; i < 25; i++) {
            Fixtures.film("More " + i, "Dance");
        }
        Fixtures.login(alice);
        list = Fixtures.tab(R.id.action_contest).getView().findViewById(R.id.rv_contest);
        // At least 27 items means the first page (25 films plus the two extra items) has arrived.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() >= 27));
        // Position 25 is the last film of the first page; scrolling there and laying the list out
        // binds the end of the list, which the test relies on to fetch the next page.
        list.scrollToPosition(25);
        row(25, R.id.txtFilmName);
        // 29 items are 27 films plus the two extra items, so the second page added exactly the 2
        // remaining films.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 29));
        settle();
        // Collecting the ids in a set makes a film shown on both pages count once, so 27 distinct
        // ids means none is repeated or missing.
        Set<Long> shown = new HashSet<>();
        for (int i = 1; i <= list.getAdapter().getItemCount() - 2; i++) {
            shown.add(film(i).getFilmId());
        }
        assertEquals(27, shown.size());
        assertEquals(27, rows(DbContract.Film.CONTENT_URI, "type = ?", "CONTEST"));
    }

    @Test
    public void voteCountsOnceOnTheServerAndOnScreen() throws Exception {
        contestTab(2);
        // Votes for Tune, the first film, as alice.
        row(1, R.id.imgVoteSmall).performClick();
        assertTrue(waitFor(() -> film(1).getVoted()));
        assertEquals(string(R.string.text_votes, 1), text(Fixtures.row(list, 1), R.id.txtVotesCount));
        // The server counts one vote for Tune's category.
        assertEquals(1, votesOnServer(2));

        // A second tap must not send another vote: the already-voted dialog appears and the local
        // count stays at 1.
        row(1, R.id.imgVoteSmall).performClick();
        idle();
        assertEquals(string(R.string.already_voted_error_message), dialogMessage());
        assertEquals(1, (int) film(1).getVotes());
    }

    @Test
    public void aVoteTheServerRefusesLeavesTheCount() throws Exception {
        contestTab(2);
        // the same user voted from another device after the list was loaded
        ApiServiceProvider.createCompetitionApiService().voteCompetition("Music", tune).blockingFirst();
        // The local list still shows Tune as not voted, so the tap reaches the server, which
        // refuses; the count must stay at 0 and not be raised ahead of the reply.
        row(1, R.id.imgVoteSmall).performClick();
        settle();
        assertFalse(film(1).getVoted());
        assertEquals(0, (int) film(1).getVotes());
        assertEquals(string(R.string.already_voted_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singleTapOpensTheViewerAndCountsAView() throws Exception {
        contestTab(2);
        View thumb = row(1, R.id.imgThumb);
        // A down and an up 20 ms apart at the same point make a single tap on the thumbnail.
        long t = SystemClock.uptimeMillis();
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        // Advancing the main looper's clock by 400 ms runs callbacks the tap posted with a delay,
        // before the view count is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(waitFor(() -> film(1).getViews() == 1));
        // The tap started the media viewer, and the row's view count now reads 1.
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(string(R.string.text_views, 1), text(Fixtures.row(list, 1), R.id.txtViewsCount));
    }

    @Test
    public void reportSendsTheChosenReason() throws Exception {
        contestTab(2);
        row(1, R.id.imgReport).performClick();
        idle();
        // The report reasons appear as a list in the latest AlertDialog; item 1 is Nudity, and
        // clicking it sends that reason.
        ListView reasons = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Nudity", reasons.getAdapter().getItem(1));
        reasons.performItemClick(reasons.getAdapter().getView(1, null, reasons), 1, 1);
        assertTrue(waitFor(() -> string(R.string.report_successfully).equals(dialogMessage())));
    }

    @Test
    public void followTheOwnerOfAFilm() throws Exception {
        contestTab(2);
        // Following Tune's owner, bob, disables the button and adds bob to alice's contacts both
        // on the server and in the local Contact table.
        row(1, R.id.addContact).performClick();
        assertTrue(waitFor(() -> film(1).isFollowingUser()));
        assertFalse(row(1, R.id.addContact).isEnabled());
        assertEquals(bob.getId(), ApiServiceProvider.createContactsApiService().getContactsOld().execute().body().get(0).getId());
        assertEquals(1, rows(DbContract.Contact.CONTENT_URI, "contact_id = ?", String.valueOf(bob.getId())));
    }

    @Test
    public void rulesAndPrizesComeFromTheServer() throws Exception {
        Fragment tab = contestTab(2);
        // The header at position 0 opens a dialog fragment tagged with its title string, so the
        // same string finds it.
        row(0, R.id.txtContestRules).performClick();
        String rules = string(R.string.official_rules);
        assertTrue(waitFor(() -> tab.getFragmentManager().findFragmentByTag(rules) != null));
        WebView web = tab.getFragmentManager().findFragmentByTag(rules).getView().findViewById(R.id.descriptionWebView);
        // The rules and prize texts come from the server's response and are loaded into the
        // dialog's WebView.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Every user has one vote per film"));

        row(0, R.id.txtContestPrizes).performClick();
        String prizes = string(R.string.contest_prizes);
        assertTrue(waitFor(() -> tab.getFragmentManager().findFragmentByTag(prizes) != null));
        web = tab.getFragmentManager().findFragmentByTag(prizes).getView().findViewById(R.id.descriptionWebView);
        assertTrue(shadowOf(web).getLastLoadData().data.contains("1st place: 500 points"));
    }

    @Test
    public void winnersAreOrderedByVotes() throws Exception {
        // Joke is made after Funny in Comedy, and only Funny gets a vote, so Funny coming first in
        // the winners list does not follow from age.
        Fixtures.login(bob);
        Fixtures.film("Joke", "Comedy");
        Fixtures.login(alice);
        ApiServiceProvider.createCompetitionApiService().voteCompetition("Comedy", funny).blockingFirst();

        // Three contest films are now listed, so the tab is ready at 5 items.
        Fragment tab = contestTab(3);
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_winners));
        AppCompatActivity winners = (AppCompatActivity) AppHost.next(tab.getActivity(), 5000);
        View shown = winners.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        list = shown.findViewById(R.id.rv_contest);
        Spinner spinner = shown.findViewById(R.id.spinner);
        // The winners screen picks Comedy itself; 4 items are its two films plus the two extra
        // items.
        assertTrue(waitFor(() -> "Comedy".equals(spinner.getSelectedItem()) && list.getAdapter().getItemCount() == 4));
        settle();
        assertEquals("Funny", film(1).getName());
        assertEquals("Joke", film(2).getName());
        // The top-voted row shows the winner badge.
        assertEquals(View.VISIBLE, row(1, R.id.imgWinner).getVisibility());
    }

    @Test
    public void sendOwnFilmToTheContestFromTheFilmsTab() throws Exception {
        // A null category makes a film of alice's that is not sent to the contest.
        long mine = Fixtures.film("Mine", null);
        // A verified email is set before the send flow is opened from the films tab.
        UserPreferences.getInstance().setEmail("alice@example.com");
        UserPreferences.getInstance().setEmailVerified(true);
        Fragment movies = Fixtures.tab(R.id.action_movies);
        ((ViewPager) movies.getView().findViewById(R.id.view_pager)).setCurrentItem(2);
        // Lets the page change to index 2 finish before its fragment is read.
        idle();
        Fragment films = ((TabsFragment) movies).getCurrentFragment();
        list = films.getView().findViewById(R.id.rv_movies);
        // Mine is the only film, at position 0.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() == 1));
        row(0, R.id.imgSendToContest).performClick();
        assertTrue(waitFor(() -> films.getFragmentManager().findFragmentByTag("SendToContestDialog") != null));
        SendToContestDialog dialog = (SendToContestDialog) films.getFragmentManager().findFragmentByTag("SendToContestDialog");
        View send = dialog.getView().findViewById(R.id.btnSend);

        // Sending with no category chosen shows the select-category toast and leaves the dialog
        // open.
        send.performClick();
        assertEquals(string(R.string.select_category), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());
        idle(); // ButterKnife takes the next click after the main looper ran

        // Chooses the first category row, then sends.
        Fixtures.row(dialog.getView().findViewById(R.id.rv_categories), 0).performClick();
        send.performClick();
        // getDialog turns null once the dialog fragment is dismissed after a successful send.
        assertTrue(waitFor(() -> dialog.getDialog() == null));
        // Mine is now first in category 1 on the server.
        assertEquals(Long.valueOf(mine), ApiServiceProvider.createCompetitionApiService()
                .getFilesForCompetitionByCategory(1, 0, 25).blockingFirst().get(0).getFilmId());
    }
}
