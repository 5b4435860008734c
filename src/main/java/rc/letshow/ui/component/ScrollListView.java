/*
 * List view with an elastic header and footer that grow as the user drags past either end of the
 * list and collapse on release. Both views are inflated once and attached in setAdapter.
 * onTouchEvent follows the raw finger Y, turns each move into a height change divided by
 * OFFSET_RADIO, and still passes every event on to ListView, so normal scrolling continues.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import rc.letshow.ui.R;

/**
 * 支持上拉下拉功能的 {@link ListView}
 */
public class ScrollListView extends ListView {

    /**
     * Raw screen Y of the previous event. -1 marks it stale; it is set by any action other than
     * down, up or move, and the next event reseeds it.
     */
    private float mLastY;

    private View mHeaderView;
    private View mFooterView;
    private int mTotalItemCount;
    /**
     * Drag divisor: a 36 px finger move changes the header or footer height by 20 px.
     */
    private static final float OFFSET_RADIO = 1.8F;

    public ScrollListView(final Context context) {
        super(context);
        init(context);
    }

    public ScrollListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollListView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mHeaderView = LayoutInflater.from(context).inflate(R.layout.listview_header, this, false);
        mFooterView = LayoutInflater.from(context).inflate(R.layout.listview_footer, this, false);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        // Both are added before super.setAdapter so the list carries them around the adapter's
        // items.
        addHeaderView(mHeaderView);
        addFooterView(mFooterView);
        super.setAdapter(adapter);
        // The count is taken here and taken again on each move, so the footer check sees later
        // changes to the adapter.
        mTotalItemCount = adapter.getCount();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (mLastY == -1f)
            mLastY = ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                resetHeaderView();
                resetFooterView();
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Data item count without header and footer. With one header and one footer, the
                // header is position 0, items are 1 to n and the footer is n + 1, so the check
                // below matches when the last item or the footer is visible. For example, 10 items
                // give a count of 12 and a total of 10.
                mTotalItemCount = getCount() - getHeaderViewsCount() - getFooterViewsCount();
                // The header grows on a downward drag at the top, and once open it also follows an
                // upward drag so it can shrink back.
                if (getFirstVisiblePosition() == 0 && (mHeaderView.getMeasuredHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if ((getLastVisiblePosition() == mTotalItemCount || getLastVisiblePosition() == mTotalItemCount + 1) && (mFooterView.getMeasuredHeight() > 0 || deltaY < 0)) {
                    // Negated because an upward drag gives a negative delta but should grow the
                    // footer.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                mLastY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 按拖动距离拉高 HeaderView
     */
    private void updateHeaderHeight(final float delta) {
        final ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        // New height is the current laid-out height plus the step. The result is clamped at 0.
        lp.height = Math.max(0, (int) delta + mHeaderView.getHeight());
        mHeaderView.setLayoutParams(lp);
    }

    /**
     * 按拖动距离拉高 FooterView
     */
    private void updateFooterHeight(final float delta) {
        final ViewGroup.LayoutParams lp = mFooterView.getLayoutParams();
        // As with the header, the new height starts from the laid-out height and never goes below
        // 0.
        lp.height = Math.max(0, mFooterView.getHeight() + (int) delta);
        mFooterView.setLayoutParams(lp);
    }

    /**
     * 重置 HeaderView
     */
    private void resetHeaderView() {
        final ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        // Height 0 collapses the view. Both views are reset on every ACTION_UP.
        lp.height = 0;
        mHeaderView.setLayoutParams(lp);
    }

    /**
     * 重置 FooterView
     */
    private void resetFooterView() {
        final ViewGroup.LayoutParams lp = mFooterView.getLayoutParams();
        lp.height = 0;
        mFooterView.setLayoutParams(lp);
    }
}
