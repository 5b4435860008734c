/*
 * Serves a fixed list of already-built views as pages: each page object is the View itself, so
 * instantiateItem attaches it, isViewFromObject compares by identity and destroyItem detaches it,
 * while titles come from an optional array set separately.
 */
package rc.letshow.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over ready-made views, with optional tab titles.
 */
public class ViewPagerAdapter extends PagerAdapter {
    /**
     * Held, not copied; its size is the page count.
     */
    private final List<? extends View> mViews;
    private String[] mTitles;

    public ViewPagerAdapter(List<? extends View> views) {
        mViews = views;
    }

    public void setPageTitles(String... titles) {
        mTitles = titles;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Missing titles give null: with three views and only two titles set, page 2 has no title.
        return mTitles != null && position < mTitles.length ? mTitles[position] : null;
    }
}
