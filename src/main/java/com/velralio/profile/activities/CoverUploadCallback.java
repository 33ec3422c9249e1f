/*
 * Handles the reply to the cover upload, which is the last step of every save chain and starts no
 * further request. On success it stores the server's file id as the cover and shows the success
 * dialog. A non-successful reply only hides the progress, with no message, and leaves the editor
 * open.
 */
package com.velralio.profile.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.utils.UiHelper;
import com.velralio.profile.data.models.FileModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class CoverUploadCallback implements Callback<FileModel> {

    final ProfileEditActivity activity;

    CoverUploadCallback(ProfileEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<FileModel> call, Response<FileModel> response) {
        // Progress is hidden before either outcome because no request follows this one.
        activity.hideProgress();
        if (response.isSuccessful()) {
            UserPreferences.getInstance().setCoverId(response.body().getId());
            Intent returnIntent = new Intent();
            // "cover.uploaded" tells the caller that a new cover was saved.
            returnIntent.putExtra("cover.uploaded", true);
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
        // A failure keeps the editor open with its edits and flags in place.
        activity.hideProgress();
        UiHelper.showToast(activity, activity.getString(R.string.error_something_went_wrong));
    }

}
