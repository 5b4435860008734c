/*
 * Implements ImApi by forwarding each call to RCNative, and passes itself to native code as the
 * ImListener so it can track connection state before relaying every event to the listener given at
 * login. login and relogin store the uid and listener, start the native login and schedule a
 * five-second check on a main-thread Handler; onContected cancels that check, while onDisconnect
 * and onTimeout reset the flags and call relogin with the same uid and listener, so attempts
 * repeat until logout. Times go to native code in seconds and come back to the listener multiplied
 * by 1000 into milliseconds.
 */
package rc.letshow.api.services;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import rc.letshow.Configure;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.protocol.ImListener;
import rc.letshow.protocol.RCNative;
import rc.letshow.util.StringUtils;

public class ImApiImpl implements ImApi, ImListener {

    /**
     * Posting and removing the timeout check on this one Handler is what lets onContected and
     * logout cancel a pending check.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Uid of the current or last attempted login, 0 after logout; onDisconnect and onTimeout reuse
     * it to relogin.
     */
    private long myUid = 0;
    /**
     * Set only by onContected and cleared by onDisconnect, onTimeout and logout.
     */
    private boolean bLogined = false;
    /**
     * True from the native login call until a connection callback or logout; while set, login and
     * relogin do nothing.
     */
    private boolean bLoginning = false;
    /**
     * Set on the first successful connection and never cleared here, not even by logout.
     */
    private boolean hadLoginedBefore = false;

    public boolean isLogined() {
        return bLogined;
    }

    public boolean isLoginning() {
        return bLoginning;
    }

    @Override
    public boolean hadLoginedBefore(final long uid) {
        // For example, after connecting as 42 and logging out, myUid is 0 so hadLoginedBefore(42)
        // is false; after calling login(42) again it is true even before the new connection
        // completes.
        return myUid == uid && hadLoginedBefore;
    }

    @Override
    public void login(long uid, ImListener listener) {
        // A call made while an attempt is pending is dropped together with its listener, so events
        // keep going to the listener of the pending attempt.
        if (isLoginning())
            return;
        myUid = uid;
        imListener = listener;
        // Passing this object as the native listener routes connection events through the
        // callbacks below first.
        RCNative.imlogin(uid, this);
        bLoginning = true;
        // 5 * 1000 = 5000 ms; if bLogined is still false then, the check calls onTimeout, which
        // relogins and schedules a new check, so unanswered attempts repeat every five seconds.
        handler.postDelayed(checkLoginTimeoutRunnable, 5 * 1000);
    }

    @Override
    public void relogin(long uid, ImListener listener) {
        if (isLoginning())
            return;
        myUid = uid;
        imListener = listener;
        // Same steps as login, only the native call differs.
        RCNative.imrelogin(uid, this);
        bLoginning = true;
        handler.postDelayed(checkLoginTimeoutRunnable, 5 * 1000);
    }

    @Override
    public void logout() {
        // imListener is kept, so a later relogin still reports to it.
        myUid = 0;
        bLogined = false;
        bLoginning = false;
        // Removing the pending check stops the retry loop; otherwise it would fire onTimeout and
        // relogin with uid 0.
        handler.removeCallbacks(checkLoginTimeoutRunnable);
        RCNative.imlogout();
    }

    @Override
    public long sendTextMessage(long touid, String msg, String uniqueMsgId) {
        // The returned sequence is the value the failed and delivered callbacks carry as msgSeq,
        // so callers can match results to sends.
        long msgSeq = RCNative.sendTextMessage(touid, msg, uniqueMsgId);
        LogUtil.d("ImListener", "sendTextMessage touid %d, msg %s, msgSeq %d", touid, uniqueMsgId, msgSeq);
        return msgSeq;
    }

    @Override
    public void ping() {
        RCNative.ping();
    }

    @Override
    public void acceptFriendRequest(long uid, String name, String notename, String text) {
        LogUtil.d("ImListener", "acceptFriendRequest uid %d, remark %s, group %s, msg %s", uid, name, notename, text);
        RCNative.acceptFriendRequest(uid, name, notename, text);
    }

    @Override
    public void refuseFriendRequest(long uid, String text) {
        LogUtil.d("ImListener", "refuseFriendRequest uid %d, msg %s", uid, text);
        RCNative.refuseFriendRequest(uid, text);
    }

    @Override
    public void addFriend(long uid, String name, String notename, String text) {
        LogUtil.d("ImListener", "addFriend uid %d, remark %s, group %s, msg %s", uid, name, notename, text);
        RCNative.addFriend(uid, name, notename, text);
    }

    @Override
    public void removeFriend(long uid) {
        LogUtil.d("ImListener", "removeFriend uid %d", uid);
        RCNative.removeFriend(uid);
    }

    @Override
    public void askToBeFriendAck(long[] uids) {
        RCNative.askToBeFriendAck(uids);
    }

    @Override
    public void addDeviceToken(String token) {
        // The token is saved and sent to native code only when it is non-empty and push messages
        // are enabled in settings; otherwise only the saved token is cleared.
        if (!TextUtils.isEmpty(token) && Configure.ins().getSettingMsgPush()) {
            Configure.ins().setFCMToken(token);
            RCNative.addDeviceToken(token);
        } else {
            Configure.ins().setFCMToken(null);
        }
    }

    @Override
    public void delDeviceToken() {
        // Clears the saved token and also tells native code, unlike the empty-token path of
        // addDeviceToken.
        Configure.ins().setFCMToken(null);
        RCNative.delDeviceToken();
    }

    @Override
    public void addGroup(String group) {
        RCNative.addGroup(group);
    }

    @Override
    public void removeGroup(String oldGroup, long[] uids) {
        RCNative.removeGroup(oldGroup, uids);
    }

    @Override
    public void renameGroup(String oldGroup, String newGroup, long[] uids) {
        RCNative.renameGroup(oldGroup, newGroup, uids);
    }

    @Override
    public void setGroup(long uid, String newGroup) {
        RCNative.setGroup(uid, newGroup);
    }

    @Override
    public void moveIntoBlackList(long uid, String name) {
        RCNative.moveIntoBlackList(uid, name);
    }

    @Override
    public void removeFromBlackList(long uid) {
        RCNative.removeFromBlackList(uid);
    }

    @Override
    public void broadcastSelfInfo(String presence, String selfinfo) {
        RCNative.broadcastSelfInfo(presence, selfinfo);
    }

    @Override
    public void pullTextMessageById(int ncount, int totype, long uid, long fid, long tid, long nid) {
        RCNative.pullTextMessageById(ncount, totype, uid, fid, tid, nid);
    }

    @Override
    public void pullTextMessageByTime(int ncount, int totype, long uid, long ft, long et, long nt) {
        RCNative.pullTextMessageByTime(ncount, totype, uid, ft, et, nt);
    }

    @Override
    public void setRemark(long uid, String name) {
        LogUtil.d("ImListener", "setRemark uid %d, remark %s", uid, name);
        RCNative.setRemark(uid, name);
    }

    @Override
    public void readTextMessage(long uid, long msgId, long time) {
        // Callers pass milliseconds and native code takes seconds: 5250 becomes 5, dropping the
        // sub-second part.
        RCNative.readTextMessage(uid, msgId, time / 1000);
    }

    @Override
    public void syncTextMessageStatus(long[] msgids) {
        RCNative.syncTextMessageStatus(msgids);
    }

    /**
     * Receiver for every forwarded event; while it is null, events are dropped.
     */
    private ImListener imListener = null;

    private Runnable checkLoginTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Only a missing connection triggers the timeout path; onContected and logout also
            // remove this check.
            if (!bLogined) {
                onTimeout();
            }
        }
    };

    @Override
    public void onContected() {
        // 连接成功
        bLogined = true;
        bLoginning = false;
        hadLoginedBefore = true;
        if (null != imListener) {
            imListener.onContected();
        }

        handler.removeCallbacks(checkLoginTimeoutRunnable);
    }

    @Override
    public void onDisconnect() {
        // 连接断开
        bLogined = false;
        // bLoginning must be false before relogin, because relogin returns at once while an
        // attempt is marked pending.
        bLoginning = false;
        if (null != imListener) {
            imListener.onDisconnect();
        }
        relogin(myUid, imListener);
    }

    @Override
    public void onTimeout() {
        // 连接超时
        bLogined = false;
        // Reached both from native code and from checkLoginTimeoutRunnable; clearing bLoginning
        // lets the relogin below start a new attempt.
        bLoginning = false;
        if (null != imListener) {
            imListener.onTimeout();
        }
        relogin(myUid, imListener);
    }

    @Override
    public void onContactList(long version, int page, int size, String data) {
        // Most callbacks from here on follow this pattern: forward unchanged when a listener is
        // set, otherwise drop the event.
        if (null != imListener) {
            imListener.onContactList(version, page, size, data);
        }
    }

    @Override
    public void onFriendRequest(long uid, String xml) {
        // Requests whose payload StringUtils.isXmlResult rejects are dropped without notice.
        if (null != imListener && StringUtils.isXmlResult(xml)) {
            imListener.onFriendRequest(uid, xml);
        }
    }

    @Override
    public void onFriendRequestReply(long uid, int status) {
        if (null != imListener) {
            imListener.onFriendRequestReply(uid, status);
        }
    }

    @Override
    public void onFriendAdd(long uid, String name, String notename) {
        if (null != imListener) {
            imListener.onFriendAdd(uid, name, notename);
        }
    }

    @Override
    public void onFriendRemove(long uid) {
        if (null != imListener) {
            imListener.onFriendRemove(uid);
        }
    }

    @Override
    public void onFriendPresence(long uid, int result) {
        if (null != imListener) {
            imListener.onFriendPresence(uid, result);
        }
    }

    @Override
    public void onTextMessage(long uid, String msg, long msgSeq, long time) {
        if (null != imListener) {
            // Native time is in seconds; multiplying by 1000 gives the listener milliseconds, so 5
            // becomes 5000.
            imListener.onTextMessage(uid, msg, msgSeq, time * 1000);
        }
    }

    @Override
    public void onPullResult(int ncount, int retcode, String xml) {
        if (null != imListener) {
            imListener.onPullResult(ncount, retcode, xml);
        }
    }

    @Override
    public void onSyncStatusResult(int ncount, int retcode, String xml) {
        if (null != imListener) {
            imListener.onSyncStatusResult(ncount, retcode, xml);
        }
    }

    @Override
    public void onTextMessageFailed(long uid, long msgSeq) {
        if (null != imListener) {
            imListener.onTextMessageFailed(uid, msgSeq);
        }
    }

    @Override
    public void onTextMessageSent(long uid, long msgId, long msgSeq, long time) {
        if (null != imListener) {
            // Same seconds to milliseconds conversion as onTextMessage.
            imListener.onTextMessageSent(uid, msgId, msgSeq, time * 1000);
        }
    }

    @Override
    public void onTextMessageDelivered(long uid, long msgSeq) {
        if (null != imListener) {
            imListener.onTextMessageDelivered(uid, msgSeq);
        }
    }

    @Override
    public void onInviteMessage(long uid, String data) {
        if (null != imListener) {
            imListener.onInviteMessage(uid, data);
        }
    }

    @Override
    public void onSingerCallMessage(long uid, String data) {
        if (null != imListener) {
            imListener.onSingerCallMessage(uid, data);
        }
    }

    @Override
    public void onTextMessageRead(long uid, long msgId) {
        if (null != imListener) {
            imListener.onTextMessageRead(uid, msgId);
        }
    }

    @Override
    public void onSyncTextMessage(long uid, String msg, long msgId, long time) {
        if (null != imListener) {
            // Same seconds to milliseconds conversion as onTextMessage.
            imListener.onSyncTextMessage(uid, msg, msgId, time * 1000);
        }
    }

    @Override
    public void onSyncTextMessageStatus(long msgId, long status) {
        if (null != imListener) {
            imListener.onSyncTextMessageStatus(msgId, status);
        }
    }

    @Override
    public void onBlackListAdd(long uid, String remark) {
        if (null != imListener) {
            imListener.onBlackListAdd(uid, remark);
        }
    }

    @Override
    public void onBlackListRemove(long uid) {
        if (null != imListener) {
            imListener.onBlackListRemove(uid);
        }
    }

    @Override
    public void onFriendInfoChanged(long uid, String name, String notename) {
        if (null != imListener) {
            imListener.onFriendInfoChanged(uid, name, notename);
        }
    }
}
