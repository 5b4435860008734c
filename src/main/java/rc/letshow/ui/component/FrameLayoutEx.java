/*
 * The FrameLayoutEx: a FrameLayout whose height
 * is capped by setMaxHeight (or android:maxHeight), as the live room's bottom panels use it.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * FrameLayout that never grows taller than its max height; 0 means no cap.
 */
public class FrameLayoutEx extends FrameLayout {
    /**
     * In pixels; 0 or less means no cap, as capHeightSpec treats it.
     */
    private int mMaxHeight;

    public FrameLayoutEx(Context context) {
        this(context, null);
    }

    public FrameLayoutEx(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameLayoutEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaxHeight = readMaxHeight(context, attrs);
    }

    /**
     * The android:maxHeight of a view's attributes, 0 if not given.
     */
    static int readMaxHeight(Context context, AttributeSet attrs) {
        // Reads the platform maxHeight attribute; recycle returns the array for reuse.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxHeight});
        int maxHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return maxHeight;
    }

    /**
     * The height spec limited to maxHeight; 0 leaves it as it is.
     */
    static int capHeightSpec(int heightMeasureSpec, int maxHeight) {
        if (maxHeight <= 0) {
            return heightMeasureSpec;
        }
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        // The cap applies when the parent gives no limit or a larger one. With a cap of 300,
        // AT_MOST 500 and UNSPECIFIED both become AT_MOST 300, EXACTLY 500 becomes EXACTLY 300,
        // and AT_MOST 200 is left as it is.
        if (mode == View.MeasureSpec.UNSPECIFIED || size > maxHeight) {
            return View.MeasureSpec.makeMeasureSpec(maxHeight, mode == View.MeasureSpec.EXACTLY
                    ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
        }
        return heightMeasureSpec;
    }

    public void setMaxHeight(int maxHeight) {
        // Only a real change triggers a new measure.
        if (mMaxHeight != maxHeight) {
            mMaxHeight = maxHeight;
            requestLayout();
        }
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, capHeightSpec(heightMeasureSpec, mMaxHeight));
    }
}
