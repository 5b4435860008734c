/*
 * Drives a page-dot indicator for a ViewPager whose pages are grouped into categories by a
 * CategoryPagerAdapter. When the pager is bound or a page is selected, checkIndex asks the adapter
 * which category that page belongs to. If the category changed, it stores it, tells the listener
 * and calls notifyDataSetChanged, so getCount reports the dot count of the new category.
 * setCurrentItem marks one dot with mChosen, using the page's position within its category as
 * given by the adapter.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.ImageView;

import rc.letshow.ui.adapter.CategoryPagerAdapter;

/**
 * 分类列表页指示器
 *
 */
public class CategoryPagerIndicator extends IconPagerIndicator {

	/**
	 * Category of the current page; it starts at -1, so the first lookup that returns any other
	 * index counts as a change.
	 */
	private int mIndex = -1;
	private OnIndexChangeListener mListener;

	public CategoryPagerIndicator(Context context) {
		super(context);
	}

	public CategoryPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CategoryPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnIndexChangeListener(OnIndexChangeListener listener) {
		this.mListener = listener;
	}
	
	@Override
	public int getCount() {
		CategoryPagerAdapter adapter = (CategoryPagerAdapter) getViewPager().getAdapter();
		// The dot count comes from the current category only, not from the whole pager.
		return adapter.getItemCount(mIndex);
	}
	
	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		mViewPager = view;
		// This runs before the superclass setup, so mIndex already matches the initial page's
		// category.
		checkIndex(initialPosition);
		super.setViewPager(view, initialPosition);
	}

	@Override
	public void onPageSelected(int position) {
		checkIndex(position);
		super.onPageSelected(position);
	}

	private void checkIndex(int position) {
		if (null == getViewPager()) return;
		
		CategoryPagerAdapter adapter = (CategoryPagerAdapter) getViewPager().getAdapter();
		if (null == adapter) return;

		int index = adapter.getIndexFromPosition(position);
		// Moving between pages of the same category keeps the dots; only a category change
		// rebuilds them.
		if (index != mIndex) {
			mIndex = index;
			if (mListener != null) mListener.changed(index);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		
		CategoryPagerAdapter adapter = (CategoryPagerAdapter) getViewPager().getAdapter();
		mViewPager.setCurrentItem(item);
		resetAllState();
		
		int indicatorItem = adapter.getCurrentItem(item);
		// If the adapter gives a negative position, only a lone dot is cleared.
		if (indicatorItem < getChildCount()) {
			if (indicatorItem >= 0) {
				ImageView currentDot = (ImageView) getChildAt(indicatorItem);
				currentDot.setImageDrawable(mChosen);
			} else if (getChildCount() == 1) {
				ImageView currentDot = ((ImageView) getChildAt(0));
				currentDot.setImageDrawable(null);
			}
		}
	}
	
	public interface OnIndexChangeListener {
		public void changed(int index);
	}

}
