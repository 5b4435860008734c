/*
 * Adapts PullToRefreshBase to a plain LinearLayout and pulls vertically. It hands the decision on
 * whether a pull may begin at either end to a StickyNavLayout, which it finds by id once inflation
 * ends. Both readiness checks read that field, which stays null until onFinishInflate has run.
 */
package rc.letshow.ui.component.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import rc.letshow.ui.R;
import rc.letshow.ui.component.StickyNavLayout;

public class PullToRefreshStickyNavLayout extends PullToRefreshBase<LinearLayout> {
    private static final String TAG = "PullToRefreshStickyNavLayout";
    private StickyNavLayout mStickyNavLayout;

    public PullToRefreshStickyNavLayout(Context context) {
        super(context);
    }

    public PullToRefreshStickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshStickyNavLayout(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshStickyNavLayout(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // refreshableView即createRefreshableView中创建的view；
        mStickyNavLayout = (StickyNavLayout) findViewById(R.id.id_stickynavlayout);
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected LinearLayout createRefreshableView(Context context, AttributeSet attrs) {
        return new LinearLayout(context, attrs);
    }

    @Override
    protected boolean isReadyForPullEnd() {
        // A pull from the end is allowed only when the sticky layout reports that it can pull up.
        return mStickyNavLayout.canPullUp();
    }

    @Override
    protected boolean isReadyForPullStart() {
        // A pull from the start is allowed only when the sticky layout reports that it can pull
        // down.
        return mStickyNavLayout.canPullDown();
    }
}
