/*
 * Handles the keyboard Done action on the forgot-password code field the same way as the verify
 * button. The code is checked through the fragment's inverted isValidCode. When a network is
 * available, the composed phone number and the typed code are sent for checking, and
 * VerifyForgotCodeCallback handles the reply.
 */
package com.velralio.auth.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.UiHelper;

final class ForgotPasswordEditorListener implements TextView.OnEditorActionListener {

  final ForgotPasswordFragment fragment;

  ForgotPasswordEditorListener(ForgotPasswordFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
    if (actionId == EditorInfo.IME_ACTION_DONE) {

      String code = fragment.codeInput.getText().toString();
      // isValidCode returns true for a rejected code, so true here shows the error and stops.
      if (fragment.isValidCode(code)) {
        fragment.codeInput.setError(fragment.getString(R.string.invalid_code));
        return false;
      }

      if (NetworkUtils.isNetworkAvailable(fragment.hostActivity)) {
        fragment.hostActivity.showProgress();

        ApiServiceProvider
            .createAuthApiService()
            .checkVerificationCode(fragment.getPhoneNumber(), fragment.codeInput.getText().toString())
            .enqueue(new VerifyForgotCodeCallback(fragment));
      } else {
        UiHelper.showToastRes(fragment.hostActivity, R.string.error_no_connection);
      }
    }
    // False is returned on every path, so the action is never reported as consumed and the
    // editor's default handling still runs.
    return false;
  }
}
