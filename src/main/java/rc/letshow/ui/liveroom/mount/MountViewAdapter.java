/*
 * Pages mount lists through CategoryPagerAdapter and tracks which page holds the selection. For
 * each category it returns a loading page while the list is null and an empty page when the list
 * has no items. Otherwise it returns a MountPagerFragment of up to three mounts, whose arguments
 * carry its fragment position. When a page reports a choice, onChosen forwards the mount id to the
 * listener and clears the marker on the page chosen before, so only one page shows a chosen item.
 */
package rc.letshow.ui.liveroom.mount;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

import rc.letshow.ui.adapter.CategoryPagerAdapter;
import rc.letshow.ui.fragments.LoadingFragment;

public class MountViewAdapter extends CategoryPagerAdapter implements MountPagerFragment.OnChosenClickListener {

    private final static int MY_MOUNT = 0;
    private final static int MOUNT_MARKET = 1;
    static final int PAGER_TOTAL = 3;

    /**
     * -1 means no page holds a selection yet.
     */
    private int mChosenPos = -1;

    private OnChooseChangeListener mOnChooseChangeListener;

    public MountViewAdapter(FragmentManager fm, ArrayList<MountInfo>... data) {
        super(fm, PAGER_TOTAL, data);
    }

    @Override
    protected Fragment getFragmentItem(int type, int pos, int fragmentPos) {
        if (_giftItems[type] == null) {
            return new LoadingFragment();
        } else if (_giftItems[type].size() == 0) {
            return new MountEmptyFragment();
        } else {
            return getItemByList(_giftItems[type], pos, fragmentPos);
        }
    }

    public void setOnChooseChangeListener(OnChooseChangeListener listener) {
        mOnChooseChangeListener = listener;
    }

    // each page shows three mounts; the last page takes the rest
    private Fragment getItemByList(ArrayList<MountInfo> list, int page, int fragmentPos) {
        MountPagerFragment fragment;
        // Pages before the last get exactly three items, and the last page gets the rest. With 7
        // mounts there are (7+2)/3 = 3 pages: page 0 gets 0..3, page 1 gets 3..6 and page 2 gets
        // 6..7.
        if (page < ((list.size() + 3 - 1) / 3 - 1)) {
            fragment = MountPagerFragment.newFragment(list, page * 3, (page + 1) * 3);
        } else {
            fragment = MountPagerFragment.newFragment(list, page * 3, list.size());
        }

        fragment.setOnChosenClickListener(this);
        Bundle bundle = fragment.getArguments();
        if (bundle != null) {
            // onChosen reads this position back to find the page in mFragments.
            bundle.putInt("position", fragmentPos);
        }
        return fragment;
    }

    @Override
    public void onChosen(MountPagerFragment fragment, MountInfo info) {
        Bundle bundle = fragment.getArguments();
        int fragmentPos = bundle.getInt("position");

        // The listener hears every choice, including a repeat on the same page.
        if (mOnChooseChangeListener != null) {
            mOnChooseChangeListener.chooseChange(info.id);
        }

        if (mChosenPos == fragmentPos) {
            return;
        } else if (mChosenPos >= 0) {
            Fragment chosenFragment = mFragments[mChosenPos];
            if (chosenFragment != null && chosenFragment instanceof MountPagerFragment) {
                ((MountPagerFragment)chosenFragment).clearChosenItem();
            }
        }

        mChosenPos = fragmentPos;
    }

    public interface OnChooseChangeListener {
        void chooseChange(int id);
    }
}
