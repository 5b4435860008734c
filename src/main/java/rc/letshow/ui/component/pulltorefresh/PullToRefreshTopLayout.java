/*
 * The PullToRefreshTopLayout: the
 * home page's pull-to-refresh around its DragTopLayout.
 */
package rc.letshow.ui.component.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

import rc.letshow.ui.component.DragTopLayout;

/**
 * Pull-to-refresh around a DragTopLayout (its XML children become the DragTopLayout's top view
 * and content). A pull from the top starts only when the top view is fully shown, or the panel's
 * state is being ignored, and the ICanPull (the current page) allows it.
 */
public class PullToRefreshTopLayout extends PullToRefreshBase<DragTopLayout> {

    public interface ICanPull {
        boolean isCanPullStart();
    }

    /**
     * When null, only the top view's state decides whether a pull can start.
     */
    private ICanPull canPull;
    private boolean ignorePanelState;

    public PullToRefreshTopLayout(Context context) {
        super(context);
    }

    public PullToRefreshTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanPull(ICanPull canPull) {
        this.canPull = canPull;
    }

    /**
     * true lets a pull start whatever the top view's state (e.g. while it is kept closed).
     */
    public void ignorePanelState(boolean ignore) {
        this.ignorePanelState = ignore;
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected DragTopLayout createRefreshableView(Context context, AttributeSet attrs) {
        // The attrs go to the DragTopLayout, which then takes the children declared in XML.
        return new DragTopLayout(context, attrs);
    }

    @Override
    protected boolean isReadyForPullStart() {
        // Both conditions must hold. With ignorePanelState false and the top view half collapsed,
        // no pull starts even if canPull allows it.
        return (ignorePanelState || isTopViewShown()) && (canPull == null || canPull.isCanPullStart());
    }

    /**
     * Whether the content (second child) sits below the whole top view (first child), as when
     * EXPANDED; read from the layout, since the panel reports SLIDING as soon as it catches a
     * touch, before anything moves.
     */
    private boolean isTopViewShown() {
        DragTopLayout layout = getRefreshableView();
        // With fewer than two children there is no content to measure, so the panel's reported
        // state is used instead.
        if (layout.getChildCount() < 2) {
            return layout.getState() == DragTopLayout.PanelState.EXPANDED;
        }
        // With a 300px top view, a content top of 300 counts as shown. A content top of 250 during
        // a drag does not.
        return layout.getChildAt(1).getTop() >= layout.getChildAt(0).getHeight();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        // This layout never pulls from the bottom.
        return false;
    }
}
