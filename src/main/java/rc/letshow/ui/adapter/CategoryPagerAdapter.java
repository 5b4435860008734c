/*
 * Pages over several categories of items laid end to end in one pager. getItemCount turns a
 * category's list into a page count, and getIndexItem adds those counts to find where a category
 * starts. getIndexFromPosition and getCurrentItem undo that mapping, and getItem uses it to ask
 * the subclass for a category page through getFragmentItem. mFragments keeps the fragment the
 * pager has put at each position, and setData must resize it before the pager is notified.
 */
package rc.letshow.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

import rc.letshow.ui.liveroom.mount.MountInfo;

/**
 * Pages over several categories of items, one after the other: each category takes one page per
 * pageSize items, and one page while its list is still null (not loaded) or empty. A position
 * maps to a category ("index") and a page within it; CategoryPagerIndicator shows the pages of
 * the current category.
 */
public abstract class CategoryPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * One list per category, in page order; an entry may be null while its category is not loaded.
     */
    protected ArrayList<MountInfo>[] _giftItems;
    /**
     * The fragments shown, by position.
     */
    protected Fragment[] mFragments;
    private final int mPageSize;

    public CategoryPagerAdapter(FragmentManager fm, int pageSize, ArrayList<MountInfo>... items) {
        super(fm);
        mPageSize = pageSize;
        _giftItems = items;
        mFragments = new Fragment[getCount()];
    }

    /**
     * The fragment of page pos of category type, shown at position fragmentPos.
     */
    protected abstract Fragment getFragmentItem(int type, int pos, int fragmentPos);

    /**
     * Replaces the categories' lists and rebuilds every page.
     */
    public void setData(ArrayList<MountInfo>... items) {
        _giftItems = items;
        mFragments = new Fragment[getCount()];
        notifyDataSetChanged();
    }

    /**
     * The number of pages of category index.
     */
    public int getItemCount(int index) {
        // An index outside the categories has no pages, which also caps the sums in getIndexItem.
        if (index < 0 || index >= _giftItems.length) {
            return 0;
        }
        ArrayList<MountInfo> items = _giftItems[index];
        // This is a ceiling division: 25 items with pageSize 8 give (25 + 7) / 8 = 4 pages.
        return items == null || items.isEmpty() ? 1 : (items.size() + mPageSize - 1) / mPageSize;
    }

    /**
     * The category of a position.
     */
    public int getIndexFromPosition(int position) {
        // Subtracts each category's page count until the position goes negative. With counts [4,
        // 1, 2], position 5 goes 1, 0, -2, so it lands in category 2.
        for (int i = 0; i < _giftItems.length; i++) {
            position -= getItemCount(i);
            if (position < 0) {
                return i;
            }
        }
        // A position past the last page maps to the last category; with no categories this is -1.
        return _giftItems.length - 1;
    }

    /**
     * The position of the first page of category index.
     */
    public int getIndexItem(int index) {
        int position = 0;
        // Sums the page counts before index. With counts [4, 1, 2], index 2 starts at 5, and
        // getCount's getIndexItem(3) gives 7.
        for (int i = 0; i < index && i < _giftItems.length; i++) {
            position += getItemCount(i);
        }
        return position;
    }

    /**
     * The page of a position within its category, or -1 when that category has no items to page.
     */
    public int getCurrentItem(int position) {
        int index = getIndexFromPosition(position);
        // The index < 0 test comes first, so an empty category array never reaches the array
        // access.
        if (index < 0 || _giftItems[index] == null || _giftItems[index].isEmpty()) {
            return -1;
        }
        // With counts [4, 1, 2], position 6 is page 6 - 5 = 1 of category 2.
        return position - getIndexItem(index);
    }

    @Override
    public int getCount() {
        return getIndexItem(_giftItems.length);
    }

    @Override
    public Fragment getItem(int position) {
        int index = getIndexFromPosition(position);
        // Passes the category, the page within it and the pager position, so the subclass can
        // slice its list.
        return getFragmentItem(index, position - getIndexItem(index), position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Records whichever fragment the superclass returns, whether restored or new, so
        // mFragments mirrors what the pager shows.
        mFragments[position] = fragment;
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // After setData the array may be new and shorter, so the bounds check and the identity
        // test keep a late destroy from indexing past the end or clearing a newer fragment.
        if (position < mFragments.length && mFragments[position] == object) {
            mFragments[position] = null;
        }
    }

    /**
     * Pages are rebuilt on every data change.
     */
    @Override
    public int getItemPosition(Object object) {
        // With setData's notifyDataSetChanged, the pager drops every current fragment and asks
        // getItem again, even where a category did not change.
        return POSITION_NONE;
    }
}
