/*
 * Draws a timer bar that fills across the view over maxTime milliseconds, with a marker where
 * minTime falls, and reports the elapsed time to a listener when the run ends. A linear Animation
 * drives it: each animation frame turns the interpolated fraction into curTime and asks for a
 * redraw, and onDraw turns curTime into a filled rectangle. start() arms the listener and clears
 * isCanceled; the animation's end callback calls onTimerStop only while isCanceled is false, then
 * drops the listener and sets isCanceled back to true. canceled(), reset() and detaching from the
 * window set isCanceled and zero the elapsed time, so a run stopped that way reports nothing.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;

public class TimerIndicator extends View {
    private static final String TAG = "TimerIndicator";
    /**
     * Times are in milliseconds; these defaults apply unless the layout attributes below override
     * them.
     */
    private int maxTime = 10 * 1000;
    private int minTime = 3 * 1000;
    private int indicatorColor = Color.parseColor("#fa0202");
    private int minTimeColor = indicatorColor;
    /**
     * Thickness of the minTime marker; this default is used as raw pixels, while the attribute
     * value is converted from a dimension to pixels.
     */
    private int minTimeSize = 16;
    private int curTime = 0;
    private Paint mPaint;
    private Animation mTimerAnimation;
    private OnTimerEventListener mOnTimerEventListener;
    /**
     * Starts true so that no callback is sent until start() is called; the end callback reads it
     * to decide whether to notify.
     */
    private boolean isCanceled = true;

    public TimerIndicator(Context context) {
        this(context, null);
    }

    public TimerIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TimerIndicator);
            maxTime = a.getInt(R.styleable.TimerIndicator_maxTime, maxTime);
            minTime = a.getInt(R.styleable.TimerIndicator_minTime, minTime);
            indicatorColor = a.getColor(R.styleable.TimerIndicator_indicatorColor, indicatorColor);
            minTimeColor = a.getColor(R.styleable.TimerIndicator_minTimeColor, minTimeColor);
            minTimeSize = a.getDimensionPixelSize(R.styleable.TimerIndicator_minTimeSize, minTimeSize);
            a.recycle();
        }
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Elapsed time comes from the animation fraction, e.g. maxTime 10000 and interpolatedTime
        // 0.25 give curTime 2500; a redraw is posted only when the whole-millisecond value
        // changes.
        mTimerAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int oldTime = curTime;
                curTime = (int) (maxTime * interpolatedTime);
                if (curTime != oldTime) {
                    postInvalidate();
                }
            }
        };
        mTimerAnimation.setInterpolator(new LinearInterpolator());
        mTimerAnimation.setStartOffset(0);
        // The duration is taken from maxTime once, after the attributes are read, so the bar fills
        // in exactly maxTime with the linear interpolator.
        mTimerAnimation.setDuration(maxTime);
        mTimerAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                LogUtil.e(TAG, "onAnimationStart");
                curTime = 0;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LogUtil.e(TAG, "onAnimationEnd");
                if (!isCanceled && mOnTimerEventListener != null) {
                    mOnTimerEventListener.onTimerStop(curTime, minTime, maxTime);
                }
                mOnTimerEventListener = null;
                isCanceled = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                LogUtil.e(TAG, "onAnimationRepeat");
            }
        });
    }

    /**
     * Strictly greater, so curTime equal to minTime still counts as under it.
     */
    public boolean isOverMinTime() {
        return curTime > minTime;
    }

    public void start(OnTimerEventListener l) {
        LogUtil.e(TAG, "start");
        // Rewinds the shared animation so a second start() runs from zero again.
        mTimerAnimation.reset();
        isCanceled = false;
        mOnTimerEventListener = l;
        startAnimation(mTimerAnimation);
    }

    /**
     * Unlike canceled(), this leaves isCanceled and curTime unchanged, so the elapsed time stays
     * on screen.
     */
    public void stop() {
        LogUtil.e(TAG, "stop");
        clearAnimation();
    }

    public void reset() {
        LogUtil.e(TAG, "reset");
        canceled();
        invalidate();
    }

    /**
     * Also zeroes curTime, so the next redraw shows an empty bar; reset() adds that redraw.
     */
    public void canceled() {
        clearAnimation();
        curTime = 0;
        isCanceled = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtil.e(TAG, "onDetachedFromWindow");
        canceled();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();

        // The bar grows from the top edge when the view is taller than wide, otherwise from the
        // left edge.
        final float fillFraction = (float) curTime / (float) maxTime;
        final float minTimeFraction = (float) minTime / (float) maxTime;

        mPaint.setColor(indicatorColor);
        if (w < h) {
            canvas.drawRect(0, 0, w, fillFraction * h, mPaint);
            if (minTimeFraction > 0) {
                float top = minTimeFraction * h;
                mPaint.setColor(minTimeColor);
                // The marker is centred on the minTime position; e.g. maxTime 10000, minTime 3000
                // and a 300-pixel side place it at 90, and with minTimeSize 16 it spans 82 to 98
                // (half the size uses integer division).
                canvas.drawRect(0, top - minTimeSize / 2, w, top + minTimeSize / 2, mPaint);
            }
        } else {
            canvas.drawRect(0, 0, fillFraction * w, h, mPaint);
            if (minTimeFraction > 0) {
                float left = minTimeFraction * w;
                mPaint.setColor(minTimeColor);
                canvas.drawRect(left - minTimeSize / 2, 0, left + minTimeSize / 2, h, mPaint);
            }
        }
    }

    public interface OnTimerEventListener {
        void onTimerStop(int curTime, int minTime, int maxTime);
    }
}
