/*
 * Process-wide singleton that stores chat messages per contact through the DAO layer, sends text
 * messages and tracks their state. Each outgoing message gets a sequence number from the IM API
 * and waits in sendingMsgMap until the sent or failed callback removes it; each callback updates
 * the stored row and tells every registered state listener. Incoming messages with a high enough
 * id are skipped when already stored; the rest get a show-time flag, are recorded and saved, and
 * go to the open chat or the notification bar. It also moves old per-contact record files into the
 * database.
 */
package rc.letshow.ui.im.utils;

import android.os.Build;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rc.letshow.AppApplication;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.services.NotificationListener;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.protocol.ImMsgStateListener;
import rc.letshow.ui.db.ChatInfoDao;
import rc.letshow.ui.db.DaoManager;
import rc.letshow.ui.db.DaoSession;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.util.AppUtils;

public class ChatMsgHelper {

    private static final String TAG = "ChatMsgHelper";

    private volatile static ChatMsgHelper mInstance;


    private static final int MAX_MSG_LENGTH = 50;
    /**
     * Only messages with an id at or above this value are checked for an existing copy before
     * being stored; lower ids are always inserted.
     */
    private static final int MIN_MSG_ID = 100;
    // 每个回话最小显示间隔10分钟
    private static final int MIN_INTERVAL = 10 * 60 * 1000;

    private long msgSeq = 0;
    /**
     * Messages waiting for a send result, keyed by the sequence number the IM API returned;
     * entries leave on the sent or failed callback.
     */
    private LongSparseArray<ChatInfo> sendingMsgMap = new LongSparseArray<ChatInfo>();
    // 消息状态监听器
    private Set<ImMsgStateListener> msgStateListeners = new HashSet<ImMsgStateListener>();

    //每个会话最后显示时间的消息时间，用于判断是否显示时间
    private SparseArray<Long> mLastTimeByUid = new SparseArray<Long>();
    private EventBus bus;

    private DaoSession daoSession;
    private ChatMsgManager msgManager;
    private TimeUtils timeUtils;

    private ChatMsgHelper() {
        bus = EventBus.getDefault();
        daoSession = DaoManager.ins().getDaoSession();
        msgManager = ChatMsgManager.ins();
        timeUtils = new TimeUtils();
    }
    /**
     * Double-checked locking on the volatile field builds a single instance even when several
     * threads call at once.
     */
    public static ChatMsgHelper getInstance() {
        if (mInstance == null) {
            synchronized (ChatMsgHelper.class) {
                if (mInstance == null) {
                    mInstance = new ChatMsgHelper();
                }
            }
        }
        return mInstance;
    }
    /**
     * 收到对方发来的消息。存入sql数据库。
     *
     */
    public void receiveMsg(final ChatInfo msgInfo) {
        ChatInfoDao dao = daoSession.getChatInfoDao(msgInfo.uid);
        if (msgInfo.msgId >= MIN_MSG_ID) {
            // 如果数据库中已存在当前消息则跳过
            ChatInfo chatInfo = dao.queryBuilder().where(ChatInfoDao.Properties.MsgId.eq(msgInfo.msgId)).unique();
            // On a duplicate, the incoming object only takes the stored row's _id, so no save,
            // event or notification repeats.
            if (chatInfo != null) {
                msgInfo._id = chatInfo._id;
                return;
            }
        }
        // isShowTime runs before addMsg so that addRecord is passed the last shown time already
        // updated for this message.
        isShowTime(msgInfo);
        addMsg(msgInfo);
        dao.save(msgInfo);// 收到新的消息直接插入数据中

        if (msgManager.readingWith(msgInfo.uid)) {
            // 正在与该联系人聊天时通知界面更新
            bus.post(new ShowEvent(2071, msgInfo));
        }
        // A notification needs all three: a type other than 1, the app in the background, and the
        // message still unread.
        if (msgInfo.type!=1&&IntentHelper.isApplicationBroughtToBackground(AppApplication.getContext())) {
            // 应用在后台时通知栏提醒
            if (!msgInfo.isRead) {
                NotificationListener listener = NotificationListener.getInstance();
                if (listener != null){
                    listener.showMsg(msgInfo);
                }
            }
        }
    }

    /**
     * 标记消息已读
     *
     * @param uid
     * @param msgId
     * @param msgSeq
     */
    public void readMsg(final long uid, final long msgId, final long msgSeq) {
        WidgetApp.getInstance().getApiCore().getImApi().readTextMessage(uid, msgId, msgSeq);
    }

    public void sendMsg(final ChatInfo msgInfo) {
        sendMsg(msgInfo,true);
    }

    /**
     * 发送消息
     * @param msgInfo 消息内容
     * @param addInDB  为true时先调用addMsg
     */
    public void sendMsg(final ChatInfo msgInfo, boolean addInDB) {
        if(addInDB){
            // With addInDB false the addRecord step is skipped; doSend still saves the row.
            addMsg(msgInfo);
        }
        doSend(msgInfo);
    }

    public void addMsg(final ChatInfo msgInfo) {
        msgManager.addRecord(msgInfo, msgInfo.timeMillis, mLastTimeByUid.get(msgInfo.uid, -1L));
    }

    public void isShowTime(final ChatInfo msgInfo){
        long prevTime = mLastTimeByUid.get(msgInfo.uid, -1L);
        LogUtil.d(TAG, "isShowTime lastTime %d, msgTime %d", prevTime, msgInfo.timeMillis);
        msgInfo.isShowTime = false;
        // Example: with a last shown time of 1,000,000, a message at 1,500,000 gives a gap of
        // 500,000, below 600,000, so no time is shown. At 1,700,000 the gap is 700,000, so the
        // time shows and becomes the new last time. With no entry, the default -1 is used.
        if (msgInfo.timeMillis - prevTime >= MIN_INTERVAL) {
            msgInfo.isShowTime = true;
            mLastTimeByUid.put(msgInfo.uid, msgInfo.timeMillis);
        }
    }
    /**
     * 发送消息，并记录在发送中列表里，等待发送结果回调
     */
    public void doSend(final ChatInfo msgInfo) {
        if (msgInfo == null) return;
        msgInfo.status = ChatInfo.STATUS_SENDING;//处于发送中
        // The sequence returned here is the key that the later sent, delivered and failed
        // callbacks use; sending starts before the row is saved.
        msgInfo.msgSeq = WidgetApp.getInstance().getApiCore().getImApi().sendTextMessage(msgInfo.uid,
                UserInfoManager.getInstance().getMyInfo().getNick(), msgInfo.msgToText(true));
        //sendingMsgs数据将收到回调而被删除
        sendingMsgMap.put(msgInfo.msgSeq, msgInfo);
        saveInDb(msgInfo);
    }
    /**
     * 存储到sqlite
     *
     * @param msgInfo
     */
    public void saveInDb(final ChatInfo msgInfo) {
        ChatInfoDao dao = daoSession.getChatInfoDao(msgInfo.uid);
        dao.save(msgInfo);
    }

    /**
     * 添加消息状态监听器
     *
     * @param stateListener
     */
    public void addStateListener(final ImMsgStateListener stateListener) {
        msgStateListeners.add(stateListener);
    }

    /**
     * 移除指定的消息状态监听器
     *
     * @param stateListener
     */
    public void removeStateListener(final ImMsgStateListener stateListener) {
        msgStateListeners.remove(stateListener);
    }

    /**
     * 判断某条消息是否正在发送中
     *
     * @param msgInfo
     */
    public boolean isSending(final ChatInfo msgInfo) {
        // A sequence of zero or less is reported as not sending without a lookup.
        if (msgInfo.msgSeq <= 0) {
            return false;
        }
        return sendingMsgMap.get(msgInfo.msgSeq) == null ? false : true;
    }

    /**
     * 短信发送成功
     *
     * @param uid
     * @param msgSeq
     */
    public void onTextMessageSent(long uid, long msgSeq, long msgId, long time) {
        // The uid argument is not used. A sequence that is not in the pending map, such as one
        // already finished or dropped by clear, is ignored.
        ChatInfo msgInfo = sendingMsgMap.get(msgSeq);
        if (msgInfo == null) {
            return;
        }

        sendingMsgMap.remove(msgSeq);
        msgInfo.status = ChatInfo.STATUS_SENDED;
        // The id and time from the server replace the local values before the row is saved and
        // listeners are told.
        msgInfo.msgId = msgId;
        msgInfo.timeMillis = time;
        this.saveInDb(msgInfo);
        for (final ImMsgStateListener l : msgStateListeners) {
            l.onTextMessageSent(msgInfo);
        }
    }

    /**
     * 短信成功送到对方手机
     *
     * @param uid
     * @param msgSeq
     */
    public void onTextMessageDelivered(long uid, long msgSeq) {
        ChatInfoDao dao = daoSession.getChatInfoDao(uid);
        // Finds rows by sequence in the database rather than in the pending map, so this still
        // works after the sent callback has removed the entry. Every matching row is updated and
        // reported.
        for (ChatInfo msgInfo : dao.queryBuilder().where(ChatInfoDao.Properties.MsgSeq.eq(msgSeq)).list()) {
            msgInfo.status = ChatInfo.STATUS_SENDED;
            dao.update(msgInfo);
            for (final ImMsgStateListener l : msgStateListeners) {
                l.onTextMessageDelivered(msgInfo);
            }
        }
    }

    /**
     * 对方已读
     *
     * @param uid
     * @param msgSeq
     */
    public void onTextMessageRead(long uid, long msgSeq) {
        ChatInfoDao dao = daoSession.getChatInfoDao(uid);
        // Marks as read every row of type 1 with sent status whose stored msgId is at or below the
        // msgSeq argument. Example: with msgSeq 205, rows with msgId 200 and 205 change, and 210
        // stays sent.
        for (ChatInfo msgInfo : dao.queryBuilder().where(ChatInfoDao.Properties.Type.eq(1), ChatInfoDao.Properties.MsgId.le(msgSeq),
                ChatInfoDao.Properties.Status.eq(ChatInfo.STATUS_SENDED)).list()) {
            msgInfo.status = ChatInfo.STATUS_BEREADED;
            dao.update(msgInfo);
            for (final ImMsgStateListener l : msgStateListeners) {
                l.onTextMessageRead(msgInfo);
            }
        }
    }

    /**
     * 短信发送失败
     *
     * @param uid
     * @param msgSeq
     */
    public void onTextMessageFailed(long uid, long msgSeq) {
        ChatInfo msgInfo = sendingMsgMap.get(msgSeq);
        if (msgInfo == null) {
            return;
        }

        // A failed message leaves the pending map, so isSending turns false and any later callback
        // for the same sequence is ignored.
        msgInfo.status = ChatInfo.STATUS_ERROR;
        sendingMsgMap.remove(msgSeq);
        this.saveInDb(msgInfo);
        for (final ImMsgStateListener l : msgStateListeners) {
            l.onTextMessageFailed(msgInfo);
        }

    }

    public void onSyncTextMessageStatus(long msgSeq, long msgId) {

    }

    public void updateToDb(final ChatInfo msgInfo){
        daoSession.getChatInfoDao(msgInfo.uid).update(msgInfo);
    }

    /**
     * 发送手机信息给秘书
     */
    public void sendPhoneInfoToSecretart() {
        System.currentTimeMillis();
        ChatInfo info = new ChatInfo();
        info.uid = 10000;
        info.setMsg(1,"手机制造商：" +  Build.MANUFACTURER + "\n"
        +"手机型号：" +  Build.MODEL + "\n"
         +"CPU：" +  Build.CPU_ABI + "\n"
         +"系统信息：Android_" + Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT + "\n"
         +"软件版本：" + "3.5.145_f746b208" + "\n"
         +"账号：" + UserInfoManager.getInstance().getMyInfo().getAccount() + "，UID：" + UserInfoManager.getInstance().getMyUid());
        sendMsg(info);
    }

    public boolean delMsg(final ChatInfo msgInfo) {
        // An _id of zero or less is taken as a row that was never stored, so nothing is deleted
        // and false is returned.
        if (msgInfo._id <= 0) return false;
        ChatInfoDao dao = daoSession.getChatInfoDao(msgInfo.uid);
        dao.delete(msgInfo);
        return true;
    }

    public void setLastTime(int uid, long last) {
        LogUtil.d(TAG, "setLastTime uid %d, time %d", uid, last);
        mLastTimeByUid.put(uid, last);
    }

    public void clear() {
        mLastTimeByUid.clear();
        msgStateListeners.clear();
        // Dropping listeners and pending sends means that results arriving afterwards for those
        // sequences are ignored.
        sendingMsgMap.clear();
    }
    /**
     * 将旧的聊天记录文件转存到数据库
     */
    public void removalToDB() {
        // Only files whose Base64-decoded name has the form digits_digits are moved; names that
        // fail to decode are logged and skipped. Example: a name decoding to 12_34 stores that
        // file's messages under user 12 and contact 34.
        File dir = AppApplication.getContext().getFilesDir();
        String name;
        Map<String, String> map = new HashMap<String, String>();
        String[] list = dir.list();
        for (String s : list) {
            try {
                name = Base64.decode(s);
                LogUtil.d(TAG, "fileName: %s decode: %s ", s, name);
                Matcher matcher = Pattern.compile("^[\\d]+_[\\d]+$").matcher(name);
                if (matcher.matches()) {
                    LogUtil.d(TAG, "================>find record %s", name);
                    map.put(name, s);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "find record error fileName: " + s, e);
            }
        }
        if (map.size() == 0) return;
        // 获取dao对象
        DaoManager daoManager = DaoManager.ins();
        int readIdent;
        byte[] buf = new byte[1024];
        byte[] ident = new byte[2];

        ChatInfoDao infoDao = null;
        List<ChatInfo> infoList = new ArrayList<ChatInfo>();
        ChatInfo info;
        String msg;
        int offset;
        int strLen;
        long time;
        byte msgType;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String record_id = entry.getKey();
            File rFile = new File(dir, entry.getValue());
            infoList.clear();
            readIdent = 0;
            RandomAccessFile fis = null;
            // 转存聊天记录到数据库
            try {
                int i = record_id.indexOf("_");
                // The part before the underscore is the owning user and the part after it is the
                // other contact. A value outside int range throws, and the file is left in place.
                int userUid = Integer.parseInt(record_id.substring(0, i));
                int otherUid = Integer.parseInt(record_id.substring(i + 1, record_id.length()));

                fis = new RandomAccessFile(rFile, "r");
                long size = fis.length();
                // An empty file is skipped without being deleted; the finally block still closes
                // it.
                if (size <= 0) continue;

                // 从文件尾部向前读取，每条记录之后是2字节小端序的记录长度
                while (size - ident.length >= 0) {
                    fis.seek(size - ident.length);
                    if (fis.read(ident, 0, ident.length) < 0) {
                        break;
                    }
                    for (int j = 0; j < ident.length; j++) {
                        // Sums the two bytes low byte first; for example, bytes 0x0A 0x00 give a
                        // record length of 10. readIdent is reset to 0 after each record so that
                        // each sum starts fresh.
                        readIdent += (ident[j] & 0xFF) << (j * 8);
                    }
                    if (readIdent > 0) {
                        if (buf.length < readIdent) {
                            buf = new byte[readIdent];
                        }
                        // size moves back past the length field and the record, so the next pass
                        // reads the length that ends the previous record; a zero length stops the
                        // scan.
                        size = size - ident.length - readIdent;
                        fis.seek(size);
                        fis.read(buf, 0, readIdent);

                        offset = 1;
                        // Record layout: one byte n, then n big-endian time bytes, then one type
                        // byte, then the text. Example: length 10 with n = 4 reads the time from
                        // bytes 1 to 4, the type from byte 5 and 4 text bytes from offset 6.
                        if (buf[0] > 0) {
                            ByteBuffer bytes = ByteBuffer.allocate(8);
                            // The n time bytes go to the end of the 8, so leading zeros fill
                            // the rest.
                            bytes.position(8 - buf[0]);
                            bytes.put(buf, offset, buf[0]);
                            bytes.rewind();
                            time = bytes.getLong();
                            offset += buf[0];
                        } else {
                            time = 0;
                        }

                        msgType = buf[offset];
                        offset += 1;

                        strLen = readIdent - offset;
                        // The text is decoded with the platform default charset.
                        msg = new String(buf, offset, strLen);

                        info = new ChatInfo();
                        info.uid = otherUid;
                        info.type = msgType;
                        info.setMsg(msg);
                        info.timeMillis = time;

                        if (time > 0) {
                            info.isShowTime = true;
                        }
                        infoList.add(info);
                        readIdent = 0;
                    } else {
                        break;
                    }
                }

                // 转存消息
                Collections.reverse(infoList);

                if (infoDao == null) {
                    // One DAO is created for the first file and then retargeted to each later pair
                    // of uids.
                    infoDao = daoManager.getDaoSession().getChatInfoDao(userUid, otherUid);
                } else {
                    infoDao.setUserUid(userUid);
                    infoDao.setOtherUid(otherUid);
                }
                infoDao.insertInTx(infoList);
                // The file is deleted only after insertInTx returns, so any exception before this
                // point keeps the file. The table info is then updated with the new row count.
                rFile.delete();// 转存成功后删除文件
                daoManager.updateTableInfo(infoDao.getTablename(), (int) infoDao.count());
                LogUtil.d(TAG, "=================>removal record %s complete", record_id);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "removal record error fileName: " + record_id, e);
            } finally {
                AppUtils.close(fis);
            }
        }
        if (infoDao != null) {
            infoDao.getConfig().clearIdentityScope();// 清空dao的数据缓存
        }
    }

    public String getTimeOnlyDay(long timeMillis) {
        return timeUtils.getTimeOnlyDay(timeMillis);
    }

    public String getTimeWithHourMinute(long timeMillis) {
        return timeUtils.getTimeWithHourMinute(timeMillis);
    }
}
