/*
 * A pull-to-refresh list that adds a "load more" footer and asks for more data when scrolling
 * reaches the end. init installs an internal scroll listener, which tracks scroll state, triggers
 * loading and forwards every callback to an optional listener set through setScrollListener.
 * setOnLoadMoreListener adds or removes the footer. After the load-more callback runs,
 * onLoadMoreComplete must be called to hide the footer and allow the next load.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import rc.letshow.ui.R;
import rc.letshow.ui.component.pulltorefresh.PullToRefreshBase;
import rc.letshow.ui.component.pulltorefresh.PullToRefreshListView;

public class PtrWithLoadMoreListView extends PullToRefreshListView {
	private View loadMoreView ;
	private OnLoadMoreListener onLoadMoreListener ;
	private AbsListView.OnScrollListener outScrollListener;
	/**
	 * isLoadingMore blocks repeated load requests until onLoadMoreComplete clears it.
	 */
	private boolean inited,loadMoreViewAdded,isLoadingMore = false;
	private int currentScrollState;
	
	public PtrWithLoadMoreListView(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.AnimationStyle style) {
		super(context, mode, style);
		init();
	}

	public PtrWithLoadMoreListView(Context context, PullToRefreshBase.Mode mode) {
		super(context, mode);
		init();
	}

	public PtrWithLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PtrWithLoadMoreListView(Context context) {
		super(context);
		init();
	}
	
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
        // A null listener removes the footer but keeps the inflated view for reuse if a listener
        // is set again.
        if (onLoadMoreListener == null) {
            if (loadMoreView != null) {
                getRefreshableView().removeFooterView(loadMoreView);
                loadMoreViewAdded = false;
            }
        } else {
            if (!loadMoreViewAdded) {
                loadMoreViewAdded = true;
                if (null == loadMoreView) {
                    loadMoreView = View.inflate(getContext(), R.layout.rc_load_more_footer, null);
                }
                getRefreshableView().addFooterView(loadMoreView);
            }
        }
    }

	/**
	 * Runs in the constructor body after field initializers, so onScrollListener is already
	 * created; the inited flag limits installation to once.
	 */
	private void init() {
        if (inited) {
            return;
        }

        inited = true;
        this.setOnScrollListener(onScrollListener);
    }

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			currentScrollState = scrollState;
			if (outScrollListener != null)
				outScrollListener.onScrollStateChanged(view, scrollState);
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			if (null != onLoadMoreListener) {
				// When every item fits on screen, no load is triggered, and this early return also
				// skips forwarding this callback to the outside listener.
				if(visibleItemCount == totalItemCount){
					return;
				}
				// True once the last item is visible. Example: first 10, visible 5, total 15 gives
				// 15 >= 15.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
				// Requiring a non-idle scroll state means a load is triggered only while the list
				// is being scrolled, not when items change at rest.
				if (!isLoadingMore && loadMore && currentScrollState != SCROLL_STATE_IDLE) {
					isLoadingMore = true;
					loadMoreView.setVisibility(View.VISIBLE);
					onLoadMore();
				}
			}
			if (outScrollListener != null)
				outScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	};

	/**
	 * Lets callers observe scrolling without replacing the internal listener that drives loading.
	 */
	public void setScrollListener(AbsListView.OnScrollListener l) {
		outScrollListener = l;
	}

	public void onLoadMore() {
        if (onLoadMoreListener != null) {
            onLoadMoreListener.onLoadMore();
        }
    }

    /**
     * Re-arms loading and hides the footer; it must follow each load-more callback or no further
     * loads are triggered.
     */
    public void onLoadMoreComplete() {
    	isLoadingMore = false;
        if (loadMoreView != null) {
            loadMoreView.setVisibility(View.GONE);
        }
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
    }
}
