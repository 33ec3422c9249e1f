package com.velralio.clipeditor.drawing;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture detector for the editor panel that turns flings into swipe directions: 1 up, 2 down,
 * 3 left and 4 right. Touch events reach it through onTouchEvent.
 */
public final class EmoticonsPanel extends GestureDetector {

    /**
     * Receives one of the four swipe directions.
     */
    public interface OnSwipeListener {
        void onSwipe(int direction);
    }

    /**
     * A fling must cover at least this many pixels along its main axis to count as a swipe.
     */
    private static final int MIN_DISTANCE = 100;

    public EmoticonsPanel(Context context, final OnSwipeListener listener) {
        super(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (start == null || end == null) {
                    return false;
                }
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                // The longer axis decides the direction.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) < MIN_DISTANCE) {
                        return false;
                    }
                    listener.onSwipe(dx < 0 ? 3 : 4);
                } else {
                    if (Math.abs(dy) < MIN_DISTANCE) {
                        return false;
                    }
                    listener.onSwipe(dy < 0 ? 1 : 2);
                }
                return true;
            }
        });
    }
}
