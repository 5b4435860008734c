/*
 * Shows a flat list of friends, each row having a nickname and an avatar that opens that user's
 * profile when tapped. The adapter keeps the list it was built with and mutates it in place
 * through setData, addData and clear. Each of these locks on the list while changing it and then
 * notifies the view. gc drops the list entirely, and every other method reads mData afterwards.
 */
package rc.letshow.ui.im.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.api.model.UserInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.im.utils.IntentHelper;

public class FriendAdapter extends BaseAdapter {

    private static final String TAG = "FriendAdapter";
    private LayoutInflater mInflater = LayoutInflater.from(AppApplication.getContext());
    private List<UserInfo> mData;

    public FriendAdapter(List<UserInfo> datas) {
        // The caller's list is kept by reference, not copied, so setData, addData and clear change
        // that same list object.
        mData = datas;

        if (mData == null)
            mData = new ArrayList<UserInfo>();
        else
            LogUtil.d(TAG, "no new a list");
    }

    public void setData(List<UserInfo> datas) {
        // When handed the list it already holds, it only refreshes, because clearing first would
        // empty the very source it is about to copy from.
        if (datas == mData) {
            notifyDataSetChanged();
            LogUtil.d(TAG, "same list");
            return;
        }
        // Locks on the list object itself, so other code that synchronizes on the same list cannot
        // interleave with the clear-and-refill.
        synchronized (mData) {
            mData.clear();
            if (null != datas && datas.size() > 0)
                mData.addAll(datas);
        }
        notifyDataSetChanged();
    }

    public void addData(List<UserInfo> datas) {
        if (datas == null || datas.size() == 0)
            return;
        // Passing the held list back is treated as a refresh; adding a list to itself would
        // duplicate every entry.
        if (datas == mData) {
            notifyDataSetChanged();
            LogUtil.d(TAG, "same list");
            return;
        }
        synchronized (mData) {
            mData.addAll(datas);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (mData) {
            mData.clear();
        }
        notifyDataSetChanged();
    }

    public void gc() {
        // After this mData is null, and getCount, getItem and getView all dereference it, so the
        // adapter must not be shown or updated again.
        mData.clear();
        mData = null;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    class Holder {
        AvatarView icon;
        TextView text;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder mHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.im_friend_list_item, parent, false);
            mHolder = new Holder();
            mHolder.icon = (AvatarView) convertView.findViewById(R.id.im_friend_item_icon);
            mHolder.text = (TextView) convertView.findViewById(R.id.im_friend_item_text);
            convertView.setTag(mHolder);
        } else {
            mHolder = (Holder) convertView.getTag();
        }
        UserInfo friend = mData.get(position);
        mHolder.text.setText(friend.getNick());
        // The default image is set before the avatar load, so a recycled row does not show the
        // previous friend's face while the new one loads.
        mHolder.icon.setImageResource(R.drawable.default_audience);
        mHolder.icon.loadAvatar(friend.getUid(), false, 0);

        final int pos = position;
        mHolder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The friend is looked up by position when the tap happens, not when the row was
                // bound.
                UserInfo friendInfo = mData.get(pos);
                IntentHelper.startUserInfoActivity(friendInfo.getUid(), friendInfo.getNick());
            }
        });

        return convertView;
    }

}
