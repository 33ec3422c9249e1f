/*
 * Collects a phone number, prefixed by a dial code, and requests a verification code for it. The
 * dial code comes either from the device's country or from a selector screen. The Next action
 * (keyboard Done or onNextClick) validates the combined number and checks connectivity, then shows
 * a confirmation dialog. The dialog's OK button sends the number and the device's Android ID to
 * the auth API; on success it pushes a VerificationFragment carrying both values. One click
 * listener serves the country-code view and both dialog buttons, so confirmDialog is always set by
 * onNextClick before those buttons can be clicked.
 */
package com.velralio.auth.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.common.CountryUtils;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.ViewAnimations;
import com.velralio.app.data.api.ApiErrorHandler;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.PhoneNumberHelper;
import com.velralio.app.utils.UiHelper;
import com.velralio.auth.activities.CountryCodeSelectorActivity;

import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class RegistrationFragment extends BaseAuthFragment {
    /**
     * Android ID read in onCreateView; it is sent with the code request and passed on to the
     * verification screen in its arguments.
     */
    String deviceId;
    /**
     * Assigned a new instance on each successful code request, just before it is added to the host
     * activity.
     */
    VerificationFragment verifyCodeFragment;
    /**
     * Created anew on every valid onNextClick; the listener dismisses it from both of its buttons,
     * which exist only inside this dialog.
     */
    private Dialog confirmDialog;
    private TextView countryCodeView;
    private EditText phoneNumberField;
    /**
     * Dispatches on view ID for the country-code view and the dialog's Edit and OK buttons; any
     * other ID does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.txtCountryFlagAndCode:
                    // Request code 25 is matched in onActivityResult, which reads the chosen flag
                    // and dial code back from the returned intent.
                    RegistrationFragment.this.startActivityForResult(
                            new Intent(RegistrationFragment.this.hostActivity, CountryCodeSelectorActivity.class), 25);
                    return;
                case R.id.action_alert_number_confirmation_edit:
                    RegistrationFragment.this.confirmDialog.dismiss();
                    // Edit closes the dialog and reopens the keyboard on the number field so the
                    // user can correct it and press Next again.
                    AppUtils.showKeyboard(RegistrationFragment.this.hostActivity,
                            RegistrationFragment.this.phoneNumberField);
                    return;
                case R.id.action_alert_number_confirmation_ok:
                    RegistrationFragment.this.confirmDialog.dismiss();
                    RegistrationFragment.this.hostActivity.showProgress();
                    // The full number is rebuilt from the views at send time rather than stored
                    // when the dialog was built.
                    ApiServiceProvider
                            .createAuthApiService()
                            .getVerificationCode(RegistrationFragment.this.getFullPhoneNumber(),
                                    RegistrationFragment.this.deviceId)
                            .enqueue(new Callback<Void>() {
                                // On failure the progress indicator is hidden and a connection
                                // error is shown, and the user stays on this screen.
                                public final void onFailure(Call<Void> call, Throwable t) {
                                    RegistrationFragment.this.hostActivity.hideProgress();
                                    UiHelper.showToastRes(RegistrationFragment.this.hostActivity,
                                            R.string.error_no_connection);
                                }

                                // Progress is hidden on every response; only a 2xx status moves on
                                // to verification, anything else goes to the shared API error
                                // handler.
                                public final void onResponse(Call<Void> call, Response<Void> response) {
                                    RegistrationFragment.this.hostActivity.hideProgress();
                                    if (response.isSuccessful()) {
                                        RegistrationFragment.this.verifyCodeFragment = new VerificationFragment();
                                        Bundle bundle = new Bundle();
                                        // The number is recomputed here, after the network round
                                        // trip, from the current contents of the dial-code and
                                        // number views.
                                        bundle.putString("phoneNumber", RegistrationFragment.this.getFullPhoneNumber());
                                        bundle.putString("deviceId", RegistrationFragment.this.deviceId);
                                        RegistrationFragment.this.verifyCodeFragment.setArguments(bundle);
                                        RegistrationFragment.this.hostActivity
                                                .addFragment(RegistrationFragment.this.verifyCodeFragment);
                                        EventTracker.logEvent("vq_number_verify");
                                        return;
                                    }
                                    ApiErrorHandler.handleError(RegistrationFragment.this.hostActivity, response);
                                }
                            });
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Wires the views and reads the device ID. When the arguments say the permission was granted,
     * it also presets the dial code and flag from the device's country.
     */
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        String flagName;
        int identifier;
        View inflate = layoutInflater.inflate(R.layout.fragment_registration, viewGroup, false);
        // keep the soft keyboard hidden
        this.hostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.phoneNumberField = (EditText) inflate.findViewById(R.id.phoneNumber);
        this.phoneNumberField.requestFocus();
        this.countryCodeView = (TextView) inflate.findViewById(R.id.txtCountryFlagAndCode);
        this.countryCodeView.setOnClickListener(this.clickListener);
        this.deviceId = Settings.Secure.getString(this.hostActivity.getContentResolver(), "android_id");
        // Arguments must be present with a permission flag; when it is false the dial-code view
        // keeps whatever the layout defines.
        if (getArguments().getBoolean("permission")) {
            Map loadCountries = CountryUtils.loadCountries(this.hostActivity);
            String countryIso = CountryUtils.getCountryIso(this.hostActivity);
            // The preset is skipped entirely when no country ISO is known or the country table is
            // empty.
            if (!(countryIso == null || loadCountries.isEmpty())) {
                // Flag drawables are looked up by name, so ISO "DE" becomes flag_de; an empty ISO
                // falls back to flag_us.
                flagName = "flag_" + (TextUtils.isEmpty(countryIso.toLowerCase(Locale.ROOT)) ? "us" : countryIso.toLowerCase(Locale.ROOT));
                // Country rows are keyed by lowercase ISO and element 2 holds the dial digits, so
                // a row whose element 2 is 44 gives +44; a missing or shorter row leaves +1.
                String[] countryInfo = (String[]) loadCountries.get(countryIso.toLowerCase(Locale.ROOT));
                String dialCode = "+1";
                if (countryInfo != null && countryInfo.length > 2) {
                    dialCode = "+" + countryInfo[2];
                }
                // getIdentifier returns 0 when no drawable has that name, and 0 as the left
                // drawable shows no flag.
                identifier = this.hostActivity.getResources().getIdentifier(flagName,
                        "drawable", this.hostActivity.getPackageName());
                this.countryCodeView.setCompoundDrawablesWithIntrinsicBounds(identifier, 0, 0, 0);
                this.countryCodeView.setText(dialCode);
            }
        }
        // Done on the keyboard acts like Next and consumes the action; other IME actions are left
        // to default handling.
        this.phoneNumberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // 6 is IME_ACTION_DONE
                if (i != 6) {
                    return false;
                }
                RegistrationFragment.this.onNextClick(textView);
                return true;
            }
        });
        ViewAnimations.slideInWithFade((LinearLayout) inflate.findViewById(R.id.mainLayout), -40, 600);
        return inflate;
    }

    public final void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.hostActivity.setTitle2(R.string.btn_text_sign_up);
    }

    /**
     * Only request 25 with a non-null intent is handled; resultCode is not consulted, and the
     * resId and countryCodeStr extras replace the flag and dial-code text.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 25 && intent != null) {
            int intExtra = intent.getIntExtra("resId", -1);
            String countryCode = intent.getStringExtra("countryCodeStr");
            this.countryCodeView.setCompoundDrawablesWithIntrinsicBounds(intExtra, 0, 0, 0);
            this.countryCodeView.setText(countryCode);
        }
    }

    /**
     * Plain concatenation with no stripping or formatting, so "+1" and "5551234567" give
     * "+15551234567".
     */
    final String getFullPhoneNumber() {
        return this.countryCodeView.getText().toString() + this.phoneNumberField.getText().toString();
    }

    /**
     * Checks the full number first, then connectivity, and only then builds the dialog; an invalid
     * number marks the field with an error and no connection only shows a toast.
     */
    public final void onNextClick(View view) {
        if (PhoneNumberHelper.isValidPhoneNumber(getFullPhoneNumber())) {
            if (NetworkUtils.isOnline(this.hostActivity)) {
                this.confirmDialog = new Dialog(this.hostActivity);
                this.confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View inflate = this.hostActivity.getLayoutInflater().inflate(R.layout.alert_number_confirmation,
                        null);
                this.confirmDialog.setContentView(inflate);
                ((TextView) inflate.findViewById(R.id.label_alert_number_verification_phone_number)).setText(
                        this.countryCodeView.getText().toString() + this.phoneNumberField.getText().toString());
                DisplayMetrics displayMetrics = new DisplayMetrics();
                this.hostActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                inflate.findViewById(R.id.action_alert_number_confirmation_edit).setOnClickListener(
                        this.clickListener);
                inflate.findViewById(R.id.action_alert_number_confirmation_ok).setOnClickListener(
                        this.clickListener);
                // -2 is WRAP_CONTENT for width and height, so the dialog sizes itself to its
                // layout.
                this.confirmDialog.getWindow().setLayout(-2, -2);
                this.confirmDialog.show();
                return;
            }
            UiHelper.showToastRes(this.hostActivity, R.string.error_no_connection);
            return;
        }
        this.phoneNumberField.setError(getString(R.string.invalid_phone_number));
    }
}
