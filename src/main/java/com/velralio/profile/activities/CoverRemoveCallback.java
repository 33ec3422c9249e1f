/*
 * Handles the reply to removing the cover in the save chain. On success the stored cover id is
 * zeroed and the next pending step starts, in the order intro removal, avatar upload, intro
 * upload, cover upload. The avatar removal is not rechecked since it precedes this step. With
 * nothing left, the success dialog closes the editor with RESULT_OK.
 */
package com.velralio.profile.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.UiHelper;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class CoverRemoveCallback implements Callback<Void> {

    final ProfileEditActivity activity;

    CoverRemoveCallback(ProfileEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        if (response.isSuccessful()) {
            // Zero means no cover, matching the "greater than zero" checks in ProfileEditActivity.
            UserPreferences.getInstance().setCoverId(0);
            // Example: with the intro removed and a new avatar cropped, the intro removal goes
            // first, and IntroRemoveCallback later starts the avatar upload.
            if (!activity.hasIntro && activity.introRemoved) {
                ApiServiceProvider.createProfileApiService().removeIntro().enqueue(new IntroRemoveCallback(activity));
            } else if (activity.avatarChanged) {
                RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), new File(activity.avatarPath));
                ApiServiceProvider.createProfileApiService().uploadAvatar(requestBody).enqueue(new AvatarUploadCallback(activity));
            } else if (activity.introChanged) {
                RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), new File(activity.videoPath));
                RequestBody thumbBody = null;
                try {
                    // A thumbnail that fails to build leaves thumbBody null; the intro upload
                    // still goes ahead.
                    thumbBody = RequestBody.create(MediaType.parse("multipart/form-data"), activity.createIntroThumbnail());
                } catch (Exception e) {}
                ApiServiceProvider.createProfileApiService().uploadIntro(requestBody, thumbBody).enqueue(new IntroUploadCallback(activity));
            } else if (activity.coverChanged) {
                RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), new File(activity.coverPath));
                ApiServiceProvider.createProfileApiService().uploadCover(requestBody).enqueue(new CoverUploadCallback(activity));
            }else {
                activity.hideProgress();
                Intent returnIntent = new Intent();

                UiHelper.showAlertDialog(activity.getString(R.string.talent), activity.getString(R.string.user_info_updated_successfully), activity, (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // RESULT_OK is returned without extras on this path.
                            activity.setResult(Activity.RESULT_OK, returnIntent);
                            activity.finish();
                            break;
                    }
                });
            }
        } else {
            // A rejected removal stops the chain, leaving the editor open.
            activity.hideProgress();
            UiHelper.showToast(activity, activity.getString(R.string.error_something_went_wrong));
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        activity.hideProgress();
        UiHelper.showToast(activity, activity.getString(R.string.error_something_went_wrong));
        // A transport failure ends the editor with RESULT_CANCELED.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

}
