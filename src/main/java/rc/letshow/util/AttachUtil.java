/*
 * Both methods return true when the view cannot scroll further up, and a null or empty view counts
 * as being at the top.
 */
package rc.letshow.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;

/**
 * Tells whether a scrolling view is at its top, so a drag layout above it may take the touch.
 */
public class AttachUtil {

    public static boolean isRecyclerViewAttach(RecyclerView recyclerView) {
        if (recyclerView == null || recyclerView.getChildCount() == 0) {
            return true;
        }
        View first = recyclerView.getChildAt(0);
        // The first child on screen must be adapter item 0 and not scrolled under the top padding:
        // with a padding of 10, a top of 10 counts as attached and a top of 4 does not.
        return recyclerView.getChildAdapterPosition(first) == 0 && first.getTop() >= recyclerView.getPaddingTop();
    }

    public static boolean isScrollViewAttach(ScrollView scrollView) {
        return scrollView == null || scrollView.getScrollY() <= 0;
    }
}
