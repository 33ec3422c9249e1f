/*
 * Handles the reply to the social sign-up sent by CreateFbProfileFragment. On success it copies
 * the email and gender from the social profile into the returned user, saves the user with a token
 * derived from the social id and token, then either uploads avatarFile through
 * CreateFbAvatarUploadCallback or goes straight to LandingActivity. An error response or network
 * failure hides the progress and reports the problem without leaving the screen.
 */
package com.velralio.profile.fragments;

import android.content.Intent;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiErrorHandler;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.UiHelper;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.profile.data.api.ProfileAPIService;
import com.velralio.profile.data.models.FileModel;
import com.velralio.profile.data.models.User;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class CreateFbSignUpCallback implements Callback<User> {

    final CreateFbProfileFragment fragment;

    CreateFbSignUpCallback(CreateFbProfileFragment createFbProfileFragment) {
        fragment = createFbProfileFragment;
    }

    @Override
    public void onResponse(Call<User> call, Response<User> response) {
        if (response.isSuccessful()) {
            fragment.user = response.body();
            fragment.user.setEmail(fragment.profileModel.getEmail());
            fragment.user.setGender(fragment.profileModel.getGender());
            // The stored token is UiHelper.md5 of the social id followed directly by the social
            // token, with nothing between them; for id "12" and token "ab" the hashed input is
            // "12ab".
            String token = UiHelper.md5(fragment.profileModel.getId() + fragment.profileModel.getToken());
            // clearRetrofit runs before the new user is saved, and before the upload service below
            // is created.
            ApiServiceProvider.clearRetrofit();
            UserPreferences.getInstance().saveUser(fragment.user, token);
            UserPreferences.getInstance().initDatabase(fragment.hostActivity);
            // When an avatar is queued, progress stays shown across the chained upload, and
            // CreateFbAvatarUploadCallback hides it and opens the landing screen.
            if (fragment.avatarFile != null) {
                // create RequestBody instance from file
                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), new File(fragment.avatarFile.getAbsolutePath()));
                // finally, execute the request
                ProfileAPIService profileAPIService = ApiServiceProvider.createProfileApiService();
                Call<FileModel> uploadCall = profileAPIService.uploadAvatar(requestFile);
                uploadCall.enqueue(new CreateFbAvatarUploadCallback(fragment));
            } else {
                fragment.hostActivity.hideProgress();
                fragment.startActivity(new Intent(fragment.hostActivity, LandingActivity.class));
                fragment.hostActivity.finish();
            }
        } else {
            fragment.hostActivity.hideProgress();
            // ApiErrorHandler gets the raw error response; the form stays open for another try.
            ApiErrorHandler.handleError(fragment.hostActivity, response);
        }
    }

    @Override
    public void onFailure(Call<User> call, Throwable t) {
        fragment.hostActivity.hideProgress();
        UiHelper.showToastRes(fragment.hostActivity, R.string.network_error);
    }
}
