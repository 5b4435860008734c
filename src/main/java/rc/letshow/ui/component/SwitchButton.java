/*
 * The SwitchButton: the on/off switch of the
 * settings pages and the voice room's queue options.
 */
package rc.letshow.ui.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A rounded track with a round thumb. A tap toggles it; setChecked and toggles tell the
 * OnCheckedChangeListener (as any CompoundButton does) and slide the thumb to its new side.
 */
public class SwitchButton extends CompoundButton {
    private static final int COLOR_ON = 0xFFFF8A00;
    private static final int COLOR_OFF = 0xFFDDDDDD;
    private static final int COLOR_THUMB = 0xFFFFFFFF;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /** Thumb position, 0 at the off side to 1 at the on side. */
    private float mPosition;
    private ValueAnimator mAnimator;

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        setBackground(null);
        setButtonDrawable(null);
        // The XML checked value was applied while mPaint was still null, so no animation ran; the
        // thumb starts on the matching side.
        mPosition = isChecked() ? 1 : 0;
    }

    @Override
    public void setChecked(boolean checked) {
        // This is compared before super, because super.setChecked changes isChecked and calls the
        // listener.
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // The constructor of CompoundButton calls this before the fields exist.
        if (mPaint == null || !changed) {
            return;
        }
        // Cancelling first lets a quick second toggle start from wherever the thumb is now, not
        // from its end.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // The thumb animates only when the view is attached and laid out; otherwise, as while a
        // list binds its row, it jumps straight to its side.
        if (ViewCompat.isAttachedToWindow(this) && getWidth() > 0) {
            mAnimator = ValueAnimator.ofFloat(mPosition, checked ? 1 : 0).setDuration(150);
            mAnimator.addUpdateListener(animation -> {
                mPosition = (float) animation.getAnimatedValue();
                invalidate();
            });
            mAnimator.start();
        } else {
            mPosition = checked ? 1 : 0;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 48 by 28 dp plus padding, unless the parent's specs decide otherwise.
        setMeasuredDimension(
                resolveSize((int) (48 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (28 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float w = getWidth() - left - getPaddingRight();
        float h = getHeight() - top - getPaddingBottom();
        float radius = h / 2;
        mRect.set(left, top, left + w, top + h);
        // The track colour fades between off and on as the thumb moves.
        mPaint.setColor(blend(COLOR_OFF, COLOR_ON, mPosition));
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        // At density 2 the default 96 by 56 px gives a track radius of 28, an inset of 4 and a
        // thumb radius of 24. The thumb centre runs from left plus 28 to left plus 68 as mPosition
        // goes from 0 to 1.
        float inset = h / 14;
        float cx = left + radius + (w - h) * mPosition;
        mPaint.setColor(COLOR_THUMB);
        canvas.drawCircle(cx, top + radius, radius - inset, mPaint);
    }

    private static int blend(int from, int to, float ratio) {
        int color = 0;
        // Each of the four bytes (blue, green, red, alpha) is interpolated on its own and
        // truncated. Halfway from 0xDD to 0x8A gives 179, halfway from 0xDD to 0x00 gives 110, and
        // alpha stays 255.
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            color |= ((int) (a + (b - a) * ratio) & 0xFF) << shift;
        }
        return color;
    }
}
