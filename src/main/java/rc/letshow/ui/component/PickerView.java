/*
 * The PickerView: the wheel from which the kick
 * dialog picks a kick duration and a reason.
 */
package rc.letshow.ui.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of strings; the one in the middle is the selected item, drawn largest, its
 * neighbours smaller and paler. Dragging turns the wheel, a tap on a neighbour turns it there; when
 * the wheel comes to rest on another item the listener is told its index and text.
 * {@link #setSelected(int)} turns it without telling the listener.
 */
public class PickerView extends View {
    public interface onSelectListener {
        void onSelect(int index, String text);
    }

    /** Rows shown at once. */
    private static final int VISIBLE_ROWS = 5;
    private static final int TEXT_COLOR = 0xFF333333;

    private final List<String> mData = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTouchSlop;
    private onSelectListener mListener;
    private int mSelected;
    /** Vertical shift in pixels of the wheel from the rest position of the selected item. */
    private float mOffset;
    /** The item the listener last heard of (or that was set). */
    private int mReported;
    private float mDownY;
    private float mLastY;
    private boolean mDragging;
    private ValueAnimator mAnimator;

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(TEXT_COLOR);
    }

    public void setData(List<String> data) {
        mData.clear();
        mData.addAll(data);
        // The old index is kept when it still fits the new list; otherwise the selection moves to
        // the last item. For an empty list the result is 0, which onDraw skips and onTouchEvent
        // ignores. mReported is set too, so the listener never hears of this change.
        mSelected = mReported = Math.max(0, Math.min(mSelected, mData.size() - 1));
        mOffset = 0;
        invalidate();
    }

    public void setOnSelectListener(onSelectListener listener) {
        mListener = listener;
    }

    /**
     * Turns the wheel to item index at once, without telling the listener.
     */
    public void setSelected(int index) {
        // Cancelling stops a running settle from reporting (through its cancel flag) or from
        // moving mOffset afterwards.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mSelected = mReported = Math.max(0, Math.min(index, mData.size() - 1));
        mOffset = 0;
        invalidate();
    }

    private float itemHeight() {
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Each row is a fifth of the inner height, so 200 px gives 40 px rows. Before layout the
        // height is 0, and the row falls back to 40 dp, the same row height onMeasure asks for.
        return h > 0 ? h / (float) VISIBLE_ROWS : 40 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 120 dp by 200 dp (five rows of 40 dp), unless the parent's specs decide
        // otherwise.
        setMeasuredDimension(resolveSize((int) (120 * density), widthMeasureSpec),
                resolveSize((int) (40 * density * VISIBLE_ROWS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerX = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2f;
        float centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
        // reach is 3, one row beyond the two neighbours on each side, so a row sliding in during a
        // drag is already drawn.
        int reach = VISIBLE_ROWS / 2 + 1;
        for (int i = mSelected - reach; i <= mSelected + reach; i++) {
            if (i < 0 || i >= mData.size()) {
                continue;
            }
            float y = centerY + (i - mSelected) * itemHeight + mOffset;
            // Rows shrink and fade with their distance from the middle, in rows, capped at 2.5. At
            // 0 the text is half a row high at alpha 255; at 1 it is 0.8 of that at alpha 178; at
            // 2.5 it is half of that at alpha 63.
            float distance = Math.min(Math.abs(y - centerY) / itemHeight, 2.5f);
            mPaint.setTextSize(itemHeight * 0.5f * (1 - 0.2f * distance));
            mPaint.setAlpha((int) (255 * (1 - 0.3f * distance)));
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            // Shifting the baseline by half of ascent plus descent centres the glyphs on y.
            canvas.drawText(mData.get(i), centerX, y - (fm.ascent + fm.descent) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mAnimator != null) {
                    mAnimator.cancel();
                }
                if (getParent() != null) {
                    // Keeps scrolling parents from taking the vertical drag away from the wheel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mDownY = mLastY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Movement within the touch slop still counts as a tap; once past it, the wheel
                // follows the finger from mLastY.
                if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    moveBy(event.getY() - mLastY);
                    mLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    // A tap turns the wheel to the row that was tapped.
                    float centerY = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2f;
                    // With the centre at 100 px and 40 px rows, a tap at 170 px is 1.75 rows down.
                    // That rounds to 2, so the item two below becomes the target, clamped to the
                    // list.
                    int target = mSelected + Math.round((event.getY() - centerY) / itemHeight());
                    target = Math.max(0, Math.min(target, mData.size() - 1));
                    // Adding the same distance to mOffset leaves every row where it was drawn, so
                    // settle then slides the wheel from there to the new item.
                    mOffset += (target - mSelected) * itemHeight();
                    mSelected = target;
                }
                settle();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture still settles, so the wheel never stays between rows.
                settle();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Shifts the wheel by dy pixels, handing the selection to whichever item is nearest the middle.
     */
    private void moveBy(float dy) {
        float itemHeight = itemHeight();
        mOffset += dy;
        // Each time the offset passes half a row, the selection moves one item and the offset
        // loses a row. With 40 px rows, offset 0 and dy 50, the selection goes up one and the
        // offset becomes 10.
        while (mOffset > itemHeight / 2 && mSelected > 0) {
            mSelected--;
            mOffset -= itemHeight;
        }
        while (mOffset < -itemHeight / 2 && mSelected < mData.size() - 1) {
            mSelected++;
            mOffset += itemHeight;
        }
        // The wheel does not turn past its first and last item.
        mOffset = Math.max(-itemHeight / 2, Math.min(mOffset, itemHeight / 2));
        invalidate();
    }

    /**
     * Brings the selected item to rest in the middle, then reports it if it changed.
     */
    private void settle() {
        // Each settle builds a new animator, which runs the offset to 0 over 200 ms.
        mAnimator = ValueAnimator.ofFloat(mOffset, 0).setDuration(200);
        mAnimator.addUpdateListener(animation -> {
            mOffset = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also runs after a cancel, which the flag filters out, so only a
                // settle that completes reports. A settle back onto the already reported item
                // stays silent.
                if (!canceled && mSelected != mReported && mListener != null) {
                    mReported = mSelected;
                    mListener.onSelect(mSelected, mData.get(mSelected));
                }
            }
        });
        mAnimator.start();
    }
}
