/*
 * The SmartTabLayout: the tab strip
 * of the home, IM and tabbed pages.
 */
package rc.letshow.ui.component.smartTabLayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import rc.letshow.ui.R;

/**
 * Tab strip bound to a ViewPager: one tab per page titled with the adapter's page title. The
 * selected tab is highlighted and underlined, the underline follows the pager while it scrolls and
 * the strip scrolls to keep the selected tab in view. A tab click is reported to the
 * OnTabClickListener before the pager moves to that page, so the listener still sees the old page
 * as current.
 */
public class SmartTabLayout extends HorizontalScrollView {

    public interface OnTabClickListener {
        void onTabClicked(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private OnTabClickListener onTabClickListener;
    /**
     * Last state reported by onPageScrollStateChanged; onPageSelected reads it to tell a
     * setCurrentItem jump (IDLE) from a drag or settle, where onPageScrolled already moves the
     * underline.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * One listener is shared by every tab: a tab's index among the strip's children is its page,
     * so the tabs must stay in adapter order as setViewPager adds them.
     */
    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = tabStrip.indexOfChild(v);
            // A view that is not a child of the strip, such as a tab removed by a later
            // setViewPager, gives -1 and the click is dropped.
            if (position < 0) {
                return;
            }
            if (onTabClickListener != null) {
                onTabClickListener.onTabClicked(position);
            }
            viewPager.setCurrentItem(position);
        }
    };

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions with no tab, as when the adapter's count changed after the tabs were
            // built, are skipped.
            if (position < tabStrip.getChildCount()) {
                // For position 2 and offset 0.25 the underline is drawn a quarter of the way from
                // tab 2 towards tab 3.
                tabStrip.moveTo(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A jump without dragging (setCurrentItem) may skip onPageScrolled steps.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.moveTo(position, 0);
                scrollToTab(position, 0);
            }
            // The highlight changes once per selected page, not while dragging, whereas the
            // underline follows every scroll step.
            selectTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    };

    public SmartTabLayout(Context context) {
        this(context, null);
    }

    public SmartTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // fillViewport stretches the strip to the view's width when the tabs are narrower, so
        // their weights can share the spare space.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.onTabClickListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // The old pager loses the listener so it no longer moves this strip.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        // Tabs are cleared even when the new pager is null, leaving an empty strip.
        tabStrip.removeAllViews();
        viewPager = pager;
        // With no adapter no listener is added, so an adapter set on the pager later shows no tabs
        // until setViewPager is called again.
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        pager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = pager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        // The first matching state set wins: selected tabs get x_font_orange, and the empty set
        // matches every other tab with x_font_black.
        ColorStateList colors = new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{getResources().getColor(R.color.x_font_orange), getResources().getColor(R.color.x_font_black)});
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTextColor(colors);
            // 12dp on each side, e.g. 36 px at density 3.0.
            int pad = (int) (12 * density);
            tab.setPadding(pad, 0, pad, 0);
            tab.setOnClickListener(tabClickListener);
            // WRAP_CONTENT with weight 1 gives each tab its own text width plus an equal share of
            // any spare width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        int current = pager.getCurrentItem();
        // Before layout the tabs have no bounds yet; the underline is still right because onDraw
        // reads the tab bounds at draw time. The strip is not scrolled here.
        tabStrip.moveTo(current, 0);
        selectTab(current);
    }

    public View getTabAt(int position) {
        return tabStrip.getChildAt(position);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // Exactly one tab ends selected, or none when position has no tab.
            tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Scrolls so the tab at position, moved by offset towards the next one, sits in the middle.
     */
    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        View next = tabStrip.getChildAt(position + 1);
        // Width and left edge are blended towards the next tab: tab left 100 width 80, next left
        // 180 width 120, offset 0.5 gives width 100 and start 140, so a 300 px view scrolls to 140
        // + (100 - 300) / 2 = 40.
        float width = tab.getWidth() + (next == null ? 0 : (next.getWidth() - tab.getWidth()) * offset);
        float start = tab.getLeft() + (next == null ? 0 : (next.getLeft() - tab.getLeft()) * offset);
        // HorizontalScrollView.scrollTo clamps the result to the scrollable range, so negative
        // values near the first tab end at 0.
        scrollTo((int) (start + (width - getWidth()) / 2), 0);
    }

    /**
     * Row of tabs that draws the underline of the selected tab.
     */
    private static final class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int thickness;
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout without a background skips onDraw; this flag is needed for the
            // underline to be drawn.
            setWillNotDraw(false);
            paint.setColor(getResources().getColor(R.color.x_font_orange));
            // 2dp but at least one pixel, e.g. density 0.75 gives 1.5, truncated to 1.
            thickness = Math.max(1, (int) (2 * getResources().getDisplayMetrics().density));
        }

        void moveTo(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(position);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft(), right = tab.getRight();
            View next = getChildAt(position + 1);
            // At offset 0, or on the last tab, the underline matches the tab's own bounds.
            if (next != null && offset > 0) {
                left += (next.getLeft() - left) * offset;
                right += (next.getRight() - right) * offset;
            }
            // The bar sits along the bottom edge and is thickness pixels tall.
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
