/*
 * Turns channel client events into formatted status-tip strings and passes them to a
 * TimerQueueHandler, which sends them on to the listener given to the constructor. Names in tips
 * come from the ChannelDataInfo user list. When a user is not found, the raw uid is shown instead.
 * The object registers with EventBus on construction, and release must be called to unregister it
 * and release the queue handler.
 */
package rc.letshow.ui.voiceroom;

import android.content.Context;

import de.greenrobot.event.EventBus;

import rc.letshow.AppData;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.api.model.channel.QueueEvent;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.util.TimerQueueHandler;

public class VoiceRoomStatusTipsLogic {

    private TimerQueueHandler<String> mTimerQueueHandler;
    private ChannelDataInfo mChannelDataInfo;

    private Context mContext;

    public VoiceRoomStatusTipsLogic(Context ctx, TimerQueueHandler.TimerTriggerEventListener<String> listener) {
        mContext = ctx;
        mChannelDataInfo = AppData.getInstance().getChannelData();

        // Built with 3000L; every tip from this class goes into it through putToTimerQueue.
        mTimerQueueHandler = new TimerQueueHandler<>(3000L);
        mTimerQueueHandler.setTimerTriggerEventListener(listener);

        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread. The casts assume data and tag are long uids for the text, voice and
     * identity events, ints for the mic style event, and a QueueEvent for 1059; a mismatch throws
     * ClassCastException. Other types are ignored.
     */
    public void onEventMainThread(ClientEvent clientEvent){
        switch (clientEvent.type) {

            case 1040:
            case 1039:
                handleTextVoiceTips(clientEvent.type, (long) clientEvent.data, (long) clientEvent.tag);
                break;

            case 1063:
            case 1064:
                handleTextVoiceTips(clientEvent.type, (long) clientEvent.data, (long) clientEvent.tag);
                break;

            case 1061:
            case 1062:
            case 1060:
            case 1044:
                handleUserIdentityChangedTips(clientEvent);
                break;

            case 1059:
                handleQueueEvent((QueueEvent) clientEvent.data);
                break;

            case 1057:
                handleMicStyleChanged((int) clientEvent.data, (int) clientEvent.tag);
                break;
        }
    }

    /**
     * data is the affected user and tag is the admin. tag2 is read only for 1061 and 1062: 150 or
     * 175 picks the channel string and 200 the session string. Any other reason shows no tip.
     */
    private void handleUserIdentityChangedTips(ClientEvent clientEvent) {
        int event = clientEvent.type;
        long target = (long) clientEvent.data;
        long admin = (long) clientEvent.tag;

        long myUid = UserInfoManager.getInstance().getMyUid();

        ChannelUser targetUser = mChannelDataInfo.getUser(target);
        ChannelUser adminUser = mChannelDataInfo.getUser(admin);

        // Fallback for a uid missing from the channel user list: an unknown uid 12345 shows as
        // "12345".
        String targetName = String.valueOf(target);
        String adminName = String.valueOf(admin);
        if (targetUser != null){
            targetName = targetUser.getName();
        }
        if (adminUser != null){
            adminName = adminUser.getName();
        }

        switch (event){
            case 1062:
                int reason = (int) clientEvent.tag2;
                switch (reason) {
                    case 150:
                    case 175:
                        putToTimerQueue(R.string.tip_status_remove_manager_channel, targetName, adminName);
                        break;

                    case 200:
                        putToTimerQueue(R.string.tip_status_remove_manager_session, targetName, adminName);
                        break;
                }
                break;

            case 1061:
                reason = (int) clientEvent.tag2;
                switch (reason) {
                    case 150:
                    case 175:
                        putToTimerQueue(R.string.tip_status_add_manager_channel, targetName, adminName);
                        break;

                    case 200:
                        putToTimerQueue(R.string.tip_status_add_manager_session, targetName, adminName);
                        break;

                }
                break;

            case 1060:
                putToTimerQueue(R.string.tip_status_remove_member, targetName, adminName);
                break;

            case 1044:
                putToTimerQueue(R.string.tip_status_add_member, targetName, adminName);
                break;
        }
    }

    /**
     * The first format argument is resolved from the admin parameter and the second from the
     * target parameter. The caller fills these from clientEvent.tag and clientEvent.data.
     */
    private void handleTextVoiceTips(int event, long target, long admin) {
        long myUid = UserInfoManager.getInstance().getMyUid();

        ChannelUser targetUser = mChannelDataInfo.getUser(admin);
        ChannelUser adminUser = mChannelDataInfo.getUser(target);

        String targetName = String.valueOf(admin);
        String adminName = String.valueOf(target);
        if (targetUser != null){
            targetName = targetUser.getName();
        }
        if (adminUser != null){
            adminName = adminUser.getName();
        }

        switch (event) {
            case 1039:
                putToTimerQueue(R.string.tip_status_disable_text, targetName, adminName);
                break;

            case 1040:
                putToTimerQueue(R.string.tip_status_enable_text, targetName, adminName);
                break;

            case 1063:
                putToTimerQueue(R.string.tip_status_enable_voice, targetName, adminName);
                break;

            case 1064:
                putToTimerQueue(R.string.tip_status_disable_voice, targetName, adminName);
                break;
        }
    }

    /**
     * No tip when the style is unchanged. 0 picks the free-style string and 1 the manager string;
     * every other value, not only 2, gets the queue string.
     */
    private void handleMicStyleChanged(int state, int oldState) {
        if (state != oldState) {
            if (state == 0){
                putToTimerQueue(R.string.tip_status_mic_style_change_to_free);

            } else if (state == 1){
                putToTimerQueue(R.string.tip_status_mic_style_change_to_manager);

            } else {
                putToTimerQueue(R.string.tip_status_mic_style_change_to_queue);
            }
        }
    }

    /**
     * Uses the resource text as it stands. The varargs overload below fills placeholders through
     * Context.getString, so the number and order of arguments must match the resource.
     */
    private void putToTimerQueue(int stringId) {
        mTimerQueueHandler.put(mContext.getString(stringId));
    }

    private void putToTimerQueue(int stringId, Object... format) {
        mTimerQueueHandler.put(mContext.getString(stringId, format));
    }

    /**
     * Some tips depend on who is affected. Kick-off and position tips show only when the event
     * concerns the current user, and the turn tip only when the user holds the second mic. Enable,
     * disable, clear, mute, unmute and double time show to everyone, and unlisted codes show
     * nothing.
     */
    private void handleQueueEvent(QueueEvent event) {
        long myUid = UserInfoManager.getInstance().getMyUid();

        ChannelUser targetUser = mChannelDataInfo.getUser(event.uid);
        ChannelUser adminUser = mChannelDataInfo.getUser(event.admin);

        String targetName = String.valueOf(event.uid);
        String adminName = String.valueOf(event.admin);
        if (targetUser != null){
            targetName = targetUser.getName();
        }
        if (adminUser != null){
            adminName = adminUser.getName();
        }


        switch (event.event) {
            case QueueEvent.QE_ENABLE:
                putToTimerQueue(R.string.tip_status_mic_queue_enable, adminName);
                break;

            case QueueEvent.QE_DISABLE:
                putToTimerQueue(R.string.tip_status_mic_queue_disable, adminName);
                break;

            case QueueEvent.QE_CLEAR:
                putToTimerQueue(R.string.tip_status_mic_queue_clear, adminName);
                break;

            case QueueEvent.QE_MUTE:
                putToTimerQueue(R.string.tip_status_mic_queue_mute);
                break;

            case QueueEvent.QE_UNMUTE:
                putToTimerQueue(R.string.tip_status_mic_queue_unmute);
                break;

            case QueueEvent.QE_KICK_OFF:
                // 被踢下麦
                if (myUid == event.uid) {
                    putToTimerQueue(R.string.tip_status_mic_queue_kick_off, adminName);
                }
                break;

            case QueueEvent.QE_MOVE_UP:
            case QueueEvent.QE_MOVE_DOWN:
            case QueueEvent.QE_MOVE_TO_TOP:
                // 位置变更
                if (myUid == event.uid) {
                    int newIndex = mChannelDataInfo.indexOfMicQueue(myUid);
                    if (newIndex != -1) {
                        // The +1 turns the returned index into a displayed position: index 0 shows
                        // as position 1. A result of -1 means the user is no longer queued, so no
                        // tip is shown.
                        putToTimerQueue(R.string.tip_status_mic_queue_change_position, newIndex + 1);
                    }
                }
                break;

            case QueueEvent.QE_TURN:
                // 轮到麦位
                if (mChannelDataInfo.isSecondMic()) {
                    putToTimerQueue(R.string.tip_status_mic_queue_on_turn_to_second_mic);
                }
                break;

            case QueueEvent.QE_DOUBLE_TIME:
                // 双倍时间
                putToTimerQueue(R.string.tip_status_mic_queue_double_time, adminName, targetName);
                break;
        }
    }

    /**
     * Call when the owner goes away. Until then EventBus keeps this object, and through it the
     * Context, reachable.
     */
    public void release(){
        mTimerQueueHandler.release();
        EventBus.getDefault().unregister(this);
    }

}
