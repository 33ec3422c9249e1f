/*
 * Handles the reply to the create or merge request sent by CreateProfileFragment. On success it
 * saves the returned user with the password typed in the form and opens the local database. It
 * then either uploads avatarFile through CreateProfileAvatarUploadCallback or hides progress and
 * returns to login. An error response hides progress and hands the response to ApiErrorHandler.
 */
package com.velralio.profile.fragments;

import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiErrorHandler;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.UiHelper;
import com.velralio.profile.data.api.ProfileAPIService;
import com.velralio.profile.data.models.FileModel;
import com.velralio.profile.data.models.User;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class CreateProfileSignUpCallback implements Callback<User> {

    final CreateProfileFragment fragment;

    CreateProfileSignUpCallback(CreateProfileFragment createProfileFragment) {
        fragment = createProfileFragment;
    }

    @Override
    public void onResponse(Call<User> call, Response<User> response) {
        if (response.isSuccessful()) {
            User user = response.body();

            ApiServiceProvider.clearRetrofit();
            // The password from the form is stored with the user, which is why the fragment keeps
            // it in a package-visible field.
            UserPreferences.getInstance().saveUser(user, fragment.password);
            UserPreferences.getInstance().initDatabase(fragment.hostActivity);
            // With an avatar queued, progress stays visible until
            // CreateProfileAvatarUploadCallback hides it and opens login.
            if (fragment.avatarFile != null) {
                // create RequestBody instance from file
                RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), new File(fragment.avatarFile.getAbsolutePath()));
                // finally, execute the request
                ProfileAPIService profileAPIService = ApiServiceProvider.createProfileApiService();
                Call<FileModel> uploadCall = profileAPIService.uploadAvatar(requestFile);
                uploadCall.enqueue(new CreateProfileAvatarUploadCallback(fragment));
            } else {
                fragment.hostActivity.hideProgress();
                fragment.openLogin();
            }

            // Logged once the profile exists, before any avatar upload finishes and whether or not
            // an avatar is sent.
            EventTracker.logEvent("vq_profile_create");
        } else {
            fragment.hostActivity.hideProgress();
            // On an error response the user stays on the form with their inputs intact.
            ApiErrorHandler.handleError(fragment.hostActivity, response);
        }
    }

    @Override
    public void onFailure(Call<User> call, Throwable t) {
        // On a network failure the progress is hidden and the error is shown, so the form stays
        // open for another try.
        fragment.hostActivity.hideProgress();
        UiHelper.showToastRes(fragment.hostActivity, R.string.network_error);
    }
}
