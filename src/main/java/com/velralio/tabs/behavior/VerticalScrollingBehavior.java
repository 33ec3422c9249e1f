/*
 * Abstract base for behaviours that react to vertical nested scrolling. It accepts nested scrolls
 * whose axes include the vertical one. It keeps two running totals, each with a direction of 1 for
 * downward and -1 for upward: scrollDy holds distance the scrolling view left unconsumed, and
 * preScrollDy holds distance offered before that view consumes any. Each total restarts at a
 * direction reversal. A fling sets only the pre-scroll direction, and the remaining overrides just
 * forward to CoordinatorLayout.Behavior.
 */
package com.velralio.tabs.behavior;

import android.content.Context;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.WindowInsetsCompat;
import android.util.AttributeSet;
import android.view.View;

public abstract class VerticalScrollingBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * Accumulates unconsumed dy since the last reversal; positive values mean downward content
     * movement.
     */
    private int scrollDy = 0;
    private int preScrollDy = 0;
    /**
     * The direction stays 0 until the first reversal or fling, because a first scroll starting
     * from a total of 0 never matches either reversal test.
     */
    private int scrollDirection = 0;
    private int preScrollDirection = 0;

    public VerticalScrollingBehavior() {
    }

    public VerticalScrollingBehavior(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        // A bitwise test, so a mask combining horizontal and vertical is accepted too.
        return ((nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0);
    }

    @Override
    public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, V child,
                                       View directTargetChild, View target, int nestedScrollAxes) {
        super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
    }

    /**
     * Example: scrollDy is 30 and dyUnconsumed is -10, a reversal, so scrollDy becomes 0, the
     * direction becomes -1, and the total ends at -10. A dy of 0 leaves everything unchanged.
     */
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Direction changed: restart the accumulated distance
        if (dyUnconsumed > 0 && scrollDy < 0) {
            scrollDy = 0;
            scrollDirection = 1;
        } else if (dyUnconsumed < 0 && scrollDy > 0) {
            scrollDy = 0;
            scrollDirection = -1;
        }

        // Increment scrolled distance
        scrollDy += dyUnconsumed;
    }

    /**
     * Mirrors onNestedScroll, but uses the dy offered before the scrolling view consumes any of
     * it.
     */
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // Direction changed: restart the accumulated distance
        if (dy > 0 && preScrollDy < 0) {
            preScrollDy = 0;
            preScrollDirection = 1;
        } else if (dy < 0 && preScrollDy > 0) {
            preScrollDy = 0;
            preScrollDirection = -1;
        }

        // Increment scrolled distance
        preScrollDy += dy;
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY, boolean consumed) {
        super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
        // A velocity of exactly 0 counts as upward. Returning false reports the fling as not
        // consumed by this behaviour.
        preScrollDirection = velocityY > 0 ? 1 : -1;
        return false;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout, V child, WindowInsetsCompat insets) {
        return super.onApplyWindowInsets(coordinatorLayout, child, insets);
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
        return super.onSaveInstanceState(parent, child);
    }

}
