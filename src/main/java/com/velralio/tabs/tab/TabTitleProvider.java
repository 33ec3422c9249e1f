package com.velralio.tabs.tab;

import android.support.annotation.StringRes;

/**
 * A fragment shown in a TabsFragment page names its tab with this.
 */
public interface TabTitleProvider {

    @StringRes
    int getTitleRes();
}
