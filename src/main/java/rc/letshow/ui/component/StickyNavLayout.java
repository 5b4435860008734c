/*
 * The StickyNavLayout: a header, a navigation
 * bar that sticks at the top once the header has scrolled away, and scrolling content below it
 * (PullToRefreshStickyNavLayout asks it whether a pull may start).
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical layout of three children: header, navigation bar and content. The content is made as
 * tall as the layout less the bar, and the layout scrolls the header away (up to its height)
 * before the content scrolls: a drag up is taken while the header shows, a drag down while the
 * content is at its top and the header is (partly) hidden.
 */
public class StickyNavLayout extends LinearLayout {
    private final int mTouchSlop;
    private float mLastY;
    private boolean mDragging;

    public StickyNavLayout(Context context) {
        this(context, null);
    }

    public StickyNavLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickyNavLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private int headerHeight() {
        // With fewer than three children the header height counts as 0, so the layout never
        // scrolls.
        return getChildCount() < 3 ? 0 : getChildAt(0).getMeasuredHeight();
    }

    /**
     * Whether a pull down may start: the header fully shown and the content at its top.
     */
    public boolean canPullDown() {
        // Direction -1 asks whether the content can still scroll up, that is, whether it is not
        // yet at its top.
        return getScrollY() <= 0 && (getChildCount() < 3 || !canScroll(getChildAt(2), -1));
    }

    /**
     * Whether a pull up may start: the header scrolled away and the content at its end.
     */
    public boolean canPullUp() {
        return getScrollY() >= headerHeight() && (getChildCount() < 3 || !canScroll(getChildAt(2), 1));
    }

    /**
     * Whether v, or a descendant of it in view, can scroll further in direction (negative: up).
     */
    private static boolean canScroll(View v, int direction) {
        if (v.getVisibility() != VISIBLE) {
            return false;
        }
        if (v.canScrollVertically(direction)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                // Only children in view count, e.g. the current page of a ViewPager.
                if (c.getRight() > g.getScrollX() && c.getLeft() < g.getScrollX() + g.getWidth()
                        && canScroll(c, direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // LinearLayout first measures all three children as usual; then the content is measured
        // again at its own height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() < 3) {
            return;
        }
        View content = getChildAt(2);
        // A 1000 px layout with a 100 px bar gives 900 px of content. With a 300 px header the
        // children stack to 1300 px, so scrolling by the full 300 leaves exactly the bar and the
        // content on screen.
        int height = getMeasuredHeight() - getChildAt(1).getMeasuredHeight();
        int widthSpec = getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(),
                content.getLayoutParams().width);
        content.measure(widthSpec, MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // mLastY stays at the down point until a drag starts, so dy is measured from where
                // the finger went down.
                mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mLastY;
                if (Math.abs(dy) > mTouchSlop && wantsDrag(dy)) {
                    mDragging = true;
                    // Resetting mLastY when the drag is taken keeps onTouchEvent's first move from
                    // jumping by the slop.
                    mLastY = ev.getY();
                }
                break;
        }
        // Once this returns true, the rest of the gesture goes to onTouchEvent instead of the
        // children.
        return mDragging;
    }

    private boolean wantsDrag(float dy) {
        int scrollY = getScrollY();
        // A drag up is taken until the header is fully hidden. A drag down is taken only while
        // part of the header is hidden and the content can scroll up no further, so the content
        // returns to its top first.
        if (dy < 0) {
            return scrollY < headerHeight();
        }
        return scrollY > 0 && (getChildCount() < 3 || !canScroll(getChildAt(2), -1));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                // Claiming the down lets the layout receive the gesture when no child took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mLastY;
                mLastY = event.getY();
                // A finger moving down (positive dy) lowers the scroll, and the result is clamped
                // between 0 and the header height. With a 300 px header, scroll 250 and dy -80,
                // the result is 300, not 330.
                scrollTo(0, Math.max(0, Math.min(headerHeight(), (int) (getScrollY() - dy))));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
