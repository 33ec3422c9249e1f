/*
 * Runs a full-screen intro pager of three video pages followed by a welcome page, with a row of
 * page dots, a skip button and a mute toggle. setupToolbar builds the fragment list and adapter
 * before onCreate attaches them to the pager. The other methods cast fragments by index, so index
 * pageCount - 1 must stay the WelcomeFragment and every lower index a StartingVideoFragment. Sound
 * follows one rule, reapplied on mute clicks, page changes and video readiness: every video player
 * is silenced, then the current page's player gets full volume when not muted and not on the last
 * page.
 */
package com.velralio.landing.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velralio.R;
import com.velralio.app.base.BaseActivity;
import com.velralio.app.widgets.TabPagerAdapter;
import com.velralio.auth.fragments.WelcomeFragment;
import com.velralio.landing.fragments.StartingVideoFragment;

import java.util.ArrayList;

public class FirstActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);
        setContentView(R.layout.activity_first);
        skipButton = (Button) findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(clickListener);
        muteButton = (ImageButton) findViewById(R.id.videos_mute);
        muteButton.setOnClickListener(clickListener);
        indicatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pager = (ViewPager) findViewById(R.id.pager);
        // Creates fragments and pagerAdapter; it must run before setAdapter, which would otherwise
        // receive null.
        setupToolbar();
        // A limit of 4 keeps every page alive alongside the current one, so all fragments and
        // their media players exist when their volume is adjusted.
        pager.setOffscreenPageLimit(pageCount);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageListener);
        // Draws the dots for page 0 before any page change arrives.
        updateIndicators(0);
    }

    /**
     * Total pages: indexes 0 to pageCount - 2 are videos and pageCount - 1 is the welcome page.
     */
    private int pageCount = 4;
    private ArrayList<Fragment> fragments;
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;
    private LinearLayout.LayoutParams indicatorParams;
    private Button skipButton;
    private ImageButton muteButton;
    /**
     * Videos start silent; the first mute click turns sound on.
     */
    private boolean muted = true;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_skip:
                    // Jumps with animation to the welcome page, which is index 3 with four pages.
                    pager.setCurrentItem(pageCount - 1, true);
                    break;
                case R.id.videos_mute:
                    // Flips the state, then reapplies the volume rule so only the visible video
                    // can be heard.
                    muted = !muted;
                    int position = pager.getCurrentItem();
                    for (int i = 0; i < pageCount - 1; i++) {
                        StartingVideoFragment fragment = (StartingVideoFragment) fragments.get(i);
                        if (fragment.mediaPlayer != null) {
                            try {
                                fragment.mediaPlayer.setVolume(0, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (position != pageCount - 1 && !muted) {
                        StartingVideoFragment fragment = (StartingVideoFragment) fragments.get(position);
                        if (fragment.mediaPlayer != null) {
                            try {
                                fragment.mediaPlayer.setVolume(1, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The icon shows the state after the toggle: sound-on when muted is now false.
                    muteButton.setImageResource((!muted) ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
                default:
                    break;
            }

        }
    };

    /**
     * Called by a StartingVideoFragment once its video is prepared, so a player that becomes ready
     * later still gets the current mute state.
     */
    private StartingVideoFragment.VideoPreparedListener videoCallback = new StartingVideoFragment.VideoPreparedListener() {
        @Override
        public final void onVideoPrepared() {
            int position = pager.getCurrentItem();
            for (int i = 0; i < pageCount - 1; i++) {
                StartingVideoFragment fragment = (StartingVideoFragment) fragments.get(i);
                if (fragment.mediaPlayer != null) {
                    try {
                        fragment.mediaPlayer.setVolume(0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (position != pageCount - 1 && !muted) {
                StartingVideoFragment fragment = (StartingVideoFragment) fragments.get(position);
                if (fragment.mediaPlayer != null) {
                    try {
                        fragment.mediaPlayer.setVolume(1, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public final void onPageSelected(int position) {
            updateIndicators(position);
            // On the welcome page the video controls are hidden, and the page's entry animation
            // runs each time it is selected.
            if (position == pageCount - 1) {
                skipButton.setVisibility(View.INVISIBLE);
                muteButton.setVisibility(View.INVISIBLE);
                WelcomeFragment splashFragment = (WelcomeFragment) fragments.get(position);
                splashFragment.animateLayouts();
            } else {
                skipButton.setVisibility(View.VISIBLE);
                muteButton.setVisibility(View.VISIBLE);
            }
            // Silences every video first so the previously visible one stops being heard.
            for (int i = 0; i < pageCount - 1; i++) {
                StartingVideoFragment fragment = (StartingVideoFragment) fragments.get(i);
                if (fragment.mediaPlayer != null) {
                    try {
                        fragment.mediaPlayer.setVolume(0, 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only a video page in the unmuted state gets volume 1; on the welcome page all
            // players stay silent.
            if (position != pageCount - 1 && !muted) {
                StartingVideoFragment fragment = (StartingVideoFragment) fragments.get(position);
                if (fragment.mediaPlayer != null) {
                    try {
                        fragment.mediaPlayer.setVolume(1, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public final void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Builds the page list as StartingVideoFragment instances 0, 1 and 2, each given
     * videoCallback, then one WelcomeFragment, and wraps them in the adapter.
     */
    private void setupToolbar() {
        fragments = new ArrayList<>();
        for (int i = 0; i < pageCount - 1; i++) {
            fragments.add(StartingVideoFragment.newInstance(i, videoCallback));
        }

        fragments.add(new WelcomeFragment());
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
    }

    /**
     * Rebuilds the dot row on each call: all views are removed, then pageCount dots are added,
     * yellow for the current page and white for the rest. For currentPosition 1 the row reads
     * white, yellow, white, white.
     */
    private void updateIndicators(int currentPosition) {
        if (pageCount > 0) {
            ((LinearLayout) findViewById(R.id.product_pager_layout)).removeAllViews();
            // All dots share this one params object, so each gets a 20 pixel right margin.
            indicatorParams.setMargins(0, 0, 20, 0);
            for (int i = 0; i < pageCount; i++) {
                final ImageView img = new ImageView(this);
                if (currentPosition == i) {
                    img.setImageResource(R.drawable.shape_yellow);
                } else {
                    img.setImageResource(R.drawable.shape_white);
                }
                img.setLayoutParams(indicatorParams);
                ((LinearLayout) findViewById(R.id.product_pager_layout)).addView(img);
            }

        }
    }
}
