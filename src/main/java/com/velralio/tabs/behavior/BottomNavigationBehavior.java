/*
 * CoordinatorLayout behaviour that slides its child below the bottom edge while content scrolls
 * down and brings it back when content scrolls up. onNestedScroll takes the sign of the consumed
 * vertical distance and passes it to slideOnScroll. slideOnScroll flips the hidden flag and starts
 * one translation per change of direction: the child's height to hide it, 0 to show it. Below
 * KitKat a new ObjectAnimator is built for each move and also updates a held snackbar's bottom
 * margin. Newer levels reuse one ViewPropertyAnimatorCompat with a 300 ms duration. The enabled
 * flag gates every animation.
 */
package com.velralio.tabs.behavior;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import com.velralio.R;

public class BottomNavigationBehavior<V extends View> extends VerticalScrollingBehavior<V> {

    private BottomNavigationView bottomNavigationView;
    private Snackbar.SnackbarLayout snackbarLayout;
    private static final Interpolator interpolator = new LinearOutSlowInInterpolator();
    private ViewPropertyAnimatorCompat viewAnimator;
    private ObjectAnimator translationAnimator;

    /**
     * Tracks the requested state rather than the animated position, so repeated scrolls in the
     * same direction do not restart the animation.
     */
    private boolean hidden = false;
    private float translationOffset = 0;
    private boolean enabled = true;
    /**
     * Stays 0 with the no-argument constructor, which onLayoutChild treats as "do not look up"; -1
     * also skips the lookup.
     */
    private int bottomNavigationId;

    public BottomNavigationBehavior() {
    }

    /**
     * This constructor is the one CoordinatorLayout calls for behaviours declared in layout XML;
     * it fixes the id to R.id.bottom_navigation.
     */
    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        bottomNavigationId = R.id.bottom_navigation;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        boolean layoutChild = super.onLayoutChild(parent, child, layoutDirection);
        // The search runs inside the child on the first layout and the result is cached. A null
        // result means it is tried again on later layouts.
        if (bottomNavigationView == null && bottomNavigationId != -1)
            bottomNavigationView = bottomNavigationId == 0 ? null : child.findViewById(bottomNavigationId);
        return layoutChild;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, V child, View dependency) {
        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, V child, View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, V child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // A negative value means the content scrolled toward its top, so the child is shown; a
        // positive value hides it; zero changes nothing.
        if (dyConsumed < 0) {
            slideOnScroll(child, -1);
        } else if(dyConsumed > 0) {
            slideOnScroll(child, 1);
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
        // The base class already accepts any axis mask that includes the vertical bit, so the
        // exact-match test adds no extra case.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    private void slideOnScroll(V child, int scrollDirection) {
        if (!enabled)
            return;
        // Example: for a 56 px child, the first downward scroll sets hidden and translates to 56,
        // fully out of view. Further downward scrolls do nothing until an upward one translates
        // back to 0.
        if (scrollDirection == -1 && hidden) {
            hidden = false;
            animateTranslation(child, 0);
        }
        if (scrollDirection == 1 && !hidden) {
            hidden = true;
            animateTranslation(child, child.getHeight());
        }
    }

    private void animateTranslation(V child, int translation) {
        if (!enabled)
            return;
        // The legacy path rebuilds the animator with the new target before starting it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            animateTranslationLegacy(child, translation);
            translationAnimator.start();
            return;
        }
        // Cancels any running move so the new target animates from the current position.
        resetViewAnimator(child);
        viewAnimator.translationY(translation).start();
    }

    private void resetViewAnimator(V child) {
        // The first call only creates and configures the animator; nothing can be running yet, so
        // no cancel is needed.
        if (viewAnimator == null) {
            viewAnimator = ViewCompat.animate(child);
            viewAnimator.setDuration(300);
            viewAnimator.setUpdateListener(animatedView ->
                    onViewAnimationUpdate(animatedView));
            viewAnimator.setInterpolator(interpolator);
            return;
        }
        viewAnimator.setDuration(300);
        viewAnimator.cancel();
    }

    private static void onViewAnimationUpdate(View view) {
    }

    private void animateTranslationLegacy(V child, int translation) {
        // The previous animator is cancelled so two animators never drive translationY at once.
        if (translationAnimator != null)
            translationAnimator.cancel();
        // A single value animates from the current translationY to the target.
        translationAnimator = ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, translation);
        translationAnimator.setDuration(300);
        translationAnimator.setInterpolator(interpolator);
        translationAnimator.addUpdateListener(animation -> updateSnackbarMargin(child, animation));
    }

    private void updateSnackbarMargin(View child, ValueAnimator animation) {
        if (this.snackbarLayout != null) {
            ViewGroup.LayoutParams layoutParams = this.snackbarLayout.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                // The margin is the part of the child still on screen. For example, height 56 and
                // translation 20 give a margin of 36, which keeps the snackbar just above the
                // visible bar. Fully hidden, the margin is 0.
                translationOffset = child.getMeasuredHeight() - child.getTranslationY();
                ViewGroup.MarginLayoutParams marginParams = ((ViewGroup.MarginLayoutParams) layoutParams);
                marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, (int) translationOffset);
                this.snackbarLayout.requestLayout();
            }
        }
    }

}
