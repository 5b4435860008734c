/*
 * Implements every callback of both the Animator and the view Animation listener interfaces as a
 * no-op. One subclass can then serve a property animation and a view animation alike, overriding
 * only the callbacks it uses.
 */
package rc.letshow.common.utils;

import android.animation.Animator;
import android.view.animation.Animation;

/**
 * Empty Animator and Animation listener, so callers override only the callbacks they need.
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener, Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    /**
     * These three overloads take a view Animation, while the four above take an Animator;
     * Animation.AnimationListener has no cancel callback.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
