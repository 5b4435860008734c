/*
 * Base fragment for a live room's group chat that turns event-bus events into typed chat entries
 * and hands them to a controller built by the subclass. onViewCreated publishes the
 * gift-combination container as a sticky UIEvent, registers for events and then builds the
 * controller. onDestroyView clears that sticky event and unregisters. The event handlers do
 * nothing while the controller is null, and onTouch reports short taps as a client event.
 */
package rc.letshow.ui.liveroom.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import de.greenrobot.event.EventBus;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.LifeCycle;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.FollowSingerInfo;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.api.model.channel.SessionInfo;
import rc.letshow.api.services.NotificationListener;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.liveroom.base.IGroupChatController;
import rc.letshow.ui.model.PublicChannelData;

public abstract class BaseLiveGroupChatFragment extends BaseFragment implements View.OnTouchListener {
    public static final String TAG = "BaseLiveGroupChatFragment";

    private float downX;
    private float downY;
    /**
     * Touch slop in pixels, read in onViewCreated; while it is still 0, no release counts as a tap
     * because the distance is never below 0.
     */
    private int slop;

    protected View root;

    /**
     * Null until onViewCreated has run initGroupChatController, so every use below checks it
     * first.
     */
    protected IGroupChatController groupChatController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LifeCycle.Track(TAG, this);
    }

    @Override
    public void onViewCreated(final View root, @Nullable Bundle savedInstanceState) {
        LogUtil.d(TAG, "onViewCreated");
        super.onViewCreated(root, savedInstanceState);
        this.root = root;
        this.slop = ViewConfiguration.get(root.getContext()).getScaledTouchSlop();
        // Posted as sticky so that subscribers registering later still receive the container view;
        // onDestroyView removes it again.
        EventBus.getDefault().postSticky(new UIEvent(5013, root.findViewById
                (R.id.gifts_combinations_container)));
        EventBus.getDefault().register(this);
        // The controller is built after registration, so events delivered before this assignment
        // are dropped by the null checks in the handlers.
        groupChatController = initGroupChatController();
    }

    protected abstract IGroupChatController initGroupChatController();

    /**
     * 当虚拟键盘显示变动
     *
     * @param isShow 是否显示
     */
    public void onSoftKeybordStateChanged(boolean isShow) {
        // Calls made before the view exists are ignored.
        if (groupChatController != null)
            groupChatController.onSoftKeybordStateChanged(isShow);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The raw action is used without masking, so pointer-down and pointer-up actions of a
        // second finger match neither case.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // a tap that moved less than the touch slop
                double d = Math.sqrt(Math.pow(event.getRawX() - downX, 2) + Math.pow(event.getRawY() - downY, 2));
                // Straight-line distance between press and release; for example, a press at
                // (100,100) and a release at (103,104) give d = 5, which counts as a tap when the
                // slop is 8.
                if (d < slop) {
                    EventBus.getDefault().post(new ClientEvent(1033, null));
                }
                break;
        }
        // Returning false leaves the event to the view's own touch handling.
        return false;
    }

    @Override
    public void onDestroyView() {
        LogUtil.d(TAG, "onDestroyView");
        UIEvent uiEvent = EventBus.getDefault().getStickyEvent(UIEvent.class);
        // Sticky events are kept per class, so this only removes the entry when the current sticky
        // UIEvent is still the 5013 one posted in onViewCreated.
        if (uiEvent != null && uiEvent.type == 5013) {
            // Drops the reference to the view before removal.
            uiEvent.data = null;
            EventBus.getDefault().removeStickyEvent(uiEvent);
        }
        EventBus.getDefault().unregister(this);
        LifeCycle.UnTrack(this);
        super.onDestroyView();
    }

    /**
     * Maps client event types to chat entry kinds: 1002 gives kind 1, 1044 gives kind 8 and 1038
     * gives kind 3. Type 1032 calls chatChanged on the event, and 1048 is ignored.
     */
    public void onEventMainThread(ClientEvent event) {
        if (groupChatController == null) return;
        switch (event.type) {
            case 1032:
                event.chatChanged();
                break;
            case 1002:
                PublicChannelData data = new PublicChannelData(1, event.data);
                groupChatController.addMessage(data);
                break;
            case 1044:
                ChannelDataInfo dataInfo = AppData.getInstance().getChannelData();
                // Assumes the payload is a Long uid; a user no longer in the channel data is
                // skipped.
                ChannelUser user = dataInfo.getUser((Long) event.data);
                if (user == null) break;
                PublicChannelData data1 = new PublicChannelData(8, user);
                groupChatController.addMessage(data1);
                // The system notification is shown only when the user in the event is the current
                // user.
                if (user.uid == UserInfoManager.getInstance().getMyUid()) {
                    SessionInfo sessionInfo = AppData.getInstance().getSessionDataInfo().getSessionInfo();
                    // The room label falls back in order: the session name, then the session
                    // display id when the name is empty, and the channel sid when there is no
                    // session info.
                    String displayId = String.valueOf(dataInfo.sid);
                    if (sessionInfo != null) {
                        displayId = sessionInfo.getName();
                        if (TextUtils.isEmpty(displayId))
                            displayId = sessionInfo.getDisplayId();
                    }

                    String title = AppApplication.getContext().getString(R.string.system_msg);

                    String text = AppApplication.getContext().getString(R.string.room_member_notification_tips, displayId);
                    NotificationListener.getInstance().showNormalNotification(title, text);
                }
                break;
            case 1038:
                PublicChannelData data2 = new PublicChannelData(3, event.data);
                groupChatController.addMessage(data2);
                break;
            case 1048:
                break;
        }
    }

    /**
     * Maps show event types to chat entry kinds. Types 2025 and 2121 both give kind 2, but 2121 is
     * passed to addMessageToList instead of addMessage.
     */
    public void onEventMainThread(ShowEvent event) {
        if (groupChatController == null) return;
        switch (event.type) {
            case 2025:
                PublicChannelData data1 = new PublicChannelData(2, event.data);
                groupChatController.addMessage(data1);
                break;
            case 2026:
                PublicChannelData data3 = new PublicChannelData(4, event.data);
                groupChatController.addMessage(data3);
                break;
            case 2086:
                FollowSingerInfo followSingerInfo = (FollowSingerInfo) event.data;
                // Only isFollow == 1 adds a kind 9 entry; any other value adds nothing.
                if (followSingerInfo.isFollow == 1) {
                    PublicChannelData data5 = new PublicChannelData(9, event.data);
                    groupChatController.addMessage(data5);
                }
                break;
            case 2087:
                PublicChannelData data6 = new PublicChannelData(10, event.data);
                groupChatController.addMessage(data6);
                break;
            case 2121:
                PublicChannelData data2 = new PublicChannelData(2, event.data);
                groupChatController.addMessageToList(data2);
                break;
        }
    }
}
