/*
 * Single-method callback interface for a load-more event.
 */
package rc.letshow.ui.component.irecyclerview;

/**
 *
 * 加载更多
 * <p>
 *
 **/
public interface OnLoadMoreListener {

    void onLoadMore();
}
