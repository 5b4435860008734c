/*
 * Drives the voice room's mic-queue bar: it binds the queue list, style label, count and countdown
 * views, and switches one slot between a queue button and a talk button. onCreate reads the shared
 * channel data, renders it once, registers on EventBus and asks the server to sync the queue.
 * After that, main-thread ClientEvent, VoiceRoomEvent and EventData callbacks re-render parts of
 * that same channel data and stop talking when the user may no longer speak. LocalMicLogic
 * callbacks set the button state, and a click reads the string id stored as the button's tag to
 * pick the action. onDestroy must run to unregister, stop talking, cancel the countdown and
 * release the mic logic.
 */
package rc.letshow.ui.voiceroom.handlers;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelPermissions;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.component.DividerItemDecoration;
import rc.letshow.ui.fragments.MicQueueListFragment;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;
import rc.letshow.ui.voiceroom.VoiceRoomMicLogic;
import rc.letshow.util.AppUtils;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;

/**
 * Acts as a room handler and as the click listener for the queue text, the mic and chat buttons
 * and the leave-queue button. Every view update reads mChannelDataInfo rather than event payloads,
 * except for timer values, talking flags and the previous mic style.
 */
public class ChannelMicQueueHandler extends SimpleBaseRoomHandler implements View.OnClickListener {

    private static final String TAG = "ChannelMicQueueHandler";

    private View mViewMicQueueListContainer;    // 麦序列表容器
    private View mViewMicQueueLayout;           // 麦序列表
    private View mViewTipsNobodyOnMic;          // 当前无人上麦
    private TextView mViewMicQueueStatus;       // 麦序界面中的麦序状态条

    private TextView mTvMicStyle;               // 麦序样式名字
    private TextView mTvMicQueueCount;          // 麦序人数
    private TextView mTvMicQueueTimeLeft;       // 还有多少秒上麦
    private RecyclerView mMicQueueListView;     // 麦序列表
    private ChannelDataInfo mChannelDataInfo;   // 房间信息数据
    private SimpleMicQueueAdapter mMicQueueAdapter;

    private LinearLayoutManager mLayoutManager;

    private Handler mHandler;
    /**
     * Seconds until the next turn. mTimerRunnable decrements it and stops it at 0, and pauseTimer
     * keeps it so resumeTimer can continue from the same value.
     */
    private long mTimeLeftSeconds;              // 上麦倒计时

    private TextView mBtnMicFunction;           // 麦序相关的按钮 加入/离开/禁止麦序
    private TextView mBtnChatFunction;          // 聊天相关的按钮 开始说话/停止说话
    private TextView mBtnLeaveQueue;            // 离开麦序按钮

    private LocalMicLogic mMicLogic;

    /**
     * Set only from the completion callback in startTalking. stopTalking checks it, so the stop
     * notifications go out once per talking session.
     */
    private boolean isTalking = false;

    @Override
    public void onCreate(BaseRoomActivity activity) {
        super.onCreate(activity);

        mTvMicStyle = (TextView) activity.$(R.id.mic_queue_style);
        mTvMicQueueCount = (TextView) activity.$(R.id.mic_queue_count);
        mTvMicQueueTimeLeft = (TextView) activity.$(R.id.mic_queue_time_left);
        mViewMicQueueListContainer = activity.$(R.id.mic_queue_list_container);
        mViewMicQueueLayout = activity.$(R.id.mic_queue_list_layout);
        mViewTipsNobodyOnMic = activity.$(R.id.tips_nobody_on_mic);
        mViewMicQueueStatus = (TextView) activity.$(R.id.mic_queue_status);
        mMicQueueListView = (RecyclerView) activity.$(R.id.mic_queue_list);
        // The queue text gets this handler as its click listener, and onClick opens the full queue
        // list fragment from it.
        activity.$(R.id.mic_queue_text, this);

        mBtnMicFunction = (TextView) activity.$(R.id.btn_voice_mic_function, this);
        mBtnChatFunction = (TextView) activity.$(R.id.btn_voice_chat_function, this);
        mBtnLeaveQueue = (TextView) activity.$(R.id.btn_voice_room_leave_queue, this);

        // Held in a field because notifyTalkingChanged uses it to find on-screen item views by
        // adapter position.
        mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        mMicQueueListView.setLayoutManager(mLayoutManager);
        // A default ColorDrawable is transparent, so the 10 dp decoration only spaces the avatars
        // apart.
        mMicQueueListView.addItemDecoration(new DividerItemDecoration(new ColorDrawable(), Util.dip2px(mBaseRoomActivity, 10), false, false));
        mMicQueueAdapter = new SimpleMicQueueAdapter();
        mMicQueueAdapter.setOnItemClickListener(new BaseRecyclerAdapter.SimpleRecyclerItemClickListener() {
            @Override
            public void onClick(View v, int position) {
                // Adapter items are uids, so the clicked position gives the user whose card is
                // shown.
                long uid = mMicQueueAdapter.getItem(position);
                AppUtils.showUserCard(uid, Color.parseColor("#88000000"));
            }
        });
        mMicQueueListView.setAdapter(mMicQueueAdapter);

        mHandler = new Handler();

        // Must be assigned before the update calls below, which all read it.
        mChannelDataInfo = AppData.getInstance().getChannelData();

        // Order matters: updateMicStyle fills the adapter, and updateMuteQueue then calls
        // resumeTimer, which only starts the countdown when the adapter already has items.
        updateMicStyle();
        updateMuteQueue();
        updateMicQueueStatus();

        EventBus.getDefault().register(this);

        mMicLogic = new LocalMicLogic();
        mMicLogic.init();

        //初始化的时候主动同步一次麦序
        ClientApi.getInstance().PSyncQueue();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            // This event's tag holds a Long seconds value. The countdown restarts from it, and
            // talking stops if the turn uid is not the local user.
            case 1037: {
                resetTimerTo((Long) event.tag);
                onTurnQueue();
            }
            break;
            // Rebuilds the list from channel data. When the list is empty, the countdown is
            // cancelled and zeroed so a later resume does not continue an old count. Talking also
            // stops unless the channel reports this user as first mic.
            case 1053: {
                updateMicQueueList();

                if (mMicQueueAdapter.getDataCount() == 0) {
                    pauseTimer();

                    mTimeLeftSeconds = 0;
                }

                if (!mChannelDataInfo.isFirstMic()) {
                    stopTalking();
                }
            }
            break;
            case 1054: {
                // Unlike 1037, this type carries its seconds value in event.data, not event.tag.
                resetTimerTo((Long) event.data);
            }
            break;
            case 1055: {
                updateMuteQueue();
                updateMicQueueStatus();
            }
            break;
            case 1057: {
                // The tag holds the previous mic style as an Integer. The views are restyled
                // first, then the old and new styles are compared to decide whether talking may
                // continue.
                updateMicStyle();
                tryStopTalkWhenMicStyleChanged(mChannelDataInfo.getMicStyle(), (Integer) event.tag);
                updateMicQueueStatus();
            }
            break;
            case 1058: {
                updateMicQueueStatus();
            }
            break;
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(VoiceRoomEvent event) {
        switch (event.type) {
            case 7:
                long uid = (long) event.getDataBean();
                boolean talking = (boolean) event.getTagBean();
                // Data is the speaker's uid and the tag is the talking flag; only the adapter's
                // status dot changes.
                mMicQueueAdapter.notifyTalkingChanged(uid, talking);
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventData event) {
        // Phone-state events: 2049 and 2051 are only logged, and only 2050 stops talking.
        switch (event.type) {
            case 2049:
                LogUtil.e(TAG, "PHONE_IDLE");
                break;
            case 2051:
                LogUtil.e(TAG, "PHONE_RING");
                break;
            case 2050:
                LogUtil.e(TAG, "PHONE_ACCEPT");
                stopTalking();
                break;
        }
    }

    /**
     * Talking continues only when the style really changed from 0 or 1 to style 0, or to style 1
     * for a manager. Examples: old 1 to new 0 keeps talking; old 0 to new 1 keeps a manager
     * talking but stops anyone else; old 2 to any style stops; the same style reported again also
     * stops.
     */
    private void tryStopTalkWhenMicStyleChanged(int micStyle, int oldStyle) {
        // 仅在自由上麦与管理员自由上麦之间切换且仍可说话时保持说话
        if (oldStyle != micStyle && (oldStyle == 0 || oldStyle == 1)) {
            if (micStyle == 0) {
                return;
            } else if (micStyle == 1 && mChannelDataInfo.amIManager()) {
                return;
            }
        }

        stopTalking();
    }

    /**
     * Called after the countdown reset in 1037, so the turn uid is read from channel data already
     * updated for the new turn.
     */
    private void onTurnQueue() {
        long myUid = UserInfoManager.getInstance().getMyUid();
        if (mChannelDataInfo.getTurnQueueUid() != myUid) {
            stopTalking();
        }
    }

    // 麦序功能按钮
    private void showMicFunctionButton() {
        mBtnMicFunction.setVisibility(View.VISIBLE);
        mBtnChatFunction.setVisibility(View.GONE);
    }

    /**
     * The tag stores the string resource id, which onClick and handleMicFunction compare against,
     * so the label shown and the action taken always come from the same value.
     */
    private void setMicFunctionButtonStyle(int textId, int bgId, int iconId) {
        showMicFunctionButton();

        mBtnMicFunction.setText(textId);
        mBtnMicFunction.setBackgroundResource(bgId);
        mBtnMicFunction.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        mBtnMicFunction.setTag(textId);
    }

    // 聊天功能按钮
    private void showChatFunctionButton() {
        mBtnMicFunction.setVisibility(View.GONE);
        mBtnChatFunction.setVisibility(View.VISIBLE);
    }

    private void setChatFunctionButtonStyle(int textId, int bgId, int iconId) {
        showChatFunctionButton();

        mBtnChatFunction.setText(textId);
        mBtnChatFunction.setBackgroundResource(bgId);
        mBtnChatFunction.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        mBtnChatFunction.setTag(textId);
        // 动画
        if (iconId == R.drawable.icon_voice_room_talking) {
            // Index 0 is the left drawable set just above. The cast assumes the talking icon
            // resource is an animation drawable, and the frames run only after start().
            Drawable[] ds = mBtnChatFunction.getCompoundDrawables();
            if (ds != null && ds[0] != null) {
                AnimationDrawable ad = (AnimationDrawable) ds[0];
                ad.start();
            }
        }
    }

    /**
     * A muted queue cancels the countdown and ends any talk. Unmuting only restarts the countdown
     * when the list is non-empty (see resumeTimer).
     */
    private void updateMuteQueue() {
        boolean muteQueue = mChannelDataInfo.isMuteQueue();
        if (muteQueue) {
            pauseTimer();
            stopTalking();
        } else {
            resumeTimer();
        }
    }

    private void updateMicQueueStatus() {
        boolean muteQueue = mChannelDataInfo.isMuteQueue();
        boolean disableQueue = mChannelDataInfo.isDisableQueue();
        int micStyle = mChannelDataInfo.getMicStyle();
        // The status bar appears only in style 2. When the queue is both muted and disabled, the
        // mute text wins, the same as mute alone.
        if (micStyle == 2) {
            if (muteQueue && disableQueue) {
                mViewMicQueueStatus.setText(R.string.mic_manager_mute);
                mViewMicQueueStatus.setVisibility(View.VISIBLE);
            } else if (muteQueue) {
                mViewMicQueueStatus.setText(R.string.mic_manager_mute);
                mViewMicQueueStatus.setVisibility(View.VISIBLE);
            } else if (disableQueue) {
                mViewMicQueueStatus.setText(R.string.mic_manager_disable_queue);
                mViewMicQueueStatus.setVisibility(View.VISIBLE);
            } else {
                mViewMicQueueStatus.setVisibility(View.GONE);
            }
        } else {
            mViewMicQueueStatus.setVisibility(View.GONE);
        }
    }

    private void updateMicStyle() {
        int micStyle = mChannelDataInfo.getMicStyle();
        // Any style other than 0, 1 and 2 leaves the views unchanged.
        switch (micStyle) {
            case 0:
                // Style 0 falls through into case 1 on purpose: it only adds the free-mic tip, at
                // most once per day, and then shares the style 1 layout.
                if (!isShowTipToday()) {
                    TipHelper.show(R.string.tip_free_mic, -1, 1);
                }
            case 1: {
                updateMicQueueList();
                // Styles 0 and 1 still refresh the adapter but hide the list container, count and
                // countdown.
                mTvMicStyle.setText(micStyle == 0 ? R.string.mic_mode_free : R.string.mic_mode_manager);
                mTvMicQueueCount.setVisibility(View.GONE);
                mTvMicQueueTimeLeft.setVisibility(View.GONE);
                mViewMicQueueListContainer.setVisibility(View.GONE);
            }
            break;
            case 2: {
                mTvMicStyle.setText(R.string.mic_mode_queue);
                mTvMicQueueCount.setVisibility(View.VISIBLE);
                mTvMicQueueTimeLeft.setVisibility(View.VISIBLE);
                mViewMicQueueListContainer.setVisibility(View.VISIBLE);
                updateMicQueueList();
            }
            break;
        }
    }

    /**
     * Has a side effect: when the stored day-of-year differs from today, it stores today and
     * returns false. So the first call on a given day shows the tip and later calls that day
     * return true.
     */
    private boolean isShowTipToday() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        if (day == Configure.ins().getShowFreeMicTipsDate()) {
            return true;
        } else {
            Configure.ins().setShowFreeMicTipsDate(day);
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        Integer tag;
        switch (v.getId()) {
            case R.id.btn_voice_mic_function:
                // The Integer tag was set by setMicFunctionButtonStyle; getString turns it back
                // into the label only for the log line.
                tag = (Integer) v.getTag();
                LogUtil.e(TAG, "btn_voice_mic_function:" + mBaseRoomActivity.getString(tag));
                handleMicFunction(tag);
                break;
            case R.id.btn_voice_chat_function:
                tag = (Integer) v.getTag();
                LogUtil.e(TAG, "btn_voice_chat_function:" + mBaseRoomActivity.getString(tag));
                handleChatFunction(tag);
                break;
            case R.id.btn_voice_room_leave_queue:
                // The separate leave button ends the talk before leaving, the same as the mic
                // button's leave action.
                stopTalking();
                leaveQueue();
                break;
            case R.id.mic_queue_text:
                MicQueueListFragment.show();
                break;
        }
    }

    private void handleChatFunction(int tag) {
        switch (tag) {
            case R.string.voice_room_start_talking:
                startTalking();
                break;
            case R.string.voice_room_stop_talking:
                stopTalking();
                break;
        }
    }

    private void startTalking() {
        // Asynchronous: event 36 is broadcast, and whoever handles it puts a Boolean into the tag
        // bean. onCompleted reads that Boolean, and only a true result marks the user as talking,
        // sends notification 43 with true and moves the mic logic to talking.
        VoiceRoomEvent event = new VoiceRoomEvent(36) {
            @Override
            public void onCompleted() {
                boolean created = (boolean) getTagBean();

                isTalking = created;

                if (isTalking) {
                    VoiceRoomEvent.notify(43, true);
                    mMicLogic.startTalking();
                }
            }
        };
        VoiceRoomEvent.notify(event);
    }

    private void stopTalking() {
        // The flag guard makes repeat calls a no-op. Many paths (queue changes, mute, phone call,
        // destroy) can call this without sending duplicate stop events.
        if (isTalking) {
            LogUtil.e(TAG, "stopTalking");
            isTalking = false;

            VoiceRoomEvent.notify(43, false);

            VoiceRoomEvent.notify(37);
            mMicLogic.stopTalking();
        }
    }

    private void handleMicFunction(int tag) {
        switch (tag) {
            case R.string.voice_room_join_queue:
                joinQueue();
                break;
            case R.string.voice_room_leave_queue:
                stopTalking();
                leaveQueue();
                break;
            // In the forbidden state the button only explains why joining is blocked, with a short
            // tip.
            case R.string.voice_room_disable_queue:
                TipHelper.showShort(R.string.tip_mic_queue_disable);
                break;
        }
    }

    /**
     * Returns true when the join request was sent or the user is already in the queue. The caller
     * ignores the result. Any other permission result shows that result's tip and returns false.
     */
    private boolean joinQueue() {
        UserInfoManager.getInstance().getMyUid();
        IClientApi clientApi = ClientApi.getInstance();

        if (clientApi != null) {
            // Permission is checked by channel id before any request is sent; only JQP_OK sends
            // PJoinQueue.
            ChannelPermissions.JoinQueuePerm perm = clientApi.checkJoinQueuePerm(mChannelDataInfo.cid);
            if (perm == ChannelPermissions.JoinQueuePerm.JQP_OK) {
                clientApi.PJoinQueue();
                return true;
            } else {
                TipHelper.showShort(perm.getTip());
                if (perm == ChannelPermissions.JoinQueuePerm.JQP_ALREADY_JOINED) {
                    return true;
                }
            }
        }

        return false;
    }

    private void leaveQueue() {
        IClientApi clientApi = ClientApi.getInstance();

        if (clientApi != null) {
            clientApi.leaveQueue();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops later events from restarting the timer or calling talk logic
        // during teardown.
        EventBus.getDefault().unregister(this);
        stopTalking();
        pauseTimer();

        // 退队
        if (mChannelDataInfo.getMicStyle() == 2 && mChannelDataInfo.isInMicQueue()) {
            leaveQueue();
        }

        mMicLogic.release();
        super.onDestroy();
    }

    @Override
    public void onExitRoom() {
        super.onExitRoom();
    }

    /**
     * Rebuilds the adapter from channel data on every call and refreshes the whole list. An empty
     * queue swaps the list for the nobody-on-mic tip and hides the count and countdown.
     */
    private void updateMicQueueList() {
        mMicQueueAdapter.clear();

        for (Long uid : mChannelDataInfo.getMicListQueue()) {
            mMicQueueAdapter.addItem(uid);
        }
        mMicQueueAdapter.notifyDataSetChanged();

        int count = mMicQueueAdapter.getDataCount();
        if (count > 0) {
            mViewMicQueueLayout.setVisibility(View.VISIBLE);
            mViewTipsNobodyOnMic.setVisibility(View.GONE);
            mTvMicQueueCount.setVisibility(View.VISIBLE);
            mTvMicQueueCount.setText(mBaseRoomActivity.getString(R.string.voice_room_mic_queue_size, count));
            mTvMicQueueTimeLeft.setVisibility(View.VISIBLE);
        } else {
            mViewMicQueueLayout.setVisibility(View.GONE);
            mViewTipsNobodyOnMic.setVisibility(View.VISIBLE);

            mTvMicQueueCount.setVisibility(View.GONE);
            mTvMicQueueTimeLeft.setVisibility(View.GONE);
        }
    }

    private void pauseTimer() {
        // Removes pending ticks only; mTimeLeftSeconds is kept for resumeTimer.
        mHandler.removeCallbacks(mTimerRunnable);
    }

    private void resumeTimer() {
        // With an empty queue nothing restarts, so the countdown stays stopped until a 1037 or
        // 1054 event resets it.
        if (mMicQueueAdapter.getDataCount() > 0) {
            resetTimerTo(mTimeLeftSeconds);
        }
    }

    private void resetTimerTo(final long timeSeconds) {
        // Removing pending ticks first keeps at most one runnable queued. The new value is shown
        // at once and the first tick comes a second later, so 30 shows 30 now and 29 after one
        // second.
        mHandler.removeCallbacks(mTimerRunnable);

        mTimeLeftSeconds = timeSeconds;
        if (mTvMicQueueTimeLeft != null) {
            mTvMicQueueTimeLeft.setText(mBaseRoomActivity.getString(R.string.voice_room_mic_queue_time_left, mTimeLeftSeconds));
        }

        // A muted queue shows the value but leaves the countdown stopped.
        if (!mChannelDataInfo.isMuteQueue()) {
            mHandler.postDelayed(mTimerRunnable, 1000);
        }
    }

    /**
     * Re-posts itself every second until pauseTimer or resetTimerTo removes it. The value is held
     * at 0, so an overdue turn shows 0 and never goes negative.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            --mTimeLeftSeconds;
            if (mTimeLeftSeconds < 0) {
                mTimeLeftSeconds = 0;
            }

            if (mTvMicQueueTimeLeft != null) {
                mTvMicQueueTimeLeft.setText(mBaseRoomActivity.getString(R.string.voice_room_mic_queue_time_left, mTimeLeftSeconds));
            }

            mHandler.postDelayed(mTimerRunnable, 1000);
        }
    };

    /**
     * Items are uids. talkingMap holds only the uids currently talking, keyed by their int value,
     * so a missing key means silent.
     */
    private class SimpleMicQueueAdapter extends BaseRecyclerAdapter<Long> {

        private SparseBooleanArray talkingMap;

        public SimpleMicQueueAdapter() {
            talkingMap = new SparseBooleanArray();
        }

        /**
         * Changes the map and the screen only on a real change. For example, an unknown uid
         * reported as talking is stored and redrawn, but reported as silent it is ignored. Only
         * the visible item's dot is updated directly; items off screen pick up their state from
         * talkingMap when they are bound.
         */
        public void notifyTalkingChanged(Long uid, boolean talking) {
            boolean needRefresh = true;

            int keyIndex = talkingMap.indexOfKey(uid.intValue());
            if (keyIndex < 0) {
                if (talking) {
                    talkingMap.put(uid.intValue(), true);
                } else {
                    needRefresh = false;
                }
            } else {
                if (talking) {
                    needRefresh = false;
                } else {
                    talkingMap.delete(uid.intValue());
                }
            }

            if (needRefresh) {
                // Returns -1 when the speaker is not in the queue list, and then only the map is
                // updated.
                int position = indexOf(uid);

                if (position != -1) {
                    View itemView = mLayoutManager.findViewByPosition(position);
                    if (itemView != null) {
                        ImageView dotMicStatus = (ImageView) itemView.findViewById(R.id.dot_mic_status);
                        if (dotMicStatus != null) {
                            dotMicStatus.setImageResource(talking ? R.drawable.dot_on_mic : R.drawable.dot_off_mic);
                        }
                    }
                }
            }
        }

        @Override
        public int getItemResId(int viewType) {
            return R.layout.item_simple_mic_queue;
        }

        @Override
        public void onBindHolder(Holder holder, Long data, int position) {
            AvatarView avatarView = (AvatarView) holder.getView(R.id.avatar);
            ImageView dotMicStatus = (ImageView) holder.getView(R.id.dot_mic_status);
            // Reads talkingMap so recycled views show the current talking state, not the state of
            // the item they showed before.
            dotMicStatus.setImageResource(talkingMap.get(data.intValue()) ? R.drawable.dot_on_mic : R.drawable.dot_off_mic);

            // Avatars reload only when the view shows a different uid, which avoids repeated loads
            // when updateMicQueueList rebinds every item.
            if (avatarView.getUid() != data.intValue()) {
                avatarView.setUid(data.intValue());

                ChannelUser channelUser = mChannelDataInfo.getUser(data);
                // Falls back to loadAvatarNow by uid when the user is unknown to the channel data or
                // has no face string.
                if (channelUser != null && !TextUtils.isEmpty(channelUser.face)) {
                    avatarView.loadAvatar(channelUser.face);
                } else {
                    avatarView.loadAvatarNow(data.intValue());
                }
            }
        }
    }

    /**
     * Overrides VoiceRoomMicLogic's state hooks. Each hook restyles the shared button slot for its
     * state, and the talk states switch the slot to the chat button.
     */
    private class LocalMicLogic extends VoiceRoomMicLogic {

        @Override
        protected void onStateForbidMicQueue() {
            setMicFunctionButtonStyle(R.string.voice_room_disable_queue, R.drawable.btn_voice_room_disable, R.drawable.icon_voice_room_disable_queue);
        }

        @Override
        protected void onStateMicQueueNotJoin() {
            setMicFunctionButtonStyle(R.string.voice_room_join_queue, R.drawable.btn_voice_room_join_queue, R.drawable.icon_voice_room_join_queue);
            // Only the not-joined state hides the leave button. The forbidden and joined states
            // leave its visibility unchanged.
            mBtnLeaveQueue.setVisibility(View.GONE);
        }

        @Override
        protected void onStateMicQueueJoined() {
            setMicFunctionButtonStyle(R.string.voice_room_leave_queue, R.drawable.btn_voice_room_leave_queue, R.drawable.icon_voice_room_leave_queue);
        }

        @Override
        protected void onStateTalkReady() {
            setChatFunctionButtonStyle(R.string.voice_room_start_talking, R.drawable.btn_voice_room_click_to_talk, R.drawable.icon_click_to_talk_1);
            // In style 2 the talk button takes the mic button's place, so the separate leave
            // button is the only way to leave the queue. In other styles there is no queue to
            // leave.
            if (mChannelDataInfo.getMicStyle() == 2) {
                mBtnLeaveQueue.setVisibility(View.VISIBLE);
            } else {
                mBtnLeaveQueue.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onStateTalking() {
            setChatFunctionButtonStyle(R.string.voice_room_stop_talking, R.drawable.btn_voice_room_click_to_talk, R.drawable.icon_voice_room_talking);
            // Same rule as the ready state: the leave button shows only in style 2.
            if (mChannelDataInfo.getMicStyle() == 2) {
                mBtnLeaveQueue.setVisibility(View.VISIBLE);
            } else {
                mBtnLeaveQueue.setVisibility(View.GONE);
            }
        }
    }
}
