/*
 * Lists incoming friend requests, each row showing the requester's avatar, name, request message
 * and either an accept button or an accepted label. Unlike the sibling adapters, setData swaps in
 * the caller's list reference instead of copying it, and mData is public. Missing nicknames are
 * filled in during binding and written back into the request objects. The accept button opens the
 * new-friend settings screen, and remove drops a handled request and reports its uid.
 */
package rc.letshow.ui.im.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.im.NewFriendSettingActivity;
import rc.letshow.ui.im.model.FriendRequestInfo;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.util.AppUtils;

public class FriendRequestAdapter extends BaseAdapter {

    private LayoutInflater mInflater = LayoutInflater.from(AppApplication.getContext());
    public List<FriendRequestInfo> mData;

    public FriendRequestAdapter(List<FriendRequestInfo> datas) {
        mData = datas;

        if (mData == null)
            mData = new ArrayList<FriendRequestInfo>();
    }

    /**
     * Returns true as soon as any request is not yet accepted; an empty or null list, or one where
     * every request is accepted, returns false.
     */
    public boolean hasRequest() {
        if (AppUtils.isNotEmpty(mData)) {
            for (FriendRequestInfo info : mData) {
                if (!info.isAccept) return true;
            }
        }
        return false;
    }

    public void setData(List<FriendRequestInfo> datas) {
        if (datas == mData) {
            notifyDataSetChanged();
            return;
        }
        // The adapter now shares the caller's list, so later changes the caller makes to it show
        // up on the next redraw.
        mData = datas;
        notifyDataSetChanged();
    }

    public int remove(int pos) {
        // For example, with 2 requests, pos 1 removes the second one and returns its uid, while
        // pos 2 or -1 leaves the list alone and returns -1.
        if (pos >= 0 && pos < mData.size()) {
            FriendRequestInfo info = mData.remove(pos);
            notifyDataSetChanged();
            return info.uid;
        } else
            return -1;
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty here.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public FriendRequestInfo getItem(int i) {
        return mData.get(i);
    }

    class Holder {
        AvatarView icon;
        TextView text, name, acceptedTv;
        Button acceptBtn;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder mHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.im_newfriend_list_item, parent, false);
            mHolder = new Holder();
            mHolder.icon = (AvatarView) convertView.findViewById(R.id.im_newfriend_item_icon);
            mHolder.text = (TextView) convertView.findViewById(R.id.im_newfriend_item_content);
            mHolder.name = (TextView) convertView.findViewById(R.id.im_newfriend_item_name);
            mHolder.acceptedTv = (TextView) convertView.findViewById(R.id.im_newfriend_item_accepted);
            mHolder.acceptBtn = (Button) convertView.findViewById(R.id.im_newfriend_item_accept);

            convertView.setTag(mHolder);
        } else {
            mHolder = (Holder) convertView.getTag();
        }
        FriendRequestInfo friendshipInfo = mData.get(position);
        if (AppUtils.isEmpty(friendshipInfo.nick)) {
            // The looked-up nickname is stored back into the request, so later binds of this row
            // skip the lookup.
            friendshipInfo.nick = UserInfoManager.getInstance().getNick(friendshipInfo.uid);
        }
        mHolder.name.setText(friendshipInfo.nick);
        // Requests without an extra message show a default request string instead of a blank line.
        if (TextUtils.isEmpty(friendshipInfo.extra)) {
            mHolder.text.setText(R.string.request_to_friend);
        } else {
            mHolder.text.setText(friendshipInfo.extra);
        }
        // Exactly one of the accepted label and the accept button is visible, so a recycled row
        // never shows both.
        if (friendshipInfo.isAccept) {
            mHolder.acceptedTv.setVisibility(View.VISIBLE);
            mHolder.acceptBtn.setVisibility(View.GONE);
        } else {
            mHolder.acceptBtn.setVisibility(View.VISIBLE);
            mHolder.acceptedTv.setVisibility(View.GONE);
        }

        mHolder.acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is re-read by position when the button is tapped, and the settings
                // screen is started over whatever activity is currently on top.
                FriendRequestInfo info = mData.get(position);
                //需要跳转到好友设置页面去
                NewFriendSettingActivity.start(ActivityManager.topActivity(), info.uid);
            }
        });

        mHolder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendRequestInfo friendshipInfo = mData.get(position);
                IntentHelper.startUserInfoActivity(friendshipInfo.uid, friendshipInfo.nick);
            }
        });

        // The avatar load is issued last, after the text and buttons are bound.
        mHolder.icon.loadAvatarNow(friendshipInfo.uid);
        return convertView;
    }

}
