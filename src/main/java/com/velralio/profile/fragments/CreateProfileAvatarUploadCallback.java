/*
 * Finishes the avatar upload chained after a phone-number profile creation. It always hides
 * progress and returns to the login screen through openLogin, stores the avatar path and server id
 * only on a successful response, and shows a generic error toast on a network failure.
 */
package com.velralio.profile.fragments;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.utils.UiHelper;
import com.velralio.profile.data.models.FileModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class CreateProfileAvatarUploadCallback implements Callback<FileModel> {

    final CreateProfileFragment fragment;

    CreateProfileAvatarUploadCallback(CreateProfileFragment createProfileFragment) {
        fragment = createProfileFragment;
    }

    @Override
    public void onResponse(Call<FileModel> call, Response<FileModel> response) {
        fragment.hostActivity.hideProgress();
        if (response.isSuccessful()) {
            UserPreferences.getInstance().setAvatar(fragment.avatarFile.getAbsolutePath());
            UserPreferences.getInstance().setAvatarId(response.body().getId());
        }
        fragment.openLogin();
    }

    @Override
    public void onFailure(Call<FileModel> call, Throwable t) {
        fragment.hostActivity.hideProgress();
        UiHelper.showToastRes(fragment.hostActivity, R.string.error_something_went_wrong);
        fragment.openLogin();
    }
}
