/*
 * Handles the reply to the email-based code resend started from VerificationFragment's dialog.
 * Success restarts the countdown, which keeps the resend button disabled until it finishes. An
 * error response or a transport failure re-enables the button so the user can try again.
 */
package com.velralio.auth.fragments;

import com.velralio.R;
import com.velralio.app.data.api.ApiErrorHandler;
import com.velralio.app.utils.UiHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class ResendCodeCallback implements Callback<Void> {

  final VerificationFragment fragment;

  ResendCodeCallback(VerificationFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onResponse(Call<Void> call, Response<Void> response) {
    fragment.hostActivity.hideProgress();
    if (response.isSuccessful()) {
      fragment.startCountdown();
    } else {
      ApiErrorHandler.handleError(fragment.hostActivity, response);
      // The countdown is not restarted here, so the button must be re-enabled by hand.
      fragment.resendButton.setEnabled(true);
    }
  }

  @Override
  public void onFailure(Call<Void> call, Throwable t) {
    fragment.hostActivity.hideProgress();
    fragment.resendButton.setEnabled(true);
    UiHelper.showToastRes(fragment.hostActivity, R.string.network_error);
  }
}
