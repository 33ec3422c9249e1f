/*
 * Base Reactive Streams subscriber that turns failed network calls into user-facing messages and
 * then ends the subscription the same way a successful stream does. onError sets failed and shows
 * a snackbar or toast for I/O failures. It maps parsed API error codes and messages to string
 * resources and logs the user out on 401, then calls onComplete itself. onComplete disposes the
 * subscriber, so a subclass that overrides it without calling super leaves it undisposed.
 * Subclasses must supply onNext.
 */
package com.velralio.app.data.network;

import android.content.Context;
import android.view.View;

import com.velralio.R;
import com.velralio.app.App;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiErrorHandler;
import com.velralio.app.data.models.APIError;
import com.velralio.app.utils.UiHelper;

import io.reactivex.subscribers.DisposableSubscriber;

import java.io.IOException;

import retrofit2.HttpException;

public abstract class NetworkErrorSubscriber<T> extends DisposableSubscriber<T> {

    /**
     * Optional anchor for the network-error snackbar. When it is null, I/O failures fall back to a
     * toast on the application context.
     */
    private View errorView;

    /** Set before an error ends in onComplete, so a subclass's onComplete can tell the two apart. */
    protected boolean failed;

    @Override
    public void onError(Throwable e) {
        failed = true;
        // Only IOException and HttpException produce a message. Any other Throwable goes straight
        // to onComplete with nothing shown.
        if (e instanceof IOException) {
            if (errorView != null) {
                UiHelper.showNetworkErrorSnackbar(errorView);
            } else {
                UiHelper.showToastRes(App.getAppContext(), R.string.network_error);
            }

        } else if (e instanceof HttpException) {
            Context context = App.getAppContext();
            HttpException exception = ((HttpException) e);
            // statusCode comes from the APIError that ApiErrorHandler parses out of the response
            // body, not from the exception's own HTTP status, so the branches follow whatever code
            // that parsed error reports.
            APIError error = ApiErrorHandler.parseError(exception.response());
            int statusCode = error.code();

            // Codes not listed, for example 403, show nothing and fall through to onComplete.
            switch (statusCode) {
                case 400:
                    // A String switch throws NullPointerException on null, so a missing message
                    // is switched as "".
                    switch (error.message() != null ? error.message() : "") {
                        case "WrongDeviceId":
                            UiHelper.showToast(context, context.getString(R.string.error_something_went_wrong));
                            break;
                        case "EmailIsUsed":
                            UiHelper.showToast(context, context.getString(R.string.alert_used_email));
                            break;
                        case "PhoneIsUsed":
                            UiHelper.showToast(context, context.getString(R.string.alert_message_phone_is_used));
                            break;
                        case "UsernameIsTaken":
                            UiHelper.showToast(context, context.getString(R.string.username_is_taken));
                            break;
                        case "NoUser":
                            UiHelper.showToast(context, context.getString(R.string.error_no_user_message));
                            break;
                        case "AlreadyCompeting":
                            UiHelper.showToast(context, context.getString(R.string.error_can_send_video_only_once));
                            break;
                        case "AlreadyVoted":
                            UiHelper.showToast(context, context.getString(R.string.already_voted_error_message));
                            break;
                        case "InvalidEmail":
                            UiHelper.showToast(context, context.getString(R.string.email_not_valid));
                            break;
                        case "InvalidPhone":
                            UiHelper.showToast(context, context.getString(R.string.invalid_phone_number));
                            break;
                        case "WrongCode":
                            UiHelper.showToast(context, context.getString(R.string.error_wrong_verification_code));
                            break;
                        case "DeviceIsBlocked":
                            UiHelper.showToast(context, context.getString(R.string.error_device_id_blocked));
                            break;
                        // Any other 400 message, including a missing one switched as "", gets the
                        // same generic toast as WrongDeviceId.
                        default:
                            UiHelper.showToast(context, context.getString(R.string.error_something_went_wrong));
                            break;
                    }

                    break;
                case 401:
                    // 401 shows no toast of its own. It hands off to UserPreferences.logout with
                    // the application context.
                    UserPreferences.getInstance().logout(context);
                    break;
                case 404:
                    // Only UserNotFound is handled for 404. Any other message, or none, shows
                    // nothing.
                    switch (error.message() != null ? error.message() : "") {
                        case "UserNotFound":
                            UiHelper.showToast(context, context.getString(R.string.error_no_user_message));
                            break;
                    }
                    break;
                case 8:
                    UiHelper.showToast(context, context.getString(R.string.error_no_connection));
                    break;
                case 500:
                    UiHelper.showToast(context, context.getString(R.string.error_something_went_wrong));
                    break;
            }

        }

        // Called by hand because Reactive Streams never delivers onComplete after onError. This
        // way the subclass's completion logic and the dispose both run on the error path too.
        onComplete();
    }

    @Override
    public void onComplete() {
        dispose();
    }

    /**
     * For screens that have a view to anchor the network-error snackbar.
     */
    public NetworkErrorSubscriber(View errorView) {
        this.errorView = errorView;
    }

    /**
     * Leaves errorView null, so I/O failures are shown as toasts instead.
     */
    public NetworkErrorSubscriber() {
    }
}
