/*
 * Lets the user set and verify an email address in two steps: request a code sent to the address,
 * then submit that code. Both buttons share one click listener that branches on the view id, and
 * each branch validates input, checks the network and enqueues a request. The stored email and its
 * verified flag in UserPreferences drive the screen: they prefill the field, disable code entry
 * when already verified, and are updated when either request succeeds.
 */
package com.velralio.settings.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiErrorHandler;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.UiHelper;
import com.velralio.settings.data.models.EmailVerification;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmailVerificationActivity extends ToolbarActivity {

    private EditText emailInput;
    private EditText codeInput;
    private TextView statusText;
    private View verifyButton;

    /**
     * One listener serves both buttons; onNavigationClicked tells them apart by view id.
     */
    View.OnClickListener clickListener = (view) -> onNavigationClicked(view);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_page);
        setTitle(R.string.email);

        // input
        emailInput = (EditText) findViewById(R.id.edit_email);

        // send code button
        View btnReceiveCodeEmail = findViewById(R.id.btnReceiveCodeEmail);
        btnReceiveCodeEmail.setOnClickListener(clickListener);

        // verify button
        verifyButton = findViewById(R.id.btnVerifyEmail);
        verifyButton.setOnClickListener(clickListener);

        statusText = (TextView) findViewById(R.id.txtEmailVerifyCodeDescription);
        codeInput = (EditText) findViewById(R.id.edtVerificationCodeForEmail);

        // populate with current data
        String email = UserPreferences.getInstance().getEmail();
        if (!TextUtils.isEmpty(email)) {
            emailInput.setText(email);
            // Places the cursor after the prefilled address.
            emailInput.setSelection(email.length());
        }
        // When the stored address is already verified, the code field and verify button are
        // disabled, so no second verification can be submitted until a new code is requested.
        if (UserPreferences.getInstance().isEmailVerified()) {
            statusText.setText(R.string.alert_verified_email);
            codeInput.setEnabled(false);
            verifyButton.setEnabled(false);
        }
    }

    private void onNavigationClicked(View v) {
        // Trimmed once here and used by both branches and by the response callbacks, which compare
        // and store this trimmed value.
        String email = emailInput.getText().toString().trim();

        switch (v.getId()) {
            case R.id.btnVerifyEmail:
                emailInput.setError(null);
                codeInput.setError(null);

                // Does nothing if the entered address is the stored one and is already verified.
                if (email.equals(UserPreferences.getInstance().getEmail())
                        && UserPreferences.getInstance().isEmailVerified()) return;

                if (!AppUtils.isValidEmail(email)) {
                    emailInput.setError(getString(R.string.email_not_valid));
                } else {
                    String code = codeInput.getText().toString().trim();

                    // Code checks run in order: an empty code shows the enter-code hint, fewer
                    // than four characters (for example "123") shows the wrong-code error, and
                    // only four or more reach the network check.
                    if (code.isEmpty()) {
                        codeInput.setError(getString(R.string.hint_enter_confirmation_code));
                    } else if (code.length() < 4) {
                        codeInput.setError(getString(R.string.error_wrong_verification_code));
                    } else {
                        if (!NetworkUtils.isNetworkAvailable(this)) {
                            UiHelper.showToastRes(this, R.string.error_no_connection);
                            return;
                        }

                        // Progress is shown only for this request, and both of its callbacks hide
                        // it.
                        showProgress();
                        final EmailVerification emailVerification = new EmailVerification(email, code);
                        Call<Void> request = ApiServiceProvider.createSettingsApiService().verifyEmail(emailVerification);
                        request.enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                hideProgress();

                                // On success the entered address becomes the stored one, marked
                                // verified, and code entry is locked as it is in onCreate.
                                if (response.isSuccessful()) {
                                    statusText.setText(R.string.alert_verified_email);

                                    UserPreferences.getInstance().setEmail(email);
                                    UserPreferences.getInstance().setEmailVerified(true);

                                    codeInput.setText("");

                                    codeInput.setEnabled(false);
                                    verifyButton.setEnabled(false);
                                } else {
                                    // Error statuses go to the shared API error handler, while
                                    // transport failures below show the no-connection toast
                                    // instead.
                                    ApiErrorHandler.handleError(EmailVerificationActivity.this, response);
                                }
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                hideProgress();
                                UiHelper.showToastRes(EmailVerificationActivity.this, R.string.error_no_connection);
                            }
                        });
                    }
                }
                break;
            case R.id.btnReceiveCodeEmail:
                emailInput.setError(null);

                // Same guard as the verify branch: an already verified stored address needs no new
                // code.
                if (email.equals(UserPreferences.getInstance().getEmail())
                        && UserPreferences.getInstance().isEmailVerified()) return;

                // An empty address returns silently, without the invalid-email error.
                if (email.isEmpty()) return;

                if (!AppUtils.isValidEmail(email)) {
                    emailInput.setError(getString(R.string.email_not_valid));
                    return;
                }

                if (!NetworkUtils.isNetworkAvailable(this)) {
                    UiHelper.showToastRes(this, R.string.error_no_connection);
                    return;
                }

                final EmailVerification emailVerification = new EmailVerification(email);
                // The code request goes through the auth service, unlike the verify call, which
                // uses the settings service.
                Call<Void> request = ApiServiceProvider.createAuthApiService().sendEmail(emailVerification);
                request.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // Success saves the address as unverified, replacing any earlier verified
                        // state, and re-enables the code field and verify button that onCreate may
                        // have disabled.
                        if (response.isSuccessful()) {
                            // save the email
                            UserPreferences.getInstance().setEmail(email);
                            UserPreferences.getInstance().setEmailVerified(false);

                            // let the user enter the code
                            codeInput.setEnabled(true);
                            verifyButton.setEnabled(true);
                            statusText.setText(getResources().getString(R.string.email_verifycode_description));
                            codeInput.setText("");
                            codeInput.requestFocus();
                        } else {
                            ApiErrorHandler.handleError(EmailVerificationActivity.this, response);
                        }
                    }

                    // No progress was shown for this request, so nothing needs hiding. The failure
                    // shows a connection error message.
                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        UiHelper.showToastRes(EmailVerificationActivity.this, R.string.error_no_connection);
                    }
                });
                break;
        }
    }
}
