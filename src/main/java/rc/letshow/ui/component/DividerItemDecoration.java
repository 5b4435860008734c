/*
 * The DividerItemDecoration: the divider between
 * the rows of a RecyclerView with a LinearLayoutManager, either way round.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a drawable between the items of a linear list (below each item in a vertical list, right
 * of it in a horizontal one), optionally also before the first and after the last item.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Drawn once for each gap, with its bounds set again before each draw.
     */
    private final Drawable mDivider;
    private final int mSize;
    /**
     * In a horizontal list this flag means the left edge, and mHasBottomEdge means the right edge.
     */
    private final boolean mHasTopEdge;
    private final boolean mHasBottomEdge;

    /**
     * A divider from a drawable resource, as thick as the drawable's own height (width in a
     * horizontal list), at least 1 pixel.
     */
    public DividerItemDecoration(Context context, int drawableId, boolean hasTopEdge, boolean hasBottomEdge) {
        // Passes size -1 so that size() takes the drawable's intrinsic measure.
        this(context.getResources().getDrawable(drawableId), -1, hasTopEdge, hasBottomEdge);
    }

    /**
     * A divider of the given thickness in pixels; a negative size takes the drawable's own.
     */
    public DividerItemDecoration(Drawable divider, int size, boolean hasTopEdge, boolean hasBottomEdge) {
        mDivider = divider;
        mSize = size;
        mHasTopEdge = hasTopEdge;
        mHasBottomEdge = hasBottomEdge;
    }

    private static boolean isVertical(RecyclerView parent) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        // Any layout manager that is not a LinearLayoutManager counts as vertical.
        return !(lm instanceof LinearLayoutManager)
                || ((LinearLayoutManager) lm).getOrientation() == LinearLayoutManager.VERTICAL;
    }

    private int size(boolean vertical) {
        if (mSize >= 0) {
            return mSize;
        }
        // A drawable with no intrinsic size reports -1, so it comes out 1 px thick. A size of 0
        // from mSize stays 0.
        return Math.max(1, vertical ? mDivider.getIntrinsicHeight() : mDivider.getIntrinsicWidth());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view with no adapter position gets no space.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        boolean vertical = isVertical(parent);
        int size = size(vertical);
        int before = position == 0 && mHasTopEdge ? size : 0;
        // Every item but the last gets a gap after it, and the last one only with the bottom edge.
        // With 3 items and no edges, items 0 and 1 get size after them and item 2 gets none.
        int after = position < state.getItemCount() - 1 || mHasBottomEdge ? size : 0;
        if (vertical) {
            outRect.set(0, before, 0, after);
        } else {
            outRect.set(before, 0, after, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        boolean vertical = isVertical(parent);
        int size = size(vertical);
        // Uses the same rules as getItemOffsets, so each divider fills exactly the space reserved
        // there.
        int count = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (vertical) {
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();
                // Margins and translation are added so the divider sits against the child's outer
                // edge and moves with it while an item animation translates it.
                int top = child.getTop() - lp.topMargin + Math.round(child.getTranslationY());
                int bottom = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
                if (position == 0 && mHasTopEdge) {
                    // Drawn into the space above the first item that getItemOffsets set aside.
                    draw(c, left, top - size, right, top);
                }
                if (position < count - 1 || mHasBottomEdge) {
                    draw(c, left, bottom, right, bottom + size);
                }
            } else {
                int top = parent.getPaddingTop();
                int bottom = parent.getHeight() - parent.getPaddingBottom();
                int left = child.getLeft() - lp.leftMargin + Math.round(child.getTranslationX());
                int right = child.getRight() + lp.rightMargin + Math.round(child.getTranslationX());
                if (position == 0 && mHasTopEdge) {
                    draw(c, left - size, top, left, bottom);
                }
                if (position < count - 1 || mHasBottomEdge) {
                    draw(c, right, top, right + size, bottom);
                }
            }
        }
    }

    private void draw(Canvas c, int left, int top, int right, int bottom) {
        mDivider.setBounds(left, top, right, bottom);
        mDivider.draw(c);
    }
}
