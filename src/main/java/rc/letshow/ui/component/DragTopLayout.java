/*
 * The DragTopLayout: the layout of the home and
 * user pages whose top view (banner, profile header) is dragged away and back by the content
 * below it.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Its first child is the top view, its second the content, laid out below the top view. Dragging
 * the content (or the top view) up slides both up until the top view is gone (COLLAPSED);
 * dragging down brings it back (EXPANDED). A release settles on the nearer state, or on the one
 * flung towards.
 * <p>
 * The content's scrolling list says with {@link #setShouldIntercept} whether the layout may take
 * a drag (true while the list is at its top). With a {@link PanelListener} set, the expanded
 * content can be pulled further down; released far enough, it springs back and the listener's
 * onRefresh is called.
 */
public class DragTopLayout extends FrameLayout {

    public enum PanelState {
        COLLAPSED, EXPANDED, SLIDING
    }

    public interface PanelListener {
        void onPanelStateChanged(PanelState state);

        /**
         * ratio: how much of the top view shows, 0 collapsed, 1 expanded, above 1 pulled further.
         */
        void onSliding(float ratio);

        void onRefresh();
    }

    /**
     * Drags only the content; the top view itself is never captured.
     */
    private final ViewDragHelper mDragHelper;
    /** Moves a settling content on, frame by frame, until it comes to rest. */
    private final Runnable mSettle = new Runnable() {
        @Override
        public void run() {
            // continueSettling is true while the view is still moving; the runnable reposts itself
            // each animation frame, and onViewDragStateChanged sets the final state once movement
            // stops.
            if (mDragHelper.continueSettling(true)) {
                ViewCompat.postOnAnimation(DragTopLayout.this, this);
            }
        }
    };
    /**
     * 64 dp: how far below the expanded position a release must be to trigger a refresh. The drag
     * range reaches twice this.
     */
    private final int mRefreshDistance;
    private final int mMinFlingVelocity;
    private View mTopView;
    private View mContentView;
    private int mTopHeight;
    /**
     * Current top of the content. onViewPositionChanged updates it during a drag or settle,
     * onLayout resets it from mState while the helper is idle, and layoutTopView places the top
     * view from it.
     */
    private int mContentTop;
    private PanelState mState = PanelState.EXPANDED;
    private boolean mShouldIntercept = true;
    private PanelListener mListener;

    public DragTopLayout(Context context) {
        this(context, null);
    }

    public DragTopLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragTopLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        mRefreshDistance = (int) (64 * getResources().getDisplayMetrics().density);
        mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setPanelListener(PanelListener listener) {
        mListener = listener;
    }

    /**
     * Whether a drag may move the panel; the content's list passes whether it is at its top.
     */
    public void setShouldIntercept(boolean shouldIntercept) {
        mShouldIntercept = shouldIntercept;
    }

    public PanelState getState() {
        return mState;
    }

    public void openTopView(boolean anim) {
        moveTo(PanelState.EXPANDED, anim);
    }

    public void closeTopView(boolean anim) {
        moveTo(PanelState.COLLAPSED, anim);
    }

    private void moveTo(PanelState state, boolean anim) {
        // EXPANDED puts the content's top at the top view's height; COLLAPSED puts it at 0.
        int target = state == PanelState.EXPANDED ? mTopHeight : 0;
        if (mContentView != null && anim && ViewCompat.isLaidOut(this)
                && mDragHelper.smoothSlideViewTo(mContentView, mContentView.getLeft(), target)) {
            // The state follows once the helper comes to rest.
            ViewCompat.postOnAnimation(this, mSettle);
            return;
        }
        // Without animation, or when the slide cannot start, any drag is stopped and the state is
        // set at once. requestLayout then lets onLayout place the content from the new state.
        mDragHelper.abort();
        setState(state);
        requestLayout();
    }

    private void setState(PanelState state) {
        if (mState != state) {
            mState = state;
            if (mListener != null) {
                mListener.onPanelStateChanged(state);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() < 2) {
            return;
        }
        mTopView = getChildAt(0);
        mContentView = getChildAt(1);
        // Read again on every layout, so a top view that changes size moves the expanded position
        // with it.
        mTopHeight = mTopView.getMeasuredHeight();
        // While a drag or settle runs, the content keeps the position the helper gave it;
        // otherwise a layout pass mid-drag would snap it back to the state's position.
        if (mDragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            mContentTop = mState == PanelState.COLLAPSED ? 0 : mTopHeight;
        }
        // FrameLayout has placed the content at the top; this moves it down to mContentTop.
        mContentView.layout(mContentView.getLeft(), mContentTop, mContentView.getRight(),
                mContentTop + mContentView.getMeasuredHeight());
        layoutTopView();
    }

    /**
     * The top view rides on the content; when the content is pulled below it, it stays at the top.
     */
    private void layoutTopView() {
        // The top view sits at mContentTop minus its own height. With a 200 px top view and the
        // content at 150 it sits at -50, partly out of sight; with the content pulled to 260 it
        // stays at 0.
        int top = Math.min(mContentTop - mTopHeight, 0);
        mTopView.layout(mTopView.getLeft(), top, mTopView.getRight(), top + mTopHeight);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While the list below reports it is not at its top, no touch is taken and the list
        // scrolls instead.
        return mShouldIntercept && mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mContentView == null) {
            return super.onTouchEvent(event);
        }
        mDragHelper.processTouchEvent(event);
        // Returns true so the rest of the gesture keeps arriving here while the helper drags.
        return true;
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            if (child == mTopView) {
                // A drag on the top view moves the content, which carries the top view along.
                mDragHelper.captureChildView(mContentView, pointerId);
                return false;
            }
            return child == mContentView;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A range above 0 lets the helper take vertical drags. With a listener set, the range
            // reaches two refresh distances past the expanded point.
            return mTopHeight + (mListener != null ? mRefreshDistance * 2 : 0);
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            int max = mTopHeight + (mListener != null ? mRefreshDistance * 2 : 0);
            // Keeps the top between 0 (collapsed) and that limit: at density 3, a 200 px top view
            // with a listener allows up to 200 + 384 = 584.
            return Math.max(0, Math.min(top, max));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mContentTop = top;
            layoutTopView();
            invalidate();
            if (mListener != null && mTopHeight > 0) {
                // The ratio is the content's top over the top view's height: content at 100 with a
                // 200 px top view gives 0.5, and content pulled to 300 gives 1.5.
                mListener.onSliding(top / (float) mTopHeight);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int target;
            // A refresh needs the content at least one refresh distance below expanded: 392 or
            // more for a 200 px top view at density 3.
            boolean refresh = mListener != null && mContentTop >= mTopHeight + mRefreshDistance;
            // A release at or past expanded always returns to expanded. Otherwise a fling picks
            // its direction, with downward meaning expand. Otherwise the nearer end wins, so
            // content at 120 of 200 expands and at 90 collapses.
            if (refresh || mContentTop >= mTopHeight) {
                target = mTopHeight;
            } else if (Math.abs(yvel) >= mMinFlingVelocity) {
                target = yvel > 0 ? mTopHeight : 0;
            } else {
                target = mContentTop > mTopHeight / 2 ? mTopHeight : 0;
            }
            if (mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), target)) {
                ViewCompat.postOnAnimation(DragTopLayout.this, mSettle);
            }
            if (refresh) {
                // onRefresh is called as the spring-back starts, not after it ends.
                mListener.onRefresh();
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                // A rest at 0 counts as collapsed; any other resting top, including a settle cut
                // short, counts as expanded.
                setState(mContentTop <= 0 ? PanelState.COLLAPSED : PanelState.EXPANDED);
            } else {
                setState(PanelState.SLIDING);
            }
        }
    }
}
