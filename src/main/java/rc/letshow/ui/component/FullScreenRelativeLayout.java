/*
 * The FullScreenRelativeLayout: the video page's
 * main box, which takes the whole screen while the video plays full screen.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

/**
 * RelativeLayout with two modes: {@link #MODE_NORMAL} measures as usual, {@link #MODE_FULL_SCREEN}
 * makes it exactly the size of the screen, even inside a ScrollView.
 */
public class FullScreenRelativeLayout extends RelativeLayout {
    /**
     * Any value other than MODE_FULL_SCREEN, including unknown ones, makes onMeasure measure as a
     * plain RelativeLayout.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_FULL_SCREEN = 1;

    private int mMode = MODE_NORMAL;

    public FullScreenRelativeLayout(Context context) {
        super(context);
    }

    public FullScreenRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A new layout is asked for only when the mode really changes, so repeating the current mode
     * does nothing.
     */
    public void setMode(int mode) {
        if (mMode != mode) {
            mMode = mode;
            requestLayout();
        }
    }

    public int getMode() {
        return mMode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In full screen the parent's specs are replaced by EXACTLY specs of the screen size. A
        // ScrollView parent's unbounded height therefore cannot stretch or shrink the box.
        // RelativeLayout then measures the children inside that fixed size.
        if (mMode == MODE_FULL_SCREEN) {
            // The display metrics follow rotation, so this is the screen as it is now.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(dm.heightPixels, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
