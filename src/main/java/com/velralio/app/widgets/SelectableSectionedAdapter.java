/*
 * Sectioned counterpart of SelectableAdapter: swipeItem records one selected position and rebinds
 * it, each bind of that position posts a button bar build through ViewUtils, and selectItem
 * removes the bar and clears the selection. It keeps no container reference, so every rebind of
 * the selected row schedules another addButtonBar call.
 */
package com.velralio.app.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.velralio.app.common.SwipeActionCallback;
import com.velralio.app.common.ViewUtils;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

public abstract class SelectableSectionedAdapter extends SectionedRecyclerViewAdapter implements SwipeActionCallback.SwipeAdapter {

    private int[] resIds;
    private View.OnClickListener clickListener;
    public int selectedPosition = RecyclerView.NO_POSITION;
    private boolean animated;

    public SelectableSectionedAdapter(final int[] resIds, View.OnClickListener clickListener) {
        this.resIds = resIds;
        this.clickListener = clickListener;
    }

    @Override
    public final void swipeItem(int position, boolean animated) {
        this.selectedPosition = position;
        this.animated = animated;
        notifyItemChanged(position);
    }

    @Override
    public final void selectItem(RecyclerView.ViewHolder viewHolder, int hidePosition) {
        // viewHolder must be non-null; there is no guard here.
        ViewUtils.animateRemoveView((ViewGroup) viewHolder.itemView, hidePosition);
        selectedPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public final boolean isSwipeable(int position) {
        // Position 0 and rows of sections whose isSelectable is false are excluded; every section
        // must be a HeaderItemSection or the cast throws.
        return resIds != null && clickListener != null &&
                position != selectedPosition && position != 0 &&
                ((HeaderItemSection) getSectionForPosition(position)).isSelectable();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The section binds the row content before the bar is scheduled.
        super.onBindViewHolder(holder, position);
        if (position == selectedPosition) {
            holder.itemView.post(() -> applySelection(holder, position));
        }
    }

    private void applySelection(RecyclerView.ViewHolder holder, int position) {
        ViewUtils.addButtonBar((ViewGroup) holder.itemView,
                resIds, clickListener, position, animated);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        ViewUtils.removeChildView((ViewGroup) holder.itemView, holder.getAdapterPosition());
    }

    @Override
    public final int getSelectedPosition() {
        return selectedPosition;
    }
}
