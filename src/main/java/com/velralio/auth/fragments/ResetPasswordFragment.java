/*
 * Lets a user set a new password after phone verification, using the phone number and verification
 * code passed in as arguments. resetPassword checks the password, its confirmation and
 * connectivity, then sends all three values to the auth API. On success the returned user is
 * stored with the new password, local storage is initialised and the landing screen replaces the
 * current task.
 */
package com.velralio.auth.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.common.ViewAnimations;
import com.velralio.app.data.api.ApiErrorHandler;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.UiHelper;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.profile.data.models.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ResetPasswordFragment extends BaseAuthFragment {
    /**
     * Kept in a field because the asynchronous success callback reads it to store alongside the
     * returned user.
     */
    String newPassword;
    private EditText confirmPasswordField;
    private EditText passwordField;
    private String phoneNumber;
    private String verifyCode;

    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_reset_password, viewGroup, false);
    }

    public final void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.hostActivity.setTitle2(R.string.hint_confirm_your_password);
        // Arguments must carry phoneNumber and verifyCode; both are read once here and sent
        // unchanged with the reset request.
        this.phoneNumber = getArguments().getString("phoneNumber");
        this.verifyCode = getArguments().getString("verifyCode");
        this.passwordField = (EditText) view.findViewById(R.id.edtPassword);
        this.confirmPasswordField = (EditText) view.findViewById(R.id.edtConfirmPassword);
        // Done on the confirmation field triggers the reset but returns false, so the IME action
        // is still passed on to default handling.
        this.confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // 6 is IME_ACTION_DONE
                if (i == 6) {
                    ResetPasswordFragment.this.resetPassword(textView);
                }
                return false;
            }
        });
        ViewAnimations.slideInWithFade((LinearLayout) view.findViewById(R.id.ll_reset_password_main_layout), -40, 600);
    }

    /**
     * Checks run in order and stop at the first failure: the password rule, then the match with
     * the confirmation, then connectivity.
     */
    public final void resetPassword(View view) {
        this.newPassword = this.passwordField.getText().toString();
        String confirmPassword = this.confirmPasswordField.getText().toString();
        boolean passwordsMatch = true;
        // at least 6 characters and no spaces
        int passwordValid = (this.newPassword != null && this.newPassword.length() == this.newPassword.replaceAll(" ", "").length()
                && this.newPassword.length() >= 6) ? 1 : 0;
        // The rule compares length before and after removing spaces, so "abc def1" (8 vs 7) fails
        // while "abcdef" (6, no spaces) passes; the error goes on the password field.
        if (passwordValid == 0) {
            this.passwordField.setError(getString(R.string.invalid_password));
            return;
        }
        // The match is exact, case-sensitive string equality; a mismatch puts the error on the
        // confirmation field instead.
        if (this.newPassword == null || confirmPassword == null || !this.newPassword.equals(confirmPassword)) {
            passwordsMatch = false;
        }
        if (!passwordsMatch) {
            this.confirmPasswordField.setError(getString(R.string.password_mismach));
        } else if (NetworkUtils.isOnline(this.hostActivity)) {
            this.hostActivity.showProgress();
            ApiServiceProvider.createAuthApiService().resetPassword(this.phoneNumber, this.verifyCode, this.newPassword).enqueue(new Callback<User>() {
                public final void onFailure(Call<User> call, Throwable t) {
                    ResetPasswordFragment.this.hostActivity.hideProgress();
                    UiHelper.showToastRes(ResetPasswordFragment.this.hostActivity, R.string.error_something_went_wrong);
                }

                public final void onResponse(Call<User> call, Response<User> response) {
                    ResetPasswordFragment.this.hostActivity.hideProgress();
                    if (response.isSuccessful()) {
                        // On success the API client is cleared, the user body is saved with the
                        // typed newPassword, and the database is initialised, in that order.
                        ApiServiceProvider.clearRetrofit();
                        UserPreferences.getInstance().saveUser(response.body(), ResetPasswordFragment.this.newPassword);
                        UserPreferences.getInstance().initDatabase(ResetPasswordFragment.this.hostActivity);
                        Intent intent = new Intent(ResetPasswordFragment.this.hostActivity,
                                LandingActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // With these flags the existing task is cleared, so Back does not return
                        // to the auth screens.
                        ResetPasswordFragment.this.startActivity(intent);
                        return;
                    }
                    // Non-2xx responses go to the shared error handler, while a network failure
                    // shows a generic error toast.
                    ApiErrorHandler.handleError(ResetPasswordFragment.this.hostActivity, response);
                }
            });
        } else {
            UiHelper.showToastRes(this.hostActivity, R.string.error_no_connection);
        }
    }
}
