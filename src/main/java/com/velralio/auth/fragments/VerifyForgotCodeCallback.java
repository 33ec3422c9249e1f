/*
 * Handles the reply to the forgot-password code check, sent from both the verify button and the
 * editor listener. Progress is hidden in every case. On success, a ResetPasswordFragment is
 * created with the phone number and the code padded to four digits, stored in the fragment's field
 * and pushed onto the host activity, and an event is logged. Error responses go to
 * ApiErrorHandler, and transport failures show a network-error toast.
 */
package com.velralio.auth.fragments;

import android.os.Bundle;

import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.data.api.ApiErrorHandler;
import com.velralio.app.utils.UiHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Locale;

final class VerifyForgotCodeCallback implements Callback<Void> {

  final ForgotPasswordFragment fragment;

  VerifyForgotCodeCallback(ForgotPasswordFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onResponse(Call<Void> call, Response<Void> response) {
    fragment.hostActivity.hideProgress();
    if (response.isSuccessful()) {
      fragment.verificationFragment = new ResetPasswordFragment();
      Bundle args = new Bundle();
      // The number is composed again from the views at reply time, not taken from the request. The
      // phone field is locked by then, but the dial-code label is not.
      args.putString("phoneNumber", fragment.getPhoneNumber());
      // The stored code is padded back to four digits: 42 becomes "0042".
      args.putString("verifyCode", String.format(Locale.US, "%04d", fragment.verificationCode));
      fragment.verificationFragment.setArguments(args);
      fragment.hostActivity.addFragment(fragment.verificationFragment);
      EventTracker.logEvent("vq_forgot_password");
    } else {
      ApiErrorHandler.handleError(fragment.hostActivity, response);
    }
  }

  @Override
  public void onFailure(Call<Void> call, Throwable t) {
    // On a transport failure the progress indicator is hidden and the user is told.
    fragment.hostActivity.hideProgress();
    UiHelper.showToastRes(fragment.hostActivity, R.string.network_error);
  }
}
