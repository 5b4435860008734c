/*
 * The base of its list fragments: a
 * RecyclerView in the simple_recyclerview layout driven by SimpleRecyclerViewController, rows bound
 * through onBindHolder, and, while auto load more is on, onLoadMore called when the last row
 * scrolls into view, with the subclass's load more view shown as the last row.
 */
package rc.letshow.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;

/**
 * T is the row data type that the adapter hands to onBindHolder.
 */
public abstract class SimpleListFragment<T> extends BaseFragment {

    protected SimpleRecyclerViewController mSimpleRecyclerViewController;
    protected BaseRecyclerAdapter<T> mSimpleDataAdapter;
    /**
     * Off until setAutoLoadMoreEnable(true) or notifyLoadFinish(true) is called. While it is off,
     * scrolling never calls onLoadMore.
     */
    protected boolean mIsAutoLoadMoreEnable;
    /**
     * Set by onLoadMore and cleared by notifyLoadFinish. While it is true, further scrolls to the
     * end ask for nothing, so only one page loads at a time.
     */
    protected boolean mIsLoadingMore;
    /**
     * Created lazily by the first enable that gets a non-null view from initLoadMoreView, then
     * kept for later enables. It is also the argument passed to onLoadMore.
     */
    protected View mLoadMoreView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getLayoutId lets a subclass swap the layout. The controller is then built over whatever
        // that layout inflates.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An anonymous adapter forwards the item layout, view type and bind calls to the
        // fragment's overridable hooks.
        mSimpleDataAdapter = new BaseRecyclerAdapter<T>() {
            @Override
            public int getItemResId(int viewType) {
                return SimpleListFragment.this.getItemResId(viewType);
            }

            @Override
            public int getViewType(int position) {
                return SimpleListFragment.this.getViewType(position);
            }

            @Override
            public void onBindHolder(Holder holder, T data, int position) {
                SimpleListFragment.this.onBindHolder(holder, data, position);
            }
        };
        mSimpleRecyclerViewController = new SimpleRecyclerViewController(view);
        mSimpleRecyclerViewController.setLayoutManager(new LinearLayoutManager(getContext()));
        mSimpleRecyclerViewController.setAdapter(mSimpleDataAdapter);
        mSimpleRecyclerViewController.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Also runs after a layout that changed the visible rows, so a short first page
                // goes on to the next one. Nothing is asked for before the first rows are there.
                if (mIsAutoLoadMoreEnable && !mIsLoadingMore && mSimpleDataAdapter.getDataCount() > 0) {
                    // The cast holds because a LinearLayoutManager is set as the layout manager
                    // just above.
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    // The comparison uses getItemCount, the adapter's full row count, not
                    // getDataCount. For example, with a count of 21, a last visible position of 20
                    // fires onLoadMore.
                    if (manager.findLastVisibleItemPosition() >= mSimpleDataAdapter.getItemCount() - 1) {
                        onLoadMore(mLoadMoreView);
                    }
                }
            }
        });
        // Runs after the scroll listener is attached, so a subclass may enable auto load more
        // here.
        onSimpleRecyclerViewControllerInit(mSimpleRecyclerViewController);
    }

    /**
     * Runs once the controller, a linear layout manager and the adapter are in place.
     */
    protected void onSimpleRecyclerViewControllerInit(SimpleRecyclerViewController controller) {
    }

    /**
     * Override to inflate another layout. The SimpleRecyclerViewController must still find its
     * list in it.
     */
    protected int getLayoutId() {
        return R.layout.simple_recyclerview;
    }

    /**
     * The single item layout used when every row shares one view type.
     */
    protected abstract int getItemResId();

    /**
     * Override together with getViewType to give each view type its own layout. By default every
     * type maps to getItemResId().
     */
    protected int getItemResId(int viewType) {
        return getItemResId();
    }

    /**
     * Every row is type 0 unless this is overridden.
     */
    protected int getViewType(int position) {
        return 0;
    }

    /**
     * Called for each row with its data and its adapter position.
     */
    protected abstract void onBindHolder(BaseRecyclerAdapter<T>.Holder holder, T data, int position);

    /**
     * The view shown as the last row while auto load more is on; null shows none.
     */
    protected View initLoadMoreView() {
        return null;
    }

    /**
     * Loads the next page; subclasses call notifyLoadFinish when it has come.
     */
    protected void onLoadMore(View loadMoreView) {
        // Overrides must call super, so that the flag blocks repeated calls while their page
        // loads.
        mIsLoadingMore = true;
    }

    /**
     * hasMore false turns auto load more off and removes the footer. true keeps it on with the
     * load more view as the last row.
     */
    protected void notifyLoadFinish(boolean hasMore) {
        mIsLoadingMore = false;
        setAutoLoadMoreEnable(hasMore);
    }

    protected void setAutoLoadMoreEnable(boolean enable) {
        mIsAutoLoadMoreEnable = enable;
        // A null result from initLoadMoreView leaves the field null, so the next enable asks
        // again.
        if (enable && mLoadMoreView == null) {
            mLoadMoreView = initLoadMoreView();
        }
        // Disabling always passes null. Enabling passes the load more view, which is itself null
        // when initLoadMoreView gave none.
        mSimpleDataAdapter.setFooterView(enable ? mLoadMoreView : null);
    }
}
