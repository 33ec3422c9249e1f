package com.velralio.auth.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.base.BaseActivity;
import com.velralio.app.base.fragments.BaseFragment;
import com.velralio.app.utils.AppUtils;
import com.velralio.auth.fragments.LoginFragment;
import com.velralio.auth.fragments.RegistrationFragment;
import com.velralio.profile.fragments.CreateFbProfileFragment;

public class StartActivity extends BaseActivity {

  private FragmentManager fragmentManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    super.onCreate(savedInstanceState);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_start);

    boolean isRegistration = getIntent().getBooleanExtra("is.registration", false);
    boolean isFacebookLogin = getIntent().getBooleanExtra("is.fb.login", false);
    fragmentManager = getSupportFragmentManager();
    if (savedInstanceState != null) {
      // fragments and back stack are restored by the fragment manager
    } else if (isFacebookLogin) {
      // if user login via facebook then open CreateFbProfileFragment
      CreateFbProfileFragment createFbProfileFragment = new CreateFbProfileFragment();
      Bundle bundle = new Bundle();
      String fbAuthData = "SocialUserProfileModel";
      bundle.putParcelable(fbAuthData, getIntent().getParcelableExtra(fbAuthData));
      createFbProfileFragment.setArguments(bundle);

      // set the profile fragment to activity fragment container layout of StartActivity
      addFragment(createFbProfileFragment);
    } else if (isRegistration) {
      // if user login via registration then open RegistrationFragment
      RegistrationFragment registrationFragment = new RegistrationFragment();
      Bundle bundle = new Bundle();
      bundle.putBoolean("permission", getIntent().getBooleanExtra("is.permission.accepted", false));
      registrationFragment.setArguments(bundle);

      // set the register fragment to activity fragment container layout of StartActivity
      addFragment(registrationFragment);
    } else {
      // if user login via normal login then open LoginFragment
      LoginFragment loginFragment = new LoginFragment();

      // set the login fragment to activity fragment container layout of StartActivity
      addFragment(loginFragment);
    }

    // set title of the activity to to toolbar
    setTitle2(R.string.app_name);
  }

  // method for add a fragment to activity fragment container layout of StartActivity
  public final void addFragment(Fragment fragment) {
    fragmentManager = getSupportFragmentManager();
    fragmentManager.beginTransaction()
        .add(R.id.fl_start_activity_fragment_container, fragment)
        .addToBackStack(null)
        .commit();
  }

  // method for set toolbar title text
  public final void setTitle2(final int resid) {
    TextView txtNavigationTitle = findViewById(R.id.txtNavigationTitle);
    txtNavigationTitle.setText(getResources().getString(resid));
    View imgBack = findViewById(R.id.imgBack);
    imgBack.setOnClickListener(this::onNavigationClicked);
  }

  // back key press callback method for go to previous activity
  private void onNavigationClicked(View view) {
    onBackPressed();
  }

  // method for replace an other fragment to fragment container activity of StartActivity
  public final void showFragment(BaseFragment fragment) {
    String backStateName = fragment.toString();
    fragmentManager.beginTransaction()
        .replace(R.id.fl_start_activity_fragment_container, fragment, backStateName)
        .addToBackStack(null)
        .commit();
  }

  @Override
  public void onBackPressed() {
    if (fragmentManager.getBackStackEntryCount() == 1) {
      AppUtils.hideKeyboard(this, getCurrentFocus());
      finish();
    } else if (fragmentManager.getBackStackEntryCount() > 0) {
      AppUtils.hideKeyboard(this, getCurrentFocus());
      fragmentManager.popBackStack();
    } else {
      super.onBackPressed();
    }
  }
}
