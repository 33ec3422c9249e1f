/*
 * Shows a full-screen screen with no title bar. Its navigation bar reads "Authorize" and its back
 * icon acts like the system back key. The screen hosts a WelcomeFragment whose arguments set
 * "at.authorize" to true.
 */
package com.velralio.auth.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.base.BaseActivity;
import com.velralio.auth.fragments.WelcomeFragment;

public class AuthorizeActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before any content is added, so this call comes ahead of
    // super.onCreate and setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_authorize);
    TextView txtNavigationTitle = findViewById(R.id.txtNavigationTitle);
    txtNavigationTitle.setText("Authorize");
    View imgBack = findViewById(R.id.imgBack);

    imgBack.setOnClickListener(this::onNavigationClicked);
    WelcomeFragment welcomeFragment = new WelcomeFragment();
    Bundle bundle = new Bundle();
    bundle.putBoolean("at.authorize", true);
    welcomeFragment.setArguments(bundle);
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.fl_activity_authorize_fragment_container, welcomeFragment).commit();
  }

  private void onNavigationClicked(View view) {
    onBackPressed();
  }
}
