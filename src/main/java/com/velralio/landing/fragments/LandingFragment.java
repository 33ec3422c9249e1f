/*
 * Hosts the main screen: a toolbar with a navigation drawer, a camera button and a bottom tab bar
 * whose four tabs swap one of four child fragments into the content frame. Arguments read in
 * onCreate pick the starting tab and the sub tab, category and search flag handed to the children.
 * onViewCreated builds the children and clicks the starting tab so handleTabItem shows it. Drawer
 * items start other activities through handleDrawerItem, and the camera button is forwarded to the
 * host through LandingListener.
 */
package com.velralio.landing.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.auth.activities.AuthorizeActivity;
import com.velralio.contacts.fragments.ContactsTabsFragment;
import com.velralio.contest.fragment.ContestInfoFragment;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.movies.fragments.MoviesFragment;
import com.velralio.profile.fragments.ProfileFragment;
import com.velralio.settings.activities.AboutUsActivity;
import com.velralio.settings.activities.FeedbackActivity;
import com.velralio.settings.activities.InviteContactActivity;
import com.velralio.settings.activities.SettingsActivity;
import com.velralio.tabs.tab.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class LandingFragment extends BaseFragment {

    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.drawer_layout) public DrawerLayout mDrawer;
    @BindView(R.id.nav_view) NavigationView mNavigationView;
    @BindView(R.id.camera) Button mCamera;
    @BindView(R.id.bottom_navigation) BottomNavigationView mBottomNavigationView;
    @BindView(R.id.appBarLayout) AppBarLayout mAppBarLayout;
    private LandingListener landingListener;
    /**
     * Holds a bottom bar item's view id, not a position: onViewCreated finds the item with this id
     * and clicks it, so a passed "tab.index" must be one of the bar's item ids.
     */
    private int tabIndex = R.id.action_home;
    /**
     * Passed unchanged to both the contacts and the movies child, so one value selects the inner
     * tab of either.
     */
    private int subTabIndex = 0;
    private int categoryId;
    private boolean showSearch;
    /**
     * Children in tab order; handleTabItem maps home, chat, movies and contest to indexes 0 to 3,
     * so adding or reordering entries must keep that switch in step.
     */
    private List<Fragment> fragments;

    public static LandingFragment newInstance() {
        return new LandingFragment();
    }

    /**
     * The arguments are read in onCreate under the keys "tab.index", "sub.tab.index",
     * "category.id" and "show.search".
     */
    public static LandingFragment newInstance(Bundle args) {
        LandingFragment landingFragment = new LandingFragment();
        landingFragment.setArguments(args);
        return landingFragment;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        // onViewCreated casts this listener to LandingActivity and the camera button calls it, so
        // the host must be a LandingActivity that implements LandingListener.
        if (context instanceof LandingListener) {
            landingListener = (LandingListener) context;
        }
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the field defaults stay in place. With arguments, a missing tab keeps the
        // home tab and each other missing key falls back to 0 or false.
        if (getArguments() != null) {
            tabIndex = getArguments().getInt("tab.index", tabIndex);
            subTabIndex = getArguments().getInt("sub.tab.index", 0);
            categoryId = getArguments().getInt("category.id", 0);
            showSearch = getArguments().getBoolean("show.search", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_landing, container, false);
        // Fills the @BindView fields through LandingFragment_ViewBinding; they are null until this
        // runs.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    /**
     * The listeners and the fragments list are set up before the starting tab is clicked at the
     * end, because that click runs handleTabItem at once and needs both.
     */
    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ((LandingActivity) landingListener).setSupportActionBar(mToolbar);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), mDrawer, mToolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.setDrawerListener(toggle);
        toggle.syncState();

        Menu menu = mNavigationView.getMenu();
        // Guests see the authorize entry but not settings or invite; signed-in users only lose
        // authorize, and the other items stay as the menu defines them.
        if (UserPreferences.getInstance().isGuest()) {
            menu.findItem(R.id.nav_setting).setVisible(false);
            menu.findItem(R.id.nav_invite_contacts).setVisible(false);
            menu.findItem(R.id.nav_authorize).setVisible(true);
        } else {
            menu.findItem(R.id.nav_authorize).setVisible(false);
        }

        mBottomNavigationView.setOnNavigationItemSelectedListener(bottomNavigationItemListener);

        mNavigationView.setNavigationItemSelectedListener(navigationItemListener);

        mCamera.setOnClickListener(this::onCameraClick);

        // Rebuilt each time the view is created, so the children are new instances each time; the
        // profile child gets the user loaded at this moment.
        fragments = new ArrayList<>();
        fragments.add(ProfileFragment.newInstance(UserPreferences.getInstance().loadUser()));
        fragments.add(ContactsTabsFragment.newInstance(subTabIndex, showSearch));
        fragments.add(MoviesFragment.newInstance(subTabIndex));
        fragments.add(ContestInfoFragment.newInstance(categoryId));

        if (mBottomNavigationView != null) {
            // Clicking the item, rather than only marking it selected, runs
            // bottomNavigationItemListener so the chosen tab's fragment appears immediately.
            mBottomNavigationView.findViewById(tabIndex).performClick();
        }
    }

    private void onCameraClick(View view) {
        landingListener.openCamera();
    }

    @Override public void onDetach() {
        super.onDetach();
        landingListener = null;
    }

    private NavigationView.OnNavigationItemSelectedListener navigationItemListener = this::handleDrawerItem;

    private BottomNavigationView.OnNavigationItemSelectedListener bottomNavigationItemListener = this::handleTabItem;

    /**
     * Always returns true so the bar marks the tapped item as selected. An id outside the four
     * tabs leaves fragment null and nothing is replaced, as does a null activity. The app bar is
     * expanded first so the toolbar is visible over the new content, which replaces whatever sits
     * in content_frame through the activity's fragment manager.
     */
    private boolean handleTabItem(MenuItem item) {

        Fragment fragment = null;

        switch (item.getItemId()) {
            case R.id.action_home:
                fragment = fragments.get(0);
                break;

            case R.id.action_chat:
                fragment = fragments.get(1);
                break;

            case R.id.action_movies:
                fragment = fragments.get(2);
                break;

            case R.id.action_contest:
                fragment = fragments.get(3);
                break;
        }

        if (getActivity() != null && fragment != null) {
            mAppBarLayout.setExpanded(true, true);
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }

        return true;
    }

    /**
     * Each item maps to an activity to start, except rate us, which opens the store listing for
     * this app's package via ACTION_VIEW. The drawer closes after the launch and true marks the
     * item as handled.
     */
    private boolean handleDrawerItem(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {

            case R.id.nav_authorize:
                intent = new Intent(getActivity(), AuthorizeActivity.class);
                break;

            case R.id.nav_setting:
                intent = new Intent(getActivity(), SettingsActivity.class);
                break;

            case R.id.nav_invite_contacts:
                intent = new Intent(getActivity(), InviteContactActivity.class);
                break;

            case R.id.nav_feedback:
                intent = new Intent(getActivity(), FeedbackActivity.class);
                break;

            case R.id.nav_about:
                intent = new Intent(getActivity(), AboutUsActivity.class);
                break;

            case R.id.nav_rate_us:
                String url = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                break;
        }

        startActivity(intent);
        mDrawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Implemented by the host activity; openCamera runs when the camera button is tapped.
     */
    public interface LandingListener {
        void openCamera();
    }
}
