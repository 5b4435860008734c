/*
 * The gift page: one page of the gift panel's
 * pager, a grid of gifts to choose from. The choice is the GiftViewAdapter's, shared by all pages;
 * the page that holds the flower entry also counts down and sends the free flowers.
 */
package rc.letshow.ui.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.GiftGridViewAdapter;
import rc.letshow.ui.adapter.GiftViewAdapter;
import rc.letshow.ui.liveroom.base.FlowerCountHelper;

/**
 * One page of the pager. It owns no choice of its own: reads and changes go through mOwner, and
 * refresh redraws the page after the choice changes.
 */
public class GiftPagerFragment extends BaseFragment {

    /**
     * Set only by newInstance. A page built any other way keeps it null, so clicks choose nothing
     * and getChosenGift returns null.
     */
    private GiftViewAdapter mOwner;
    /**
     * newInstance replaces this list with the caller's. The grid adapter then shows that same
     * list.
     */
    private ArrayList<PropItemInfo> mItems = new ArrayList<>();
    private GridView mGridView;
    private GiftGridViewAdapter mGridAdapter;
    /**
     * Present only on the page whose items include a TYPE_FLOWERPOT entry, and only from
     * onViewCreated until onDestroyView.
     */
    private FlowerCountHelper mFlowerCountHelper;
    /**
     * Written only by requestPosition, so it stays null until that method has found the chosen
     * gift's view.
     */
    private Rect mSelectRect;

    /**
     * The owner and items go into fields, not arguments, so they live only as long as this
     * instance.
     */
    public static GiftPagerFragment newInstance(GiftViewAdapter owner, ArrayList<PropItemInfo> items) {
        GiftPagerFragment fragment = new GiftPagerFragment();
        fragment.mOwner = owner;
        fragment.mItems = items;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gift_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the flower page makes a helper. Without one, onFlowerViewCreated counts nothing and
        // sendFlower forwards the call to the owner's flower page.
        if (hasFlower()) {
            mFlowerCountHelper = new FlowerCountHelper();
        }
        mGridAdapter = new GiftGridViewAdapter(getContext(), mItems, this);
        mGridView = (GridView) view.findViewById(R.id.gift_grid);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setEmptyView(view.findViewById(R.id.tv_gift_empty));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // Tapping the gift already chosen does nothing; choose is called only for a
                // different item. Items are compared by reference, as in isChosen.
                if (mOwner != null && mOwner.getChosen() != mItems.get(position)) {
                    mOwner.choose(mItems.get(position));
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (mFlowerCountHelper != null) {
            // The helper counts into views of this grid, so it is released with them. The next
            // onViewCreated makes a new one.
            mFlowerCountHelper.gc();
            mFlowerCountHelper = null;
        }
        mGridView = null;
        super.onDestroyView();
    }

    /**
     * The gift chosen on any page of the panel, or null.
     */
    public PropItemInfo getChosenGift() {
        return mOwner == null ? null : mOwner.getChosen();
    }

    public boolean isChosen(PropItemInfo item) {
        // The comparison is by reference, so an equal but separate PropItemInfo object does not
        // count as chosen.
        return item != null && item == getChosenGift();
    }

    /**
     * Notes where the chosen gift sits in the window, for getSelectRect; the place is unknown when
     * the gift is not on this page.
     */
    public void requestPosition() {
        // Cleared first, so a call that finds no view leaves null rather than an older rect.
        mSelectRect = null;
        View view = findItemView(getChosenGift());
        // A width of 0 means the view has not been laid out yet, so its location would not be
        // usable.
        if (view != null && view.getWidth() > 0) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            // The rect is in window coordinates: a view at (40, 300) of size 100 by 120 gives (40,
            // 300, 140, 420).
            mSelectRect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        }
    }

    /**
     * The window rect found by the last requestPosition, or null.
     */
    public Rect getSelectRect() {
        return mSelectRect;
    }

    /**
     * The item view on screen that shows gift id (the flower entry excluded), or null.
     */
    public View getViewByGiftId(int id) {
        // Only the GridView's current children are searched, so an item scrolled off screen
        // returns null.
        for (int i = 0; mGridView != null && i < mGridView.getChildCount(); i++) {
            View child = mGridView.getChildAt(i);
            if (child instanceof GiftGridViewAdapter.GridGiftItem) {
                PropItemInfo item = ((GiftGridViewAdapter.GridGiftItem) child).getItem();
                // An item matching the id but of TYPE_FLOWERPOT is skipped, so the flower entry is
                // never returned.
                if (item != null && item.id == id && item.type != PropItemInfo.TYPE_FLOWERPOT) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Sends one free flower to the singer, through the page that holds the flower entry.
     */
    public void sendFlower() {
        if (mFlowerCountHelper != null) {
            mFlowerCountHelper.sendFlower();
        } else if (mOwner != null && mOwner.getFlowerPage() != null && mOwner.getFlowerPage() != this) {
            mOwner.getFlowerPage().sendFlower();
        }
    }

    public boolean hasFlower() {
        // Every item's type is read, so the list must hold no null items.
        for (PropItemInfo item : mItems) {
            if (item.type == PropItemInfo.TYPE_FLOWERPOT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts flowers into the flower entry's views; GiftGridViewAdapter calls it once, when it makes
     * that entry.
     */
    public void onFlowerViewCreated(GiftGridViewAdapter.GridGiftItem flowerView) {
        if (mFlowerCountHelper != null) {
            // The helper gets the entry's tips and count views first, then fills them at once with
            // updateFlowerInfo.
            mFlowerCountHelper.init(flowerView.getFlowerTips(), flowerView.getFlowerCount());
            mFlowerCountHelper.updateFlowerInfo();
        }
    }

    /**
     * Redraws the items shown, after the choice changed.
     */
    public void refresh() {
        if (mGridAdapter != null) {
            // Rebinds the visible items, so each can ask isChosen again and show the new choice.
            mGridAdapter.notifyDataSetChanged();
        }
    }

    private View findItemView(PropItemInfo item) {
        // Matches by reference and only among visible children, as getViewByGiftId does by id.
        for (int i = 0; item != null && mGridView != null && i < mGridView.getChildCount(); i++) {
            View child = mGridView.getChildAt(i);
            if (child instanceof GiftGridViewAdapter.GridGiftItem && ((GiftGridViewAdapter.GridGiftItem) child).getItem() == item) {
                return child;
            }
        }
        return null;
    }
}
