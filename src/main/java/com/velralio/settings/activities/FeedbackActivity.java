/*
 * Collects an email address and a message and posts them to the server as feedback when the send
 * button is tapped. Input is checked locally first, then the request runs asynchronously with a
 * progress indicator, and the screen closes only after a successful response.
 */
package com.velralio.settings.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.UiHelper;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackActivity extends ToolbarActivity {

    private EditText emailInput;
    private EditText messageInput;
    private Button sendButton;

    View.OnClickListener clickListener = (view) -> onNavigationClicked(view);

    private void onNavigationClicked(View v) {
        String email = emailInput.getText().toString();
        String message = messageInput.getText().toString();
        boolean isValid = true;

        // Validation stops at the first problem: an empty field shows feedback_error before the
        // email format is checked. The message must hold more than whitespace, but the email is
        // checked untrimmed, so a leading or trailing space reaches isValidEmail as typed.
        if (email.isEmpty() || message.trim().isEmpty()) {
            UiHelper.showToastRes(this, R.string.feedback_error);
            isValid = false;
        } else if (!AppUtils.isValidEmail(email)) {
            UiHelper.showToastRes(this, R.string.feedback_invalid_email);
            isValid = false;
        }

        if (isValid) {
            showProgress();
            // Sent under the keys email and message, with both values read again from the fields
            // and not trimmed.
            HashMap<String, String> data = new HashMap<>();
            data.put("email", emailInput.getText().toString());
            data.put("message", messageInput.getText().toString());

            Call<Void> request = ApiServiceProvider.createSettingsApiService().sendFeedback(data);
            request.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // Retrofit calls onResponse for any HTTP status. Only a successful response
                    // shows the sent toast and closes the screen; an error status or a transport
                    // failure keeps it open.
                    hideProgress();
                    if (!response.isSuccessful()) {
                        UiHelper.showToastRes(FeedbackActivity.this, R.string.error_something_went_wrong);
                        return;
                    }
                    UiHelper.showToastRes(FeedbackActivity.this, R.string.feedback_sent);
                    FeedbackActivity.this.finish();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    hideProgress();
                    UiHelper.showToastRes(FeedbackActivity.this, R.string.error_no_connection);
                }
            });
            // Logged as soon as the request is enqueued, before any response, so it counts
            // attempts whatever the outcome.
            EventTracker.logEvent("vq_feedback_send");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle(R.string.menu_item_feedback);

        emailInput = (EditText) findViewById(R.id.input_activity_feedback_email);
        messageInput = (EditText) findViewById(R.id.input_activity_feedback_message);
        sendButton = (Button) findViewById(R.id.action_activity_feedback_send);
        // Each tap that passes validation sends a new request.
        sendButton.setOnClickListener(clickListener);
    }
}
