/*
 * Base row holder that binds its annotated view fields to the item view in the constructor, so
 * subclasses can use them right after super().
 */
package com.velralio.app.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

public abstract class BindingViewHolder extends RecyclerView.ViewHolder {

    public BindingViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }
}
