/*
 * Base for the auth fragments. It keeps a reference to the host StartActivity when attached to
 * one; under any other host, hostActivity stays null.
 */
package com.velralio.auth.fragments;

import android.content.Context;

import com.velralio.app.base.fragments.BaseFragment;
import com.velralio.auth.activities.StartActivity;

public class BaseAuthFragment extends BaseFragment {

  public StartActivity hostActivity;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof StartActivity) {
      hostActivity = ((StartActivity) context);
    }
  }
}
