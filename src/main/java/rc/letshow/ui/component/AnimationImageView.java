/*
 * The AnimationImageView: the image in the full
 * screen room's status overlay that plays its frame animation while it is shown.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that runs its animated drawable (src, else background, e.g. an animation-list) while
 * it is attached and visible, and stops it otherwise.
 */
public class AnimationImageView extends ImageView {

    public AnimationImageView(Context context) {
        super(context);
    }

    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Attach, detach and visibility changes are the three moments when the animation's state is
     * rechecked.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // This also fires when an ancestor's visibility changes, so hiding a parent is covered by
        // the isShown check below.
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        // src wins even when it is not animated: a view with a plain bitmap src and an animated
        // background never animates.
        Drawable d = getDrawable() != null ? getDrawable() : getBackground();
        if (!(d instanceof Animatable)) {
            return;
        }
        Animatable animatable = (Animatable) d;
        // isShown is true only when this view and every ancestor are visible, so the animation
        // runs only while it can be seen.
        if (ViewCompat.isAttachedToWindow(this) && isShown()) {
            // start and stop are called only on a change of state, so repeated checks leave a
            // running animation alone.
            if (!animatable.isRunning()) {
                animatable.start();
            }
        } else if (animatable.isRunning()) {
            animatable.stop();
        }
    }
}
