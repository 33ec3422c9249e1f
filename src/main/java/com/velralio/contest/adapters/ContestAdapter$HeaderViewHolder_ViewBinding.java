/*
 * Connects the contest header holder to its cover image and its prize and rules texts. Each is
 * found by id in the row view and cast to the field's type, so a layout missing one of these ids
 * fails when the holder is built. Unbind drops the holder reference first, making a repeated call
 * throw, then nulls the three fields.
 */
package com.velralio.contest.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class ContestAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
    private ContestAdapter.HeaderViewHolder target;

    @UiThread
    public ContestAdapter$HeaderViewHolder_ViewBinding(ContestAdapter.HeaderViewHolder target, View source) {
        this.target = target;

        target.mCover = Utils.findRequiredViewAsType(source, R.id.imgContestHeaderCover, "field 'mCover'", ImageView.class);
        target.mPrizes = Utils.findRequiredViewAsType(source, R.id.txtContestPrizes, "field 'mPrizes'", TextView.class);
        target.mRules = Utils.findRequiredViewAsType(source, R.id.txtContestRules, "field 'mRules'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        ContestAdapter.HeaderViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCover = null;
        target.mPrizes = null;
        target.mRules = null;
    }
}
