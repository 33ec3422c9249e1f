/*
 * Bridges an Animator's listener events to a ViewAnimations.AnimationCallback, forwarding start
 * and end and ignoring cancel and repeat; a null callback makes every event a no-op.
 */
package com.velralio.app.common;

import android.animation.Animator;

public final class AnimationCallbackListener implements Animator.AnimatorListener {

    final ViewAnimations.AnimationCallback callback;

    public AnimationCallbackListener(ViewAnimations.AnimationCallback callback2) {
        this.callback = callback2;
    }

    public final void onAnimationStart(Animator animator) {
        ViewAnimations.AnimationCallback animationCallback = this.callback;
        if (animationCallback != null) {
            animationCallback.onStart();
        }
    }

    public final void onAnimationEnd(Animator animator) {
        ViewAnimations.AnimationCallback animationCallback = this.callback;
        if (animationCallback != null) {
            animationCallback.onEnd();
        }
    }

    /**
     * Cancel forwards nothing itself, so the callback hears only whatever end event the Animator
     * delivers afterwards.
     */
    public final void onAnimationCancel(Animator animator) {
    }

    public final void onAnimationRepeat(Animator animator) {
    }
}
