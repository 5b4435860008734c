/*
 * The ListViewEx: a ListView whose height is
 * capped by setMaxHeight (or android:maxHeight), as the portrait room chat list uses it.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that never grows taller than its max height; 0 means no cap. With wrap_content it
 * grows with its rows up to the cap.
 */
public class ListViewEx extends ListView {
    private int mMaxHeight;

    public ListViewEx(Context context) {
        this(context, null);
    }

    public ListViewEx(Context context, AttributeSet attrs) {
        // Passing listViewStyle gives the theme's list look, as a plain ListView built from XML
        // would get.
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public ListViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The cap is read from the XML attributes through FrameLayoutEx, so both classes take it
        // in the same way.
        mMaxHeight = FrameLayoutEx.readMaxHeight(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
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
        // Only the height spec is changed before ListView measures; the width spec passes through
        // untouched.
        super.onMeasure(widthMeasureSpec, FrameLayoutEx.capHeightSpec(heightMeasureSpec, mMaxHeight));
    }
}
