/*
 * Checks and requests the camera, microphone and storage permissions as one group through
 * RxPermissions, bound to the activity given at construction. One request path hands the combined
 * grant result to a caller's callback; the other, on denial, shows a non-cancelable dialog whose
 * positive button opens the app's settings page. Each request builds its own CompositeDisposable
 * and clears it after the first result.
 */
package com.velralio.app.common;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.velralio.R;

import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;

public final class PermissionHelper {

    private Activity activity;
    private RxPermissions rxPermissions;

    public interface PermissionCallback {
        void accept(@NonNull Boolean result);
    }

    private static final String[] MEDIA_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public PermissionHelper(Activity activity2) {
        this.activity = activity2;
        this.rxPermissions = new RxPermissions(activity2);
    }

    /**
     * True only when all three are granted; one missing permission makes it false.
     */
    public boolean hasMediaPermissions() {
        return this.rxPermissions.isGranted(MEDIA_PERMISSIONS[0]) &&
                this.rxPermissions.isGranted(MEDIA_PERMISSIONS[1]) &&
                this.rxPermissions.isGranted(MEDIA_PERMISSIONS[2]);
    }

    public boolean hasContactsPermission() {
        return this.rxPermissions.isGranted(Manifest.permission.READ_CONTACTS);
    }

    public void requestMediaPermissions(PermissionCallback callback) {
        CompositeDisposable disposables = new CompositeDisposable();
        // RxPermissions emits a single boolean for a multi-permission request, true only if every
        // one was granted; an error goes to a handler that does nothing, so the callback is then
        // never called.
        disposables.add(this.rxPermissions.request(MEDIA_PERMISSIONS[0], MEDIA_PERMISSIONS[1], MEDIA_PERMISSIONS[2])
                .subscribe(granted -> notifyCallback(callback, disposables, granted), e -> ignoreRequestErrorQuietly(e)));
    }

    private static void notifyCallback(PermissionCallback callback, CompositeDisposable disposables, Boolean result) throws Exception {
        callback.accept(result);
        // Clearing after the callback disposes the subscription, so the helper reacts only to the
        // first result.
        disposables.clear();
    }

    public void requestPermissionsOrOpenSettings() {
        CompositeDisposable disposables = new CompositeDisposable();
        disposables.add(this.rxPermissions.request(MEDIA_PERMISSIONS[0], MEDIA_PERMISSIONS[1], MEDIA_PERMISSIONS[2])
                .subscribe(granted -> onPermissionResult(disposables, granted), e -> ignoreRequestError(e)));
    }

    private void onPermissionResult(CompositeDisposable disposables, Boolean granted) throws Exception {
        if (!granted) {
            DialogInterface.OnClickListener listener = (dialog, which) -> onDialogClick(dialog, which);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.permission_denied);
            builder.setMessage(R.string.permission_denied_message);
            builder.setPositiveButton(R.string.action_settings, listener);
            builder.setNegativeButton(R.string.cancel, listener);
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }
        // Cleared whether or not the dialog was shown.
        disposables.clear();
    }

    private void onDialogClick(DialogInterface dialog, int which) {
        // Positive opens the system settings page for this app; the negative button only
        // dismisses, leaving the permissions denied.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Navigator.openAppSettings(this.activity);
        } else {
            dialog.dismiss();
        }
    }

    private static void ignoreRequestErrorQuietly(Throwable t) throws Exception {
    }

    private static void ignoreRequestError(Throwable t) throws Exception {
    }
}
