/*
 * The gift pager adapter: the gift panel's
 * categories ("all": the flower entry and the shop's gifts, then the user's package) paged into
 * GiftPagerFragments of pageSize gifts each (one page per category when pageSize is 0 or less),
 * with the one gift chosen across all pages.
 */
package rc.letshow.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.ui.fragments.GiftPagerFragment;

/**
 * Turns the gift lists into paged GiftPagerFragments and remembers which gift is chosen across
 * every page.
 */
public class GiftViewAdapter extends CategoryPagerAdapter {

    private final FragmentManager mFragmentManager;
    private final int mPageSize;
    /**
     * The same array the superclass keeps as _giftItems, so both read the same lists.
     */
    private final ArrayList<PropItemInfo>[] mLists;
    /**
     * The lists as the pages were last built from, to tell when they must be rebuilt.
     */
    private List<PropItemInfo>[] mBuilt;
    /**
     * The gift chosen on any page, or null; rebuild drops it when it is no longer in any list, and
     * trash clears it.
     */
    private PropItemInfo mChosen;

    /**
     * The lists are kept, not copied (the package list is the live one of the show data), so a
     * gift count changed in place shows on the next update of its item.
     */
    @SuppressWarnings("unchecked")
    public GiftViewAdapter(FragmentManager fm, int pageSize, ArrayList<PropItemInfo>... lists) {
        // The raw-array cast lets the PropItemInfo lists pass through the superclass's element
        // type; the array object itself is shared.
        super(fm, pageSize, (ArrayList[]) lists);
        mFragmentManager = fm;
        mPageSize = pageSize;
        mLists = lists;
        // This copy is the baseline that rebuild compares against.
        mBuilt = snapshot();
        // The superclass sized mFragments while this class's mPageSize was still 0, so getCount
        // then counted one page per category. Sizing it again here uses the real page size.
        mFragments = new Fragment[getCount()];
    }

    /**
     * With no page size a category takes one page holding all its gifts.
     */
    @Override
    public int getItemCount(int index) {
        if (mPageSize > 0) {
            return super.getItemCount(index);
        }
        // Every category then takes exactly one page, even when its list is null or empty.
        return index >= 0 && index < _giftItems.length ? 1 : 0;
    }

    /**
     * The page shown at a position, made once and kept while the pager holds it, so the gift panel
     * talks to the page on screen.
     */
    @Override
    public Fragment getItem(int position) {
        if (position < 0 || position >= mFragments.length) {
            // A position outside the array gets a new fragment that is not cached.
            return super.getItem(position);
        }
        if (mFragments[position] == null) {
            // The page is built once and reused; instantiateItem in the superclass writes the same
            // slot.
            mFragments[position] = super.getItem(position);
        }
        return mFragments[position];
    }

    @Override
    protected Fragment getFragmentItem(int type, int pos, int fragmentPos) {
        // A category whose list is null gets one empty page.
        List<PropItemInfo> list = mLists[type] == null ? new ArrayList<PropItemInfo>() : mLists[type];
        // Slices the list for page pos. With 20 gifts and pageSize 8, page 2 is from 16 to 20; a
        // page past the end gets from = to = size and holds nothing.
        int from = mPageSize > 0 ? Math.min(list.size(), pos * mPageSize) : 0;
        int to = mPageSize > 0 ? Math.min(list.size(), from + mPageSize) : list.size();
        // The page gets its own copy of the slice, but the PropItemInfo objects in it are shared
        // with the list.
        return GiftPagerFragment.newInstance(this, new ArrayList<>(list.subList(from, to)));
    }

    /**
     * Rebuilds every page when a list gained, lost or replaced gifts since the pages were built;
     * returns whether it did. A chosen gift that is gone is dropped.
     */
    @SuppressWarnings("unchecked")
    public boolean rebuild() {
        // Arrays.equals compares each category's current contents with the copy from the last
        // build, in order; a null list matches only null.
        if (Arrays.equals(mBuilt, snapshot())) {
            return false;
        }
        mBuilt = snapshot();
        // indexOf searches by identity, so a chosen gift survives only if that same object is
        // still in some list.
        if (mChosen != null && indexOf(mChosen) < 0) {
            mChosen = null;
        }
        // setData gives the superclass a new fragment array, so the getItem cache starts empty and
        // every page is made again.
        setData((ArrayList[]) mLists);
        return true;
    }

    /**
     * Removes the pages from the fragment manager when the gift panel goes.
     */
    public void trash() {
        // All added pages go in one transaction; commitAllowingStateLoss lets it run even after
        // the host saved its state.
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        for (Fragment fragment : mFragments) {
            if (fragment != null && fragment.isAdded()) {
                transaction.remove(fragment);
            }
        }
        transaction.commitAllowingStateLoss();
        // Leaves no cached page behind, so getItem and getFlowerPage see nothing until pages are
        // made again.
        Arrays.fill(mFragments, null);
        mChosen = null;
    }

    public PropItemInfo getChosen() {
        return mChosen;
    }

    /**
     * Makes item the chosen gift on every page and tells the room (ShowEvent 2074 with the gift,
     * 2111 with whether it is the flower).
     */
    public void choose(PropItemInfo item) {
        // item must not be null, because its type is read below.
        mChosen = item;
        for (Fragment fragment : mFragments) {
            // Only pages already made are refreshed; later pages read the choice through getChosen
            // when they are built.
            if (fragment instanceof GiftPagerFragment) {
                ((GiftPagerFragment) fragment).refresh();
            }
        }
        EventBus.getDefault().post(new ShowEvent(2074, item));
        EventBus.getDefault().post(new ShowEvent(2111, item.type == PropItemInfo.TYPE_FLOWERPOT));
    }

    /**
     * The page that shows the flower, or null while none is made.
     */
    public GiftPagerFragment getFlowerPage() {
        for (Fragment fragment : mFragments) {
            // Returns the first made page that reports holding the flower.
            if (fragment instanceof GiftPagerFragment && ((GiftPagerFragment) fragment).hasFlower()) {
                return (GiftPagerFragment) fragment;
            }
        }
        return null;
    }

    /**
     * Gives the item's index within the first list that holds the same object; rebuild only checks
     * whether it is negative.
     */
    private int indexOf(PropItemInfo item) {
        for (List<PropItemInfo> list : mLists) {
            for (int i = 0; list != null && i < list.size(); i++) {
                if (list.get(i) == item) {
                    return i;
                }
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private List<PropItemInfo>[] snapshot() {
        List<PropItemInfo>[] copy = new List[mLists.length];
        for (int i = 0; i < mLists.length; i++) {
            // The copies are shallow, so later changes inside a PropItemInfo do not count as a
            // change.
            copy[i] = mLists[i] == null ? null : new ArrayList<>(mLists[i]);
        }
        return copy;
    }
}
