/*
 * Shows one page of mounts, the slice from startIndex up to but not including endIndex of the list
 * passed in its arguments, in a horizontal SimpleGridView with dividers between items. For shop
 * lists a tap marks the item as chosen in the adapter and reports it to the listener; owned lists,
 * recognised by a MyMountInfo first element, get no tap handling.
 */
package rc.letshow.ui.liveroom.mount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.BaseFragment;

public class MountPagerFragment extends BaseFragment {
    private static final String TAG = "MountPagerFragment";
    private final static String DATA = "data";
    private static final String START_NAME = "start";
    private static final String END_NAME = "end";

    private MountPagerItemAdapter mAdapter;
    private OnChosenClickListener mChosenListener;

    /**
     * The list travels through the arguments as parcelables, which is why MountInfo implements
     * Parcelable.
     */
    public static MountPagerFragment newFragment(ArrayList<MountInfo> infos, int startIndex, int endIndex) {
        MountPagerFragment fragment = new MountPagerFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(DATA, infos);
        bundle.putInt(START_NAME, startIndex);
        bundle.putInt(END_NAME, endIndex);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SimpleGridView gridView = new SimpleGridView(getActivity());
        gridView.setOrientation(LinearLayout.HORIZONTAL);
        gridView.setWeightSum(3);
        gridView.setDividerDrawable(getResources().getDrawable(R.drawable.room_grid_divider));
        gridView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        Bundle bundle = getArguments();
        ArrayList<MountInfo> infos = bundle.getParcelableArrayList(DATA);
        if (null == infos) return gridView;

        int startIndex = bundle.getInt(START_NAME);
        int endIndex = bundle.getInt(END_NAME);
        // An invalid range yields an empty grid; e.g. with 7 items, start 3 and end 6 show items
        // 3, 4 and 5, while end 8, or start 6 with end 6, shows nothing.
        if (endIndex <= startIndex || startIndex < 0 || endIndex > infos.size()) return gridView;

        // subList is a view backed by infos, limited to the requested slice.
        mAdapter = new MountPagerItemAdapter(getActivity(), infos.subList(startIndex, endIndex));
        gridView.setAdapter(mAdapter);

        //不是我的座驾，需要添加点击监听
        if (!(infos.get(0) instanceof MyMountInfo)) {
            gridView.setOnItemClickListener(new SimpleGridView.OnItemClickListener() {
                @Override
                public void onItemClick(ViewGroup parent, View view, int pos, long id) {
                    //需要知道点击的是哪一个mount
                    MountInfo mountInfo = (MountInfo) mAdapter.getItem(pos);
                    mAdapter.setChosenMountInfo(mountInfo);

                    if (null != mChosenListener) {
                        mChosenListener.onChosen(MountPagerFragment.this, mountInfo);
                    }
                }
            });
        }

        return gridView;
    }

    public void setOnChosenClickListener(OnChosenClickListener l) {
        mChosenListener = l;
    }

    public interface OnChosenClickListener {
        void onChosen(MountPagerFragment fragment, MountInfo info);
    }

    public void clearChosenItem() {
        // Does nothing before onCreateView has built the adapter, or when the range was rejected.
        if (null != mAdapter) {
            mAdapter.notifyDataSetChanged();
            LogUtil.d(TAG, "clearChosenItem:::::");
        }
    }
}
