/*
 * Finishes the avatar upload that follows a successful social sign-up: whatever the outcome, it
 * hides the progress indicator, opens LandingActivity and finishes the host activity, so the new
 * account continues even when the avatar could not be sent.
 */
package com.velralio.profile.fragments;

import android.content.Intent;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.utils.UiHelper;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.profile.data.models.FileModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class CreateFbAvatarUploadCallback implements Callback<FileModel> {

    final CreateFbProfileFragment fragment;

    CreateFbAvatarUploadCallback(CreateFbProfileFragment createFbProfileFragment) {
        fragment = createFbProfileFragment;
    }

    @Override
    public void onResponse(Call<FileModel> call, Response<FileModel> response) {
        fragment.hostActivity.hideProgress();
        if (response.isSuccessful()) {
            // Only a successful response stores the local avatar path and the server-assigned id
            // in preferences; avatarFile is set here because CreateFbSignUpCallback starts this
            // upload only when it is non-null.
            UserPreferences.getInstance().setAvatar(fragment.avatarFile.getAbsolutePath());
            UserPreferences.getInstance().setAvatarId(response.body().getId());
        }
        fragment.startActivity(new Intent(fragment.hostActivity, LandingActivity.class));
        fragment.hostActivity.finish();
    }

    @Override
    public void onFailure(Call<FileModel> call, Throwable t) {
        fragment.hostActivity.hideProgress();
        UiHelper.showToastRes(fragment.hostActivity, R.string.error_something_went_wrong);
        fragment.startActivity(new Intent(fragment.hostActivity, LandingActivity.class));
        fragment.hostActivity.finish();
    }
}
