/*
 * Looks up the footer's progress bar by id in the row view and stores it in the holder, failing
 * when the holder is built if the id is absent or not a ProgressBar. Unbind nulls the field and
 * can run only once.
 */
package com.velralio.contest.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class ContestAdapter$FooterViewHolder_ViewBinding implements Unbinder {
    private ContestAdapter.FooterViewHolder target;

    @UiThread
    public ContestAdapter$FooterViewHolder_ViewBinding(ContestAdapter.FooterViewHolder target, View source) {
        this.target = target;

        target.mProgress = Utils.findRequiredViewAsType(source, R.id.pbContestProgress, "field 'mProgress'", ProgressBar.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        ContestAdapter.FooterViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mProgress = null;
    }
}
