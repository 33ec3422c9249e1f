/*
 * Looks up the twelve views of a contest film row by id in the row view, assigns them to the
 * matching holder fields, and releases them on unbind. Each lookup fails immediately, with a
 * message naming the field, if the layout lacks that id or holds a different widget type. Every id
 * used here must therefore exist in the row layout.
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

public class ContestAdapter$ItemViewHolder_ViewBinding implements Unbinder {
    private ContestAdapter.ItemViewHolder target;

    @UiThread
    public ContestAdapter$ItemViewHolder_ViewBinding(ContestAdapter.ItemViewHolder target, View source) {
        this.target = target;

        target.mCover = Utils.findRequiredViewAsType(source, R.id.imgThumb, "field 'mCover'", ImageView.class);
        target.mAvatar = Utils.findRequiredViewAsType(source, R.id.imgAvatar, "field 'mAvatar'", ImageView.class);
        target.mFilmName = Utils.findRequiredViewAsType(source, R.id.txtFilmName, "field 'mFilmName'", TextView.class);
        target.mUserName = Utils.findRequiredViewAsType(source, R.id.txtUserName, "field 'mUserName'", TextView.class);
        target.mCategory = Utils.findRequiredViewAsType(source, R.id.txtCategory, "field 'mCategory'", TextView.class);
        target.mViewsCount = Utils.findRequiredViewAsType(source, R.id.txtViewsCount, "field 'mViewsCount'", TextView.class);
        target.mVotesCount = Utils.findRequiredViewAsType(source, R.id.txtVotesCount, "field 'mVotesCount'", TextView.class);
        target.mSmallVote = Utils.findRequiredViewAsType(source, R.id.imgVoteSmall, "field 'mSmallVote'", ImageView.class);
        target.mAddContact = Utils.findRequiredViewAsType(source, R.id.addContact, "field 'mAddContact'", ImageView.class);
        target.mReport = Utils.findRequiredViewAsType(source, R.id.imgReport, "field 'mReport'", ImageView.class);
        // The big vote image is bound like the others and is reached from outside through the
        // adapter's static getBigVote helper.
        target.mBigVote = Utils.findRequiredViewAsType(source, R.id.imgVoteBig, "field 'mBigVote'", ImageView.class);
        target.mWinner = Utils.findRequiredViewAsType(source, R.id.imgWinner, "field 'mWinner'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        ContestAdapter.ItemViewHolder target = this.target;
        // The target reference is cleared before the fields, so a second unbind throws instead of
        // nulling fields again. Afterwards the holder keeps no references to the row's views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCover = null;
        target.mAvatar = null;
        target.mFilmName = null;
        target.mUserName = null;
        target.mCategory = null;
        target.mViewsCount = null;
        target.mVotesCount = null;
        target.mSmallVote = null;
        target.mAddContact = null;
        target.mReport = null;
        target.mBigVote = null;
        target.mWinner = null;
    }
}
