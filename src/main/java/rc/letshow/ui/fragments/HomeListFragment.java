/*
 * The base of the home page's list tabs: one
 * HomeActivity.LIST_TYPE list read page by page over HTTP (generateReqUrl, dealData), in one or two
 * columns, with pull to refresh through HomeActivity's PullToRefreshTopLayout, whose top panel may
 * take over the drag only while the list sits at its top.
 */
package rc.letshow.ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.List;

import org.json.JSONObject;

import rc.letshow.Configure;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.http.URL_API;
import rc.letshow.ui.HomeActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.RecomFollowActivity;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.component.GridItemDecoration;
import rc.letshow.ui.component.pulltorefresh.PullToRefreshTopLayout;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.Response;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;

/**
 * Subclasses supply the URL's row parsing (dealData), the end of paging (hasMore) and clicks
 * (onItemClick). This class runs loading, paging, the empty and error views, the column mode and
 * the pull interception.
 */
public abstract class HomeListFragment<T> extends SimpleListFragment<T> implements HomeActivity.IHomePage {

    /**
     * Rows asked per request. onLoadMore starts at the count already listed, so the offsets go 0,
     * 8, 16 and onward.
     */
    private static final int PAGE_SIZE = 8;

    /**
     * The subclass's simple name, used as the log tag.
     */
    protected final String TAG = getClass().getSimpleName();

    protected String pageTitle;
    protected HomeActivity.LIST_TYPE listType;
    protected boolean enableMultiRow;
    protected RecyclerView recyclerView;
    protected RecyclerView.ItemDecoration itemDecoration;
    /**
     * HomeActivity's pull to refresh; null in any other host.
     */
    protected PullToRefreshTopLayout dragTopLayout;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * The size a row's picture is decoded to: a column's width, square.
     */
    protected ImageSize imageSize;
    // options for the one-column rows, options2 for the two-column ones.
    protected DisplayImageOptions options = buildOptions(ImageScaleType.EXACTLY);
    protected DisplayImageOptions options2 = buildOptions(ImageScaleType.IN_SAMPLE_INT);

    /**
     * Set when onShowed arrives before the adapter exists. onViewCreated replays onShowed once and
     * clears the flag.
     */
    private boolean mShowPending;

    private static DisplayImageOptions buildOptions(ImageScaleType scaleType) {
        // Both option sets show default_singer while loading, for an empty URI and on failure.
        // They cache in memory and on disk and decode as RGB_565, two bytes a pixel. They differ
        // only in scale type.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_singer)
                .showImageForEmptyUri(R.drawable.default_singer)
                .showImageOnFail(R.drawable.default_singer)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(scaleType)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional, but without them listType stays null, and loading reads listType
        // for the task id and URL.
        Bundle args = getArguments();
        if (args != null) {
            pageTitle = args.getString("pageTitle");
            listType = (HomeActivity.LIST_TYPE) args.getSerializable("listType");
        }
    }

    @Override
    protected void onSimpleRecyclerViewControllerInit(SimpleRecyclerViewController controller) {
        super.onSimpleRecyclerViewControllerInit(controller);
        Activity activity = getActivity();
        // Only HomeActivity supplies the layout. In any other host dragTopLayout stays null, and
        // intercept updates and refresh-complete calls are skipped.
        if (activity instanceof HomeActivity) {
            dragTopLayout = ((HomeActivity) activity).getDragTopLayout();
        }
        recyclerView = controller.getRecyclerView();
        recyclerView.setBackgroundResource(R.color.x_bg_light_gray);
        enableMultiRow = isEnableMultiRow();
        // applyRowMode casts the layout manager to GridLayoutManager, so the grid manager must be
        // set before that call.
        controller.setLayoutManager(new GridLayoutManager(getContext(), 1));
        applyRowMode();
        // Each scroll re-decides interception, since reaching or leaving the top changes
        // isCanPull.
        controller.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateIntercept();
            }
        });
        mSimpleDataAdapter.setOnItemClickListener(new BaseRecyclerAdapter.SimpleRecyclerItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                onItemClick(view, position);
            }
        });
        // The follow list's empty view leads to RecomFollowActivity; the other lists retry on a
        // tap.
        if (isFollowList()) {
            controller.setEmptyText(R.string.empty_follow_tips);
            controller.setEmptyImg(R.drawable.tip_no_friend);
            controller.setEmptyClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.startActivity(getActivity(), RecomFollowActivity.class);
                }
            });
        } else {
            controller.setEmptyText(R.string.load_singerlist_error);
            controller.setEmptyImg(R.drawable.nolist);
            controller.setEmptyClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
        }
        controller.setErrorClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replays an onShowed that came before the adapter existed.
        if (mShowPending) {
            mShowPending = false;
            onShowed();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops a page still loading, so its answer does not reach the views being destroyed.
        TaskManager.getInstance().delTask(generateTaskId());
        // Cleared with the task, so the next onShowed or load is not blocked by a load that no
        // longer runs.
        mIsLoadingMore = false;
        super.onDestroyView();
    }

    /**
     * Two columns when multi-row is on, one otherwise; the spacing and the picture size follow.
     */
    private void applyRowMode() {
        // On a 1080-pixel-wide screen, two columns give 540 by 540 pictures and one column gives
        // 1080 by 1080.
        int span = enableMultiRow ? 2 : 1;
        ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(span);
        // The old spacing is removed first; without this, each switch would stack another
        // decoration.
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        // Spacing of 4dp between the columns, converted to pixels for this screen.
        itemDecoration = new GridItemDecoration(span, Util.dip2px(getContext(), 4), true);
        recyclerView.addItemDecoration(itemDecoration);
        int width = getResources().getDisplayMetrics().widthPixels / span;
        imageSize = new ImageSize(width, width);
    }

    /**
     * HomeActivity's top panel takes the drag only on pages that allow it and while the list is
     * at its top.
     */
    private void updateIntercept() {
        if (dragTopLayout != null && recyclerView != null) {
            // Both conditions must hold: the page allows interception and the list is at its top.
            dragTopLayout.getRefreshableView().setShouldIntercept(shouldIntercept() && isCanPull());
        }
    }

    /**
     * Asks for the page of rows from offset start; 0 reloads the list, replacing a load still
     * running.
     */
    protected void loadData(final int start) {
        int taskId = generateTaskId();
        // Only a reload cancels the task running under this id. A load-more leaves it in place.
        if (start == 0) {
            TaskManager.getInstance().delTask(taskId);
        }
        // Marked busy before the task is queued, so onShowed does not start a second load
        // meanwhile.
        mIsLoadingMore = true;
        HttpJsonTask task = new HttpJsonTask(taskId, generateReqUrl(start));
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int id, int httpCode, JSONObject json) {
                // Cleared and the refresh indicator stopped on every answer, whatever it holds.
                mIsLoadingMore = false;
                if (dragTopLayout != null) {
                    dragTopLayout.onRefreshComplete();
                }
                Response response = new Response(json);
                try {
                    if (!response.isSuccess()) {
                        // A non-success code goes to the catch below, like a parse failure, so its
                        // code appears in the message.
                        throw new IllegalStateException("code " + response.code);
                    }
                    List<T> list = dealData(start, response);
                    // Rows are cleared only when the first page's answer arrives, so the old list
                    // stays on screen during a reload.
                    if (start == 0) {
                        mSimpleDataAdapter.getDatas().clear();
                    }
                    mSimpleDataAdapter.addAllAndNotify(list);
                    // A page that added nothing ends the paging too.
                    setAutoLoadMoreEnable(hasMore() && !list.isEmpty());
                    // The view shown follows the whole list, not this page: an empty later page
                    // still shows the list.
                    if (mSimpleDataAdapter.getDataCount() == 0) {
                        mSimpleRecyclerViewController.showEmpty();
                    } else {
                        mSimpleRecyclerViewController.showList();
                    }
                } catch (Exception e) {
                    // The response code in the messages comes from the answer; for a parse failure
                    // it is the code of a successful answer.
                    LogUtil.e(TAG, e);
                    // A failed first page shows the error view; with rows listed only a tip shows.
                    if (mSimpleDataAdapter.getDataCount() == 0) {
                        mSimpleRecyclerViewController.setErrorText(getString(R.string.load_data_error) + "(" + response.code + ")");
                        mSimpleRecyclerViewController.showError();
                    } else {
                        TipHelper.showShort(getString(R.string.load_more_singerlist_error, response.code));
                    }
                }
                // Run after every outcome, since the list's length, and so whether it sits at its
                // top, may have changed.
                updateIntercept();
            }
        });
        // When the task cannot be queued, the flag is cleared so later loads are not blocked.
        if (!TaskManager.getInstance().addTask(task)) {
            mIsLoadingMore = false;
        }
    }

    @Override
    protected void onLoadMore(View loadMoreView) {
        // The offset is the number of rows held: with 16 listed, the next page starts at 16.
        loadData(mSimpleDataAdapter.getDataCount());
    }

    /**
     * The list type's singers, PAGE_SIZE from offset start; the follow list sends the user's token.
     */
    protected String generateReqUrl(int start) {
        // The parameters are built as a bare query, then the whole query is base64-encoded and
        // appended to URL_API.BASE.
        String url = HttpUtil.addParam("", "cmd", URL_API.PLoadMoreData);
        url = HttpUtil.addParam(url, "type", listType.getName());
        url = HttpUtil.addParam(url, "start", String.valueOf(start));
        url = HttpUtil.addParam(url, "len", String.valueOf(PAGE_SIZE));
        if (isFollowList()) {
            // Only the follow list sends the user's token.
            url = ClientApi.addUrlTokenTail(url);
        }
        return URL_API.BASE + HttpUtil.base64Encode(url);
    }

    /**
     * One task id per list type, so the tabs load side by side.
     */
    protected int generateTaskId() {
        // The id is 4025 plus the type's ordinal, so ordinal 2 gives 4027. Each tab's reload
        // cancels only its own task.
        return 4025 + listType.ordinal();
    }

    /**
     * The rows of the page read from offset start.
     */
    protected abstract List<T> dealData(int start, Response response) throws Exception;

    /**
     * Whether the page just read says more rows follow.
     */
    protected abstract boolean hasMore();

    /**
     * Called with the clicked row's adapter position.
     */
    protected abstract void onItemClick(View view, int position);

    public boolean isFollowList() {
        return listType == HomeActivity.LIST_TYPE.FOLLOW;
    }

    public boolean isEnableMultiRow() {
        return Configure.ins().isHomeListMultiRow();
    }

    /**
     * Whether HomeActivity's top panel may take the drag when the list is at its top.
     */
    protected boolean shouldIntercept() {
        // Subclasses override this to return false on pages whose drag the panel must never take.
        return true;
    }

    @Override
    public void onShowed() {
        // Before the adapter exists, the call is only remembered; onViewCreated replays it.
        if (mSimpleDataAdapter == null) {
            mShowPending = true;
            return;
        }
        updateIntercept();
        // Loads only a list never filled and not already loading, so returning to a tab keeps its
        // rows.
        if (mSimpleDataAdapter.getDataCount() == 0 && !mIsLoadingMore) {
            refresh();
        }
    }

    @Override
    public void refresh() {
        if (mSimpleDataAdapter == null) {
            return;
        }
        if (mSimpleDataAdapter.getDataCount() == 0) {
            // The loading view shows only for an empty list; with rows listed, the old rows stay
            // visible while reloading.
            mSimpleRecyclerViewController.showLoading();
        }
        loadData(0);
    }

    @Override
    public void enableMultiRow(boolean isMulti) {
        enableMultiRow = isMulti;
        if (recyclerView != null) {
            // The grid is rebuilt for the new column count and every row rebound, so the pictures
            // use the new imageSize.
            applyRowMode();
            mSimpleDataAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void backToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
            // After the jump, the list is at its top, so the panel may take the drag again.
            updateIntercept();
        }
    }

    @Override
    public boolean isCanPull() {
        // canScrollVertically(-1) is false when the list cannot scroll further up, meaning it is
        // at its top.
        return recyclerView != null && !recyclerView.canScrollVertically(-1);
    }
}
