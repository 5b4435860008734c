/*
 * Binds Java to the rcshow-jni native library, loaded in the static initializer when the class is
 * first used. The native loop runs on its own thread: startThread launches Loop and blocks until
 * it reports running, and stopThread calls stop and blocks until Loop reports that start has
 * returned. Listeners are registered through init, setRoomListener and imlogin or imrelogin, while
 * the other static natives send commands. The constants give log levels, sync types, directions,
 * channel types and text-limit flags.
 */
package rc.letshow.protocol;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;

public class RCNative {

    public static final String TAG = "RCNative";

    // 日志级别
    public static final int NSOX_DEBUG         = 0;
    /**
     * Levels rise in value from 0 to 4.
     */
    public static final int NSOX_INFO          = 1;
    public static final int NSOX_WARN          = 2;
    public static final int NSOX_ERROR         = 3;
    public static final int NSOX_FATAL         = 4;

    /**
     * 消息同步类型
     */
    public static final int MT_ANY             = 0;
    public static final int MT_UNREAD          = 1;
    public static final int MT_READ            = 2;

    /**
     * 拉取消息方向
     */
    public static final int MD_SEND            = 0;
    public static final int MD_RECV            = 1;
    public static final int MD_BOTHWAY         = 2;

    public static final int CT_NORMAL		   = 0;	//普通
    public static final int CT_PASSWORD		   = 1;	//密码
    public static final int CT_LIMIT		   = 2;	//限制
    public static final int CT_DISABLE		   = 3;	//禁言

    /**
     * 消息频率控制类型
     */
    public static final int  TFL_NOLIMIT		= 0;	//没有频率控制
    /**
     * The flag values are distinct bits, 1, 2 and 4, with TFL_NOLIMIT as 0.
     */
    public static final int  TFL_URLLIMIT		= 1;	//消息包含url控制
    public static final int  TFL_VISLIMIT		= 2;	//访问者控制
    public static final int  TFL_ONLYMANAGER	= 4;	//管理员禁止发言

    /**
     * True only while the Loop thread is running start, between its two synchronized blocks; it is
     * read and written only under monitor_.
     */
    private static boolean running_ = false;
    /**
     * Lock and wait/notify object shared by Loop, startThread and stopThread.
     */
    private static final Object monitor_ = new Object();

    static {
        // Runs once at class initialization, so the library is loaded before any native method is
        // called; a load failure fails class initialization.
        LogUtil.d(TAG, "loadLibrary(rcshow-jni) in...");
        System.loadLibrary("rcshow-jni");
        LogUtil.d(TAG, "loadLibrary(rcshow-jni) out...");
    }

    /**
     * start is called outside the lock, so the thread waiting in startThread can proceed while the
     * native loop runs on this thread. After start returns, running_ is cleared and waiters are
     * woken.
     */
    static class Loop implements Runnable {
        @Override
        public void run() {
            synchronized (monitor_) {
                running_ = true;
                monitor_.notify();
            }
            RCNative.start();
            synchronized (monitor_) {
                running_ = false;
                monitor_.notify();
            }
        }
    }

    /**
     * Returns only after Loop has set running_. The wait sits in a loop to cover spurious wakeups,
     * and an interrupt is logged while waiting continues.
     */
    public static void startThread() {
        new Thread(new Loop()).start();
        synchronized (monitor_) {
            while (!running_) {
                try {
                    monitor_.wait();
                } catch (InterruptedException e) {
                    ExceptionLogUtil.logException(e);
                }
            }
        }
    }

    /**
     * Returns once running_ is false, which is immediate if the loop is not running; interrupts
     * are logged and waiting continues.
     */
    public static void stopThread() {
        stop();
        synchronized (monitor_) {
            while (running_) {
                try {
                    monitor_.wait();
                } catch (InterruptedException e) {
                    ExceptionLogUtil.logException(e);
                }
            }
        }
    }

    /**
     * Private, so the loop is entered and left only through startThread and stopThread.
     */
    private static native void start();
    private static native void stop();

    /**
     * 注册客户端回调函数
     * @param l
     */
    public static native void init(LoginListener l);

    public static native void unInit();

    /*
     * LogLevel -> See NSO*
     */
    public static native void setLogLevel(int level);

    public static native void loginByAccount(String account, String password);

    public static native void loginByToken(long uid, String token, String extra);

    public static native void logout();

    /**
     * The room listener is set on its own here, while the IM listener is passed with imlogin.
     */
    public static native void setRoomListener(RoomListener l);

    /**
     * Registers the ImListener together with the uid; imrelogin takes the same arguments.
     */
    public static native void imlogin(long uid, ImListener l);

    public static native void imlogout();

    public static native void imrelogin(long uid, ImListener l);


    public static native void setFramesPerPacket(int num);

    public static native void setLbsAddress(String random_num);

    public static native void enterChannel(long roomid, String password);
    
    public static native void startTalking();

    /**
     * The caller supplies the buffer and its length, and the call returns a boolean, unlike
     * putVoiceData.
     */
    public static native boolean getVoiceData(byte[] data, int length);

    public static native void putVoiceData(byte[] data, int length);

    public static native void stopTalking();

    public static native void muteQueue(boolean isMute);

    /**
     * 管理员禁用上麦等级队列
     * @param isMute
     */
    public static native void disableQueue(boolean isMute);

    public static native void joinQueue();
    
    public static native void leaveQueue();
    
    public static native void syncQueue();

    /**
     * 顶麦
     * @param mediaId
     */
    public static native void topQueue(long mediaId);

    public static native void moveQueue(long mediaId, boolean move2Top);

    public static native void clearQueue();

    public static native void doubleTimeQueue();

    public static native void kickOffQueue(long mediaId);

    public static native int checkJoinQueuePerm(long mediaId);

    public static native long sendTextMessage(long targetUid, String message, String extra);

    public static native void text(long serverTime, String message, long targetUid, long priavteId, String extra, long privilege);

    public static native void broadcastSelfInfo(String nick, String picture);

    public static native void enableVoice(long targetUid, long seconds);

    public static native void disableVoice(long targetUid, long seconds);

    /**
     * isDisableVoice and isDisableText take the same uid and seconds as their enable and disable
     * counterparts.
     */
    public static native boolean isDisableVoice(long targetUid, long seconds);

    public static native void enableText(long targetUid, long seconds);

    public static native void disableText(long targetUid, long seconds);

    public static native boolean isDisableText(long targetUid, long seconds);

    public static native int checkVoicePerm(long targetUid);

    public static native int checkTextPerm(long targetUid);

    public static native int checkJoinChannelPerm(long targetUid);

    public static native void syncTextMessageStatus(long[] idList);

    public static native void syncSessList();

    public static native void joinShowRoom(long targetUid, long sessionId);

    public static native void leaveShowRoom();

    public static native void ping();

    public static native void readTextMessage(long serverBatchId, long clientBatchId, long recvUid);

    public static native void removeFriend(long targetUid);

    public static native void acceptFriendRequest(long targetUid, String nick, String picture, String content);

    public static native void refuseFriendRequest(long targetUid, String content);

    public static native void addFriend(long targetUid, String nick, String description, String remark);

    public static native void setRemark(long friendUid, String name);

    public static native void setGroup(long groupId, String name);

    public static native void updateMemberCard(long targetUid, String image);

    public static native void askToBeFriendAck(long[] uids);

    public static native void removeFromBlackList(long targetUid);

    public static native void moveIntoBlackList(long targetUid, String streamId);

    public static native void requestMember(String reason);

    public static native void inviteMember(long targetUid, String reason);

    public static native void removeMember();

    public static native void removeMemberByUid(long targetUid);

    public static native void accepteInviteMember(long ticket);

    public static native void rejectInviteMember(long ticket);

    public static native void accepteRequestMember(long ticket);

    public static native void rejectRequestMember(long ticket);

    public static native void changeStyle(int style);

    public static native void getUserSessInfo(long targetUid);

    public static native void addManager(long targetUid, int sessionId);

    public static native void removeManager(long targetUid);

    public static native void kickOff(long targetUid, String reason, long banTime);

    public static native void addFavor(long targetUid);

    public static native void removeFavor(long targetUid);

    public static native void addDeviceToken(String token);

    public static native void delDeviceToken();

    /**
     * The by-id and by-time pulls share the same six parameters.
     */
    public static native void pullTextMessageById(int syncStamp, int syncType, long count, long sessionId, long beginId, long endId);

    public static native void pullTextMessageByTime(int syncStamp, int syncType, long count, long sessionId, long beginId, long endId);

    public static native void setVoiceProcessorParams(int type, int value);

    public static native void enableVoiceProcessor(boolean agc, boolean aec, boolean ns);

    /**
     * Takes the same five fields that RoomListener.onUpdateTextLimit reports.
     */
    public static native void setTextLimit(long sessionId, int textFlag, int textLevel, int textNum, int textTime);

    public static native void forwardToPlugin(int pluginId, String message);

    public static native void addGroup(String groupName);

    public static native void renameGroup(String groupName, String newGroupName, long[] idList);

    public static native void removeGroup(String groupName, long[] idList);

}
