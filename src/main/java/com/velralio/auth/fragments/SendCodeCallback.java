/*
 * Handles the reply to the forgot-password code request. On success it stores and starts a
 * 60-second timer in the fragment's countDownTimer field, updates timerText each second,
 * re-enables the resend button when the timer ends, and locks the phone field. An error response
 * or a transport failure re-enables the button and shows a message.
 */
package com.velralio.auth.fragments;

import android.os.CountDownTimer;

import com.velralio.R;
import com.velralio.app.utils.UiHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class SendCodeCallback implements Callback<Void> {

  final ForgotPasswordFragment fragment;

  SendCodeCallback(ForgotPasswordFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onResponse(Call<Void> call, Response<Void> response) {
    fragment.hostActivity.hideProgress();
    if (response.isSuccessful()) {
      // The timer lasts 60,000 ms with a tick every 1,000 ms; ForgotPasswordFragment.onDestroyView
      // cancels it.
      fragment.countDownTimer = new CountDownTimer(60 * 1000, 1000) {
        public void onTick(long millisUntilFinished) {
          fragment.timerText.setText(
              fragment.getResources().getString(R.string.text_request_new_code_in) + " in " + millisUntilFinished / 1000 + " sec");
        }

        public void onFinish() {
          fragment.timerText.setText(fragment.getResources().getString(R.string.text_request_new_code_in));
          fragment.resendButton.setEnabled(true);
        }
      };
      fragment.countDownTimer.start();
      // The phone field stays locked after a successful send, so the typed part of the number
      // cannot change before verification.
      fragment.phoneNumberInput.setEnabled(false);
    } else {
      fragment.resendButton.setEnabled(true);
      // Every non-success response shows the invalid-phone message, whatever its status.
      UiHelper.showToastRes(fragment.hostActivity, R.string.invalid_phone_number);
    }
  }

  @Override
  public void onFailure(Call<Void> call, Throwable t) {
    fragment.hostActivity.hideProgress();
    // Transport failures show a message, and the button comes back.
    fragment.resendButton.setEnabled(true);
    UiHelper.showToastRes(fragment.hostActivity, R.string.network_error);
  }
}
