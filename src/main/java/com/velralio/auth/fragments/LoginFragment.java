/*
 * Username-and-password login screen. attemptLogin checks both field lengths and the network, then
 * login sends an RxJava Retrofit request on the io scheduler and handles the result on the main
 * thread. On success, Retrofit is cleared, the preferences database is initialized, the user and
 * password are saved, an event is logged, and LandingActivity opens as a fresh task. The progress
 * indicator is shown when the subscriber starts and hidden on success, on error or when landing
 * opens. Permission results 3 and 5 retry the login on grant, or offer the app settings on denial.
 */
package com.velralio.auth.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.common.ViewAnimations;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.network.NetworkErrorSubscriber;
import com.velralio.app.utils.UiHelper;
import com.velralio.auth.activities.StartActivity;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.profile.data.models.User;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import retrofit2.HttpException;

/**
 * A login screen that offers login via username/password.
 */
public final class LoginFragment extends BaseAuthFragment {

  /**
   * Replaced each time the forgot-password text is tapped.
   */
  private ForgotPasswordFragment forgotPasswordFragment;
  /**
   * Keeps the password read at the latest attempt.
   */
  private String                 passwordValue;
  private EditText               usernameInput;
  private EditText               passwordInput;
  private TextView               forgotPasswordText;

  /**
   * Only the signin id triggers anything; other ids fall through the switch.
   */
  private View.OnClickListener signinClickListener = view -> onSigninClick(view);

  private void onSigninClick(View view) {
    switch (view.getId()) {
      case R.id.signin:
        attemptLogin();
        break;
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_login, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Set up the login form.
    usernameInput = (EditText) view.findViewById(R.id.username);
    passwordInput = (EditText) view.findViewById(R.id.password);
    forgotPasswordText = (TextView) view.findViewById(R.id.txtForgotPassword);
    // Each tap pushes a new ForgotPasswordFragment onto the host activity.
    forgotPasswordText.setOnClickListener(view1 -> showForgotPassword(view1));
    view.findViewById(R.id.signin).setOnClickListener(signinClickListener);
    // Pressing Done on the password field follows the same path as the signin button.
    passwordInput.setOnEditorActionListener((view1, editorId, keyEvent) -> onPasswordEditorAction(view1, editorId, keyEvent));
    UiHelper.applyAlphanumericFilter(usernameInput);

    RelativeLayout topRelative = (RelativeLayout) view.findViewById(R.id.topRelative);
    ViewAnimations.slideInWithFade(topRelative, -40, 600);

    hostActivity.setTitle2(R.string.btn_text_login);
  }

  private boolean onPasswordEditorAction(TextView textView, int id, KeyEvent keyEvent) {
    if (id == EditorInfo.IME_ACTION_DONE) {
      attemptLogin();
    }
    // False leaves the action unconsumed, so the default editor handling still runs.
    return false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      // Request codes 3 and 5 behave alike: a grant retries the login, and a denial shows the same
      // dialog. Only the handler method differs, and both handlers do the same thing.
      case 3: {
        if (StartActivity.isPermissionGranted(grantResults)) {
          attemptLogin();
        } else {
          UiHelper.showCancelableDialog(getString(R.string.permission_denied_camera), getString(R.string.action_settings),
                         getString(R.string.cancel),
                         hostActivity, true, (dialogInterface, j) -> onSettingsDialogResult(dialogInterface, j)
          );
        }
        break;
      }
      case 5: {
        if (StartActivity.isPermissionGranted(grantResults)) {
          attemptLogin();
        } else {
          UiHelper.showCancelableDialog(getString(R.string.permission_denied_camera), getString(R.string.action_settings),
                         getString(R.string.cancel),
                         hostActivity, true, (dialogInterface, j) -> onCameraDialogResult(dialogInterface, j)
          );
        }
        break;
      }
    }
  }

  /**
   * The positive button opens the app settings; any other button finishes the host activity.
   */
  private void onSettingsDialogResult(DialogInterface dialogInterface, int i) {
    if (i == DialogInterface.BUTTON_POSITIVE) {
      openAppSettings(hostActivity);
    } else {
      hostActivity.finish();
    }
  }

  private void onCameraDialogResult(DialogInterface dialogInterface, int i) {
    if (i == DialogInterface.BUTTON_POSITIVE) {
      openAppSettings(hostActivity);
    } else {
      hostActivity.finish();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any result for request 1002, including a cancel, opens the landing screen.
    if (requestCode == 1002) {
      openLanding();
    }
  }

  /**
   * Attempts to sign in with the credentials entered in the login form. If either field has an
   * invalid length, an alert is shown and no login attempt is made.
   */
  private void attemptLogin() {
    // Store values at the time of the login attempt.
    String usernameValue = usernameInput.getText().toString();
    passwordValue = passwordInput.getText().toString();

    // Both values must be 6 to 15 characters after trimming; otherwise an alert is shown and no
    // request is made.
    if (!isValidLength(usernameValue) || !isValidLength(passwordValue)) {
      UiHelper.showAlertRes(R.string.alert_title_incorrect, R.string.alert_hint_message_login, getContext());
    } else if (NetworkUtils.isNetworkAvailable(getContext())) {
      login(usernameValue, passwordValue);
    } else {
      UiHelper.showToastRes(getContext(), R.string.error_no_connection_to_login);
    }
  }

  private static boolean isValidLength(String string) {
    // Trimming happens before counting: "  abcde  " counts as 5 and is rejected, and 16 characters
    // are also rejected.
    int length = string.trim().length();
    return length >= 6 && length <= 15;
  }

  private void login(final String usernameValue, final String password) {
    // The username is lowercased before sending; the password is sent as typed.
    ApiServiceProvider.createAuthApiService().loginByUsername(usernameValue.toLowerCase(), password)
                      .subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribeWith(new NetworkErrorSubscriber() {
                        @Override
                        public void onNext(Object user) {
                          ApiServiceProvider.clearRetrofit();
                          UserPreferences.getInstance().initDatabase(hostActivity);
                          // The response object is cast to User, so a different payload type would
                          // throw here. initDatabase is called just before, ahead of the save.
                          UserPreferences.getInstance().saveUser((User) user, password);
                          // The event is logged with no properties.
                          EventTracker.logEventWithProperties("vq_login", null);
                          hostActivity.hideProgress();

                          openLanding();
                        }

                        @Override
                        public void onError(Throwable e) {
                          // Progress is hidden before the base subscriber handles the error. Only
                          // HTTP errors add the invalid-credentials toast; other errors are left
                          // to NetworkErrorSubscriber.
                          hostActivity.hideProgress();
                          super.onError(e);

                          if (e instanceof HttpException) {
                            UiHelper.showToastRes(hostActivity, R.string.text_invalid_username_or_password);
                          }
                        }

                        @Override
                        public void onStart() {
                          super.onStart();
                          // Progress appears when the subscription starts, before any network
                          // reply.
                          hostActivity.showProgress();
                        }
                      });
  }

  private void openLanding() {
    hostActivity.hideProgress();
    // makeRestartActivityTask sets new-task and clear-task flags, so LandingActivity becomes the
    // task root and Back does not return to the login screen.
    Intent intent = Intent.makeRestartActivityTask(new Intent(hostActivity, LandingActivity.class).getComponent());
    startActivity(intent);
  }

  private void showForgotPassword(View view) {
    forgotPasswordFragment = new ForgotPasswordFragment();
    hostActivity.addFragment(forgotPasswordFragment);
  }

}
