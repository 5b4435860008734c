/*
 * Keeps fragments and tab titles in two parallel lists, filled by addCommonFragment and read by
 * position through getItem and getTitle.
 */
package rc.letshow.manager;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a tabbed ViewPager: one fragment and one tab title per page, in order.
 */
public class PagerModelManager {
    /**
     * Index i of mFragments and of mTitles belongs to the same page, but the two lists may differ
     * in length.
     */
    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles = new ArrayList<>();

    /**
     * Appends the pages; a null list adds nothing.
     */
    public void addCommonFragment(List<? extends Fragment> fragments, List<String> titles) {
        if (fragments != null) {
            mFragments.addAll(fragments);
        }
        if (titles != null) {
            mTitles.addAll(titles);
        }
    }

    public int getFragmentCount() {
        return mFragments.size();
    }

    public Fragment getItem(int position) {
        // A position outside 0 to getFragmentCount() - 1 throws IndexOutOfBoundsException from the
        // list.
        return mFragments.get(position);
    }

    /**
     * The page's title, or null when fewer titles than pages were given.
     */
    public String getTitle(int position) {
        return position < mTitles.size() ? mTitles.get(position) : null;
    }
}
