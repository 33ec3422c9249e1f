/*
 * Fills a category row holder's name text and selection image by looking each id up in the row
 * view, failing at once if an id is absent or holds another widget type. Unbind nulls both fields
 * and can run only once: the first call clears target, so a second throws.
 */
package com.velralio.contest.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class CategoriesAdapter$CategoryViewHolder_ViewBinding implements Unbinder {
    private CategoriesAdapter.CategoryViewHolder target;

    @UiThread
    public CategoriesAdapter$CategoryViewHolder_ViewBinding(CategoriesAdapter.CategoryViewHolder target, View source) {
        this.target = target;

        target.mCategoryName = Utils.findRequiredViewAsType(source, R.id.name, "field 'mCategoryName'", TextView.class);
        target.mCategorySelection = Utils.findRequiredViewAsType(source, R.id.selection, "field 'mCategorySelection'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        CategoriesAdapter.CategoryViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCategoryName = null;
        target.mCategorySelection = null;
    }
}
