/*
 * Shows one user's profile with info, album and video tabs, plus follow, friend, blacklist and
 * chat actions. When opened from a live room, it also offers a room-management panel for kicking
 * off, inviting or muting that user. onActivityCreate reads the uid from the intent and, for live
 * rooms, builds the channel controller and kickoff pickers. initData then either binds cached info
 * at once or fetches it and binds in a callback. Friend, blacklist and follow state is recomputed
 * in bindData, in onActivityResume and in onEventMainThread. The two bottom panels slide through
 * showBottomView and hideBottomView, which share the isAnimating flag and set or clear this
 * activity as the OuterView monitor.
 */
package rc.letshow.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.UserInfo;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.ChannelManagerController;
import rc.letshow.controller.FollowController;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.album.UserAlbumFragment;
import rc.letshow.ui.component.OuterView;
import rc.letshow.ui.component.PickerView;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.fragments.UserInfoFragment;
import rc.letshow.ui.im.GroupMoveActivity;
import rc.letshow.ui.im.model.InviteInfo;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.video.UserVideoFragment;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;
import rc.letshow.util.TipHelper;
import rc.letshow.util.ViewInject;
import rc.letshow.util.ViewUtils;

public class UserActivity extends DragTopUserActivity implements View.OnClickListener, OuterView.OuterMonitor {
    /**
     * Used both as the intent extra key and as its own name for whether the page was opened from a
     * live room.
     */
    public static final String FROM_LIVE_ROOM = "FROM_LIVE_ROOM";

    private static final String TAG = "UserActivity";

    /**
     * Hidden when actions are hidden or the user is blacklisted; otherwise shown only while the
     * first page is selected.
     */
    @ViewInject(id = R.id.box_btn)
    private View boxBtn;
    @ViewInject(id = R.id.btn_add_friend)
    private TextView btn_add_friend;
    @ViewInject(id = R.id.btn_follow)
    private TextView btn_follow;

    /**
     * A new popup is built on every showMenu call; the menu-item branches of onClick dismiss it,
     * and those ids only come from views inside it.
     */
    private PopupWindow menu;
    private FollowController followCtl;
    /**
     * Read from the intent; any value of zero or less, including a missing extra, makes
     * onActivityCreate finish.
     */
    private int uid;
    private boolean isFromLiveRoom = false;
    private PersonInfo userInfo;
    /**
     * Set only inside the fetch callback of initData. It picks what the right title icon opens:
     * the manage panel when true, the popup menu when false.
     */
    private boolean isManagerView = false;
    private boolean isFriend = false;
    private boolean isInBlackList = false;
    /**
     * True when the caller asked for it or when the uid is the logged-in user's own; set in
     * bindData.
     */
    private boolean isHideAction;
    private UserInfoFragment infoFragment;

    /**
     * Display lists for the two pickers; mKickoffTimeValue runs parallel to mKickoffTimeDesc by
     * index.
     */
    private List<String> mKickoffTimeDesc = new ArrayList<String>();
    private List<String> mKickoffReasonDesc = new ArrayList<String>();
    private int[] mKickoffTimeValue;
    /**
     * The time value and reason text passed to kickOff; they start from the picker defaults set in
     * initManageView.
     */
    private int mCurrentKickoffTimeValue = 0;
    private String mCurrentKickoffReason = null;

    /**
     * Built only when opened from a live room. The kick, mute and invite buttons that use it sit
     * in the manage panel, which opens only when isManagerView is true, and that needs this to be
     * non-null.
     */
    private ChannelManagerController mChannelManagerController;

    @ViewInject(bindClick = true, id = R.id.btn_kickoff_group_ok)
    private Button btn_kickoff_group_ok;

    @ViewInject(bindClick = true, id = R.id.btn_kickoff_group_cancel)
    private Button btn_kickoff_group_cancel;

    @ViewInject(bindClick = true, id = R.id.btn_kickoff_group_func)
    private Button btn_kickoff_group_func;

    @ViewInject(bindClick = true, id = R.id.btn_invite_member_func)
    private Button btn_invite_member_func;

    @ViewInject(bindClick = true, id = R.id.btn_chat_input_func)
    private Button btn_chat_input_func;

    private AlertDialog mAlertDialog;

    @ViewInject(id = R.id.room_manage_func_layout)
    private View room_manage_func_layout;

    @ViewInject(id = R.id.room_kickoff_func_layout)
    private View room_kickoff_func_layout;

    @ViewInject(id = R.id.kickoff_picker_time)
    private PickerView kickoff_picker_time;

    @ViewInject(id = R.id.kickoff_picker_reason)
    private PickerView kickoff_picker_reason;

    @ViewInject(id = R.id.outview)
    private OuterView mOuterView;

    /**
     * Shared by both slide animations; a show or hide request made while one runs is dropped, not
     * queued.
     */
    private boolean isAnimating = false;

    /**
     * Example: start(this, 1234, true, false) opens the profile of uid 1234 with live-room
     * management possible and actions shown.
     */
    public static void start(Activity from, int uid, boolean isFromLiveRoom, boolean isHideAction) {
        Intent intent = new Intent(from, UserActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra(FROM_LIVE_ROOM, isFromLiveRoom);
        intent.putExtra("isHideAction", isHideAction);
        from.startActivity(intent);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setRootView(R.layout.act_user);
        addLoginLoadingView();
        // Fills the @ViewInject fields from the layout set just above, so it must come after
        // setRootView and before initManageView uses the pickers.
        ViewUtils.bindViewIds(this, ParentActivity.class, null, this);
        // Registered before the uid check; onActivityDestroy unregisters it.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        uid = intent.getIntExtra("uid", 0);
        if (uid <= 0) {
            TipHelper.showShort(R.string.uid_empty);
            finish();
            return;
        }
        followCtl = new FollowController(this);
        isFromLiveRoom = intent.getBooleanExtra(FROM_LIVE_ROOM, false);
        // The controller must exist before initData, which reads its sid and cid for the fetch.
        if (isFromLiveRoom) {
            mChannelManagerController = new ChannelManagerController(uid);
            initManageView();
        }
        initData();
        // The follow row starts hidden, yet setFollowStatue and the follow events still update
        // btn_follow.
        findViewById(R.id.line_before_follow).setVisibility(View.GONE);
        findViewById(R.id.btn_follow).setVisibility(View.GONE);
    }

    /**
     * Loads the picker texts and values from resources and wires the pickers. The time picker
     * starts at index 0 and the reason picker at index 1, so the reason array needs at least two
     * entries. The time-value array needs at least as many entries as the time descriptions,
     * because onSelect indexes it with the time picker's index.
     */
    private void initManageView() {
        Resources res = getResources();
        fillList(mKickoffTimeDesc, res.getStringArray(R.array.kickoff_time_desc));
        fillList(mKickoffReasonDesc, res.getStringArray(R.array.kickoff_reason_desc));
        mKickoffTimeValue = res.getIntArray(R.array.kickoff_time_value);

        kickoff_picker_time.setData(mKickoffTimeDesc);
        kickoff_picker_reason.setData(mKickoffReasonDesc);
        kickoff_picker_time.setOnSelectListener(new PickerView.onSelectListener() {

            @Override
            public void onSelect(int index, String text) {
                LogUtil.e(TAG, "kickoff_picker_time:" + text);
                // Example: choosing the third time entry gives index 2, so mKickoffTimeValue[2]
                // becomes the value sent by kickOff.
                mCurrentKickoffTimeValue = mKickoffTimeValue[index];
            }
        });
        kickoff_picker_reason.setOnSelectListener(new PickerView.onSelectListener() {

            @Override
            public void onSelect(int index, String text) {
                LogUtil.e(TAG, "kickoff_picker_reason:" + text);
                // The displayed reason text itself is what kickOff receives.
                mCurrentKickoffReason = text;
            }
        });

        // Defaults are assigned here as well as selected in the pickers, so kickOff has values
        // even if no onSelect ever fires.
        mCurrentKickoffTimeValue = mKickoffTimeValue[0];
        mCurrentKickoffReason = mKickoffReasonDesc.get(1);
        kickoff_picker_time.setSelected(0);
        kickoff_picker_reason.setSelected(1);
    }

    /**
     * Appends without clearing; it is called once per list from initManageView.
     */
    private void fillList(List<String> dest, String[] tmpArray) {
        Collections.addAll(dest, tmpArray);
    }

    /**
     * Binds cached info directly only outside a live room and only when the cache has a non-empty
     * nick. Otherwise it shows loading and fetches, passing the room's sid and cid or 0L for both.
     * The callback finishes the activity on null info. For a known contact, it refreshes the nick
     * and face stored in ContactListManager and posts ShowEvent 2077, which this activity also
     * handles to recompute friend state.
     */
    private void initData() {
        userInfo = UserInfoManager.getInstance().getCacheBaseInfo(uid);
        if (!isFromLiveRoom && userInfo != null && AppUtils.isNotEmpty(userInfo.getNick())) {
            bindData();
        } else {
            showLoading(true);
            UserInfoManager.getInstance()
                    .updateUserInfo(uid, isFromLiveRoom ? mChannelManagerController.getSid() : 0L, isFromLiveRoom ? mChannelManagerController.getCid() : 0L, new UserInfoManager.UserBaseInfoListener() {
                        @Override
                        public void onUserBaseInfoUpdate(long uid, PersonInfo personInfo, boolean isFromCache) {
                            if (personInfo == null) {
                                TipHelper.showShort(R.string.uinfo_empty);
                                finish();
                                return;
                            }

                            // The long uid is narrowed to int for ContactListManager.
                            if (ContactListManager.ins().hasContact((int) personInfo.getUid())) {
                                UserInfo contactInfo = ContactListManager.ins().getUserInfoByUid((int) personInfo.getUid());
                                if (contactInfo != null) {
                                    contactInfo.setNick(personInfo.getNick());
                                    contactInfo.setImage(personInfo.getFace());
                                    EventBus.getDefault().post(new ShowEvent(2077, null));
                                }
                            }

                            // Computed only here, so the cached path always leaves isManagerView
                            // false.
                            isManagerView = mChannelManagerController != null && mChannelManagerController.shouldShowManageFunc();
                            userInfo = personInfo;
                            bindData();
                            showLoading(false);
                        }
                    });
        }
    }

    /**
     * Requires userInfo and getMyInfo() to be non-null. It hides the action box and right icon
     * when actions are hidden, builds the drag view, and then sets follow, friend and blacklist
     * state.
     */
    private void bindData() {
        boolean isIn = getIntent().getBooleanExtra("isHideAction", false);
        // Example: viewing your own uid gives isHideAction true even if the intent said false.
        isHideAction = isIn || uid == UserInfoManager.getInstance().getMyInfo().getUid();
        if (isHideAction) {
            boxBtn.setVisibility(View.GONE);
            ivRight.setVisibility(View.GONE);
        }

        initDragView(userInfo);

        setFollowStatue(userInfo.getIsFan() != 0);
        setFriendStatue();
        setBlackListStatue(ContactListManager.ins().isInBlackList((int) userInfo.getUid()));
    }

    /**
     * Page 0 is the info tab, because getFragments adds it first; the box shows only there, and
     * only when the user is not blacklisted.
     */
    @Override
    public void onPageSelected(int i) {
        super.onPageSelected(i);
        if (!isHideAction) {
            if (i == 0 && !isInBlackList) {
                boxBtn.setVisibility(View.VISIBLE);

            } else {
                boxBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds info, album and video pages with titles in the same order, so each fragment's index
     * matches its title's index. userInfo must already be set.
     */
    @Override
    public List<BaseFragment> getFragments() {
        List<BaseFragment> fragments = new ArrayList<BaseFragment>();
        infoFragment = UserInfoFragment.createIns(false);
        infoFragment.setInfo(userInfo);
        infoFragment.setDragTopLayout(dragTopLayout);
        fragments.add(infoFragment);
        pageTitles.add(getString(R.string.user_page_info));
        fragments.add(UserAlbumFragment.createIns((int) userInfo.getUid()));
        pageTitles.add(getString(R.string.user_page_album));
        UserVideoFragment videoFragment = UserVideoFragment.createIns((int) userInfo.getUid());
        videoFragment.setDragTopLayout(dragTopLayout);
        fragments.add(videoFragment);
        pageTitles.add(getString(R.string.user_page_video));
        return fragments;
    }

    /**
     * Handles the popup-menu items, the profile's bottom buttons and the manage-panel buttons in
     * one switch.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_title:
                menu.dismiss();
                // 跳转到选组界面
                GroupMoveActivity.start((int) userInfo.getUid(), this);
                break;
            case R.id.btn_cancel:
                menu.dismiss();
                break;
            case R.id.btn_1:
                addOrRemoveFromBlackList();
                menu.dismiss();
                break;
            case R.id.btn_2:
                addOrRemoveFriend();
                menu.dismiss();
                break;
            // Toggles by isFan; the outcome returns as ShowEvent 2005 or 2007, which re-enables
            // btn_follow and updates its label.
            case R.id.btn_follow:
                if (userInfo.getIsFan() != 0) {
                    followCtl.unFollowSinger(userInfo.getUid(), view);
                } else {
                    followCtl.followSinger(userInfo.getUid());
                }
                break;
            case R.id.btn_add_friend:
                InviteInfo inviteInfo = new InviteInfo();
                inviteInfo.uid = (int) userInfo.getUid();
                inviteInfo.nick = userInfo.getNick();
                inviteInfo.account = userInfo.getAccount();
                inviteInfo.isAccept = ContactListManager.ins().isMyFriend(inviteInfo.uid);
                IntentHelper.startValidateActivity(inviteInfo);
                break;
            case R.id.btn_chat:
                IntentHelper.startChatActivity((int) userInfo.getUid(), userInfo.getNick());
                break;
            case R.id.iv_back:
                finish();
                break;
            // The right title icon opens the manage panel for managers and the popup menu for
            // everyone else.
            case R.id.iv_title_right:
                if (isManagerView) {
                    showRoomManageLayout();
                } else {
                    showMenu();
                }
                break;
            // Sends the current picker values, then hides the kickoff panel at once without a
            // slide.
            case R.id.btn_kickoff_group_ok:
                mChannelManagerController.kickOff(mCurrentKickoffReason, mCurrentKickoffTimeValue);
                hideKickoffLayout(false);
                break;
            case R.id.btn_kickoff_group_cancel:
                hideKickoffLayout(false);
                break;
            // Hides the manage panel and, through the runnable passed for true, slides in the
            // kickoff panel once the slide-out ends.
            case R.id.btn_kickoff_group_func:
                hideRoomManageLayout(true);
                break;
            case R.id.btn_invite_member_func:
                hideRoomManageLayout(false);
                showInviteMemberDialog();
                break;
            // Flips text muting for this user; the button label is refreshed the next time
            // showRoomManageLayout runs.
            case R.id.btn_chat_input_func:
                if (mChannelManagerController.isDisableText()) {
                    mChannelManagerController.enableText();
                } else {
                    mChannelManagerController.disableText();
                }
                hideRoomManageLayout(false);
                break;
            default:
                break;
        }
    }

    /**
     * Called by EventBus on the main thread. Types 2005 and 2007 set follow state, 2108 and 2109
     * set blacklist state, and 2077 recomputes friend state. For 2005, 2007, 2108 and 2109, the
     * data is the affected uid as a Long.
     */
    public void onEventMainThread(ShowEvent showEvent) {
        switch (showEvent.type) {
            case 2005:
                btn_follow.setEnabled(true);
                // Events for another uid only re-enable the button; the success tip for 2005 is
                // shown either way.
                if (((Long) showEvent.data).longValue() == userInfo.getUid()) {
                    userInfo.setIsFan(1);
                    setFollowStatue(true);
                }
                TipHelper.showShort(R.string.follow_singer_success);
                break;
            case 2007:
                btn_follow.setEnabled(true);
                if (((Long) showEvent.data).longValue() == userInfo.getUid()) {
                    userInfo.setIsFan(0);
                    setFollowStatue(false);
                }
                break;
            case 2108:
            case 2109:
                if (showEvent.data != null || showEvent.data instanceof Integer) {
                    long tempUid = (Long) showEvent.data;
                    if (tempUid == userInfo.getUid()) {
                        if (showEvent.type == 2108) {
                            TipHelper.showShort(R.string.add_blacklist_success);
                            setBlackListStatue(true);
                        } else {
                            TipHelper.showShort(R.string.remove_blacklist_success);
                            setBlackListStatue(false);
                        }
                        // Any blacklist change for this user clears isFriend before the info tab
                        // refreshes.
                        isFriend = false;
                        {
                            if (infoFragment != null) {
                                infoFragment.update();
                            }
                        }
                    }
                }
                break;
            case 2077:
                // Registration happens before initData, so 2077 can arrive while userInfo is still
                // null.
                if (userInfo != null) {
                    setFriendStatue();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Re-reads friendship from ContactListManager. A friend has the add-friend button and its
     * divider hidden. The info tab is then refreshed either way.
     */
    private void setFriendStatue() {
        isFriend = ContactListManager.ins().isMyFriend((int) userInfo.getUid());
        if (isFriend) {
            btn_add_friend.setVisibility(View.GONE);
            gone(R.id.divider_fc);
        } else {
            btn_add_friend.setVisibility(View.VISIBLE);
            show(R.id.divider_fc);
        }

        if (infoFragment != null) {
            {
                infoFragment.update();
            }
        }
    }

    /**
     * Clearing the flag shows the box only when actions are allowed and page 0 is current;
     * otherwise the box's visibility is left as it was.
     */
    private void setBlackListStatue(boolean status) {
        isInBlackList = status;
        if (isInBlackList) {
            boxBtn.setVisibility(View.GONE);
        } else {
            if (!isHideAction && vpFragment.getCurrentItem() == 0) {
                boxBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switches both the label and the left icon between followed and not-followed looks.
     */
    private void setFollowStatue(boolean isFollowed) {
        if (isFollowed) {
            btn_follow.setText(getString(R.string.had_focus));
            btn_follow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_followed, 0, 0, 0);
        } else {
            btn_follow.setText(getString(R.string.focus));
            btn_follow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow_gray, 0, 0, 0);
        }
    }

    /**
     * Re-reads follow, friend and blacklist state before super on each resume, so changes made in
     * screens opened from here show up on return. Nothing runs while userInfo is still loading.
     */
    @Override
    protected void onActivityResume() {
        if (userInfo != null) {
            setFollowStatue(userInfo.getIsFan() != 0);
            setFriendStatue();
            setBlackListStatue(ContactListManager.ins().isInBlackList((int) userInfo.getUid()));
        }
        super.onActivityResume();
    }


    /**
     * Unregisters from EventBus and stops any running panel slide.
     */
    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        TaskManager.getInstance().delTask(4004);
        EventBus.getDefault().unregister(this);

        room_manage_func_layout.clearAnimation();
        room_kickoff_func_layout.clearAnimation();
    }

    /**
     * Left empty without calling super, so nothing is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


    /**
     * Builds a full-screen popup whose items depend on state. A blacklisted user gets only "remove
     * from blacklist". A friend gets add-to-blacklist, delete-friend and the group-move title.
     * Anyone else gets only add-to-blacklist, since btn2 is given its text but stays hidden.
     * Tapping the dim backdrop dismisses it.
     */
    private void showMenu() {
        menu = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View view = LayoutInflater.from(context).inflate(R.layout.popup_bottom_menu, contentView, false);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        title.setText(R.string.group_move);
        title.setOnClickListener(this);
        TextView btn1 = (TextView) view.findViewById(R.id.btn_1);
        TextView btn2 = (TextView) view.findViewById(R.id.btn_2);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        if (isInBlackList) {
            btn1.setText(R.string.remove_from_blacklist);
            btn1.setVisibility(View.VISIBLE);
            btn2.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
        } else {
            btn2.setVisibility(View.VISIBLE);
            btn1.setText(R.string.add_to_blacklist);
            btn1.setVisibility(View.VISIBLE);
            if (isFriend) {
                btn2.setVisibility(View.VISIBLE);
                btn2.setText(R.string.delete_friend);
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
                btn2.setText(R.string.add_friends);
                btn2.setVisibility(View.GONE);
            }
        }
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
            }
        });
        menu.setContentView(view);
        menu.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.half_transparency)));
        // Focusable and outside-touchable let the popup take touches and close when touched
        // outside.
        menu.setFocusable(true);
        menu.setOutsideTouchable(true);
        menu.update();
        menu.setAnimationStyle(R.style.alpha_animation);
        menu.showAtLocation(mOuterView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * A friend is removed only after the confirm dialog's right button. Otherwise the validate
     * screen opens with the user's uid, nick and account.
     */
    private void addOrRemoveFriend() {
        if (isFriend) {
            new Alert.Builder(context)
                    .autoDismiss(true)
                    .title(R.string.alert_title_text)
                    .content(R.string.delete_friend_confirm)
                    .leftBtnText(R.string.cancel)
                    .rightBtnText(R.string.confirm)
                    .rightListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WidgetApp.getInstance().getApiCore().getImApi().removeFriend(userInfo.getUid());
                        }
                    }).showDialog();
        } else {
            InviteInfo inviteInfo = new InviteInfo();
            inviteInfo.uid = (int) userInfo.getUid();
            inviteInfo.nick = userInfo.getNick();
            inviteInfo.account = userInfo.getAccount();
            inviteInfo.isAccept = ContactListManager.ins().hasContact(inviteInfo.uid);
            IntentHelper.startValidateActivity(inviteInfo);
        }
    }

    /**
     * Both branches ask for confirmation first; the server result comes back as ShowEvent 2108 or
     * 2109, which updates the UI.
     */
    private void addOrRemoveFromBlackList() {
        if (isInBlackList) {
            new Alert.Builder(context)
                    .autoDismiss(true)
                    .title(R.string.alert_title_text)
                    .content(R.string.tip_remove_from_blacklist)
                    .leftBtnText(R.string.cancel)
                    .rightBtnText(R.string.confirm)
                    .rightListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WidgetApp.getInstance().getApiCore().getImApi().removeFromBlackList(userInfo.getUid());
                        }
                    }).showDialog();
        } else {
            new Alert.Builder(context)
                    .autoDismiss(true)
                    .title(R.string.alert_title_text)
                    .content(R.string.tip_move_to_blacklist)
                    .leftBtnText(R.string.cancel)
                    .rightBtnText(R.string.confirm)
                    .rightListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            WidgetApp.getInstance().getApiCore().getImApi().moveIntoBlackList(userInfo.getUid(), userInfo.getNick());
                        }
                    }).showDialog();
        }
    }

    /**
     * The dialog is kept in mAlertDialog so both button listeners can dismiss it; the null checks
     * cover a click before the field is assigned.
     */
    private void showInviteMemberDialog() {
        mAlertDialog = Alert.show(this, R.string.alert_title_text,
                R.string.room_member_invite_tips, R.string.confirm, R.string.cancel, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mChannelManagerController.inviteMember();
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                        }
                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                        }
                    }
                }, true);
    }

    /**
     * Returns the panel currently on screen, with the manage panel winning if both are shown, or
     * null when neither is.
     */
    @Override
    public View[] getMonitorViews() {
        if (room_manage_func_layout.isShown()) {
            return new View[]{room_manage_func_layout};
        }
        if (room_kickoff_func_layout.isShown()) {
            return new View[]{room_kickoff_func_layout};
        }
        return null;
    }

    /**
     * Always reports the click as consumed, whether or not anything was hidden.
     */
    @Override
    public boolean onOuterClick() {
        handleHideLayout();
        return true;
    }

    /**
     * Closes one thing at a time in priority order: manage panel, then kickoff panel with a slide,
     * then the popup menu. Returns whether anything was closed.
     */
    private boolean handleHideLayout() {
        if (room_manage_func_layout.isShown()) {
            hideRoomManageLayout(false);
            return true;
        } else if (room_kickoff_func_layout.isShown()) {
            hideKickoffLayout(true);
            return true;
        } else if (menu != null && menu.isShowing()) {
            menu.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Outside taps are watched only while one of the two bottom panels is on screen.
     */
    @Override
    public boolean isNeed2Monitor() {
        return room_manage_func_layout.isShown() || room_kickoff_func_layout.isShown();
    }

    /**
     * Labels the mute button from the current mute state. Invite shows only when the user may
     * invite and the target is not already a member, and kickoff shows only when kicking is
     * allowed.
     */
    private void showRoomManageLayout() {
        btn_chat_input_func.setText(mChannelManagerController.isDisableText() ? R.string.text_input_enable
                : R.string.text_input_disable);
        if (mChannelManagerController.canInviteMember() && !mChannelManagerController.isMember()) {
            btn_invite_member_func.setVisibility(View.VISIBLE);
        } else {
            btn_invite_member_func.setVisibility(View.GONE);
        }
        btn_kickoff_group_func.setVisibility(mChannelManagerController.canKickoffPeople() ? View.VISIBLE : View.GONE);

        showBottomView(room_manage_func_layout);
    }

    /**
     * True chains the kickoff panel after the slide-out; false just hides.
     */
    private void hideRoomManageLayout(boolean isNeedShowNext) {
        hideBottomView(room_manage_func_layout, isNeedShowNext ? new Runnable() {

            @Override
            public void run() {
                showKickoffLayout();
            }
        } : null);
    }

    private void showKickoffLayout() {
        showBottomView(room_kickoff_func_layout);
    }

    /**
     * True slides the panel out, while false hides it at once with no animation and does not clear
     * the OuterView monitor.
     */
    private void hideKickoffLayout(boolean isNeedShowNext) {
        if (isNeedShowNext) {
            hideBottomView(room_kickoff_func_layout, null);
        } else {
            room_kickoff_func_layout.setVisibility(View.GONE);
        }
    }

    /**
     * The view is made visible before the slide so the animation is drawn. The OuterView monitor
     * is set only when the slide ends, so taps during the slide are not routed to onOuterClick.
     */
    private void showBottomView(final View bottomView) {
        if (!isAnimating) {
            isAnimating = true;
            bottomView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(AppApplication.getContext(), R.anim.slide_bottom_in);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                    mOuterView.setOuterMonitor(UserActivity.this);
                }
            });
            bottomView.startAnimation(anim);
        }
    }

    /**
     * The monitor is cleared as the slide starts, so outside taps are ignored while it runs. The
     * view goes GONE only at the end so the slide stays visible.
     */
    private void hideBottomView(final View bottomView, final Runnable runWhenEnd) {
        if (!isAnimating) {
            isAnimating = true;
            mOuterView.setOuterMonitor(null);
            Animation anim = AnimationUtils.loadAnimation(AppApplication.getContext(), R.anim.slide_bottom_out);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomView.setVisibility(View.GONE);
                    isAnimating = false;
                    // Runs after isAnimating is reset, so a showBottomView called from the
                    // runnable, as in the kickoff chain, is not dropped.
                    if (runWhenEnd != null) {
                        runWhenEnd.run();
                    }
                }
            });
            bottomView.startAnimation(anim);
        }
    }

}
