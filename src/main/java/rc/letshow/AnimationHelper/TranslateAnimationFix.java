/*
 * A TranslateAnimation that, when it ends, really moves the view by writing its final left and top
 * into the margins of its layout params. The target position is computed in the constructor from
 * the view's current left and top and the deltas, so the view must already be laid out. An
 * internal listener does the margin update, and setAnimationListener is overridden so that a
 * caller's listener is chained behind it instead of replacing it. The view's layout params must be
 * MarginLayoutParams, or the cast in onAnimationEnd throws.
 */
package rc.letshow.AnimationHelper;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 *  安卓针对移动做了一个优化，动画结束后，widget位置回到原来的地方，这个修正一下，改变topmargins和leftmargins
 */

public class TranslateAnimationFix extends TranslateAnimation{
    TranslateAnimationFixListener _innerListen;
    public TranslateAnimationFix(View view, float fromXDelta, float toXDelta,
                                 float fromYDelta, float toYDelta) {
        super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        // The offsets are added to the view's position read at construction, not when the
        // animation starts.
        int dx = toXDelta < 0 ? (int)toXDelta : (int)(toXDelta - fromXDelta);
        int dy = fromYDelta < 0 ? (int)toYDelta : (int)(toYDelta - fromYDelta);

        int top = view.getTop() + dy;
        int left = view.getLeft() + dx;
        _innerListen = new TranslateAnimationFixListener(view, left, top);
        // The super call is needed because this class's own setAnimationListener only chains a
        // listener.
        super.setAnimationListener(_innerListen);
    }

    public class TranslateAnimationFixListener implements AnimationListener {
        private View _view;
        private int _left,_top;
        private AnimationListener _listener;
        public TranslateAnimationFixListener(View view, int left, int top) {
            _view = view;
            _left = left;
            _top = top;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (_listener != null) {
                _listener.onAnimationStart(animation);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The animation is cleared before the margins change, so the finished translation no
            // longer applies to the view at its new place.
            _view.clearAnimation();
            ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams)  _view.getLayoutParams();
            mp.leftMargin = _left;
            mp.topMargin = _top;
            _view.requestLayout();
            if (_listener != null) {
                _listener.onAnimationEnd(animation);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            if (_listener != null) {
                _listener.onAnimationRepeat(animation);
            }
        }
        /**
         * Passing null stops the forwarding of events.
         */
        public void setInnerListener(AnimationListener listener) {
            _listener =  listener;
        }
    }

    /**
     * Stores the caller's listener inside the internal one, which forwards every event to it after
     * doing its own work.
     */
    @Override
    public void setAnimationListener(AnimationListener listener) {
        _innerListen.setInnerListener(listener);

    }
}
