/*
 * Handles the server reply to the code check sent from VerificationFragment. Progress is hidden in
 * every case. On success, CreateProfileFragment is opened with the phone number and the code
 * padded back to four digits, and a registration event is logged. Error responses go to
 * ApiErrorHandler, and transport failures show a network-error toast.
 */
package com.velralio.auth.fragments;

import android.os.Bundle;

import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.data.api.ApiErrorHandler;
import com.velralio.app.utils.UiHelper;
import com.velralio.profile.fragments.CreateProfileFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Locale;

final class RegisterCallback implements Callback<Void> {

  final VerificationFragment fragment;

  RegisterCallback(VerificationFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onResponse(Call<Void> call, Response<Void> response) {
    fragment.hostActivity.hideProgress();
    if (response.isSuccessful()) {
      fragment.registerFragment = new CreateProfileFragment();
      Bundle args = new Bundle();
      args.putString("phoneNumber", fragment.phoneNumber);
      // Padding restores zeros lost when the code was parsed: stored 7 becomes "0007".
      args.putString("verifyCode", String.format(Locale.US, "%04d", fragment.verificationCode));
      fragment.registerFragment.setArguments(args);
      fragment.hostActivity.addFragment(fragment.registerFragment);
      EventTracker.logEvent("vq_register");
    } else {
      ApiErrorHandler.handleError(fragment.hostActivity, response);
    }
  }

  @Override
  public void onFailure(Call<Void> call, Throwable t) {
    // A transport failure hides progress and tells the user to try again.
    fragment.hostActivity.hideProgress();
    UiHelper.showToastRes(fragment.hostActivity, R.string.network_error);
  }
}
