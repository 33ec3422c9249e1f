/*
 * Pager adapter serving fragments from the caller's list by index, so count and items follow that
 * list. Tab titles come only from fragments implementing TabTitleProvider and only when a Context
 * was supplied; the two-argument constructor passes null, so every title is null.
 */
package com.velralio.app.widgets;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velralio.tabs.tab.TabTitleProvider;

import java.util.List;

public final class TabPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private Context context;

    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        this(null, fm, fragments);
    }

    public TabPagerAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public final Fragment getItem(int position) {
        // An index outside the list throws IndexOutOfBoundsException.
        return fragments.get(position);
    }

    @Override
    public final int getCount() {
        return fragments.size();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        Fragment fragment = fragments.get(position);
        if (fragment instanceof TabTitleProvider && context != null) {
            return context.getString(((TabTitleProvider) fragment).getTitleRes());
        }
        return null;
    }
}
