/*
 * Gives fragments one place to attach to their host, release per-view work, show a blocking
 * progress indicator and set the screen title. Progress goes to the host when it is a
 * BaseActivity; otherwise the fragment uses its own untitled, non-cancelable dialog on a
 * transparent background.
 */
package com.velralio.app.base.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.Window;

import butterknife.Unbinder;

import com.velralio.R;
import com.velralio.app.base.BaseActivity;
import com.velralio.app.common.Navigator;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the app's fragments. Keeps the host (baseActivity is null when the host is not a
 * BaseActivity), the view binding and the requests of the current view: both are released in
 * onDestroyView.
 */
public class BaseFragment extends Fragment {

    /**
     * Holds the host as passed to onAttach; onDetach does not clear it.
     */
    public Context context;
    public BaseActivity baseActivity;
    protected Unbinder unbinder;
    /**
     * clear() is used rather than dispose(), so the same container can take new subscriptions when
     * the view is created again.
     */
    protected final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Used only when the host is not a BaseActivity; a BaseActivity shows its own dialog.
     */
    private Dialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // For any other host, showProgress and hideProgress fall back to the fragment's own
        // dialog.
        if (context instanceof BaseActivity) {
            baseActivity = (BaseActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposables.clear();
        if (unbinder != null) {
            unbinder.unbind();
            // Setting it to null means a later onDestroyView without a new binding does not unbind
            // again.
            unbinder = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismissing here keeps the dialog from outliving the window it was created with.
            progressDialog.dismiss();
        }
    }

    public void showProgress() {
        if (baseActivity != null) {
            baseActivity.showProgress();
            return;
        }
        Activity activity = getActivity();
        // With no activity, or one that is finishing, the call is dropped and nothing is shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The dialog is built once and then reused, so later calls only show it again.
        if (progressDialog == null) {
            progressDialog = new Dialog(activity);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.layout_progress);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Repeated calls leave a single dialog on screen instead of stacking them.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (baseActivity != null) {
            baseActivity.hideProgress();
        }
        // Does nothing when the fragment's own dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the title in the host's toolbar.
     */
    public void setTitleRes(@StringRes int titleRes) {
        // getActivity() is null before attach and after detach, and the title is dropped then.
        if (getActivity() != null) {
            getActivity().setTitle(titleRes);
        }
    }

    public void setTitle(CharSequence title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public void openAppSettings(Activity activity) {
        // Uses the activity that is passed in, not the fragment's host.
        Navigator.openAppSettings(activity);
    }
}
