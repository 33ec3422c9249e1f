/*
 * Base for media fragments: onAttach keeps the host activity and its MediaPlayerListener, and
 * onDestroyView releases any stored view bindings.
 */
package com.velralio.media.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

import butterknife.Unbinder;

import com.velralio.app.base.BaseActivity;
import com.velralio.media.listeners.MediaPlayerListener;

public class BaseMediaFragment extends Fragment
{
  BaseActivity activity;
  protected MediaPlayerListener mediaListener;
  protected Unbinder unbinder;

  @Override public void onAttach(Context context)
  {
    super.onAttach(context);
    activity = (BaseActivity) getActivity();

    try
    {
      // If the host does not implement the listener, the cast fails and mediaListener stays null,
      // so code using it must allow for null.
      mediaListener = (MediaPlayerListener) activity;
    }
    catch (ClassCastException e)
    {
      // host activity does not implement the listener
      return;
    }
  }

  @Override public void onDestroyView()
  {
    super.onDestroyView();
    if (unbinder != null) unbinder.unbind();
  }
}
