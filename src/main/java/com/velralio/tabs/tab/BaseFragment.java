package com.velralio.tabs.tab;

/**
 * The app's base fragment under the name the tab screens import.
 */
public class BaseFragment extends com.velralio.app.base.fragments.BaseFragment {
}
