package com.velralio.tabs.tab;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velralio.R;
import com.velralio.app.widgets.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the fragments a subclass adds to fragments (in its onCreate, after super.onCreate) as pages
 * of a ViewPager with a tab strip. Each page is titled by its TabTitleProvider. The argument
 * "tab.index" picks the page shown first.
 */
public class TabsFragment extends BaseTabFragment {

    protected final List<Fragment> fragments = new ArrayList<>();
    protected TabLayout tabLayout;
    protected ViewPager viewPager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tab fragment that is shown again runs onCreate again; its subclass adds the pages anew.
        fragments.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager.setAdapter(new TabPagerAdapter(getActivity(), getChildFragmentManager(), fragments));
        tabLayout.setupWithViewPager(viewPager);
        int index = getArguments() != null ? getArguments().getInt("tab.index", 0) : 0;
        if (index > 0 && index < fragments.size()) {
            viewPager.setCurrentItem(index, false);
        }
    }

    /**
     * The fragment of the page shown now, or null before the view exists.
     */
    public Fragment getCurrentFragment() {
        if (viewPager == null || fragments.isEmpty()) {
            return null;
        }
        return fragments.get(viewPager.getCurrentItem());
    }
}
