/*
 * The FullFillListView: a ListView that is as
 * tall as all its rows, for option sheets and lists placed inside a ScrollView.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that measures every row, so it never scrolls by itself.
 */
public class FullFillListView extends ListView {

    public FullFillListView(Context context) {
        super(context);
    }

    public FullFillListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullFillListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The incoming height spec is ignored, so the list takes the height of all its rows whatever
     * its parent offers. The size is shifted right by 2 so it fits in the 30 bits a MeasureSpec
     * keeps for the size, leaving the top two for the mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size makes ListView add up the heights of all its rows.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
