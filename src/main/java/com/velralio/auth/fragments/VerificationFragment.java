/*
 * Verifies the phone number during registration. The number and device id are read from the
 * arguments, the formatted number is shown, and a 60-second countdown keeps the resend button
 * disabled. Done on the code field runs onVerifyClick, which parses the four-digit code and sends
 * it, padded, with RegisterCallback handling the reply. Resend asks for an email address in a
 * dialog and posts an EmailVerification, and ResendCodeCallback restarts the countdown on success.
 * phoneNumber, resendButton, verificationCode and registerFragment are package-private because the
 * callbacks read or set them.
 */
package com.velralio.auth.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.ViewAnimations;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.PhoneNumberHelper;
import com.velralio.app.utils.UiHelper;
import com.velralio.filmcreator.callbacks.OnDialogClickListener;
import com.velralio.profile.fragments.CreateProfileFragment;
import com.velralio.settings.data.models.EmailVerification;

import java.util.Locale;

public final class VerificationFragment extends BaseAuthFragment {

  String        phoneNumber;
  private EditText      codeInput;
  private TextView      timerText;
  Button        resendButton;
  private String        deviceId;
  /**
   * Cached in onViewCreated so timer ticks can format text without looking the resources up again.
   */
  private Resources resources;
  private CountDownTimer countDownTimer;

  /**
   * Set by isValidCode and padded back to four digits by onVerifyClick and RegisterCallback.
   */
  int                   verificationCode;
  CreateProfileFragment registerFragment;

  private OnDialogClickListener emailDialogListener = new OnDialogClickListener() {
    @Override
    public void onClick(AlertDialog dialog, int which, String input) {
      // Only the positive button sends a request. The typed email goes into EmailVerification as
      // entered, and the dialog is dismissed after the request is queued.
      if (which == DialogInterface.BUTTON_POSITIVE) {
        resendButton.setEnabled(false);
        EmailVerification verification = new EmailVerification(input);
        verification.setPhone(phoneNumber);
        hostActivity.showProgress();
        ApiServiceProvider
            .createAuthApiService()
            .getVerificationCodeByEmail(verification)
            .enqueue(new ResendCodeCallback(VerificationFragment.this));
        dialog.dismiss();
      }
    }
  };

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_number_verification, container, false);
    hostActivity.setTitle2(R.string.title_verify_code);
    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The arguments bundle is required; a fragment created without one fails here.
    phoneNumber = getArguments().getString("phoneNumber");
    deviceId = getArguments().getString("deviceId");
    timerText = (TextView) view.findViewById(R.id.txtTimer);
    resources = getResources();
    resendButton = (Button) view.findViewById(R.id.btnResendCode);
    // The lambda passes the root view instead of the clicked view; onResendClick does not use it.
    resendButton.setOnClickListener(view1 -> onResendClick(view));
    TextView phoneNumberText = (TextView) view.findViewById(R.id.txtPhoneNumber);
    phoneNumberText.setText(PhoneNumberHelper.formatInternational(phoneNumber));
    codeInput = (EditText) view.findViewById(R.id.verificationCode);

    codeInput.setOnEditorActionListener((textView, actionId, keyEvent) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        // The Done key on the code field is the path to verification here.
        onVerifyClick(view);
      }
      return false;
    });

    // Resend stays disabled until the first countdown ends.
    resendButton.setEnabled(false);

    LinearLayout topLayout = (LinearLayout) view.findViewById(R.id.linTop);
    LinearLayout bottomLayout = (LinearLayout) view.findViewById(R.id.linBottom);

    ViewAnimations.slideInWithFade(topLayout, -40, 600);
    ViewAnimations.slideInWithFade(bottomLayout, 40, 600);
    startCountdown();
  }

  /**
   * The timer is kept in a field; each call, including calls from ResendCodeCallback, cancels the
   * previous one before starting a new one.
   */
  public void startCountdown() {
    // Cancelling first means a restart from ResendCodeCallback never leaves two timers updating
    // the same text.
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
    countDownTimer = new CountDownTimer(60 * 1000, 1000) {
      public void onTick(long millisUntilFinished) {
        // The format string receives whole seconds remaining: 59,500 ms gives 59.
        String strTimer = String.format(resources.getString(R.string.text_request_new_code), millisUntilFinished / 1000);
        timerText.setText(strTimer);
      }

      public void onFinish() {
        // When the timer ends, the text is cleared and resend becomes available.
        timerText.setText("");
        resendButton.setEnabled(true);
      }
    }.start();
  }

  @Override
  public void onDestroyView() {
    // Nulling the field after cancelling stops the timer from touching destroyed views, and a
    // later startCountdown has nothing to cancel.
    if (countDownTimer != null) {
      countDownTimer.cancel();
      countDownTimer = null;
    }
    super.onDestroyView();
  }

  public void onVerifyClick(View view) {
    String code = codeInput.getText().toString();
    // In this class isValidCode returns true for an accepted code, the opposite of
    // ForgotPasswordFragment's method of the same name.
    if (!isValidCode(code)) {
      codeInput.setError(getString(R.string.invalid_code));
      return;
    }

    if (NetworkUtils.isNetworkAvailable(hostActivity)) {
      hostActivity.showProgress();
      ApiServiceProvider
          .createAuthApiService()
          .checkVerificationCode(phoneNumber, String.format(Locale.US, "%04d", verificationCode))
          .enqueue(new RegisterCallback(this));
    } else {
      UiHelper.showToastRes(hostActivity, R.string.error_no_connection);
    }
  }

  private boolean isValidCode(String code) {
    try {
      // Spaces count only for the length check: " 123" has three digits and is rejected, and "12
      // 34" passes the length check but parseInt throws, so it is rejected too.
      if (code != null && (code.replace(" ", "").length() == 4)) {
        this.verificationCode = Integer.parseInt(code);
        return true;
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    return false;
  }

  public void onResendClick(View view) {
    if (NetworkUtils.isNetworkAvailable(hostActivity)) {
      // The dialog opens with an empty field, and emailDialogListener receives the button and the
      // typed text.
      UiHelper.showInputDialog(getContext(), R.string.verify_title, R.string.verify_hint, "", R.string.cancel, R.string.text_ok, emailDialogListener);
    } else {
      UiHelper.showToastRes(hostActivity, R.string.error_no_connection);
    }
  }
}
