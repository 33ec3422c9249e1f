// Stand-in for com.github.pwittchen.swipe.library.Swipe (Swipe library, not served by any
// registry): detects swipes from the touch events handed to dispatchTouchEvent and emits them as an
// RxJava 1 Observable. Written from the app's callers (media.activities.MediaViewerActivity,
// ImagePreviewActivity); not the library's source.
package com.github.pwittchen.swipe.library;

import android.view.MotionEvent;

import rx.Observable;
import rx.subjects.PublishSubject;

public class Swipe {

    /** Shortest movement, in pixels along the main direction, that counts as a swipe. */
    private static final float SWIPE_THRESHOLD = 100f;

    private final PublishSubject<SwipeEvent> events = PublishSubject.create();
    private float downX;
    private float downY;
    private boolean tracking;

    public Swipe() {
    }

    /** Swipes detected from now on. */
    public Observable<SwipeEvent> observe() {
        return events.asObservable();
    }

    /**
     * Feeds one touch event. A gesture from ACTION_DOWN to ACTION_UP that moved at least the
     * threshold, more along one axis than the other, is emitted as a swipe in that direction.
     * Returns true when this event completed a swipe.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tracking = true;
                return false;
            case MotionEvent.ACTION_UP:
                if (!tracking) {
                    return false;
                }
                tracking = false;
                SwipeEvent swipe = classify(event.getX() - downX, event.getY() - downY);
                if (swipe == null) {
                    return false;
                }
                events.onNext(swipe);
                return true;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return false;
            default:
                return false;
        }
    }

    private static SwipeEvent classify(float dx, float dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) < SWIPE_THRESHOLD) {
                return null;
            }
            return dx > 0 ? SwipeEvent.SWIPED_RIGHT : SwipeEvent.SWIPED_LEFT;
        }
        if (Math.abs(dy) < SWIPE_THRESHOLD) {
            return null;
        }
        // Screen y grows downwards.
        return dy > 0 ? SwipeEvent.SWIPED_DOWN : SwipeEvent.SWIPED_UP;
    }
}
