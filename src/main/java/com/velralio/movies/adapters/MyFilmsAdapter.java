/*
 * Adapts the shared selectable sectioned list for films and offers it to swipe actions. After each
 * normal bind, if a row is selected and the my_film section holds exactly one item, it animates
 * that row's removal. It then resets selectedPosition to -1, which means no selection.
 */
package com.velralio.movies.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.velralio.app.common.SwipeActionCallback;
import com.velralio.app.common.ViewUtils;
import com.velralio.app.widgets.SelectableSectionedAdapter;

public final class MyFilmsAdapter extends SelectableSectionedAdapter implements SwipeActionCallback.SwipeAdapter {

    public MyFilmsAdapter(int[] headerResIds, View.OnClickListener onClickListener) {
        super(headerResIds,onClickListener);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (selectedPosition != -1 && getSection("my_film").getSectionItemsTotal() == 1) {
            ViewUtils.animateRemoveView((ViewGroup) holder.itemView, selectedPosition);
            selectedPosition = -1;
        }
    }
}
