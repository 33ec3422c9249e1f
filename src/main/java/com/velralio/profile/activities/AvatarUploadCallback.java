/*
 * Handles the reply to the avatar upload in the save chain. On success it stores the local cropped
 * path and the server's file id as the current avatar. Whether or not the upload succeeded, it
 * then starts the intro upload, else the cover upload, else shows the success dialog. Removals are
 * not checked again because they all come earlier in the chain.
 */
package com.velralio.profile.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.UiHelper;
import com.velralio.profile.data.models.FileModel;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class AvatarUploadCallback implements Callback<FileModel> {

    final ProfileEditActivity activity;

    AvatarUploadCallback(ProfileEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<FileModel> call, Response<FileModel> response) {
        // body() is read only on a successful reply; a failed reply leaves the stored avatar as it
        // was.
        if (response.isSuccessful()) {
            UserPreferences.getInstance().setAvatar(activity.avatarPath);
            UserPreferences.getInstance().setAvatarId(response.body().getId());
        }

        // No isSuccessful check guards this branching, so the chain moves on after a rejected
        // avatar upload as well.
        if (activity.introChanged) {
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), new File(activity.videoPath));
            RequestBody thumbBody = null;
            try {
                thumbBody = RequestBody.create(MediaType.parse("multipart/form-data"), activity.createIntroThumbnail());
            } catch (Exception e) {
            }

            ApiServiceProvider.createProfileApiService().uploadIntro(requestBody, thumbBody).enqueue(new IntroUploadCallback(activity));
        } else if (activity.coverChanged) {
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), new File(activity.coverPath));
            ApiServiceProvider.createProfileApiService().uploadCover(requestBody).enqueue(new CoverUploadCallback(activity));
        } else {
            activity.hideProgress();
            Intent returnIntent = new Intent();
            // Callers can read "avatar.uploaded" to learn a new avatar was sent; it is set only
            // when this upload is the last step of the chain.
            returnIntent.putExtra("avatar.uploaded", true);
            UiHelper.showAlertDialog(activity.getString(R.string.talent), activity.getString(R.string.user_info_updated_successfully), activity, (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        activity.setResult(Activity.RESULT_OK, returnIntent);
                        activity.finish();
                        break;
                }
            });
        }
    }

    @Override
    public void onFailure(Call<FileModel> call, Throwable t) {
        // Unlike the removal callbacks, a failure here keeps the editor open and sets no result.
        activity.hideProgress();
        UiHelper.showToastRes(activity, R.string.error_something_went_wrong);
    }

}
