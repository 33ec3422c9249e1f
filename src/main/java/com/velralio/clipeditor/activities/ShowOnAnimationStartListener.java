/*
 * When an animation starts, makes a view and a linear layout both visible and clickable, so they
 * show and take touches while the animation runs.
 */
package com.velralio.clipeditor.activities;

import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

final class ShowOnAnimationStartListener implements Animation.AnimationListener {
    ShowOnAnimationStartListener(ClipEditorActivity activity, View view, LinearLayout layout) {
        this.activity = activity;
        this.view = view;
        this.layout = layout;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        this.view.setClickable(true);
        this.layout.setClickable(true);
        this.view.setVisibility(View.VISIBLE);
        this.layout.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    final ClipEditorActivity activity;
    final View view;
    final LinearLayout layout;
}
