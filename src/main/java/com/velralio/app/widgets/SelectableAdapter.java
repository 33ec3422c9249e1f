/*
 * Tracks one selected row at a time, which shows a button bar after a swipe. swipeItem stores the
 * position and rebinds it; the bind posts applySelection, which builds the bar with ViewUtils and
 * keeps its container, while selectItem removes the bar and clears both. A non-null itemContainer
 * marks the bar as present, so rebinding the selected row adds no second bar; detaching that row
 * clears it so the bar is rebuilt when the row returns.
 */
package com.velralio.app.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.velralio.app.common.SwipeActionCallback;
import com.velralio.app.common.ViewUtils;

public abstract class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeActionCallback.SwipeAdapter {

    private int[] resIds;
    private View.OnClickListener clickListener;
    public int selectedPosition = RecyclerView.NO_POSITION;
    private boolean animated;
    private ViewGroup itemContainer;
    protected int pendingHidePosition = -1;

    public SelectableAdapter(final int[] resIds, View.OnClickListener clickListener) {
        this.resIds = resIds;
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Posting runs the build on a later pass of the main loop, after this bind has returned.
        if (position == selectedPosition && itemContainer == null) {
            holder.itemView.post(() -> applySelection(holder, position));
        }
    }

    private void applySelection(RecyclerView.ViewHolder holder, int position) {
        itemContainer = ViewUtils.addButtonBar((ViewGroup) holder.itemView,
                resIds, clickListener, position, animated);
        // Subclasses set pendingHidePosition before the bar is built to hide one button by child
        // index; resetting it to -1 limits it to a single build.
        if (pendingHidePosition != -1) {
            itemContainer.getChildAt(pendingHidePosition).setVisibility(View.GONE);
            pendingHidePosition = -1;
        }
    }

    @Override
    public final void swipeItem(int position, boolean animated) {
        this.selectedPosition = position;
        this.animated = animated;
        notifyItemChanged(position);
    }

    @Override
    public final void selectItem(RecyclerView.ViewHolder viewHolder, int hidePosition) {
        if (viewHolder != null) {
            ViewUtils.animateRemoveView((ViewGroup) viewHolder.itemView, hidePosition);
            selectedPosition = RecyclerView.NO_POSITION;
            itemContainer = null;
        }
    }

    @Override
    public final boolean isSwipeable(int position) {
        // Rows can't be swiped without buttons or a listener, or while they already show the bar.
        return resIds != null && clickListener != null && position != selectedPosition;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        ViewUtils.removeChildView((ViewGroup) holder.itemView, holder.getAdapterPosition());
        if (holder.getAdapterPosition() == selectedPosition) {
            itemContainer = null;
        }
    }

    @Override
    public final int getSelectedPosition() {
        return selectedPosition;
    }
}
