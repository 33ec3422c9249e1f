/*
 * An item states whether it is clickable and supplies its click handler.
 */
package com.velralio.contest.interaction;

import android.view.View;

public interface ClickableItem {

    boolean isClickable();

    View.OnClickListener getClickListener();
}
