/*
 * The store of the conversation list: one
 * RecordListInfo a peer with the last message, its time and the unread count, kept in memory for the
 * logged-in user and in that user's RECORD_LIST_INFO_<uid> table. uid -234 is the system messages
 * entry and -123 the friend requests entry. The messages page's adapter shows this same list, so
 * every change runs on the main thread; a change of a row's message or unread count posts
 * ShowEvent 2068.
 */
package rc.letshow.ui.im.utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.UserInfo;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.db.ChatInfoDao;
import rc.letshow.ui.db.DaoManager;
import rc.letshow.ui.db.RecordListInfoDao;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.model.MsgStatusResultInfo;
import rc.letshow.ui.im.model.RecordListInfo;
import rc.letshow.util.AppUtils;

public class ChatMsgManager {
    private static final String TAG = "ChatMsgManager";
    public static final int UID_SYSTEM = -234;
    public static final int UID_FRIEND_REQUEST = -123;

    private static volatile ChatMsgManager ins;

    private final List<RecordListInfo> records = new ArrayList<>();
    /** The user whose rows records holds; 0 while none are loaded. */
    private long loadedUid;
    private volatile int readingWith = -1;

    public interface OnLoadRecord {
        void onLoaded(List<RecordListInfo> list);
    }

    private ChatMsgManager() {
    }

    public static ChatMsgManager ins() {
        if (ins == null) {
            synchronized (ChatMsgManager.class) {
                if (ins == null) {
                    ins = new ChatMsgManager();
                }
            }
        }
        return ins;
    }

    /**
     * Drops the rows of a user other than the logged-in one; loadRecordList reads the new user's.
     */
    public ChatMsgManager init() {
        ui(() -> {
            if (loadedUid != myUid()) {
                records.clear();
                loadedUid = 0;
                readingWith = -1;
            }
        });
        return this;
    }

    /**
     * Hands the list, newest first, to the callback on the main thread, always after the caller
     * returns (MessageFragment sets up its views after asking).
     */
    public void loadRecordList(final OnLoadRecord callback) {
        AppApplication.getContext().runOnUiThreadDelay(() -> {
            loaded();
            if (callback != null) {
                callback.onLoaded(records);
            }
        }, 0);
    }

    /** The live list (the adapter of the messages page holds it too). */
    public List<RecordListInfo> getMsgList() {
        return records;
    }

    /**
     * A message of the chat with info.uid, sent or received at time: it becomes the row's last
     * message unless an older one; a received unread message counts as unread unless that chat is
     * open. lastShowTime is the chat's last shown time (-1 none), kept as the row's recordTime.
     */
    public void addRecord(final ChatInfo info, final long time, final Long lastShowTime) {
        final String text = info.msgToText(false);
        final boolean unread = info.type != 1 && !info.isRead;
        ui(() -> {
            if (!loaded()) {
                return;
            }
            RecordListInfo r = row(info.uid, time);
            if (time >= r.time) {
                setLast(r, text, time);
            }
            if (AppUtils.isEmpty(r.name) && AppUtils.isNotEmpty(info.name)) {
                r.name = info.name;
            }
            if (lastShowTime != null && lastShowTime >= 0) {
                r.setRecordTime(lastShowTime);
            }
            if (unread && !readingWith(info.uid)) {
                r.unRead++;
            }
            changed(r);
        });
    }

    /** The chat's last message after a deletion; null when the chat is empty now. */
    public void updateLastInfo(final int uid, final ChatInfo last) {
        final String text = last == null ? "" : last.msgToText(false);
        ui(() -> {
            RecordListInfo r = loaded() ? find(uid) : null;
            if (r != null) {
                setLast(r, text, last == null ? r.time : last.timeMillis);
                changed(r);
            }
        });
    }

    /** A friend's nick, remark and face as the conversation list shows them. */
    public void updateNameAndFace(final UserInfo user) {
        if (user == null) {
            return;
        }
        ui(() -> {
            RecordListInfo r = loaded() ? find(user.uid) : null;
            if (r != null) {
                if (AppUtils.isNotEmpty(user.nick)) {
                    r.name = user.nick;
                }
                if (AppUtils.isNotEmpty(user.image)) {
                    r.face = user.image;
                }
                r.remark = user.remark;
                save(r);
            }
        });
    }

    /** The newest system message's text; "" when there is none left. */
    public void notifyNewSysMsg(final String text) {
        ui(() -> {
            if (!loaded()) {
                return;
            }
            RecordListInfo r = find(UID_SYSTEM);
            if (AppUtils.isEmpty(text)) {
                if (r != null && (AppUtils.isNotEmpty(r.msg) || r.unRead > 0)) {
                    setLast(r, "", r.time);
                    r.unRead = 0;
                    changed(r);
                }
                return;
            }
            if (r != null && text.equals(r.msg)) {
                return;
            }
            r = row(UID_SYSTEM, System.currentTimeMillis());
            setLast(r, text, System.currentTimeMillis());
            if (!readingWith(UID_SYSTEM)) {
                r.unRead = 1;
            }
            changed(r);
        });
    }

    /** count: the friend requests not answered yet. */
    public void addFriendRequest(final int count) {
        ui(() -> {
            if (!loaded()) {
                return;
            }
            RecordListInfo r = find(UID_FRIEND_REQUEST);
            if (r == null ? count <= 0 : r.unRead == Math.max(count, 0)) {
                return;
            }
            r = row(UID_FRIEND_REQUEST, System.currentTimeMillis());
            if (count > r.unRead) {
                setLast(r, "", System.currentTimeMillis());
            }
            r.unRead = Math.max(count, 0);
            changed(r);
        });
    }

    public void clearFriendRequest() {
        addFriendRequest(0);
    }

    public void removeRecord(final RecordListInfo info) {
        ui(() -> {
            if (info != null && records.remove(info)) {
                dao().deleteByKey((long) info.uid);
                EventBus.getDefault().post(new ShowEvent(2068, null));
            }
        });
    }

    /** The chat being read (-1 none); its row's unread messages count as read. */
    public void setReadingWith(final int uid) {
        readingWith = uid;
        if (uid != -1) {
            ui(() -> {
                RecordListInfo r = loaded() ? find(uid) : null;
                if (r != null && r.unRead > 0) {
                    r.unRead = 0;
                    updateUnreadInDb(uid, 0);
                }
            });
        }
    }

    public boolean readingWith(int uid) {
        return uid != -1 && readingWith == uid;
    }

    public boolean hasUnRead() {
        return getUnReadCount() > 0;
    }

    public boolean hasUnRead(int uid) {
        RecordListInfo r = find(uid);
        return r != null && r.unRead > 0;
    }

    public int getUnReadCount() {
        int count = 0;
        for (RecordListInfo r : new ArrayList<>(records)) {
            count += Math.max(r.unRead, 0);
        }
        return count;
    }

    public void clearUnreads() {
        ui(() -> {
            for (RecordListInfo r : records) {
                if (r.unRead != 0) {
                    r.unRead = 0;
                    updateUnreadInDb(r.uid, 0);
                }
            }
        });
    }

    public void updateUnreadInDb(int uid, int count) {
        if (loadedUid > 0) {
            dao().updateUnread(uid, count);
        }
    }

    /** Read states from the server: each message id the user sent to the given user is read. */
    public void syncMsgStateIfNeed(List<MsgStatusResultInfo> list) {
        if (AppUtils.isEmpty(list)) {
            return;
        }
        for (MsgStatusResultInfo state : list) {
            ChatInfoDao dao = DaoManager.ins().getDaoSession().getChatInfoDao(state.user);
            for (ChatInfo msg : dao.queryBuilder().where(ChatInfoDao.Properties.MsgId.eq(state.id),
                    ChatInfoDao.Properties.Status.notEq(ChatInfo.STATUS_BEREADED)).list()) {
                msg.status = ChatInfo.STATUS_BEREADED;
                dao.update(msg);
            }
        }
    }

    /** On logout: nothing is loaded and no chat is open. */
    public void clear() {
        ui(() -> {
            records.clear();
            loadedUid = 0;
            readingWith = -1;
        });
    }

    /**
     * Before ChatMsgHelper.removalToDB moves the old chat files ("<user>_<peer>", Base64-named, each
     * record followed by its 2-byte little-endian length) into the chat tables: each file's last
     * record becomes the peer's row of that user's list, unless the row holds a newer message.
     */
    public void removalToDB() {
        File dir = AppApplication.getContext().getFilesDir();
        String[] files = dir.list();
        for (String file : files == null ? new String[0] : files) {
            String name = Base64.decode(file);
            if (!name.matches("\\d+_\\d+")) {
                continue;
            }
            try {
                int i = name.indexOf('_');
                long user = Long.parseLong(name.substring(0, i));
                RecordListInfo r = lastRecord(new File(dir, file), Integer.parseInt(name.substring(i + 1)));
                RecordListInfoDao dao = DaoManager.ins().getDaoSession().getRecordListInfoDao(user);
                RecordListInfo old = r == null ? null : dao.load((long) r.uid);
                if (r != null && (old == null || old.time < r.time)) {
                    dao.insertOrReplace(r);
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "removal record error fileName: " + name, e);
            }
        }
    }

    private static RecordListInfo lastRecord(File file, int peer) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long size = in.length();
            if (size < 2) {
                return null;
            }
            in.seek(size - 2);
            int length = in.read() | in.read() << 8;
            if (length < 2 || length > size - 2) {
                return null;
            }
            byte[] buf = new byte[length];
            in.seek(size - 2 - length);
            in.readFully(buf);
            int timeBytes = buf[0];
            if (timeBytes < 0 || timeBytes > 8 || 2 + timeBytes > length) {
                return null;
            }
            long time = 0;
            for (int i = 1; i <= timeBytes; i++) {
                time = time << 8 | (buf[i] & 0xFF);
            }
            String text = new String(buf, 2 + timeBytes, length - 2 - timeBytes);
            String shown = ChatMsgParseUtil.msgToText(ChatMsgParseUtil.textToMsg(text), false);
            return new RecordListInfo(peer, shown, time, 0, null, 0, null, null);
        }
    }

    /** Reads the logged-in user's rows once; false while nobody is logged in. */
    private boolean loaded() {
        long uid = myUid();
        if (uid <= 0) {
            return false;
        }
        if (loadedUid != uid) {
            records.clear();
            loadedUid = uid;
            records.addAll(dao().loadAll());
            ChatMsgHelper helper = ChatMsgHelper.getInstance();
            for (RecordListInfo r : records) {
                if (r.getRecordTime() > 0) {
                    helper.setLastTime(r.uid, r.getRecordTime());
                }
            }
            sort();
        }
        return true;
    }

    private RecordListInfo find(int uid) {
        for (RecordListInfo r : records) {
            if (r.uid == uid) {
                return r;
            }
        }
        return null;
    }

    /** The peer's row, added (with time) when missing. */
    private RecordListInfo row(int uid, long time) {
        RecordListInfo r = find(uid);
        if (r == null) {
            r = new RecordListInfo(uid, "", time, 0, null, 0, null, null);
            records.add(r);
        }
        return r;
    }

    private static void setLast(RecordListInfo r, String text, long time) {
        r.msg = text;
        r.time = time;
        r.timeString = null;
    }

    private void changed(RecordListInfo r) {
        save(r);
        sort();
        EventBus.getDefault().post(new ShowEvent(2068, null));
    }

    private void save(RecordListInfo r) {
        dao().insertOrReplace(r);
    }

    private void sort() {
        Collections.sort(records, (a, b) -> Long.compare(b.time, a.time));
    }

    private RecordListInfoDao dao() {
        return DaoManager.ins().getDaoSession().getRecordListInfoDao(loadedUid);
    }

    private static long myUid() {
        return UserInfoManager.getInstance().getMyUid();
    }

    private static void ui(Runnable action) {
        AppApplication.getContext().runOnUiThread(action);
    }
}
