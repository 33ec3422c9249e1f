/*
 * Hosts the movie tabs: it creates the follow, clips and films fragments and adds them in that
 * order to the fragments list from TabsFragment, then gives the view a white background and the
 * movies title once it exists.
 */
package com.velralio.movies.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.velralio.R;
import com.velralio.tabs.tab.TabsFragment;

public final class MoviesFragment extends TabsFragment {

    public static MoviesFragment newInstance(int type) {
        MoviesFragment fragment = new MoviesFragment();
        Bundle args = new Bundle();
        // The requested tab index is stored under the "tab.index" argument key, which this class
        // itself never reads.
        args.putInt("tab.index", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the options menu.
        setHasOptionsMenu(true);
        this.fragments.add(FollowFragment.newInstance());
        this.fragments.add(ClipsFragment.newInstance());
        this.fragments.add(FilmsFragment.newInstance());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        this.setTitleRes(R.string.title_movies);
    }
}
