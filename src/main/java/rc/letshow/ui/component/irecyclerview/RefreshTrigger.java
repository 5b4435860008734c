/*
 * Six callbacks through which a refresh header follows a pull: start, move, refresh, release,
 * complete and reset.
 */
package rc.letshow.ui.component.irecyclerview;

/**
 *
 * 刷新回调
 * <p>
 *
 **/
public interface RefreshTrigger {

    void onStart(boolean isAutoRefresh, int headerHeight, int offset);

    void onMove(boolean isComplete, boolean isAutoRefresh, int offset);

    void onRefresh();

    void onRelease();

    void onComplete();

    void onReset();
}
