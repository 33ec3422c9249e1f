/*
 * Asks the user for an email before moving on to LandingActivity. An empty field goes straight to
 * landing, and an invalid address shows an alert. A valid address is sent to the auth service
 * while a progress indicator shows, but only when the network is available. On success, or when
 * the user confirms the dialog shown after a failed response, saveEmail stores the field's text as
 * unverified and opens landing. Every path uses hostActivity, so the fragment expects
 * StartActivity as its host.
 */
package com.velralio.auth.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.UiHelper;
import com.velralio.auth.activities.StartActivity;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.settings.data.models.EmailVerification;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class EmailFragment extends BaseAuthFragment {

  EditText emailInput;

  /**
   * This click listener reacts only to the submit action view; clicks from any other view are
   * ignored.
   */
  private View.OnClickListener backListener = this::onViewClick;

  private void onViewClick(View view) {
    if (view.getId() == R.id.action_activity_email_fill) {
      submitEmail();
    }
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.activity_enter_email, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    View actionButton = view.findViewById(R.id.action_activity_email_fill);
    actionButton.setOnClickListener(backListener);
    emailInput = view.findViewById(R.id.input_activity_email_fill);
    emailInput.setOnEditorActionListener(this::onEditorAction);
  }

  /**
   * Returning false leaves the editor action unconsumed, so the default handling still runs after
   * the submit.
   */
  private boolean onEditorAction(TextView v, int actionId, KeyEvent __) {
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      submitEmail();
    }
    return false;
  }

  private void submitEmail() {
    // The input is trimmed, so a field holding only spaces counts as empty and leads straight to
    // landing.
    String email = emailInput.getText().toString().trim();
    if (email.length() > 0) {
      if (AppUtils.isValidEmail(email)) {
        if (NetworkUtils.isNetworkAvailable(hostActivity)) {
          hostActivity.showProgress();
          EmailVerification emailVerification = new EmailVerification(email);
          ApiServiceProvider.createAuthApiService()
              .sendEmail(emailVerification)
              .enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                  hostActivity.hideProgress();
                  // Any response that is not successful clears the field and shows a yes/no
                  // dialog; the success path saves and leaves at once.
                  if (!response.isSuccessful()) {
                    emailInput.setText("");
                    UiHelper.showTwoButtonDialogRes(R.string.email, R.string.alert_used_email, R.string.yes, R.string.no, context, EmailFragment.this::onDialogClick);
                  } else {
                    saveEmail();
                  }
                }

                // A network failure only shows a toast, so the user stays on this screen with the
                // field intact.
                @Override public void onFailure(Call<Void> call, Throwable t) {
                  hostActivity.hideProgress();
                  UiHelper.showToastRes(hostActivity, R.string.error_no_connection);
                }
              });
        } else {
          UiHelper.showToastRes(hostActivity, R.string.error_no_connection);
        }
      } else {
        UiHelper.showAlertRes(R.string.email, R.string.email_not_valid, hostActivity);
      }
    } else {
      goToLanding();
    }
  }

  /**
   * Only the positive button saves and leaves; any other button leaves the user on this screen.
   */
  private void onDialogClick(DialogInterface __, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE) {
      __.dismiss();
      saveEmail();
    }
  }

  /**
   * Stores whatever the field holds at the moment of the call, trimmed, and marks it unverified
   * before leaving.
   */
  void saveEmail() {
    UserPreferences.getInstance().setEmail(emailInput.getText().toString().trim());
    UserPreferences.getInstance().setEmailVerified(false);
    goToLanding();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only request code 3 is handled. A granted result opens LandingActivity and a denied result
    // shows a toast; the host finishes in both cases.
    switch (requestCode) {
      case 3:
        if (StartActivity.isPermissionGranted(grantResults)) {
          startActivity(new Intent(hostActivity, LandingActivity.class));
          hostActivity.finish();
        } else {
          UiHelper.showToastRes(hostActivity, R.string.permission_denied);
          hostActivity.finish();
        }
        break;
    }
  }

  private void goToLanding() {
    startActivity(new Intent(hostActivity, LandingActivity.class));
    // Finishing the host removes StartActivity, so back from landing does not return to the auth
    // screens.
    hostActivity.finish();
  }
}
