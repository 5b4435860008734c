/*
 * The IconPagerIndicator: the row of dots under
 * the live room's bottom panels that follows their ViewPager (CategoryPagerIndicator extends it).
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A horizontal row of icons, one per page: the current page's icon is the chosen one, the others
 * the normal one. It follows the bound pager's page changes and passes them on to the listener
 * set with {@link #setOnPageChangeListener}.
 */
public class IconPagerIndicator extends LinearLayout implements PageIndicator {
    /**
     * Protected so that subclasses can read the pager and both icons directly.
     */
    protected ViewPager mViewPager;
    protected Drawable mNormal;
    protected Drawable mChosen;
    private int mSpace;
    private ViewPager.OnPageChangeListener mListener;

    public IconPagerIndicator(Context context) {
        this(context, null);
    }

    public IconPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * An icon set after binding shows on the existing icons only at the next setCurrentItem or
     * rebuild, so set both icons and the space before setViewPager.
     */
    public void setNormalIcon(int resId) {
        mNormal = getResources().getDrawable(resId);
    }

    public void setChosenIcon(int resId) {
        mChosen = getResources().getDrawable(resId);
    }

    /**
     * Gap in pixels between two icons.
     */
    public void setSpace(int space) {
        mSpace = space;
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * The number of icons: the pager's page count.
     */
    public int getCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            // The count is 0 while no pager or adapter is bound, so notifyDataSetChanged then
            // builds no icons.
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // The icons are counted from the adapter, so a pager without one is refused.
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // Unhooking from the previous pager keeps the row from following two pagers at once.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    /**
     * Builds the icons anew from {@link #getCount()} and marks the pager's current page.
     */
    public void notifyDataSetChanged() {
        // Call this again whenever the adapter's count changes, because the row does not watch the
        // adapter.
        removeAllViews();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(mNormal);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                // Only icons after the first get the margin, so the gaps sit between icons and the
                // centred row stays symmetric.
                lp.leftMargin = mSpace;
            }
            addView(icon, lp);
        }
        // The guard is needed because setCurrentItem throws while no pager is bound.
        if (mViewPager != null) {
            setCurrentItem(mViewPager.getCurrentItem());
        }
    }

    /**
     * Shows every icon as normal.
     */
    public void resetAllState() {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageDrawable(mNormal);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // Moving the pager to the page it already shows dispatches no new selection, so the call
        // coming from onPageSelected does not loop back.
        mViewPager.setCurrentItem(item);
        resetAllState();
        // An index outside the icons leaves every icon normal.
        if (item >= 0 && item < getChildCount()) {
            ((ImageView) getChildAt(item)).setImageDrawable(mChosen);
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The icons are updated before the outside listener hears of the page.
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
