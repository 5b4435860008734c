/*
 * Declares the IM operations: login and relogin with a listener that receives IM events, logout,
 * keep-alive ping, sending text messages and pulling history by ID or time, friend, group, remark
 * and blacklist changes, push device tokens and presence broadcast.
 */
package rc.letshow.api.services;

import rc.letshow.protocol.ImListener;

public interface ImApi {

    void login(long uid, ImListener listener);

    void relogin(long uid, ImListener listener);

    void logout();

    /**
     * In ImApiImpl this holds only when uid matches the current user and a connection has
     * succeeded at least once.
     */
    boolean hadLoginedBefore(long uid);

    long sendTextMessage(long touid, String msg, String uniqueMsgId);// 返回Seq

    void ping();

    void acceptFriendRequest(long uid, String name, String group, String msgid);

    void refuseFriendRequest(long uid, String msgid);

    void addFriend(long uid, String remark, String group, String text);

    void removeFriend(long uid);

    void askToBeFriendAck(long[] uids);

    void addDeviceToken(String token);

    void delDeviceToken();

    void addGroup(String group);

    void removeGroup(String oldGroup, long[] uids);

    void renameGroup(String oldGroup, String newGroup, long[] uids);

    void setGroup(long uid, String group);

    void moveIntoBlackList(long uid, String name);

    void removeFromBlackList(long uid);

    void broadcastSelfInfo(String presence, String selfinfo);

    // 以ID 拉取消息
    void pullTextMessageById(int ncount, int totype, long uid, long fid, long tid, long nid);

    // 以时间拉取消息
    void pullTextMessageByTime(int ncount, int totype, long uid, long ft, long et, long nt);

    // 同步以读消息
    void syncTextMessageStatus(long[] msgids);

    void setRemark(long uid, String name);

    // 发送已读一条消息状态
    void readTextMessage(long uid, long msgId, long time);
}
