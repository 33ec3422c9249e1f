/*
 * Reports single taps on RecyclerView items to OnItemClickListener as adapter positions.
 * onInterceptTouchEvent passes each touch that lands on a child to a GestureDetector. When the
 * detector reports a tap, it calls the listener and claims the event.
 */
package com.velralio.app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    private GestureDetector gestureDetector;

    private OnItemClickListener listener;

    private RecyclerView recyclerView;

    public RecyclerItemTouchListener(Context context, final OnItemClickListener listener) {
        this.listener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent report the tap, and that result
                // triggers the click callback.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Reads the field that onInterceptTouchEvent assigns before it feeds any event to
                // the detector.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    // Long presses are not reported to the listener.
                    recyclerView.getChildAdapterPosition(child);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        this.recyclerView = recyclerView;

        View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        if (child != null && listener != null) {
            if (gestureDetector.onTouchEvent(motionEvent)) {
                // The position can be NO_POSITION (-1) while the child's adapter position is
                // pending.
                listener.onItemClick(recyclerView.getChildAdapterPosition(child));
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) { }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

    public interface OnItemClickListener {

        void onItemClick(final int position);

    }
}
