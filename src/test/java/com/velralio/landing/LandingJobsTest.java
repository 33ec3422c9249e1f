/*
 * Drives LandingActivity through the helpers it inherits from JobTest. Each test signs a user in,
 * opens the landing screen with an optional fcm.type extra, and then checks three things: which
 * fragment fills R.id.content_frame, which activities were started and which dialogs show.
 * member() must run before landing() so that the first-launch flag is already cleared and no
 * welcome screen is started. The first-launch test skips member() on purpose, to get that welcome.
 * Started intents are taken one at a time with nextStarted(), so a test has to step past the ones
 * it does not check, as the notification test does in its loop.
 */
package com.velralio.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.widget.TextView;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.velralio.AppHost;
import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.auth.JobTest;
import com.velralio.auth.activities.AuthorizeActivity;
import com.velralio.contacts.fragments.ContactsTabsFragment;
import com.velralio.contest.fragment.ContestInfoFragment;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.landing.activities.WelcomeActivity;
import com.velralio.movies.fragments.MoviesFragment;
import com.velralio.profile.fragments.ProfileFragment;
import com.velralio.settings.activities.InviteContactActivity;
import com.velralio.settings.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The landing screen: its bottom tabs, the tab a notification opens, the first-launch welcome and the drawer. */
public class LandingJobsTest extends JobTest {

    /**
     * Adds the fcm.type extra only when a type is given, so a null type gives a plain launch with
     * no notification behind it.
     */
    private LandingActivity landing(String fcmType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class);
        if (fcmType != null) {
            intent.putExtra("fcm.type", fcmType);
        }
        return open(LandingActivity.class, intent);
    }

    /**
     * The landing screen swaps its tab fragments inside R.id.content_frame, so the fragment found
     * there is the tab on show.
     */
    private static Fragment tab(Activity activity) {
        return ((LandingActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Clears the first-launch flag after signing in, so the landing screen opened next does not
     * start the welcome screen.
     */
    private void member() throws Exception {
        signIn("+15550401", "member1");
        UserPreferences.getInstance().setFirstLaunch(false);
    }

    @Test
    public void bottomTabsSwitchTheContent() throws Exception {
        member();
        // With no notification type, the landing screen opens on the profile tab; the walk through
        // the other tabs ends back on home to check that the first tab can be shown again.
        LandingActivity activity = landing(null);
        assertTrue(tab(activity) instanceof ProfileFragment);
        click(activity, R.id.action_chat);
        assertTrue(tab(activity) instanceof ContactsTabsFragment);
        click(activity, R.id.action_movies);
        assertTrue(tab(activity) instanceof MoviesFragment);
        click(activity, R.id.action_contest);
        assertTrue(tab(activity) instanceof ContestInfoFragment);
        click(activity, R.id.action_home);
        assertTrue(tab(activity) instanceof ProfileFragment);
    }

    @Test
    public void notificationOpensItsTab() throws Exception {
        member();
        // sm_film opens the movies tab on its third page, because the ViewPager index is
        // zero-based and 2 is the third page.
        Fragment films = tab(landing("sm_film"));
        assertTrue(films instanceof MoviesFragment);
        assertEquals(2, ((ViewPager) films.getView().findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(tab(landing("sm_cur")) instanceof ContestInfoFragment);

        // ov_st keeps the profile tab and also starts the settings screen. Other activities may be
        // started before it, so the loop skips intents until it reaches the settings one or runs
        // out.
        LandingActivity settings = landing("ov_st");
        assertTrue(tab(settings) instanceof ProfileFragment);
        Intent next;
        do {
            next = nextStarted();
        } while (next != null && !started(next, SettingsActivity.class));
        // If the loop ran out, next is null and this check fails.
        assertTrue(started(next, SettingsActivity.class));

        // a type the landing screen does not route keeps the home tab
        assertTrue(tab(landing("sg_msg")) instanceof ProfileFragment);
    }

    @Test
    public void firstLaunchWelcomeLeadsToFollowingOrEndsTheFirstLaunch() throws Exception {
        // member() is not called here, so the first-launch flag stays set and the landing screen
        // starts the welcome screen.
        signIn("+15550402", "member2");
        LandingActivity activity = landing(null);
        Intent welcome = nextStarted();
        assertTrue(started(welcome, WelcomeActivity.class));
        Activity screen = AppHost.show(welcome);
        click(screen, R.id.find_and_follow);
        assertTrue(screen.isFinishing());
        // Robolectric does not deliver a finished activity's result by itself, so receiveResult
        // hands the welcome's result code and data to the landing screen's onActivityResult.
        shadowOf(activity).receiveResult(welcome, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertTrue(tab(activity) instanceof ContactsTabsFragment);
        // the contacts tab the follow leads to ends the first launch
        assertFalse(UserPreferences.getInstance().isFirstLaunch());

        // The same welcome intent is shown again to try its other button. Inviting contacts starts
        // InviteContactActivity, and that result also leaves the first launch ended.
        screen = AppHost.show(welcome);
        click(screen, R.id.invite_contacts);
        assertTrue(started(nextStarted(), InviteContactActivity.class));
        shadowOf(activity).receiveResult(welcome, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertFalse(UserPreferences.getInstance().isFirstLaunch());
        // a later start shows no welcome
        landing(null);
        assertFalse(started(nextStarted(), WelcomeActivity.class));
    }

    @Test
    public void drawerOffersAuthorizeToGuestsAndSettingsToMembers() throws Exception {
        member();
        LandingActivity activity = landing(null);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_setting).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_authorize).isVisible());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation (false) sets the drawer state at once, so the back press below
        // already finds it open.
        drawer.openDrawer(Gravity.START, false);
        // performIdentifierAction with flags 0 runs the menu item as a tap on it would.
        nav.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        idle();
        assertTrue(started(nextStarted(), SettingsActivity.class));
        // back closes the open drawer first, then leaves the landing screen
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        // The first back press only closes the drawer, so the activity is not finishing yet.
        assertFalse(activity.isFinishing());
        drawer.closeDrawer(Gravity.START, false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // accountType is written straight into the preferences as 2. A landing screen opened
        // afterwards must then hide settings and show authorize in its drawer.
        UserPreferences.getInstance().getPrefs().edit().putInt("accountType", 2).apply();
        Menu guestMenu = ((NavigationView) landing(null).findViewById(R.id.nav_view)).getMenu();
        assertFalse(guestMenu.findItem(R.id.nav_setting).isVisible());
        assertTrue(guestMenu.findItem(R.id.nav_authorize).isVisible());
        guestMenu.performIdentifierAction(R.id.nav_authorize, 0);
        assertTrue(started(nextStarted(), AuthorizeActivity.class));
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdateDialog() throws Exception {
        member();
        server.setLatestVersion("2.3.0");
        landing(null);
        // The dialog does not show up at once, so waitFor polls until the latest dialog is an
        // AlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("A new version of the app is available.",
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        // The positive button must start a view intent for the store page, which is checked by its
        // action and its data.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.velralio"), store.getData());
    }

    @Test
    public void cancelClosesTheDialogOfRefusedMediaPermissions() throws Exception {
        member();
        LandingActivity activity = landing(null);
        // Refusing request 1 makes the activity show a dialog, which must be showing.
        refuseMediaPermissions(activity, 1);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // permissions refused for good answer any new request at once
        refuseMediaPermissions(activity, 2);
        // The latest dialog is not showing, so the second refusal brought up no visible dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The user refuses the media permission request with the given number. */
    private static void refuseMediaPermissions(Activity activity, int request) {
        // One PERMISSION_DENIED for each requested permission; the arrays match by index: camera,
        // audio, storage.
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        ((RxPermissions.RequestFragment) activity.getFragmentManager().findFragmentByTag("RxPermissions"))
                .onRequestPermissionsResult(request, new String[] {Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, refused);
        // The RxPermissions fragment is found by its tag and given the result the system would
        // deliver. idle then runs the queued work, so any dialog the refusal causes is shown
        // before the caller checks it.
        idle();
    }
}
