/*
 * Provides a slide-in-with-fade entrance animation for a view, plus the start and end callback
 * interface that AnimationCallbackListener forwards Animator events to.
 */
package com.velralio.app.common;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public final class ViewAnimations {

    public interface AnimationCallback {
        void onStart();

        void onEnd();
    }

    public static void slideInWithFade(View view, int fromY, int durationMs) {
        // The float constructor uses absolute pixel deltas: the view starts fromY pixels below its
        // place (above if negative) and slides to 0 while fading from 0 to 1 over the same
        // duration, and fillAfter keeps the final state.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, fromY, 0.0f);
        translateAnimation.setDuration(durationMs);
        translateAnimation.setFillAfter(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setStartOffset(0);
        alphaAnimation.setDuration(durationMs);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        // A null view is tolerated; the animations are built but never started.
        if (view != null) {
            view.startAnimation(animationSet);
        }
    }
}
