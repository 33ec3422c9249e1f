package com.velralio.landing.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.velralio.R;
import com.velralio.app.data.models.ForceUpdate;
import com.velralio.app.utils.UiHelper;

import io.reactivex.subscribers.DisposableSubscriber;

/**
 * Shows the force-update result. A mandatory update gets a non-cancelable dialog; an optional one
 * gets a two-button dialog.
 */
final class LandingActivity$1 extends DisposableSubscriber {
    LandingActivity$1(LandingActivity activity) {
        super();
        this.landingActivity = activity;
    }

    public final void onNext(Object next) {
        ForceUpdate forceUpdate = (ForceUpdate) next;
        // A null result shows nothing.
        if (forceUpdate != null) {
            if (forceUpdate.getMandatory()) {
                String title = forceUpdate.getTitle();
                AlertDialog.Builder builder = new AlertDialog.Builder(this.landingActivity, R.style.AlertDialogStyle);
                // The title is optional here, while the optional dialog passes it on as is.
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                builder.setMessage(forceUpdate.getMessage());
                builder.setPositiveButton(forceUpdate.getOkBtnText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(forceUpdate.getUrl()));
                        landingActivity.startActivity(intent);
                    }
                });
                // Not cancelable, so back or tapping outside cannot dismiss a mandatory update
                // prompt.
                builder.setCancelable(false);
                builder.create();
                builder.show();
            } else {
                UiHelper.showTwoButtonDialog(forceUpdate.getTitle(), forceUpdate.getMessage(), forceUpdate.getOkBtnText(), forceUpdate.getCancelBtnText(), this.landingActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(forceUpdate.getUrl()));
                                landingActivity.startActivity(intent);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Negative only dismisses; the check runs again on the next
                                // ForceUpdateEvent.
                                dialog.dismiss();
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Errors are ignored, so no dialog appears when the check fails.
     */
    public final void onError(Throwable error) {
    }

    public final void onComplete() {
        this.dispose();
    }

    final LandingActivity landingActivity;
}
