/*
 * Reports the outcome of a video export to the user through the activity: success hides the
 * activity's progress indicator and shows a saved-in-gallery toast, while an error only shows a
 * generic failure toast.
 */
package com.velralio.app.common;

import com.velralio.R;
import com.velralio.app.base.BaseActivity;
import com.velralio.app.utils.UiHelper;

final class ExportCallback implements VideoProcessor.ProcessCallback {

    final BaseActivity activity;

    ExportCallback(BaseActivity activity2) {
        this.activity = activity2;
    }

    public final void onSuccess() {
        this.activity.hideProgress();
        UiHelper.showToastRes(this.activity, R.string.text_saved_in_gallery);
    }

    public final void onError() {
        UiHelper.showToastRes(this.activity, R.string.error_something_went_wrong);
    }
}
