/*
 * Reads an item's position and type from view tags and passes them, with the clicked view's id, to
 * onItemClick. A view without an id carries these tags itself, while a view with an id takes them
 * from its parent.
 */
package com.velralio.app.ui;

import android.support.annotation.IdRes;
import android.view.View;

import com.velralio.R;

public abstract class ViewClickListener implements View.OnClickListener {

    public ViewClickListener() { }

    public abstract void onItemClick(@IdRes int id, String type, int position);

    @Override
    public void onClick(View view) {
        boolean viewHasIdNone = view.getId() == View.NO_ID;
        // The position tag must be an Integer, because a missing tag throws NullPointerException
        // on unboxing, and a view with an id needs a View parent.
        int position = (int)(viewHasIdNone ? view.getTag(R.id.position) : ((View)view.getParent()).getTag(R.id.position));
        String type = (String)(viewHasIdNone ? view.getTag(R.id.type) : ((View)view.getParent()).getTag(R.id.type));
        onItemClick(view.getId(), type, position);
    }
}
