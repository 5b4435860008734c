/*
 * The PullToRefreshListView: the
 * list under PtrWithLoadMoreListView.
 */
package rc.letshow.ui.component.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import rc.letshow.ui.component.pulltorefresh.internal.EmptyViewMethodAccessor;

/**
 * Pull-to-refresh ListView: pulls from the start when the first row is fully shown (or the list is
 * empty) and from the end when the last row is. An empty view set on it or on its list is shown
 * over the list inside the wrapper.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshListView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshListView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // InternalListView sends setEmptyView calls made directly on the list back through this
        // class, so the empty view always ends up inside the wrapper; the list also gets the
        // platform's standard list id.
        ListView list = new InternalListView(context, attrs);
        list.setId(android.R.id.list);
        return list;
    }

    /**
     * The listener goes straight to the inner list and replaces any listener set there before.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    /**
     * Moves the empty view from any other parent into the list's wrapper, filled to match it,
     * because a view that still has a parent cannot be added again. A view already in the wrapper
     * is not re-added. Null adds nothing but still clears the list's empty view. The list is then
     * told through setEmptyViewInternal, since its own setEmptyView leads back here.
     */
    public void setEmptyView(View emptyView) {
        FrameLayout wrapper = getRefreshableViewWrapper();
        if (emptyView != null) {
            ViewGroup parent = (ViewGroup) emptyView.getParent();
            if (parent != null && parent != wrapper) {
                parent.removeView(emptyView);
            }
            if (parent != wrapper) {
                wrapper.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
        ((EmptyViewMethodAccessor) getRefreshableView()).setEmptyViewInternal(emptyView);
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView list = getRefreshableView();
        // With no rows, the list counts as being at its start and at its end, so a pull can begin
        // either way.
        if (list.getCount() == 0) {
            return true;
        }
        View first = list.getChildAt(0);
        // Child 0 is the first visible row. Its top must not sit above the top padding: with
        // paddingTop 10 and a first row top of 4, 6px are hidden under the padding and the pull
        // does not start.
        return list.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= list.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView list = getRefreshableView();
        int count = list.getCount();
        if (count == 0) {
            return true;
        }
        // The last child is the last visible row. It is compared against the list's height minus
        // its bottom padding.
        View last = list.getChildAt(list.getChildCount() - 1);
        // With a height of 800, no bottom padding and a last row bottom of 812, 12px are still off
        // screen, so the pull from the end does not start.
        return list.getLastVisiblePosition() == count - 1 && last != null
                && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }

    /**
     * Not static, so setEmptyView can reach the enclosing view's wrapper logic.
     */
    private final class InternalListView extends ListView implements EmptyViewMethodAccessor {

        InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            // The only path to ListView's own empty-view handling, which switches the empty view
            // and the list between shown and hidden.
            super.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyView(View emptyView) {
            PullToRefreshListView.this.setEmptyView(emptyView);
        }
    }
}
