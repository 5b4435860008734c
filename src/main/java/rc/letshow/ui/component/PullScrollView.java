/*
 * Pull-to-refresh container around a scrolling content view. A header is laid out just above the
 * visible area and a footer just below the content, and pulling past either end scrolls this
 * layout itself: negative scroll reveals the header and positive scroll reveals the footer.
 * Touches are intercepted once the inner ScrollView sits at an end and the finger has moved past
 * the touch slop in the pull direction. onTouchEvent then follows the pull, reports its height to
 * the listener, and on release either springs back or parks at the header or footer height and
 * starts a refresh. The refreshing flags stay set until the owner calls a stop method.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;

public class PullScrollView extends RelativeLayout {

    public static final String TAG = "PullScrollView";

    private ViewGroup _topView;
    private int _topHeight;

    private ViewGroup _bottomView;
    private int _bottomHeight;

    /**
     * Index 1 of the children. isTopPosition and isBottomPosition read its scroll offset and its
     * own first child, so that child must exist.
     */
    private ScrollView _contentView; // NOTE: child view must be ScrollView

    private int _touchSlop;

    /**
     * Last finger Y in view coordinates. It is updated on every move, so each move scrolls by the
     * step since the previous event, not since the press.
     */
    private int _touchPosY;
    /**
     * Pull direction of the current gesture. It is set on the first qualifying move and cleared to
     * STATE_NONE on ACTION_UP.
     */
    private int _pullState = STATE_NONE;
    /**
     * Set only when a listener is present and a top refresh starts. While it is set, further pulls
     * fire neither the trigger nor the refresh callback.
     */
    private boolean _topIsRefreshing;
    private boolean _bottomIsRefreshing;

    public final static int STATE_NONE = 0;
    public final static int STATE_TOP_TRIGER = 1;
    public final static int STATE_BOTTOM_TRIGER = 2;

    /**
     * Pixels the footer was showing when stopBottomRefresh ran. The next onLayout scrolls the
     * content by this much if more content lies below, then clears it.
     */
    private int _requestFitViewHeight = 0;

    private onRefreshListener onRefreshListener;

    /**
     * Looked up by id anywhere in the hierarchy. While it reports a drag, this view neither
     * intercepts nor handles touches.
     */
    private AdViewFlipper mFlipper;

    /**
     * Callbacks driven by the touch handling. The trigger methods fire on each pull move with the
     * revealed height in pixels. The refresh methods fire on a release past the full header or
     * footer height when not already refreshing. The stopped methods fire from the stop methods.
     */
    public interface onRefreshListener {
        void onTrigerRefreshTop(View headerView, int pullHeight);

        void onTrigerRefreshBottom(View footerView, int pullHeight);

        void onRefreshTop(View headerView);

        void onRefreshTopStopped(View headerView);

        void onRefreshBottom(View footerView);

        void onRefreshBottomStopped(View footerView);
    }

    public PullScrollView(Context context) {
        super(context);
        init(context);
    }

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        _touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children are taken by position: 0 header, 1 ScrollView, 2 footer. getChildAt returns
        // null past the last child, so header or footer may be null; onLayout checks both but uses
        // the content view unconditionally.
        if (getChildCount() > 3) {
            throw new RuntimeException("just support no more than 3 child view");
        }

        _topView = (ViewGroup) getChildAt(0);
        _contentView = (ScrollView) getChildAt(1);
        _bottomView = (ViewGroup) getChildAt(2);

        mFlipper = (AdViewFlipper) findViewById(R.id.ad_banner_flipper);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (mFlipper != null) {
            if (mFlipper.isBeingDragged()) {
                return false;
            }
        }

        int action = e.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                _touchPosY = (int) e.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // A positive value means the finger moved down since ACTION_DOWN. With a slop of
                // 16, a 20 px downward move at the top intercepts and a 10 px move does not.
                int offsetY = (int) e.getY() - _touchPosY;
                if (isTopPosition() && offsetY > _touchSlop) {
                    // NOTE: reach here means _contentView cannot receive touch event, so send the event to self
                    e.setAction(MotionEvent.ACTION_DOWN);
                    return true;
                }

                if (isBottomPosition() && -offsetY > _touchSlop) {
                    // NOTE: reach here means _contentView cannot receive touch event, so send the event to self
                    e.setAction(MotionEvent.ACTION_DOWN);
                    return true;
                }

                break;
            }
        }

        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mFlipper != null) {
            if (mFlipper.isBeingDragged()) {
                return false;
            }
        }

        int action = e.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                _touchPosY = (int) e.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The sign is flipped so a downward finger step gives a negative value, matching
                // the negative scroll that reveals the header. The 0.8 factor damps the pull: a 10
                // px downward step gives offsetY -10 and moveY -8.
                int offsetY = -(int) (e.getY() - _touchPosY);
                int moveY = (int) (offsetY * 0.8) ;
                if (_pullState == STATE_TOP_TRIGER ) {
                    // Stops at zero when a reverse drag would carry the header past closed. At
                    // scrollY -50, an upward step of 70 px gives moveY 56 and a sum of 6, so the
                    // view snaps to 0 instead of scrolling into footer territory.
                    if (getScrollY() + moveY > 0) {
                        scrollTo(0, 0);
                    } else {
                        scrollBy(0, moveY);
                        if (!_topIsRefreshing) {
                            onTrigerRefreshTop();
                        }
                    }
                } else if (_pullState == STATE_BOTTOM_TRIGER) {
                    if (getScrollY() + moveY < 0) {
                        scrollTo(0, 0);
                    } else {
                        scrollBy(0, moveY);
                        if (!_bottomIsRefreshing) {
                            onTrigerRefreshBottom();
                        }
                    }
                } else {
                    // start to pull
                    if (isTopPosition() && offsetY < 0) {
                        // The first move after interception only picks the direction and does not
                        // scroll; scrolling starts with the next move.
                        _pullState = STATE_TOP_TRIGER;
                    } else if (isBottomPosition() && offsetY > 0) {
                        _pullState = STATE_BOTTOM_TRIGER;
                    }
                }

                // Re-anchors so the next move is measured from this point.
                _touchPosY = (int) e.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                int _contentScrollY = getScrollY();

                if (_pullState == STATE_TOP_TRIGER ) {
                    // A release short of the full header height springs back to 0. Past it, the
                    // view scrolls so exactly the header shows and a refresh starts: scrollY -130
                    // with a 100 px header scrolls by 30 to -100. An exact match leaves the scroll
                    // unchanged and starts nothing.
                    if (-_contentScrollY < _topHeight) {
                        scrollBy(0, -_contentScrollY);
                    } else if (-_contentScrollY > _topHeight) {
                        scrollBy(0, -_contentScrollY - _topHeight);

                        if (!_topIsRefreshing) {
                            onRefreshTop();
                        }
                    }
                } else if (_pullState == STATE_BOTTOM_TRIGER) {
                    // Mirror of the header case. Below the footer height the view springs back;
                    // above it, the view rests at scrollY equal to the footer height.
                    if (_contentScrollY < _bottomHeight) {
                        scrollBy(0, -_contentScrollY);
                    } else if (_contentScrollY > _bottomHeight) {
                        scrollBy(0, _bottomHeight - _contentScrollY);

                        if (!_bottomIsRefreshing) {
                            onRefreshBottom();
                        }
                    }
                }

                _pullState = STATE_NONE;
                break;
            }
        }

        // Consumes every event so the gesture stays with this view, except while the flipper is
        // being dragged.
        return true;
    }

    private boolean isTopPosition() {
        return _contentView.getScrollY() <= 0;
    }

    private boolean isBottomPosition() {
        int scrollY = _contentView.getScrollY();
        // At the end when the visible bottom reaches the child's measured height, e.g. scrollY 600
        // plus height 800 against a child of 1400.
        return scrollY + _contentView.getHeight() >= _contentView.getChildAt(0).getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed by hand here instead of by RelativeLayout rules, using their
        // measured sizes. The header sits in negative space above y 0 and only shows when this
        // view scrolls below 0.
        if (_topView != null) {
            _topHeight = getTopViewHeight();
            _topView.layout(0, -_topHeight, r - l, 0);
        }
        _contentView.layout(0, 0, r - l, b - t);
        if (_bottomView != null) {
            _bottomHeight = getBottomViewHeight();
            _bottomView.layout(0, _contentView.getBottom(), r - l, _contentView.getBottom() + _bottomHeight);
        }

        // Runs after stopBottomRefresh. If the content has more below, it is scrolled by the
        // height the footer had shown, so reading continues where the footer was. The value is
        // cleared either way, so it applies to one layout only.
        if (_requestFitViewHeight > 0) {
            if (_contentView.getHeight() + _contentView.getScrollY()
                    < _contentView.getChildAt(0).getMeasuredHeight())
            {
                _contentView.scrollBy(0, _requestFitViewHeight);
            }

            _requestFitViewHeight = 0;
        }

    }

    /**
     * 获取头部View高度
     */
    protected int getTopViewHeight() {
        return _topView.getMeasuredHeight();
    }

    /**
     * 获取底部View高度
     */
    protected int getBottomViewHeight() {
        return _bottomView.getMeasuredHeight();
    }

    /**
     * 停止刷新
     */
    public void stopRefresh() {
        // Scrolls back to rest, then fires the stopped callback for each side still flagged.
        int scrollY = getScrollY();
        if (scrollY != 0) {
            scrollBy(0, -scrollY);
        }

        if (_topIsRefreshing) {
            onRefreshTopStopped();
        }
        if (_bottomIsRefreshing) {
            onRefreshBottomStopped();
        }
    }

    public void stopTopRefresh() {
        int scrollY = getScrollY();
        // Only closes an open header; a footer shown by positive scroll is left as it is.
        if (scrollY < 0) {
            scrollBy(0, -scrollY);
        }
        if (_topIsRefreshing) {
            onRefreshTopStopped();
        }
    }

    public void stopBottomRefresh() {
        int scrollY = getScrollY();
        // Acts only while the footer is showing, that is, while scroll is positive.
        if (scrollY > 0) {
            // 请求在下次布局时填充, 并滚回原位
            _requestFitViewHeight = scrollY;
            scrollBy(0, -scrollY);
        }
        if (_bottomIsRefreshing) {
            onRefreshBottomStopped();
        }
    }

    public void setOnRefreshListener(onRefreshListener listener) {
        onRefreshListener = listener;
    }

    protected void onTrigerRefreshTop() {
        if (onRefreshListener != null) {
            // Negated so the listener gets a positive header height.
            int h = -getScrollY();
            onRefreshListener.onTrigerRefreshTop(_topView, h);
        }
    }

    protected void onTrigerRefreshBottom() {
        if (onRefreshListener != null) {
            int h = getScrollY();
            onRefreshListener.onTrigerRefreshBottom(_bottomView, h);
        }
    }

    protected void onRefreshTop() {
        LogUtil.d(TAG, "onRefreshTop");

        if (onRefreshListener != null) {
            // The flag is set only when a listener is present, so without one a release past the
            // header leaves nothing for a stop call to clear.
            _topIsRefreshing = true;
            onRefreshListener.onRefreshTop(_topView);
        }
    }

    protected void onRefreshTopStopped() {
        LogUtil.d(TAG, "onRefreshTopStopped");

        // Cleared even when no listener is set.
        _topIsRefreshing = false;
        if (onRefreshListener != null) {
            onRefreshListener.onRefreshTopStopped(_topView);
        }
    }

    protected void onRefreshBottom() {
        LogUtil.d(TAG, "onRefreshBottom");

        if (onRefreshListener != null) {
            _bottomIsRefreshing = true;
            onRefreshListener.onRefreshBottom(_bottomView);
        }
    }

    protected void onRefreshBottomStopped() {
        LogUtil.d(TAG, "onRefreshBottomStopped");

        _bottomIsRefreshing = false;
        if (onRefreshListener != null) {
            onRefreshListener.onRefreshBottomStopped(_bottomView);
        }
    }
}
