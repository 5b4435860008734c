/*
 * Shows the current session's channel tree as a two-level expandable list and lets the user enter
 * a channel by tapping a row. Channel data comes from the session data held in AppData, which
 * loadData pushes into the inner adapter, and the list is reloaded whenever a VoiceRoomEvent of
 * type 33 arrives on the main thread. A tap on a group or child resolves to a ChannelInfo and goes
 * through enterChannel, which picks the entry path by channel type, may first ask for a password,
 * and finishes the host activity once the session manager reports success. Rows mark the channel
 * the user is currently in by comparing against the cid in AppData's channel data.
 */
package rc.letshow.ui.voiceroom.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelInfo;
import rc.letshow.api.model.channel.ChannelPermissions;
import rc.letshow.api.model.channel.SessionDataInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.response.NResponse;
import rc.letshow.response.RcCallback;
import rc.letshow.response.RcException;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.PasswordInputDialog;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;
import rc.letshow.util.AppUtils;
import rc.letshow.util.TipHelper;

/**
 * 频道列表
 */
public class ChannelListFragment extends BaseFragment implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener {

    /**
     * Opens this fragment inside FragmentHolderActivity on top of the current top activity; if
     * ActivityManager reports no top activity, the call does nothing.
     */
    public static void show() {
        Activity activity = ActivityManager.topActivity();
        if (activity != null) {
            FragmentHolderActivity.showFragment(activity, R.string.voice_room_channel_list,
                    ChannelListFragment.class, null);
        }
    }

    private static final String TAG = "ChannelListFragment";
    private ChannelListAdapter mChannelListAdapter;
    private ExpandableListView mListView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channel_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The adapter is created and attached before loadData runs, because loadData writes
        // straight into mChannelListAdapter and would throw if it were still null.
        mListView = (ExpandableListView) $(R.id.channelListView);
        mChannelListAdapter = new ChannelListAdapter();
        mListView.setAdapter(mChannelListAdapter);
        mListView.setOnGroupClickListener(this);
        mListView.setOnChildClickListener(this);

        // The first load runs before registering, so the list is filled at once; events that
        // arrive after registration refresh the adapter that is already attached.
        loadData();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onViewCreated, so the subscription lives exactly as long
        // as the view and a recreated view registers once again.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * EventBus delivers each posted VoiceRoomEvent here on the main thread; only type 33 is acted
     * on, by rebuilding the list from the current session data, and every other type is ignored.
     */
    public void onEventMainThread(VoiceRoomEvent event) {
        switch (event.type) {
            case 33:
                loadData();
                break;
        }
    }

    private void loadData() {
        // getSessionDataInfo must not return null, as it is dereferenced directly; a null channel
        // list is fine, because setDataList turns it into an empty list and the screen shows no
        // rows.
        SessionDataInfo dataInfo = AppData.getInstance().getSessionDataInfo();
        List<ChannelInfo> channelInfos = dataInfo.getChannelList();
        mChannelListAdapter.setDataList(channelInfos);
        mChannelListAdapter.notifyDataSetChanged();
    }

    /**
     * 根据频道的类型去进行相应的动作
     */
    private void enterChannel(final ChannelInfo channelInfo) {
        // Types 0 and 2 are entered with an empty password; type 1 asks the client API whether a
        // password is needed and, if so, enters only after the dialog returns input; type 3 is
        // never entered and only shows a short tip; any other type does nothing.
        switch (channelInfo.getType()) {
            case 0:
            case 2:
                enterChannel(channelInfo.getCid(), "");
                break;
            case 1:
                // When checkJoinChannelPerm returns anything other than JCP_NEED_PASSWORD, a type
                // 1 channel is entered directly with an empty password and no dialog.
                if (isNeedPassword(channelInfo.getCid())) {
                    PasswordInputDialog.show(getActivity(), R.string.channel_password_input_hint, R.string.cancel,
                            R.string.confirm, new PasswordInputDialog.OnPasswordInputCallback() {
                                @Override
                                public void onPassword(String inputPassword) {
                                    // The typed password is passed on unchanged; whether it is
                                    // accepted is only visible through the enterChannel callback,
                                    // whose error branch just logs.
                                    enterChannel(channelInfo.getCid(), inputPassword);
                                }
                            });
                } else {
                    enterChannel(channelInfo.getCid(), "");
                }
                break;
            case 3:
                TipHelper.showShort(R.string.channel_display_msg_only);
                break;
        }
    }

    /**
     * Only the JCP_NEED_PASSWORD result counts as needing a password; every other permission value
     * leads straight to an entry attempt.
     */
    private boolean isNeedPassword(long cid) {
        ChannelPermissions.JoinChannelPerm perm =
                WidgetApp.getInstance().getClientApi().checkJoinChannelPerm(cid);
        return perm == ChannelPermissions.JoinChannelPerm.JCP_NEED_PASSWORD;
    }

    private void enterChannel(long cid, String password) {
        // On success the host activity is finished, closing the list; getActivity can be null if
        // the fragment was detached before the callback, hence the check. On error the code only
        // logs, so the list stays open and nothing is shown to the user.
        SessionEntryManager.getInstance().enterChannel(cid, password, new RcCallback<NResponse>() {
            @Override
            public void onSuccess(NResponse response) {
                LogUtil.e(TAG, "enterChannel onSuccess");
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }

            @Override
            public void onError(RcException exception) {
                LogUtil.e(TAG, "enterChannel onError:%d", exception.getError());
                LogUtil.e(TAG, exception.getMessage());
            }
        });
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        // getChild returns null when the group has no sub-channel list; returning false then
        // leaves the click to the list view's default handling.
        ChannelInfo channelInfo = mChannelListAdapter.getChild(groupPosition, childPosition);
        if (channelInfo != null) {
            enterChannel(channelInfo);
            return true;
        }
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
        // Returning true consumes the group click, so tapping a group row enters that channel
        // instead of expanding it; expansion is toggled only through the indicator icon in the
        // adapter's onClick.
        ChannelInfo channelInfo = mChannelListAdapter.getGroup(groupPosition);
        if (channelInfo != null) {
            enterChannel(channelInfo);
            return true;
        }
        return false;
    }


    /**
     * Adapts the top-level ChannelInfo list as groups, with each group's sub-channels as its
     * children, and uses channel cids as ids. It also acts as the click listener for the group
     * indicator icons, toggling expansion on mListView.
     */
    private class ChannelListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
        private List<ChannelInfo> mChannelInfoList = new ArrayList<ChannelInfo>();

        public void setDataList(List<ChannelInfo> list) {
            // Null becomes an empty list so getGroupCount can call size without a check; a
            // non-null list is kept by reference, not copied, and is read again on each
            // notifyDataSetChanged.
            mChannelInfoList = (list == null) ? new ArrayList<ChannelInfo>() : list;
        }

        @Override
        public int getGroupCount() {
            return mChannelInfoList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A group whose getSubChannels is null counts as having zero children, which matches
            // getChild returning null for it.
            int size = 0;
            List<ChannelInfo> childInfo = mChannelInfoList.get(groupPosition).getSubChannels();
            if (childInfo != null) {
                size = childInfo.size();
            }
            return size;
        }

        @Override
        public ChannelInfo getGroup(int groupPosition) {
            return mChannelInfoList.get(groupPosition);
        }

        @Override
        public ChannelInfo getChild(int groupPosition, int childPosition) {
            List<ChannelInfo> subChannels = mChannelInfoList.get(groupPosition).getSubChannels();
            if (subChannels != null) {
                return subChannels.get(childPosition);
            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return mChannelInfoList.get(groupPosition).getCid();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            ChannelInfo channelInfo = getChild(groupPosition, childPosition);
            // Falls back to 0 when the group has no sub-channel list; since hasStableIds returns
            // false, the list view does not rely on these ids to keep rows across data changes.
            return channelInfo != null ? channelInfo.getCid() : 0L;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            GroupHolder holder;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_channel_parent, null);
                holder = new GroupHolder();
                holder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.location = (ImageView) convertView.findViewById(R.id.location);
                holder.userCount = (TextView) convertView.findViewById(R.id.userCount);

                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            ChannelInfo channelInfo = getGroup(groupPosition);
            setupIcon(holder.indicator, channelInfo, true, isExpanded);

            // The tag carries the group position to the shared onClick; it is rewritten on every
            // bind because a recycled row can be reused at a different position.
            holder.indicator.setTag(groupPosition);
            holder.indicator.setOnClickListener(this);

            // cid 1 is the hall
            if (channelInfo.getCid() == 1L) {
                holder.name.setText(R.string.voice_room_hall);
            } else {
                holder.name.setText(channelInfo.getName());
            }

            AppData appData = AppData.getInstance();
            ChannelDataInfo channelData = appData.getChannelData();
            // A group is marked as current when the user is in that channel or in one of its
            // sub-channels. For example, with current cid 7 as a sub-channel of group cid 3, both
            // group 3 and child 7 show the location icon.
            boolean isCurChannel = channelInfo.getCid() == channelData.cid
                    || channelInfo.getSubChannel(channelData.cid) != null;

            holder.location.setVisibility(isCurChannel ? View.VISIBLE : View.GONE);
            // Type 3 rows hide the count, while the others show it bracketed, e.g. 12 users as
            // "[12]"; visibility is set in both branches because a recycled row may have been
            // bound to a different type.
            if(channelInfo.getType()==3){
                holder.userCount.setVisibility(View.GONE);
            }else{
                holder.userCount.setVisibility(View.VISIBLE);
                holder.userCount.setText("[" + channelInfo.getTotalUserCount() + "]");
            }
            return convertView;
        }

        /**
         * Types 0 and 2 show plus or minus on groups depending on expansion, and always minus on
         * children; type 1 shows a lock and type 3 a dot whether or not the group is expanded; any
         * other type leaves the image unchanged.
         */
        private void setupIcon(ImageView imageView, ChannelInfo channelInfo, boolean isGroup, boolean isExpanded) {
            switch (channelInfo.getType()) {
                case 1:
                    imageView.setImageResource(R.drawable.icon_channel_lock);
                    break;
                case 0:
                    if (isGroup) {
                        imageView.setImageResource(isExpanded ? R.drawable.icon_channel_minus : R.drawable.icon_channel_plus);
                    } else {
                        imageView.setImageResource(R.drawable.icon_channel_minus);
                    }
                    break;
                case 2:
                    if (isGroup) {
                        imageView.setImageResource(isExpanded ? R.drawable.icon_channel_minus_limit : R.drawable.icon_channel_plus_limit);
                    } else {
                        imageView.setImageResource(R.drawable.icon_channel_minus_limit);
                    }
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.icon_channel_dot);
                    break;
            }
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildHolder holder;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_channel_child, null);
                holder = new ChildHolder();
                holder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.location = (ImageView) convertView.findViewById(R.id.location);
                holder.userCount = (TextView) convertView.findViewById(R.id.userCount);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            // The list only asks for child positions below getChildrenCount, which is zero when
            // sub-channels are null, so channelInfo is not null here.
            ChannelInfo channelInfo = getChild(groupPosition, childPosition);
            setupIcon(holder.indicator, channelInfo, false, false);

            holder.name.setText(channelInfo.getName());
            AppData appData = AppData.getInstance();
            ChannelDataInfo channelData = appData.getChannelData();
            // Unlike groups, a child is marked only when its own cid is the current one.
            holder.location.setVisibility(channelInfo.getCid() == channelData.cid ? View.VISIBLE : View.GONE);

            if(channelInfo.getType()==3){
                holder.userCount.setVisibility(View.GONE);
            }else{
                holder.userCount.setVisibility(View.VISIBLE);
                holder.userCount.setText("[" + channelInfo.getTotalUserCount() + "]");
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.indicator) {
                Object holderPos = v.getTag();
                if (holderPos != null) {
                    // The tag was set from an int in getGroupView; parsing its string with a
                    // fallback of -1 makes a missing or non-numeric tag ignore the click.
                    int index = AppUtils.parseInt(holderPos.toString(), -1);
                    if (index != -1) {
                        // Toggles based on the group's current state; because onGroupClick
                        // consumes row taps, this is the path that expands or collapses a group.
                        if (mListView.isGroupExpanded(index)) {
                            mListView.collapseGroup(index);
                        } else {
                            mListView.expandGroup(index);
                        }
                    }
                }
            }
        }

        /**
         * Holders are cached in each row's tag so a recycled row skips findViewById; group and
         * child rows use separate holder classes and separate layouts, and each tag is cast only
         * to its own holder type.
         */
        private class GroupHolder {
            public ImageView indicator;
            public ImageView location;
            public TextView name;
            public TextView userCount;
        }

        private class ChildHolder {
            public ImageView indicator;
            public ImageView location;
            public TextView name;
            public TextView userCount;
        }
    }
}
