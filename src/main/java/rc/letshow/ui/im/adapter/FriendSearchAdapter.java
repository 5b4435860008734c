/*
 * Lists user search results for adding friends, each row showing a nickname, an avatar and either
 * an add button or a status label. setData and clear replace the contents of the adapter's own
 * list under a lock on that list, and getCount reads the size under the same lock. The status
 * label distinguishes blacklisted users from ones already accepted. Avatars are fetched by looking
 * up each user's face URL at bind time, and taps open either the validation screen or the user's
 * profile.
 */
package rc.letshow.ui.im.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.im.model.InviteInfo;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.im.utils.IntentHelper;

public class FriendSearchAdapter extends BaseAdapter {

    private LayoutInflater mInflater = LayoutInflater.from(AppApplication.getContext());
    private List<InviteInfo> mData;

    public FriendSearchAdapter(List<InviteInfo> datas) {
        // The caller's list is kept by reference; a null argument gets a fresh empty list so later
        // locks and clears always have an object to use.
        mData = datas;

        if (mData == null)
            mData = new ArrayList<InviteInfo>();
    }

    public void setData(List<InviteInfo> datas) {
        // Handing back the held list only refreshes, because clearing first would wipe the source
        // before the copy.
        if (datas == mData) {
            notifyDataSetChanged();
            return;
        }
        synchronized (mData) {
            mData.clear();
            if (null != datas && datas.size() > 0)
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

    @Override
    public int getCount() {
        // Reads the size under the same lock that setData and clear hold while they change the
        // list.
        synchronized (mData) {
            return mData.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    class Holder {
        AvatarView icon;
        TextView name;
        TextView acceptedTv;
        Button acceptBtn;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder mHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.im_search_friends_item, parent, false);
            mHolder = new Holder();
            mHolder.icon = (AvatarView) convertView.findViewById(R.id.im_shfriend_item_icon);
            mHolder.name = (TextView) convertView.findViewById(R.id.im_shfriend_item_name);
            mHolder.acceptedTv = (TextView) convertView.findViewById(R.id.im_shfriend_item_accepted);
            mHolder.acceptBtn = (Button) convertView.findViewById(R.id.im_shfriend_item_accept);
            convertView.setTag(mHolder);
        } else {
            mHolder = (Holder) convertView.getTag();
        }
        InviteInfo user = mData.get(position);
        mHolder.name.setText(user.nick);

        if (user.isAccept) {
            // For users already marked accepted, the label says whether they are blacklisted or
            // accepted, checked against the contact list manager on each bind.
            if (ContactListManager.ins().isInBlackList(user.uid)) {
                mHolder.acceptedTv.setText(R.string.user_in_blacklist);
            } else {
                mHolder.acceptedTv.setText(R.string.accepted);
            }
            mHolder.acceptedTv.setVisibility(View.VISIBLE);
            mHolder.acceptBtn.setVisibility(View.GONE);
        } else {
            mHolder.acceptBtn.setVisibility(View.VISIBLE);
            mHolder.acceptedTv.setVisibility(View.GONE);
        }

        // The face URL is looked up from the user-info manager on every bind rather than stored in
        // the InviteInfo.
        String faceUrl = UserInfoManager.getInstance().getBaseInfo(user.uid).getFace();
        ImageLoader.getInstance().displayImage(faceUrl, mHolder.icon);

        mHolder.acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped entry is read from the list by position and passed whole to the
                // validation screen.
                InviteInfo inviteInfo = mData.get(position);
                IntentHelper.startValidateActivity(inviteInfo);
            }
        });

        mHolder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the profile using the uid and nickname held in the invite entry.
                InviteInfo inviteInfo = mData.get(position);
                IntentHelper.startUserInfoActivity(inviteInfo.uid, inviteInfo.nick);
            }
        });

        return convertView;
    }

}
