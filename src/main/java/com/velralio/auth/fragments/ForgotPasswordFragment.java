/*
 * Runs the password-reset screen: the user picks a dial code, types a phone number, requests a
 * code, then enters the four-digit code and verifies it. The number sent to the server is always
 * the dial-code label text joined to the typed digits. SendCodeCallback starts a 60-second timer
 * and locks the phone field, and VerifyForgotCodeCallback opens ResetPasswordFragment with the
 * number and the stored code. Views are bound in initViews, called from onCreateView, so the
 * listeners attached in onViewCreated depend on that order. The callbacks and the editor listener
 * read and write the package-private fields directly.
 */
package com.velralio.auth.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.velralio.R;
import com.velralio.app.common.CountryUtils;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.ViewAnimations;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.UiHelper;
import com.velralio.auth.activities.CountryCodeSelectorActivity;
import com.velralio.auth.activities.StartActivity;

import java.util.Locale;
import java.util.Map;

/**
 * Fragment used to reset password of the user
 */
public final class ForgotPasswordFragment extends BaseAuthFragment {

  /**
   * Set from getPhoneNumber only when the receive-code button is pressed, and used there for
   * validation.
   */
  private String phoneNumber;
  /**
   * Package-private so the callbacks can disable it or read it after the code request.
   */
  EditText phoneNumberInput;
  EditText codeInput;
  Button   resendButton;
  private Button     verifyButton;
  TextView   timerText;
  private String deviceId;
  private View rootView;
  private TextView countryCodeText;

  ResetPasswordFragment verificationFragment;
  CountDownTimer        countDownTimer;
  /**
   * Filled by isValidCode and padded back to four digits by VerifyForgotCodeCallback: typed "0042"
   * is stored as 42 and later sent as "0042".
   */
  int                   verificationCode;

  /**
   * One listener serves the country label, the receive-code button and the verify button, chosen
   * by view id.
   */
  View.OnClickListener clickListener = view -> {
    switch (view.getId()) {
      case R.id.btnReceiveCodeForgotPassword: {
        phoneNumber = getPhoneNumber();
        // isValidPhone parses with no default region, so the number must carry a leading "+" dial
        // code, which comes from the label, e.g. "+1" + "5551234567".
        if (isValidPhone(phoneNumber)) {
          if (NetworkUtils.isNetworkAvailable(hostActivity)) {
            // The button stays disabled until SendCodeCallback re-enables it on failure or when
            // its timer ends.
            resendButton.setEnabled(false);
            hostActivity.showProgress();
            ApiServiceProvider
                .createAuthApiService()
                .getVerificationCodeForPasswordReset(getPhoneNumber(), deviceId)
                .enqueue(new SendCodeCallback(this));
            // Focus moves to the code field and the keyboard is requested as soon as the request
            // is queued, without waiting for the reply.
            codeInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) hostActivity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
          } else {
            UiHelper.showToastRes(hostActivity, R.string.error_no_connection);
          }
        } else {
          phoneNumberInput.setError(getString(R.string.text_phone_number_is_invalid));
        }
        break;
      }
      case R.id.btnVerifyForgotPassword: {
        String code = codeInput.getText().toString();
        // A true result means the code was rejected.
        if (isValidCode(code)) {
          codeInput.setError(getString(R.string.invalid_code));
          return;
        }
        if (NetworkUtils.isNetworkAvailable(hostActivity)) {
          hostActivity.showProgress();
          ApiServiceProvider
              .createAuthApiService()
              .checkVerificationCode(getPhoneNumber(), codeInput.getText().toString())
              .enqueue(new VerifyForgotCodeCallback(this));
        } else {
          UiHelper.showToastRes(hostActivity, R.string.error_no_connection);
        }
        break;
      }
      case R.id.txtCountryFlagAndCodeForgotPassword: {
        // Request code 600 is the one matched in onActivityResult.
        startActivityForResult(
            new Intent(hostActivity, CountryCodeSelectorActivity.class),
            600
        );
        break;
      }
    }
  };

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
    // The keyboard stays hidden when the screen opens.
    hostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    initViews(rootView);

    return rootView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);
    hostActivity.setTitle2(R.string.text_forgot_password);

    LinearLayout topLayout = (LinearLayout) view.findViewById(R.id.linTop);
    LinearLayout bottomLayout = (LinearLayout) view.findViewById(R.id.linBottom);

    ViewAnimations.slideInWithFade(topLayout, -40, 600);
    ViewAnimations.slideInWithFade(bottomLayout, 40, 600);

    // The editor listener keeps a reference to this fragment and repeats the verify-button path.
    codeInput.setOnEditorActionListener(new ForgotPasswordEditorListener(this));

    countryCodeText.setOnClickListener(clickListener);
    resendButton.setOnClickListener(clickListener);
    verifyButton.setOnClickListener(clickListener);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
      // On grant for request code 2, the views are rebound and the flag reloaded from the stored
      // rootView.
      case 2: {
        if (StartActivity.isPermissionGranted(grantResults)) {
          initViews(rootView);
        } else {
          UiHelper.showToastRes(hostActivity, R.string.permission_denied);
        }
        break;
      }
    }
  }

  private void initViews(View view) {
    // ANDROID_ID is read here and sent with the code request.
    deviceId = Settings.Secure.getString(hostActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    phoneNumberInput = (EditText) view.findViewById(R.id.phoneNumberForgotPassword);
    resendButton = (Button) view.findViewById(R.id.btnReceiveCodeForgotPassword);
    verifyButton = (Button) view.findViewById(R.id.btnVerifyForgotPassword);
    timerText = (TextView) view.findViewById(R.id.txtTimerForgotPassword);
    codeInput = (EditText) view.findViewById(R.id.edtVerificationCodeForgotPassword);
    countryCodeText = (TextView) view.findViewById(R.id.txtCountryFlagAndCodeForgotPassword);

    loadCountryFlag();
  }

  private void loadCountryFlag() {
    Map<String, String[]> countries = CountryUtils.loadCountries(hostActivity);
    String countryIso = CountryUtils.getCountryIso(hostActivity);
    // When the ISO code is null or no countries load, the label keeps whatever text and drawable
    // the layout gave it.
    if (countryIso != null && !countries.isEmpty()) {
      // The drawable name is "flag_" plus the lowercase ISO code, or "flag_us" when the code is
      // empty.
      String mDrawableName = "flag_" + (TextUtils.isEmpty(countryIso.toLowerCase(Locale.ROOT)) ? "us" : countryIso.toLowerCase(Locale.ROOT));
      String mPhoneNumber = "+1";
      String[] mCountry = countries.get(countryIso.toLowerCase(Locale.ROOT));
      // The third entry of a country's array is used as the dial code, e.g. a "de" entry whose
      // third item is "49" gives "+49". Without such an entry, "+1" stays.
      if (mCountry != null && mCountry.length > 2) {
        mPhoneNumber = "+" + mCountry[2];
      }

      // getIdentifier returns 0 when no drawable has that name, which leaves the label without a
      // left drawable.
      int resId = hostActivity.getApplicationContext().getResources().getIdentifier(mDrawableName, "drawable", hostActivity.getApplicationContext().getPackageName());
      countryCodeText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
      countryCodeText.setText(mPhoneNumber);
    }
  }

  String getPhoneNumber(){
    // The two parts are joined with no separator: "+44" and "7700900123" give "+447700900123".
    // Spaces typed in the field are kept.
    return countryCodeText.getText().toString() + phoneNumberInput.getText().toString();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The result code is not checked; any non-null result from the selector replaces the flag and
    // dial code.
    if (requestCode == 600 && data != null) {
      int resId = data.getIntExtra("resId", -1);
      String countryCode = data.getStringExtra("countryCodeStr");

      countryCodeText.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
      countryCodeText.setText(countryCode);
    }
  }

  private static boolean isValidPhone(String number) {
    try {
      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
      PhoneNumber mNumber = phoneUtil.parse(number, null);
      return phoneUtil.isValidNumber(mNumber);
    } catch (NumberParseException e) {
      // A number that cannot be parsed is logged and treated as invalid.
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancelling stops timer ticks from writing to views that no longer exist.
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
  }

  // Returns true when the code is NOT a four-digit number; otherwise stores it and returns false.
  boolean isValidCode(String code) {
    try {
      // Spaces are ignored only for the length check. "12 34" passes it, but parseInt on the
      // original text throws, so the method returns true and the code is rejected.
      if (code != null && (code.replace(" ", "").length() == 4)) {
        this.verificationCode = Integer.parseInt(code);
        return false;
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    return true;
  }
}
