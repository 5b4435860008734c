/*
 * Shows who is in the current voice room as a grouped list with a managers group and an all-users
 * group, whose title carries the online count. onViewCreated builds both groups from the channel
 * data in AppData through loadData, then subscribes to EventBus. ClientEvent messages then patch
 * single rows in place for joins, leaves, state changes and manager changes. The first
 * VoiceRoomEvent of type 4 rebuilds the whole list. Tapping a row opens a user card, whose manage
 * event opens manager options through ChannelUserManagerController.
 */
package rc.letshow.ui.voiceroom.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rc.letshow.AppData;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseGroupRecyclerAdapter;
import rc.letshow.ui.fragments.SimpleGroupListFragment;
import rc.letshow.ui.fragments.UserCardFragment;
import rc.letshow.ui.model.SimpleGroup;
import rc.letshow.ui.room.ChannelUserManagerController;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;
import rc.letshow.util.AppUtils;
import rc.letshow.util.UiUtils;

public class ChannelUserListFragment extends SimpleGroupListFragment<String, ChannelUser> implements BaseGroupRecyclerAdapter.OnChildClickListener, UserCardFragment.OnUserCardEventListener {
    private static final String TAG = "ChannelUserListFragment";
    private SimpleGroup<String, ChannelUser> mManagersGroup;
    private SimpleGroup<String, ChannelUser> mUsersGroup;
    /**
     * The first room-list update (VoiceRoomEvent type 4) triggers a full reload; every later one
     * only redraws the existing rows.
     */
    private boolean updateOnce = false;
    private ChannelDataInfo mChannelDataInfo;
    private ChannelUserManagerController mChannelUserManagerController;

    /**
     * Opens the list inside FragmentHolderActivity on top of the current top activity; when there
     * is none, nothing is shown.
     */
    public static void show() {
        Activity activity = ActivityManager.topActivity();
        if (activity != null) {
            FragmentHolderActivity.showFragment(activity, R.string.voice_room_user_list, ChannelUserListFragment.class, null);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading state stays until loadData finishes and switches to showList.
        mSimpleRecyclerViewController.showLoading();

        // The groups and controller must exist before loadData runs, because it fills them and
        // adds them to the adapter.
        mChannelDataInfo = AppData.getInstance().getChannelData();
        mChannelUserManagerController = new ChannelUserManagerController();
        mManagersGroup = new SimpleGroup<>();
        mUsersGroup = new SimpleGroup<>();

        loadData();
        // Registration comes after the first load, so later ClientEvent and VoiceRoomEvent updates
        // patch a list that already holds both groups.
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case 1005://用户进入，tag 为用户角色
                if (event.tag != null) {
                    // The tag is cast to Integer, so a join event must carry the role as an
                    // Integer; with a null tag the join is ignored entirely.
                    int sysLvl = (Integer) event.tag;
                    // This uses the same 150 threshold and role 300 exception as loadData.
                    if (sysLvl >= 150 && 300 != sysLvl) {
                        // A user with role 200 lands in both groups; one with role 300 or 100 goes
                        // only into the users group.
                        addUser(mManagersGroup, (long) event.data);
                    }
                    addUser(mUsersGroup, (long) event.data);
                }
                break;
            case 1006://用户离开
                // A leave removes the uid from both groups, since a manager is listed twice.
                removeUser((long) event.data);
                break;
            case 1044:
            case 1060:
            case 1066://用户状态变化，刷新该用户
                // These events only redraw the matching row; group membership and ordering stay
                // unchanged.
                changedUser((long) event.data);
                break;

            case 1062://移出管理员列表
                removeUser(mManagersGroup, (long) event.data);
                // The users-group row is redrawn rather than moved, because only its role display
                // changes.
                changedUser(mUsersGroup, (long) event.data);
                break;
            case 1061://加入管理员列表
                addUser(mManagersGroup, (long) event.data);
                changedUser(mUsersGroup, (long) event.data);
                break;
        }
    }

    private void addUser(SimpleGroup<String, ChannelUser> group, long uid) {
        ChannelUser user = mChannelDataInfo.getUser(uid);
        if (user != null) {
            addUser(group, user);
        }
    }

    /**
     * If the user is already listed, its row is just redrawn. Otherwise it is appended, and the
     * managers group is re-sorted. If the group is not in the adapter, because it was empty or
     * removed, the group is added with this one child. Every path refreshes the online count.
     */
    private void addUser(SimpleGroup<String, ChannelUser> group, ChannelUser user) {
        int groupPos = mSimpleDataAdapter.indexOf(group);
        if (groupPos != -1) {
            int childPos = group.indexOfChildren(user);
            if (childPos != -1) {
                mSimpleDataAdapter.notifyChildChanged(groupPos, childPos);
            } else {
                group.addChild(user);
                // The new row is first reported at the end of the group; the sort below may move
                // it, so the whole managers group is then refreshed.
                mSimpleDataAdapter.notifyChildInserted(groupPos, group.getChildrenCount() - 1);

                if (mManagersGroup == group && group.getChildrenCount() > 1) {
                    Collections.sort(group.getChildren(), new Comparator<ChannelUser>() {
                        @Override
                        public int compare(ChannelUser lhs, ChannelUser rhs) {
                            // Higher role first, then higher grade. Roles 255 and 200 put 255
                            // first; with equal roles, grade 10 comes before grade 5.
                            int role = rhs.getRole() - lhs.getRole();
                            return role == 0 ? rhs.grade - lhs.grade : role;
                        }
                    });
                    mSimpleDataAdapter.notifyGroupChanged(groupPos, true);
                }
            }
        } else {
            group.addChild(user);
            if (group == mManagersGroup) {
                // The managers group goes in front, so it stays above the users group when it
                // reappears.
                mSimpleDataAdapter.addGroupAtFront(group);
            } else {
                mSimpleDataAdapter.addGroup(group);
            }
        }

        updateUserCount();
    }

    private void removeUser(long uid) {
        // A uid-only ChannelUser is used as the search key. The lookup finds the stored row only
        // if indexOfChildren treats users with the same uid as equal.
        ChannelUser user = new ChannelUser();
        user.uid = uid;
        removeUser(mManagersGroup, user);
        removeUser(mUsersGroup, user);
    }

    private void removeUser(SimpleGroup<String, ChannelUser> group, long uid) {
        ChannelUser user = new ChannelUser();
        user.uid = uid;
        removeUser(group, user);
    }

    private void removeUser(SimpleGroup<String, ChannelUser> group, ChannelUser user) {
        int groupPos = mSimpleDataAdapter.indexOf(group);
        if (groupPos != -1) {
            int childPos = group.indexOfChildren(user);
            if (childPos != -1) {
                group.removeChild(childPos);
                mSimpleDataAdapter.notifyChildRemoved(groupPos, childPos);

                // An emptied group is dropped so its header disappears; addUser's not-in-adapter
                // branch brings it back later.
                if (group.getChildrenCount() == 0) {
                    mSimpleDataAdapter.removeGroup(groupPos);
                }
            }
        }

        // The count title is refreshed even when the uid was not found.
        updateUserCount();
    }

    private void changedUser(long uid) {
        ChannelUser user = new ChannelUser();
        user.uid = uid;
        changedUser(mManagersGroup, user);
        changedUser(mUsersGroup, user);
    }

    private void changedUser(SimpleGroup<String, ChannelUser> group, long uid) {
        ChannelUser user = new ChannelUser();
        user.uid = uid;
        changedUser(group, user);
    }

    /**
     * Only an existing row is redrawn; an unknown uid or a group missing from the adapter is a
     * no-op.
     */
    private void changedUser(SimpleGroup<String, ChannelUser> group, ChannelUser user) {
        int groupPos = mSimpleDataAdapter.indexOf(group);
        if (groupPos != -1) {
            int childPos = group.indexOfChildren(user);
            if (childPos != -1) {
                mSimpleDataAdapter.notifyChildChanged(groupPos, childPos);
            }
        }
    }

    public void onEventMainThread(VoiceRoomEvent event) {
        switch (event.type) {
            case 4://房间用户列表更新
                if (!updateOnce) {
                    updateOnce = true;
                    loadData();
                } else {
                    mSimpleDataAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Builds both groups from scratch from the full channel user list. Every user goes into the
     * users group; those with role at least 150 and not 300 also go into the managers group.
     */
    private void loadData() {
        List<ChannelUser> totalUserList = mChannelDataInfo.getChannelUserList();
        List<ChannelUser> managerList = new ArrayList<>();
        List<ChannelUser> userList = new ArrayList<>();
        for (ChannelUser user : totalUserList) {
            if (user.getRole() >= 150
                    && 300 != user.getRole()) {
                managerList.add(user);
            }

            userList.add(user);
        }


        // Managers: higher role first; equal roles are ordered by larger jifen first. For example,
        // jifen 900 comes before 300. Jifen is compared with > and < rather than subtraction.
        Collections.sort(managerList, new Comparator<ChannelUser>() {
            @Override
            public int compare(ChannelUser lhs, ChannelUser rhs) {
                int nRe = rhs.getRole() - lhs.getRole();
                if (nRe == 0) {
                    if (rhs.jifen > lhs.jifen) {
                        nRe = 1;
                    } else if (rhs.jifen < lhs.jifen) {
                        nRe = -1;
                    }
                }
                return nRe;
            }

        });

        // The users group is ordered only by jifen, largest first; equal jifen keeps its relative
        // order because Collections.sort is stable.
        Collections.sort(userList, new Comparator<ChannelUser>() {
            @Override
            public int compare(ChannelUser lhs, ChannelUser rhs) {
                int nRe = 0;
                if (rhs.jifen > lhs.jifen) {
                    nRe = 1;
                } else if (rhs.jifen < lhs.jifen) {
                    nRe = -1;
                }

                return nRe;
            }

        });

        mManagersGroup.setGroup(getString(R.string.channel_manager));
        mManagersGroup.setChildren(managerList);

        // The title embeds the number of users, for example 12 users gives the online-count string
        // formatted with 12.
        mUsersGroup.setGroup(getString(R.string.channel_user_online_count, userList.size()));
        mUsersGroup.setChildren(userList);

        // The adapter is cleared and only non-empty groups are added, with one
        // notifyDataSetChanged at the end, so a reload never shows an empty header.
        mSimpleDataAdapter.clear();
        if (mManagersGroup.getChildrenCount() > 0) {
            mSimpleDataAdapter.addGroup(mManagersGroup, false);
        }

        if (mUsersGroup.getChildrenCount() > 0) {
            mSimpleDataAdapter.addGroup(mUsersGroup, false);
        }

        mSimpleDataAdapter.notifyDataSetChanged();
        mSimpleRecyclerViewController.showList();
    }

    private void updateUserCount() {
        // Recomputes the title from the current child count, so adds and removes keep it in step
        // without a reload.
        mUsersGroup.setGroup(getString(R.string.channel_user_online_count, mUsersGroup.getChildrenCount()));
        int groupPos = mSimpleDataAdapter.indexOf(mUsersGroup);
        if (groupPos != -1) {
            mSimpleDataAdapter.notifyGroupChanged(groupPos, false);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops event handlers from touching the adapter after the view is
        // gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    protected void onSimpleRecyclerViewControllerInit(SimpleRecyclerViewController controller) {
        super.onSimpleRecyclerViewControllerInit(controller);
        controller.setBackgroundColor(getResources().getColor(R.color.x_bg_light_gray));
        controller.setLinearDivider(new ColorDrawable(getResources().getColor(R.color.x_line_a)),
                0.5f, false, false);
        // This fragment handles its own row clicks through onChildClick and onChildLongClick.
        mSimpleDataAdapter.setOnChildClickListener(this);
    }

    @Override
    protected int geGroupResId() {
        return R.layout.item_group_title;
    }

    @Override
    protected int getChildResId() {
        return R.layout.item_channel_user;
    }

    @Override
    protected void onBindGroupHolder(BaseGroupRecyclerAdapter<String, ChannelUser>.Holder holder, String group, int position) {
        TextView titleTv = holder.getView(R.id.item_group_title);
        // Group titles are parsed as HTML, so the string resources may carry markup.
        titleTv.setText(Html.fromHtml(group));
    }

    @Override
    protected void onBindChildHolder(BaseGroupRecyclerAdapter<String, ChannelUser>.Holder holder, ChannelUser user, int groupPosition, int childPosition) {
        TextView nickNameTv = holder.getView(R.id.name);
        ImageView indicatorView = holder.getView(R.id.indicator);
        ImageView iconLevelIv = holder.getView(R.id.icon_level);
        // The role icon depends on role and sex, with role_1_25 as the fallback drawable.
        indicatorView.setImageResource(UiUtils.getRoleLvId(user.getRole(), user.sex, R.drawable.role_1_25));
        nickNameTv.setText(user.getName());
        iconLevelIv.setImageBitmap(UiUtils.createUserLvBitmap(getContext(), user.grade));
    }

    @Override
    public boolean onChildLongClick(View v, int groupPosition, int childPosition) {
        // Returning false leaves long clicks unconsumed.
        return false;
    }

    @Override
    public void onChildClick(View v, int groupPosition, int childPosition) {
        LogUtil.e(TAG, "onChildClick,groupPosition:%d,childPosition:%d", groupPosition, childPosition);
        // The user can be null if the positions no longer match a row; then no card is shown.
        ChannelUser user = mSimpleDataAdapter.getChild(groupPosition, childPosition);
        if (user != null) {
            // The card opens over a translucent dark background, and shows manage functions only
            // when the controller allows them for this uid.
            UserCardFragment userCardFragment = AppUtils.showUserCard(user.uid, Color.parseColor("#44000000"), false, mChannelUserManagerController.shouldShowManageFunc(user.uid));
            if (userCardFragment != null) {
                // Listening on the card routes its manage click back to onUserCardEvent.
                userCardFragment.setOnUserCardEventListener(this);
            }
        }
    }

    @Override
    public void onUserCardEvent(int event, long uid) {
        switch (event) {
            case EVENT_MANAGE_CLICK://管理操作
                // Only the manage click is handled; other card events are ignored here.
                mChannelUserManagerController.showManagerOption(getActivity(), uid);
                break;
        }
    }

}
