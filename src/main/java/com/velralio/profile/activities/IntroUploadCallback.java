/*
 * Handles the reply to the intro upload. On success the stored intro id becomes the server's file
 * id. In either case it then uploads the cover if one was cropped, the only step that can follow,
 * or else shows the success dialog with the "intro.uploaded" extra.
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

final class IntroUploadCallback implements Callback<FileModel> {

    final ProfileEditActivity activity;

    IntroUploadCallback(ProfileEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<FileModel> call, Response<FileModel> response) {
        // body() is read only when the reply is successful.
        if (response.isSuccessful()) {
            UserPreferences.getInstance().setIntroId(response.body().getId());
        }
        // The cover upload runs even after a failed intro upload, and its callback then owns the
        // final dialog.
        if (activity.coverChanged) {
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), new File(activity.coverPath));
            ApiServiceProvider.createProfileApiService().uploadCover(requestBody).enqueue(new CoverUploadCallback(activity));
        } else {
            activity.hideProgress();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("intro.uploaded", true);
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
        // A failure keeps the editor open and sets no result, leaving the edits and flags in place
        // for another save.
        activity.hideProgress();
        UiHelper.showToastRes(activity, R.string.error_something_went_wrong);
    }

}
