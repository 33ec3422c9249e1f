/*
 * Hosts ContestWinnersFragment in R.id.content_frame under a toolbar whose up arrow finishes the
 * activity. The fragment is added only on a fresh start, because after a recreation the fragment
 * manager restores the one already there.
 */
package com.velralio.contest.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.velralio.R;
import com.velralio.contest.fragment.ContestWinnersFragment;

/**
 * Shows ContestWinnersFragment, opened from the winners item of ContestInfoFragment's menu.
 */
public class ContestWinnersActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contest_winners);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // Skipping the add when state is restored keeps a second fragment from stacking on the
        // restored one.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, ContestWinnersFragment.loadCompetitionStep()).commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow reports android.R.id.home; finishing closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
