/*
 * Shows the welcome choices that LandingActivity opens with request code 100. Only find-and-follow
 * returns RESULT_OK, which LandingActivity turns into the chat tab, while skip and invite finish
 * without it, so LandingActivity clears first launch. ButterKnife binds the three buttons.
 */
package com.velralio.landing.activities;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velralio.R;
import com.velralio.app.base.BaseActivity;
import com.velralio.settings.activities.InviteContactActivity;

public class WelcomeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.find_and_follow)
    public void findAndFollow() {
        setResult(RESULT_OK);
        finish();
    }

    @OnClick(R.id.skip)
    public void skip() {
        finish();
    }

    @OnClick(R.id.invite_contacts)
    public void inviteContacts() {
        startActivity(new Intent(this, InviteContactActivity.class));
        finish();
    }
}
