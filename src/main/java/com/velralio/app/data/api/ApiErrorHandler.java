/*
 * Turns a failed Retrofit response into an APIError and reacts to it on screen. parseError reads
 * the error body as JSON with Gson and falls back to an empty APIError, then stamps the HTTP
 * status code onto the result. handleError switches first on that code and, for 400 and 404, on
 * the error string from the body, showing a matching localized toast. A 401 logs the user out
 * instead, and other codes, as well as unlisted 404 messages, produce no reaction.
 */
package com.velralio.app.data.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.models.APIError;
import com.velralio.app.utils.UiHelper;

import java.io.IOException;

import retrofit2.Response;

public final class ApiErrorHandler {

    /**
     * Reading the error body as a string consumes it, so each response can be parsed only once.
     */
    public static APIError parseError(Response<?> response) {
        APIError error;
        try {
            error = new Gson().fromJson(response.errorBody().string(), APIError.class);
        } catch (IOException | JsonParseException e) {
            // A body that cannot be read or is malformed still yields an APIError, with a null
            // message, so callers never see these exceptions.
            error = new APIError();
        }
        // Gson gives null for an empty body.
        if (error == null) {
            error = new APIError();
        }
        // The status comes from the HTTP response, not the body, so code() holds the real status
        // even when the JSON parse failed.
        error.setStatusCode(response.code());
        return error;
    }

    /**
     * Calls parseError, so the error body must not have been read before this call.
     */
    public static void handleError(Context context, Response response) {
        final APIError error = parseError(response);
        String message;
        // For example, a 400 whose body is {"error":"WrongCode"} shows the wrong-verification-code
        // toast, while a 400 with an unknown error string or no body gets the generic message.
        switch (error.code()) {
            case 400:
                // A null message is switched as "", because switching on a null String throws
                // NullPointerException.
                switch (error.message() != null ? error.message() : "") {
                    case "NoUser":
                        message = context.getString(R.string.error_no_user_message);
                        UiHelper.showToast(context, message);
                        break;
                    case "WrongCode":
                        message = context.getString(R.string.error_wrong_verification_code);
                        UiHelper.showToast(context, message);
                        break;
                    case "AlreadyCompeting":
                        message = context.getString(R.string.error_can_send_video_only_once);
                        UiHelper.showToast(context, message);
                        break;
                    case "EmailIsUsed":
                        message = context.getString(R.string.alert_used_email);
                        UiHelper.showToast(context, message);
                        break;
                    case "AlreadyVoted":
                        message = context.getString(R.string.already_voted_error_message);
                        UiHelper.showToast(context, message);
                        break;
                    case "PhoneIsUsed":
                        message = context.getString(R.string.alert_message_phone_is_used);
                        UiHelper.showToast(context, message);
                        break;
                    case "InvalidPhone":
                        message = context.getString(R.string.invalid_phone_number);
                        UiHelper.showToast(context, message);
                        break;
                    case "InvalidEmail":
                        message = context.getString(R.string.email_not_valid);
                        UiHelper.showToast(context, message);
                        break;
                    case "UsernameIsTaken":
                        message = context.getString(R.string.username_is_taken);
                        UiHelper.showToast(context, message);
                        break;
                    case "DeviceIsBlocked":
                        message = context.getString(R.string.error_device_id_blocked);
                        UiHelper.showToast(context, message);
                        break;
                    // WrongDeviceId has no message of its own and shares the generic
                    // something-went-wrong toast with any unrecognized 400 message.
                    case "WrongDeviceId":
                    default:
                        message = context.getString(R.string.error_something_went_wrong);
                        UiHelper.showToast(context, message);
                        break;
                }
                break;
            case 401:
                // An unauthorized response shows no toast and instead ends the session through
                // UserPreferences.
                UserPreferences.getInstance().logout(context);
                break;
            case 404:
                // Only UserNotFound is reported for a 404; every other 404 message, including a
                // missing one, is ignored without feedback.
                switch (error.message() != null ? error.message() : "") {
                    case "UserNotFound":
                        message = context.getString(R.string.error_no_user_message);
                        UiHelper.showToast(context, message);
                        break;
                    default:
                        break;
                }
                break;
            case 500:
                message = context.getString(R.string.error_something_went_wrong);
                UiHelper.showToast(context, message);
                break;
            // A response code of 8 maps to the no-connection message.
            case 8:
                message = context.getString(R.string.error_no_connection);
                UiHelper.showToast(context, message);
                break;
            // Any other code, such as 403 or 503, is left unhandled.
            default:
                break;
        }
    }

}
