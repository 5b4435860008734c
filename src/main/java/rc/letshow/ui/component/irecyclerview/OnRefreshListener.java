/*
 * Single-method callback interface for a refresh event.
 */
package rc.letshow.ui.component.irecyclerview;

/**
 *
 * 刷新
 * <p>
 *
 **/
public interface OnRefreshListener {

    void onRefresh();
}
