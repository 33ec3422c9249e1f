/*
 * Drives the auth screens the way a user does, against the local server that JobTest starts for
 * each test. Tests seed users with signUp or signIn, open StartActivity or FirstActivity, and type
 * and press through the shared helpers. They then wait for a toast, for the next fragment in the
 * container or for the started LandingActivity. Finally they check what UserPreferences kept and,
 * through lastCodeFor, which codes the server issued. Server work finishes on other threads, so
 * steps that follow a request use waitFor or waitForToast rather than a plain idle.
 */
package com.velralio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.AppHost;
import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.auth.activities.StartActivity;
import com.velralio.auth.data.country.CountryCode;
import com.velralio.auth.fragments.EmailFragment;
import com.velralio.auth.fragments.ForgotPasswordFragment;
import com.velralio.auth.fragments.RegistrationFragment;
import com.velralio.auth.fragments.ResetPasswordFragment;
import com.velralio.auth.fragments.VerificationFragment;
import com.velralio.landing.activities.FirstActivity;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.profile.data.models.User;
import com.velralio.profile.fragments.CreateProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Sign-in, sign-up, password reset, guest login and e-mail entry, through the auth screens and the server. */
public class AuthJobsTest extends JobTest {

    /**
     * The number in international form. The "+1" dial code and the local "4155552671" typed below
     * combine to it, as the confirmation dialog shows.
     */
    private static final String PHONE = "+14155552671";

    /**
     * is.registration true opens registration and false opens the login form.
     * is.permission.accepted is passed as true on every launch here.
     */
    private static StartActivity start(boolean registration) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra("is.registration", registration).putExtra("is.permission.accepted", true);
        return open(StartActivity.class, intent);
    }

    /**
     * Whichever step currently fills the container, so a test can tell which screen the flow has
     * reached.
     */
    private static Fragment top(StartActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_start_activity_fragment_container);
    }

    /**
     * Sends the keyboard's Done action, which these screens treat as submit, then runs the main
     * looper so the handlers take effect.
     */
    private static void done(Activity activity, int id) {
        ((EditText) activity.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /**
     * Depth-first search for the first EditText under the view, returning null if there is none.
     * It is used for the e-mail dialog, whose field has no id known here.
     */
    private static EditText editIn(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the number and confirms it in the dialog the registration screen shows. */
    private static void confirmNumber(StartActivity activity, String number) {
        type(activity, R.id.phoneNumber, number);
        done(activity, R.id.phoneNumber);
        // The registration screen asks for confirmation in a dialog, and only the OK press submits
        // the number.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_alert_number_confirmation_ok).performClick();
    }

    @Test
    public void loginChecksTheFormThenOpensLanding() throws Exception {
        signUp(PHONE, "alice01", "secret1");
        StartActivity activity = start(false);
        // This username is rejected on the device, so the app shows a dialog and starts nothing.
        type(activity, R.id.username, "  abc12  ");
        type(activity, R.id.password, "secret1");
        click(activity, R.id.signin);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStarted());

        // A capital A against the stored alice01. The failure below comes from the wrong password,
        // and the later success shows that the name is saved as the server has it.
        type(activity, R.id.username, "Alice01");
        type(activity, R.id.password, "wrong12");
        click(activity, R.id.signin);
        waitForToast(R.string.text_invalid_username_or_password);
        assertNull(nextStarted());
        // A failed login leaves the saved password empty.
        assertEquals("", UserPreferences.getInstance().getPassword());

        type(activity, R.id.password, "secret1");
        click(activity, R.id.signin);
        assertTrue(started(waitForStarted(), LandingActivity.class));
        assertEquals("alice01", UserPreferences.getInstance().getUserName());
        assertEquals("secret1", UserPreferences.getInstance().getPassword());
    }

    @Test
    public void forgotPasswordChecksCodeAndPasswordsThenSignsInWithTheNewOne() throws Exception {
        signUp(PHONE, "alice01", "secret1");
        StartActivity activity = start(false);
        click(activity, R.id.txtForgotPassword);
        assertTrue(top(activity) instanceof ForgotPasswordFragment);
        ((TextView) activity.findViewById(R.id.txtCountryFlagAndCodeForgotPassword)).setText("+1");
        type(activity, R.id.phoneNumberForgotPassword, "4155552671");
        click(activity, R.id.btnReceiveCodeForgotPassword);
        // The phone field is disabled once the code request has gone through, and that is the sign
        // this test waits for.
        waitFor(() -> !activity.findViewById(R.id.phoneNumberForgotPassword).isEnabled());
        // A code containing a letter is refused by the form: the field gets an error and the step
        // does not change.
        type(activity, R.id.edtVerificationCodeForgotPassword, "12a4");
        click(activity, R.id.btnVerifyForgotPassword);
        assertNotNull(((EditText) activity.findViewById(R.id.edtVerificationCodeForgotPassword)).getError());
        assertTrue(top(activity) instanceof ForgotPasswordFragment);

        type(activity, R.id.edtVerificationCodeForgotPassword, server.lastCodeFor(PHONE));
        click(activity, R.id.btnVerifyForgotPassword);
        waitFor(() -> top(activity) instanceof ResetPasswordFragment);
        // Contains a space, so the password field itself gets the error before the two entries are
        // compared.
        type(activity, R.id.edtPassword, "new pass");
        done(activity, R.id.edtConfirmPassword);
        assertNotNull(((EditText) activity.findViewById(R.id.edtPassword)).getError());
        type(activity, R.id.edtPassword, "newpass1");
        type(activity, R.id.edtConfirmPassword, "newpass2");
        done(activity, R.id.edtConfirmPassword);
        assertNotNull(((EditText) activity.findViewById(R.id.edtConfirmPassword)).getError());
        assertNull(nextStarted());

        type(activity, R.id.edtConfirmPassword, "newpass1");
        done(activity, R.id.edtConfirmPassword);
        assertTrue(started(waitForStarted(), LandingActivity.class));
        assertEquals("newpass1", UserPreferences.getInstance().getPassword());
        // Logging in through the API with the new password confirms that the server, not only the
        // app, holds it.
        assertEquals("alice01", ApiServiceProvider.createAuthApiService().loginByUsername("alice01", "newpass1")
                .blockingFirst().getName());
    }

    @Test
    public void registrationWithPickedCountryVerifiesPhoneAndOpensCreateProfile() throws Exception {
        StartActivity activity = start(true);
        // the country picker returns its dial code to the registration screen
        click(activity, R.id.txtCountryFlagAndCode);
        // The picker is started for result. Showing it through AppHost and feeding its result back
        // by hand stands in for the system's round trip.
        Intent pick = nextStarted();
        Activity selector = AppHost.show(pick);
        ListView list = selector.findViewById(R.id.countryListView);
        int germany = 0;
        // Searches the adapter for Germany, so the test does not depend on the order of the list.
        while (!"Germany".equals(((CountryCode) list.getAdapter().getItem(germany)).name)) {
            germany++;
        }
        shadowOf(list).performItemClick(germany);
        assertTrue(selector.isFinishing());
        shadowOf(activity).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        assertEquals("+49", ((TextView) activity.findViewById(R.id.txtCountryFlagAndCode)).getText().toString());

        ((TextView) activity.findViewById(R.id.txtCountryFlagAndCode)).setText("+1");
        // The dial code was switched back to +1 above, so this local number makes PHONE.
        type(activity, R.id.phoneNumber, "4155552671");
        done(activity, R.id.phoneNumber);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(PHONE, ((TextView) confirm.findViewById(R.id.label_alert_number_verification_phone_number)).getText().toString());
        confirm.findViewById(R.id.action_alert_number_confirmation_ok).performClick();
        waitFor(() -> top(activity) instanceof VerificationFragment);
        assertNotNull(server.lastCodeFor(PHONE));

        // a minute later the code may be sent again, by e-mail
        View resend = activity.findViewById(R.id.btnResendCode);
        assertFalse(resend.isEnabled());
        // Runs a minute and a second of looper time, past the lock on the resend button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        resend.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        editIn(ask.getWindow().getDecorView()).setText("alice@example.com");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.lastCodeFor("alice@example.com") != null);
        // The code sent by e-mail is the same one issued for the phone, and the resend button
        // locks again.
        assertEquals(server.lastCodeFor(PHONE), server.lastCodeFor("alice@example.com"));
        assertFalse(resend.isEnabled());

        type(activity, R.id.verificationCode, server.lastCodeFor(PHONE));
        done(activity, R.id.verificationCode);
        waitFor(() -> top(activity) instanceof CreateProfileFragment);
        // CreateProfileFragment receives the verified number and code as its arguments.
        assertEquals(PHONE, top(activity).getArguments().getString("phoneNumber"));
        assertEquals(server.lastCodeFor(PHONE), top(activity).getArguments().getString("verifyCode"));
    }

    @Test
    @Config(qualifiers = "tr-rIT")
    public void registrationInTurkishShowsTheDialCodeOfTheCountry() {
        // Turkish language with Italy as the region: the preset dial code follows the region, +39,
        // not the language.
        assertEquals("+39", text(start(true), R.id.txtCountryFlagAndCode));
    }

    @Test
    public void resetPasswordFailingAfterTheUserLeftShowsAnError() throws Exception {
        StartActivity activity = start(false);
        ResetPasswordFragment reset = new ResetPasswordFragment();
        Bundle args = new Bundle();
        args.putString("phoneNumber", PHONE);
        args.putString("verifyCode", "1234");
        reset.setArguments(args);
        activity.showFragment(reset);
        idle();
        // With the server gone the reset request fails. The user then backs out before the answer,
        // and the error toast must still appear.
        server.shutdown();
        type(activity, R.id.edtPassword, "newpass1");
        type(activity, R.id.edtConfirmPassword, "newpass1");
        ((EditText) activity.findViewById(R.id.edtConfirmPassword)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        waitForToast(R.string.error_something_went_wrong);
    }

    @Test
    public void registrationRejectsInvalidNumberUsedPhoneAndWrongCode() throws Exception {
        signUp(PHONE, "alice01", "secret1");
        StartActivity activity = start(true);
        ((TextView) activity.findViewById(R.id.txtCountryFlagAndCode)).setText("+1");
        // Too short to be a number, so the field shows an error before any dialog appears.
        type(activity, R.id.phoneNumber, "123");
        done(activity, R.id.phoneNumber);
        assertNotNull(((EditText) activity.findViewById(R.id.phoneNumber)).getError());

        confirmNumber(activity, "4155552671");
        // PHONE was signed up above, so the server reports it as used and the flow stays on
        // registration.
        waitForToast(R.string.alert_message_phone_is_used);
        assertTrue(top(activity) instanceof RegistrationFragment);

        String other = "+14155552672";
        confirmNumber(activity, "4155552672");
        waitFor(() -> top(activity) instanceof VerificationFragment);
        // Picks whichever of 1234 and 4321 differs from the issued code, so the typed code is
        // always wrong.
        type(activity, R.id.verificationCode, server.lastCodeFor(other).equals("1234") ? "4321" : "1234");
        done(activity, R.id.verificationCode);
        waitForToast(R.string.error_wrong_verification_code);
        assertTrue(top(activity) instanceof VerificationFragment);
    }

    @Test
    public void guestLoginFromTheIntroOpensLandingAsGuest() throws Exception {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        idle();
        // Skips the intro videos so that the guest button is shown.
        click(first, R.id.btn_skip);
        click(first, R.id.guest_button);
        assertTrue(started(waitForStarted(), LandingActivity.class));
        assertTrue(UserPreferences.getInstance().isGuest());
        // the saved login is the guest account the server keeps for this device
        User again = ApiServiceProvider.createAuthApiService().loginByUsername(
                UserPreferences.getInstance().getUserName(), UserPreferences.getInstance().getPassword()).blockingFirst();
        // The guest credentials saved on the device log in to the same account id.
        assertEquals(UserPreferences.getInstance().getUserId(), (long) again.getId());
    }

    @Test
    public void emailAfterSignUpIsSentAndKeptUnverified() throws Exception {
        // signIn leaves a logged-in user, which the e-mail step needs.
        signIn(PHONE, "alice01");
        StartActivity activity = start(false);
        activity.showFragment(new EmailFragment());
        idle();
        type(activity, R.id.input_activity_email_fill, "alice@example.com");
        click(activity, R.id.action_activity_email_fill);
        assertTrue(started(waitForStarted(), LandingActivity.class));
        assertEquals("alice@example.com", UserPreferences.getInstance().getEmail());
        // The e-mail is saved but not marked verified, and the server holds a code for it.
        assertFalse(UserPreferences.getInstance().isEmailVerified());
        assertNotNull(server.lastCodeFor("alice@example.com"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void signUpWithoutSimOrNetworkOffersTheDialCodeOfTheLocale() {
        // Even with the phone-state permission granted, the dial code comes from the locale's
        // region, Germany.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("+49", text(start(true), R.id.txtCountryFlagAndCode));
    }
}
