/*
 * Gesture listener whose onDown returns true for every press, claiming the gesture so its later
 * events are still delivered.
 */
package com.velralio.contest.interaction;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class GestureListener extends GestureDetector.SimpleOnGestureListener {


    public View targetView;

    @Override
    public final boolean onDown(MotionEvent event) {
        return true;
    }
}
