package com.velralio.tabs.tab;

/**
 * Base of the fragments shown as a landing tab. The landing screen keeps its tab fragments and adds
 * the same instance again when its tab is picked, so the arguments (a sub-tab to open, a prompt to
 * show) would apply on every visit. They are cleared when the fragment is destroyed, unless a
 * subclass sets keepArguments because it needs them on every visit.
 */
public class BaseTabFragment extends BaseFragment {

    protected boolean keepArguments;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A configuration change re-creates the fragment from the same arguments.
        if (!keepArguments && getArguments() != null
                && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            getArguments().clear();
        }
    }
}
