/*
 * Opens each auth, landing and settings screen through JobTest.open, which fails if the activity
 * finishes during launch. It then checks which fragment fills the screen's container and which
 * controls are shown. StartActivity is opened with each combination of extras its callers use, and
 * once with every auth step added in turn. Landing and settings screens need a logged-in user, so
 * those tests call signIn first.
 */
package com.velralio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.velralio.R;
import com.velralio.auth.activities.AuthorizeActivity;
import com.velralio.auth.activities.CountryCodeSelectorActivity;
import com.velralio.auth.activities.StartActivity;
import com.velralio.auth.fragments.EmailFragment;
import com.velralio.auth.fragments.ForgotPasswordFragment;
import com.velralio.auth.fragments.LoginFragment;
import com.velralio.auth.fragments.RegistrationFragment;
import com.velralio.auth.fragments.ResetPasswordFragment;
import com.velralio.auth.fragments.VerificationFragment;
import com.velralio.auth.fragments.WelcomeFragment;
import com.velralio.landing.activities.FirstActivity;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.landing.activities.WelcomeActivity;
import com.velralio.landing.fragments.LandingFragment;
import com.velralio.landing.fragments.StartingVideoFragment;
import com.velralio.profile.data.models.SocialUserProfileModel;
import com.velralio.profile.fragments.CreateFbProfileFragment;
import com.velralio.profile.fragments.ProfileFragment;
import com.velralio.settings.activities.AboutUsActivity;
import com.velralio.settings.activities.BlockedUsersActivity;
import com.velralio.settings.activities.EmailVerificationActivity;
import com.velralio.settings.activities.FeedbackActivity;
import com.velralio.settings.activities.InviteContactActivity;
import com.velralio.settings.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Each screen of auth, landing and settings opens as its callers open it. */
public class AuthScreensTest extends JobTest {

    private static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    private static Fragment shown(AppCompatActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and attached, so it
     * also catches a hidden parent.
     */
    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    @Test
    public void firstActivityShowsVideosThenWelcome() {
        FirstActivity a = open(FirstActivity.class);
        // Fragments in the order the intro adds them: the first is a video page and the fourth is
        // the welcome page.
        assertTrue(a.getSupportFragmentManager().getFragments().get(0) instanceof StartingVideoFragment);
        assertTrue(a.getSupportFragmentManager().getFragments().get(3) instanceof WelcomeFragment);
        assertTrue(visible(a, R.id.btn_skip));
        // Skip jumps to the welcome page: the skip button goes away and guest login appears.
        click(a, R.id.btn_skip);
        assertFalse(visible(a, R.id.btn_skip));
        assertTrue(visible(a, R.id.guest_button));
    }

    @Test
    public void authorizeShowsWelcomeWithoutGuestLogin() {
        AuthorizeActivity a = open(AuthorizeActivity.class);
        assertTrue(shown(a, R.id.fl_activity_authorize_fragment_container) instanceof WelcomeFragment);
        // AuthorizeActivity shows the welcome page but hides guest login while keeping the
        // Facebook option.
        assertFalse(visible(a, R.id.guest_button));
        assertTrue(visible(a, R.id.rl_connect_with_facebook));
    }

    @Test
    public void startShowsLoginRegistrationOrFacebookProfile() {
        StartActivity a = open(StartActivity.class, intent(StartActivity.class).putExtra("is.registration", false));
        assertTrue(shown(a, R.id.fl_start_activity_fragment_container) instanceof LoginFragment);
        assertTrue(visible(a, R.id.signin));

        a = open(StartActivity.class, intent(StartActivity.class)
                .putExtra("is.registration", true).putExtra("is.permission.accepted", true));
        assertTrue(shown(a, R.id.fl_start_activity_fragment_container) instanceof RegistrationFragment);
        // Under the test's default locale the preset dial code is +1.
        assertEquals("+1", text(a, R.id.txtCountryFlagAndCode));

        SocialUserProfileModel profile = new SocialUserProfileModel();
        profile.setId("10");
        profile.setUsername("Face Book");
        // is.fb.login with a profile opens the Facebook profile step instead of login.
        a = open(StartActivity.class, intent(StartActivity.class)
                .putExtra("is.fb.login", true).putExtra("SocialUserProfileModel", profile));
        assertTrue(shown(a, R.id.fl_start_activity_fragment_container) instanceof CreateFbProfileFragment);
    }

    @Test
    public void startRecreatedKeepsOneStepSoBackLeaves() {
        // recreate rebuilds the activity as a configuration change does. The restored login must
        // be the only step, so one back press finishes the activity.
        StartActivity a = Robolectric.buildActivity(StartActivity.class, intent(StartActivity.class)).setup().recreate().get();
        assertTrue(shown(a, R.id.fl_start_activity_fragment_container) instanceof LoginFragment);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void startHostsTheOtherAuthSteps() {
        StartActivity a = open(StartActivity.class, intent(StartActivity.class));
        // One bundle holds every argument the steps read, and all four steps share it.
        Bundle args = new Bundle();
        args.putString("phoneNumber", "+14155552671");
        args.putString("deviceId", "dev");
        args.putString("verifyCode", "1234");
        Fragment[] steps = {new ForgotPasswordFragment(), new VerificationFragment(), new ResetPasswordFragment(),
                new EmailFragment()};
        for (Fragment step : steps) {
            step.setArguments(args);
            a.addFragment(step);
            idle();
            // addFragment must make each step the visible content of the container after a single
            // idle.
            assertSame(step, shown(a, R.id.fl_start_activity_fragment_container));
            assertTrue(step.getView().isShown());
        }
        // One of the steps shows the phoneNumber argument in this formatted form.
        assertEquals("+1 415-555-2671", text(a, R.id.txtPhoneNumber));
    }

    @Test
    public void countryCodeSelectorListsCountries() {
        CountryCodeSelectorActivity a = open(CountryCodeSelectorActivity.class);
        ListView list = a.findViewById(R.id.countryListView);
        // A loose lower bound on the country list size, enough to show that the list loaded.
        assertTrue(list.getAdapter().getCount() > 100);
    }

    @Test
    public void landingShowsTheHomeTabAndWelcome() throws Exception {
        // Landing and settings need a logged-in user, and this name also appears on the settings
        // screen.
        signIn("+15550199", "screens");
        LandingActivity a = open(LandingActivity.class);
        assertTrue(shown(a, R.id.container) instanceof LandingFragment);
        assertTrue(shown(a, R.id.content_frame) instanceof ProfileFragment);
        assertTrue(visible(a, R.id.bottom_navigation));
        // WelcomeActivity only has to open and stay open.
        open(WelcomeActivity.class);
    }

    @Test
    public void settingsScreensOpen() throws Exception {
        signIn("+15550199", "screens");
        SettingsActivity settings = open(SettingsActivity.class);
        assertEquals("screens", text(settings, R.id.txt_activity_settings_username));
        open(BlockedUsersActivity.class);
        open(EmailVerificationActivity.class);
        assertTrue(visible(open(FeedbackActivity.class), R.id.action_activity_feedback_send));
        open(InviteContactActivity.class);
        // The about screen shows the app's version name.
        assertEquals("Version 2.2.6", text(open(AboutUsActivity.class), R.id.tv_activity_about_us_version));
    }
}
