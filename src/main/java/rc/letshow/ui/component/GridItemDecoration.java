/*
 * The GridItemDecoration: even spacing between
 * the cells of a RecyclerView grid.
 */
package rc.letshow.ui.component;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same gap between the columns and rows of a grid of spanCount columns, every cell
 * getting the same width. With includeEdge the gap is also kept around the outer cells.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {
    private final int mSpanCount;
    private final int mSpacing;
    private final boolean mIncludeEdge;

    public GridItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        mSpanCount = spanCount;
        mSpacing = spacing;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view that is being removed has no adapter position and gets no offsets.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Offsets depend only on the column. With spanCount 3, spacing 30 and includeEdge, the
        // columns get left/right 30/10, 20/20 and 10/30, so each cell loses 40 and each inner gap
        // is 10 + 20 = 30.
        int column = position % mSpanCount;
        if (mIncludeEdge) {
            outRect.left = mSpacing - column * mSpacing / mSpanCount;
            outRect.right = (column + 1) * mSpacing / mSpanCount;
            outRect.top = position < mSpanCount ? mSpacing : 0;
            outRect.bottom = mSpacing;
        } else {
            outRect.left = column * mSpacing / mSpanCount;
            outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount;
            outRect.top = position >= mSpanCount ? mSpacing : 0;
        }
    }
}
