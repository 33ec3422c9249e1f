/*
 * Winners tab built on BaseContestFragment: it sets the winners title, reports its items as
 * clickable and supplies no click listener of its own.
 */
package com.velralio.contest.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.velralio.R;

public final class ContestWinnersFragment extends BaseContestFragment {


    /**
     * Only creates an instance and sets no arguments, unlike ContestInfoFragment.newInstance.
     */
    public static ContestWinnersFragment loadCompetitionStep() {
        return new ContestWinnersFragment();
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.title_winners);
    }

    @Override
    public final boolean isClickable() {
        return true;
    }

    @Override
    public final View.OnClickListener getClickListener() {
        return null;
    }

}
