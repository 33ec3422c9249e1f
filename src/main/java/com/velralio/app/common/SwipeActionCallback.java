/*
 * Adds left-swipe behaviour to a RecyclerView whose adapter implements the nested SwipeAdapter
 * interface, and draws a coloured strip under the swiped row. attach must be called first, because
 * every callback casts the stored view's adapter to SwipeAdapter. On a touch or a swipe check, the
 * adapter's selected row is passed back to selectItem. A completed swipe is handed to swipeItem.
 */
package com.velralio.app.common;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velralio.app.App;

public final class SwipeActionCallback extends ItemTouchHelper.SimpleCallback {
    private RecyclerView recyclerView;
    /**
     * -1 means no row is selected. The value is refreshed from the adapter on each touch, each
     * scroll-state change and each swipe check.
     */
    private int selectedPosition = -1;
    private Drawable background;
    private boolean attached;

    public SwipeActionCallback() {
        // Sets no drag directions and LEFT as the only swipe direction, which is what
        // super.getSwipeDirs returns later.
        super(0, ItemTouchHelper.LEFT);
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            selectedPosition = ((SwipeAdapter) recyclerView.getAdapter()).getSelectedPosition();
            if (selectedPosition != -1) {
                ((SwipeAdapter) recyclerView.getAdapter()).selectItem(recyclerView.findViewHolderForAdapterPosition(selectedPosition), selectedPosition);
            }
            // Returning false leaves the event to the RecyclerView, so scrolling and swiping still
            // work.
            return false;
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // The attached view is read from the outer field, because the callback parameter
            // shadows it.
            RecyclerView attachedView = SwipeActionCallback.this.recyclerView;
            selectedPosition = ((SwipeAdapter) attachedView.getAdapter()).getSelectedPosition();
            if (selectedPosition != -1) {
                ((SwipeAdapter) attachedView.getAdapter()).selectItem(attachedView.findViewHolderForAdapterPosition(selectedPosition), selectedPosition);
            }
        }
    };

    public void attach(RecyclerView rv) {
        recyclerView = rv;
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(this);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setOnTouchListener(touchListener);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
        // Drag is disabled, so every move is refused.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        int position = viewHolder.getAdapterPosition();
        SwipeAdapter adapter = (SwipeAdapter) recyclerView.getAdapter();
        // The adapter decides what a swipe does; obligatory is passed as false here.
        adapter.swipeItem(position, false);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        selectedPosition = ((SwipeAdapter) recyclerView.getAdapter()).getSelectedPosition();
        RecyclerView.ViewHolder subHolder = recyclerView.findViewHolderForAdapterPosition(selectedPosition);
        if (subHolder != null) {
            View subView = subHolder.itemView.findViewById(selectedPosition);
            if (subView == null) {
                selectedPosition = -1;
            }
        }
        // Returning 0 forbids swiping this row, and it returns before any selected row is reset.
        boolean isSwipeable = ((SwipeAdapter) recyclerView.getAdapter()).isSwipeable(position);
        if (!isSwipeable) {
            return 0;
        }

        // A selected row is handed back to selectItem only if its holder is still on screen; the
        // position is then cleared.
        if (selectedPosition != -1 && subHolder != null) {
            //unSwipe
            ((SwipeAdapter) recyclerView.getAdapter()).selectItem(subHolder, selectedPosition);
            selectedPosition = -1;
        }

        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        ViewGroup tempView = (ViewGroup) viewHolder.itemView;
        int position = viewHolder.getAdapterPosition();
        // A holder that is being removed has no adapter position (-1), so nothing is drawn for it.
        if (position == -1) {
            return;
        }
        // The colour is resolved once, on the first draw, and reused afterwards.
        if (!attached) {
            @ColorInt int color = ContextCompat.getColor(App.getAppContext(), ViewUtils.primaryColor);
            background = new ColorDrawable(color);
            attached = true;
        }
        // dX is negative for a left swipe, so the strip runs from the row's right edge back by the
        // swiped distance: a right edge of 1080 and a dX of -200 give a left edge of 880.
        background.setBounds(tempView.getRight() + (int) dX, tempView.getTop(), tempView.getRight(), tempView.getBottom());
        background.draw(c);
    }

    public interface SwipeAdapter {
        void swipeItem(int position, boolean obligatory);

        void selectItem(RecyclerView.ViewHolder viewHolder, int position);

        boolean isSwipeable(int position);

        int getSelectedPosition();
    }
}
