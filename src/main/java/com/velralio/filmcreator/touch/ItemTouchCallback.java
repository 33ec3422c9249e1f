/*
 * Turns drag gestures on clip rows of a RecyclerView into calls on an OnClipChangeListener. A drag
 * reports the source and target adapter positions, and a swipe would report the position of the
 * removed row.
 */
package com.velralio.filmcreator.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.velralio.filmcreator.callbacks.OnClipChangeListener;

public final class ItemTouchCallback extends ItemTouchHelper.SimpleCallback
{
    private OnClipChangeListener adapter;

    public ItemTouchCallback( OnClipChangeListener vEditorActivity )
    {
        // The first argument gives the drag directions (left and right) and the second gives the
        // swipe directions (up and down).
        super( ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
               ItemTouchHelper.UP | ItemTouchHelper.DOWN );
        this.adapter = vEditorActivity;
    }

    @Override
    public final boolean onMove( RecyclerView recyclerView,
                                 RecyclerView.ViewHolder sourceViewHolder,
                                 RecyclerView.ViewHolder targetViewHolder )
    {
        this.adapter.onClipMoved( sourceViewHolder.getAdapterPosition(),
                                    targetViewHolder.getAdapterPosition() );
        return true;
    }

    @Override
    public final void onSwiped( RecyclerView.ViewHolder viewHolder,
                                int direction )
    {
        this.adapter.onClipRemoved( viewHolder.getAdapterPosition() );
    }

    /**
     * Returning 0 turns off swiping for every row and overrides the swipe directions given to the
     * constructor.
     */
    @Override
    public final int getSwipeDirs( RecyclerView recyclerView,
                                   RecyclerView.ViewHolder viewHolder )
    {
        return 0;
    }
}
