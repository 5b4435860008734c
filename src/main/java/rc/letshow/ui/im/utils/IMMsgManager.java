/*
 * Acts as the IM connection's ImListener and turns its callbacks into local state and EventBus
 * ShowEvents. Contact changes go to ContactListManager. Messages become ChatInfo objects queued on
 * one RevMsgTask. On connect it pulls the messages after lastMsgId, which is saved in Configure
 * and only ever grows. Friend additions and removals from callbacks go into locked queues that
 * Tasks on TaskManager drain. Pull and status results that arrive in several parts are joined
 * until the last part and then parsed as JSON lists. createInstance must run before getInstance
 * returns anything. The user's uid is learned from the login ClientEvent.
 */
package rc.letshow.ui.im.utils;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.model.UserInfo;
import rc.letshow.api.services.NotificationListener;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.task.Task;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.protocol.ImListener;
import rc.letshow.ui.R;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.model.FriendRequestInfo;
import rc.letshow.ui.im.model.GroupInfo;
import rc.letshow.ui.im.model.MsgPullResultInfo;
import rc.letshow.ui.im.model.MsgStatusResultInfo;
import rc.letshow.ui.im.model.OriReqInfo;
import rc.letshow.ui.im.model.RecordListInfo;
import rc.letshow.ui.im.task.RevMsgTask;
import rc.letshow.util.AppUtils;
import rc.letshow.util.GsonTools;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.StringUtils;

public class IMMsgManager implements ImListener {

    /**
     * Stays 0 until a login event sets it. It is used to recognise the user's own messages.
     */
    private int mUid;
    /**
     * validateFriend fills every %s with a Base64 string, so the values cannot break the XML
     * structure.
     */
    public static final String ADD_FRIEND_XML = "<result><item><nick>%s</nick><extra>%s</extra><type>0</type><account>%s</account><nickto>%s</nickto><accountto>%s</accountto></item></result>";
    private static final int PING_INTERVAL = 30000;
    private static String TAG = "IMMsgManager";
    private static IMMsgManager mInstance;
    /**
     * Loaded lazily from FriendRequestManager. onFriendRequest edits this same list in place.
     */
    protected List<FriendRequestInfo> mFriendReqs;
    private Timer mTimer;

    private TimerTask mTimeTask = new TimerTask() {

        @Override
        public void run() {
            WidgetApp.getInstance().getApiCore().getImApi().ping();
        }
    };
    private ContactListManager contactListManager = ContactListManager.ins();
    /**
     * Drains mNewFriends. It is added to TaskManager only when it is not already running.
     */
    private Task mNewFriendsTask = new Task() {

        @Override
        protected void doTask() {
            handleNewFriends();
        }
    };

    private Task mRemoveFriendsTask = new Task() {

        @Override
        protected void doTask() {
            handleRemoveFriends();
        }
    };
    private ChatMsgHelper chatMsgHelper = ChatMsgHelper.getInstance();
    /**
     * Highest message id seen so far. onContected restores it from Configure before pulling.
     */
    private long lastMsgId = 0;
    /**
     * One shared receive task. recMsg queues messages on it and schedules it when it is idle.
     */
    private RevMsgTask mTask = new RevMsgTask();
    /**
     * Holds the parts of a pull result joined so far. It is null between results.
     */
    private StringBuilder pullResult;
    private StringBuilder syncStatusResult;
    /* temp var */
    private final LinkedList<FriendRequestInfo> mNewFriends = new LinkedList<FriendRequestInfo>();
    private final LinkedList<Integer> mRemoveFriendUids = new LinkedList<Integer>();
    private EventBus mEventBus;

    private IMMsgManager() {
        // Registering makes onEventMainThread receive ClientEvents. gc undoes this.
        mEventBus = EventBus.getDefault();
        mEventBus.register(this);
    }

    public static IMMsgManager getInstance() {
        // Returns null until createInstance has run.
        return mInstance;
    }

    public static void createInstance() {
        // Only the first call creates the instance. Later calls keep it.
        if (mInstance == null) {
            mInstance = new IMMsgManager();
        }
    }

    public List<FriendRequestInfo> getFriendReqs() {
        if (mFriendReqs == null) {
            mFriendReqs = FriendRequestManager.ins().getList();
        }
        return mFriendReqs;
    }

    public void validateFriend(long uid, String remark, String group, String accountTo, String nickTo, String account, String nick, String extra) {
        // The fields are encoded in the template's order: nick, extra, account, nickTo, accountTo.
        String xml = String.format(Locale.getDefault(), ADD_FRIEND_XML, Base64.encode(nick),
                Base64.encode(extra), Base64.encode(account), Base64.encode(nickTo), Base64.encode(accountTo));
        WidgetApp.getInstance().getApiCore().getImApi().addFriend(uid, remark, group, xml);
    }

    @Override
    public void onContected() {
        /* get last msg id */
        lastMsgId = Configure.ins().getLastIMMsgId();

        LogUtil.d(TAG, "ImListener->onContected PullTextMessageById " + lastMsgId);
        // The record list is loaded before the sticky event is posted, and a sticky post reaches
        // subscribers that register later as well.
        ChatMsgManager.ins().loadRecordList(null);
        EventBus.getDefault().postSticky(new ClientEvent(1051));

        // Starts one past the last seen id. For example, a saved id of 41 pulls from 42.
        WidgetApp.getInstance().getApiCore().getImApi().pullTextMessageById(2, 0, 0, lastMsgId + 1, 0, 500);
        // The greeting is added once, and only when no record with uid 10000 exists. If such a
        // record exists, the flag stays unset and the check repeats on the next connect.
        if (!Configure.ins().isSecretarySayHollow()) {
            boolean isExit = false;
            List<RecordListInfo> list = ChatMsgManager.ins().getMsgList();
            for (RecordListInfo info : list) {
                if (info.uid == 10000) {
                    isExit = true;
                    break;
                }
            }
            if (!isExit) {
                // Passing false gives the message type 0.
                recMsg(10000, ResourceUtils.getString(R.string.secretary_hollow), false);
                Configure.ins().setSecretarySayHollow(true);
            }
        }
    }

    @Override
    public void onDisconnect() {
        LogUtil.d(TAG, "ImListener->onDisconnect");
    }

    @Override
    public void onTimeout() {
        LogUtil.d(TAG, "ImListener->onTimeout");
    }

    @Override
    public void onContactList(long uid, int all, int seq, String xml) {
        LogUtil.d(TAG, "ImListener->onContactList:uid:%d, all:%d, index:%d, %s", uid, all, seq, xml);
        contactListManager.onContactList(uid, all, seq, xml);
    }

    @Override
    public void onFriendRequest(long from_uid, String xml) {
        LogUtil.d(TAG, "ImListener->onFriendRequest: from_uid:%d, xml:%s", from_uid, xml);

        if (mFriendReqs == null) {
            mFriendReqs = FriendRequestManager.ins().getList();
        }
        // Requests from uids already in the contact list are dropped. The long uid is cast to int
        // for the lookup.
        if (contactListManager.hasContact((int) from_uid)) return;
        OriReqInfo req = new OriReqInfo((int) from_uid, xml);
        // Only the first earlier request from the same uid is removed, so the request parsed next
        // takes its place instead of being listed twice.
        for(int i = 0; i < mFriendReqs.size(); ++i){
            if (mFriendReqs.get(i).uid == req.uid){
                mFriendReqs.remove(i);
                break;
            }
        }
        StringUtils.parseXml(req, mFriendReqs);
        // The unanswered count is computed after parsing, so it includes the new request.
        ChatMsgManager.ins().addFriendRequest(getUnAskFriendReqs());
        mEventBus.post(new ShowEvent(2066, null));
    }

    //从友好请求列表中获取未处理的好友申请的数目
    protected int getUnAskFriendReqs() {
        // Counts the requests whose isAsk is false. For example, three requests with one answered
        // give 2.
        int count = 0;
        if (AppUtils.isEmpty(mFriendReqs))
            return 0;
        for (FriendRequestInfo info : mFriendReqs)
            if (!info.isAsk)
                count++;
        return count;
    }

    @Override
    public void onFriendRequestReply(long fromJid, int status) {
        String result;
        // Status 1 means agree and any other value means refuse. The result is only logged.
        if (status == 1) {
            result = "agree";
        } else {
            result = "refuse";
        }
        LogUtil.d(TAG, "ImListener->onFriendRequestReply: " + fromJid + "=>" + result);
    }

    @Override
    public void onFriendAdd(long uid, String remark, String group) {
        LogUtil.d(TAG, "ImListener->onFriendAdd uid: %d, remark: %s, groupName: %s", uid, remark, group);

        FriendRequestInfo fc = new FriendRequestInfo();
        fc.uid = (int) uid;
        fc.group = group;
        fc.reamrk = remark;
        // The uid is cast to int when stored. The queue is locked because handleNewFriends polls
        // it from a task.
        synchronized (mNewFriends) {
            mNewFriends.offer(fc);
        }
        // Scheduled only when idle, so a burst of additions is handled by one task run that drains
        // the whole queue.
        if (!mNewFriendsTask.isRunning()) {
            TaskManager.getInstance().addTask(mNewFriendsTask);
        }
    }

    @Override
    public void onFriendRemove(long uid) {
        LogUtil.d(TAG, "ImListener->onFriendRemove " + uid);
        // Locked for the same reason as mNewFriends. handleRemoveFriends drains the queue in one
        // run.
        synchronized (mRemoveFriendUids) {
            mRemoveFriendUids.add((int) uid);
        }
        if (!mRemoveFriendsTask.isRunning()) {
            TaskManager.getInstance().addTask(mRemoveFriendsTask);
        }
    }

    @Override
    public void onSingerCallMessage(long uid, final String xml) {
        LogUtil.d(TAG, "ImListener->onSingerCallMessage(" + uid + ":" + xml);
        // xml is final so the Runnable can capture it. The notification is then built on the UI
        // thread.
        AppApplication.getContext().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                NotificationListener noti = NotificationListener.getInstance();
                if (noti != null) {
                    noti.onNotification(SingerSummary.fromXml(xml));
                }
            }
        });
    }

    public void handleRemoveFriends() {
        int uid;
        while (true) {
            // Each uid is taken under the lock, but the contact is removed outside the lock, so
            // callbacks can keep queueing meanwhile.
            synchronized (mRemoveFriendUids) {
                if (mRemoveFriendUids.isEmpty())
                    break;
                else
                    uid = mRemoveFriendUids.poll();
            }
            contactListManager.removeContact(uid);

        }
        // A single refresh event is posted after the queue is empty, not one for each uid.
        mEventBus.post(new ShowEvent(2077, null));
    }

    public void handleNewFriends() {
        FriendRequestInfo fc;
        while (true) {
            synchronized (mNewFriends) {
                if (mNewFriends.isEmpty())
                    break;
                else
                    fc = mNewFriends.poll();
            }
            // Returning here skips the final refresh event.
            if (fc == null)
                return;
            // Flags are set before the event is posted, so subscribers see the request as accepted
            // and answered.
            fc.isAccept = true;
            fc.isAsk = true;
            contactListManager.contact.add(fc.uid);
            mEventBus.post(new ShowEvent(2067, fc));
            GroupInfo group = contactListManager.findGroup(fc.group);
            UserInfo uinfo = contactListManager.requestFriend(fc.uid, fc.reamrk);
            ChatMsgManager.ins().updateNameAndFace(uinfo);
            // The friend joins a group only when both the group and the user info are found.
            // Sorting happens only for an open group.
            if (group != null && uinfo != null){
                group.add(uinfo);
                if (group.isOpen) {
                    group.sortUsers();
                }
            }
            String str = AppApplication.getContext().getString(R.string.friend_add_success);
            // Passing true gives type 2, id -1 and the current time.
            recMsg(fc.uid, str, true);
        }
        mEventBus.post(new ShowEvent(2077, null));
    }


    @Override
    public void onTextMessage(long fromUid, String msg, long id, long timeStamp) {
        LogUtil.d(TAG, "ImListener->onTextMessage fromUid %d, msg %s, msgId %d, timestap %d", fromUid, msg, id, timeStamp);
        // Echoes of the user's own messages are ignored.
        if (fromUid == mUid)
            return;
        recMsg((int) fromUid, msg, 0, id, timeStamp, false);
        updateLastMsgId(id);
    }

    @Override
    public void onPullResult(int total, int curIndex, String data) {
        // Starts a new buffer on the first part or after the last result was used. With total 3,
        // parts 0, 1 and 2 are joined and parsing happens at curIndex 2.
        if (curIndex == 0 || pullResult == null) {
            pullResult = new StringBuilder();
        }
        pullResult.append(data);
        if (curIndex >= total - 1) {
            try {
                List<MsgPullResultInfo> list = GsonTools.getList(pullResult.toString(), MsgPullResultInfo.class);
                LogUtil.d(TAG, "ImListener->onPullTextMessageResult size %d, %s", AppUtils.getSize(list), pullResult);
                if (AppUtils.isNotEmpty(list)) {
                    // lastMsgId is advanced from the id of the last list element.
                    updateLastMsgId(list.get(list.size() - 1).id);
                    for (MsgPullResultInfo info : list) {
                        int from = info.from;
                        int type = 0;
                        // For the user's own messages the peer is info.to, the type is 1, and the
                        // message is marked read.
                        if (info.from == mUid) {
                            from = info.to;
                            type = 1;
                            info.read = true;
                        }
                        // Self-to-self messages are skipped. The check uses the original from and
                        // to fields.
                        if (info.from == info.to) continue;
                        // Pulled timestamps are in seconds. For example, 12 becomes 12000 ms.
                        recMsg(from, info.data, type, info.id, info.timestamp * 1000L, info.read);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "ImListener->onPullResult", e);
            } finally {
                // The buffer is reset even when parsing fails, so the next pull starts clean.
                pullResult = null;
            }
        }
    }

    @Override
    public void onSyncStatusResult(int total, int curIndex, String data) {
        // Parts are joined the same way as in onPullResult. There is no catch here, so a parse
        // exception propagates after the buffer is reset.
        if (curIndex == 0 || syncStatusResult == null) {
            syncStatusResult = new StringBuilder();
        }
        syncStatusResult.append(data);
        if (curIndex >= total - 1) {
            try {
                LogUtil.d(TAG, "ImListener->onSyncStatusResult %s", syncStatusResult);
                List<MsgStatusResultInfo> list = GsonTools.getList(syncStatusResult.toString(), MsgStatusResultInfo.class);
                ChatMsgManager.ins().syncMsgStateIfNeed(list);
            } finally {
                syncStatusResult = null;
            }
        }
    }

    private void recMsg(int uid, String msg, int type, long id, long timeStamp) {
        recMsg(uid, msg, type, id, timeStamp, false);
    }

    /**
     * Every message is built with status 1. The sender name is filled in only for uids known to
     * the contact list.
     */
    private void recMsg(int uid, String msg, int type, long id, long timeStamp, boolean isRead) {
        ChatInfo info = new ChatInfo();
        info.status = 1;
        info.uid = uid;
        info.setMsg(msg);
        info.msgId = id;
        info.timeMillis = timeStamp;
        info.type = type;
        info.isRead = isRead;
        UserInfo ui = contactListManager.getUserInfoByUid(info.getUid());
        if (ui != null) {
            info.name = ui.getNick();
        }
        mTask.addMsg(info);
        // Scheduled only when idle. A running task is expected to pick up messages added
        // meanwhile.
        if (!mTask.isRunning()) {
            TaskManager.getInstance().addTask(mTask);
        }
    }


    private void recMsg(int uid, String msg, boolean isSecretary) {
        // Local messages have no server id, so -1 is used together with the current time.
        recMsg(uid, msg, isSecretary ? 2 : 0, -1, System.currentTimeMillis());
    }

    @Override
    public void onFriendPresence(long uid, int presence) {
        contactListManager.onFriendPresence(uid, presence);
    }

    @Override
    public void onTextMessageRead(long fromJid, long msgId) {
        LogUtil.d(TAG, "ImListener->onTextMessageRead fromJid %d, msgID %d", fromJid, msgId);
        chatMsgHelper.onTextMessageRead(fromJid, msgId);
    }

    @Override
    public void onSyncTextMessage(long peerJid, String msg, long msgID, long timeStamp) {
        LogUtil.d(TAG, "ImListener->onSyncTextMessage toUid %d, msg %s, msgId %d, timestap %d", peerJid, msg, msgID, timeStamp);
        updateLastMsgId(msgID);
        // Type 1 records a message this account sent from elsewhere. lastMsgId is updated first.
        recMsg((int) peerJid, msg, 1, msgID, timeStamp);
    }

    @Override
    public void onSyncTextMessageStatus(long fromUid, long msgID) {
        LogUtil.d(TAG, "ImListener->onSyncTextMessageStatus fromUid %d, msgID %d", fromUid, msgID);
    }

    @Override
    public void onBlackListAdd(long uid, String reason) {
        LogUtil.d(TAG, "ImListener->onBlackListAdd uid %d, remark %s", uid, reason);
        contactListManager.moveIntoBlackList((int) uid);
        mEventBus.post(new ShowEvent(2108, uid));
    }

    @Override
    public void onBlackListRemove(long uid) {
        LogUtil.d(TAG, "ImListener->onBlackListRemove uid %d", uid);
        contactListManager.removeFromBlackList((int) uid);
        mEventBus.post(new ShowEvent(2109, uid));
    }

    @Override
    public void onTextMessageFailed(long toUid, long msgSeq) {
        LogUtil.d(TAG, "ImListener->onTextMessageFailed toUid: %d, msgSeq: %d", toUid, msgSeq);
        chatMsgHelper.onTextMessageFailed(toUid, msgSeq);
    }

    @Override
    public void onTextMessageSent(long toUid, long msgSeq, long msgID, long timeStamp) {
        LogUtil.d(TAG, "ImListener->onTextMessageSent toUid: %d, msgSeq: %d, msgId: %d, timestap: %d", toUid, msgSeq, msgID, timeStamp);
        updateLastMsgId(msgID);
        chatMsgHelper.onTextMessageSent(toUid, msgSeq, msgID, timeStamp);
    }

    @Override
    public void onTextMessageDelivered(long toUid, long msgID) {
        LogUtil.d(TAG, "ImListener->onTextMessageDelivered toUid: %d, msgID: %d", toUid, msgID);
        chatMsgHelper.onTextMessageDelivered(toUid, msgID);
    }

    @Override
    public void onInviteMessage(long uid, String message) {
        LogUtil.d(TAG, "ImListener->onInviteMessage_(" + uid + ":" + message);
    }

    @Override
    public void onFriendInfoChanged(long uid, String nick, String sign) {
        LogUtil.d(TAG, "ImListener->onFriendInfoChanged uid: %d, nick: %s, sign: %s", uid, nick, sign);
        UserInfo user = contactListManager.getUserInfoByUid((int) uid);
        // Only known contacts are updated. The new name reaches chat records before the list
        // refreshes.
        if (user != null) {
            user.setNick(nick);
            user.setSign(sign);
            ChatMsgManager.ins().updateNameAndFace(user);
            contactListManager.onRefresh();
        }
    }


    private void updateLastMsgId(long id) {
        // Saves only on increase, so a repeated or older id causes no write.
        if (id > lastMsgId) {
            lastMsgId = id;
            Configure.ins().setLastIMMsgId(id);
        }
    }

    public void onEventMainThread(ClientEvent ev) {
        if (ev.type == ClientEvent.R_LOGIN_SUCESS) {
            int cur = (int) UserInfoManager.getInstance().getMyUid();
            // An event is posted only when a different, nonzero uid was logged in before. A first
            // login, where mUid is 0, posts nothing.
            if (mUid != 0 && mUid != cur) {
                mEventBus.post(new ShowEvent(2068, null));
            }
            mUid = cur;
            LogUtil.d(TAG, "R_LOGIN_SUCESS uid:::" + mUid);
        }
    }

    public void clear() {
        // Clears the queues and the cached requests and resets the helpers. lastMsgId keeps its
        // value.
        mNewFriends.clear();
        if(mFriendReqs != null){
            mFriendReqs.clear();
        }
        if(mRemoveFriendUids != null){
            mRemoveFriendUids.clear();
        }
        ChatMsgHelper.getInstance().clear();
        ChatMsgManager.ins().clear();
        contactListManager.clear();
        pullResult = null;
    }

    public void gc() {
        // Unregisters first, so no ClientEvent arrives during teardown. It then stops the timer
        // and task 4060 before clearing state.
        mEventBus.unregister(this);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        TaskManager.getInstance().delTask(4060);
        clear();
    }

    public ImListener getImListener() {
        return this;
    }

}
