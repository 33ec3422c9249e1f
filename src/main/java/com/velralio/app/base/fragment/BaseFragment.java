package com.velralio.app.base.fragment;

/**
 * The app's base fragment under the name the landing screens import.
 */
public class BaseFragment extends com.velralio.app.base.fragments.BaseFragment {
}
