/*
 * Callbacks from the native IM layer, registered with a uid through RCNative.imlogin or imrelogin.
 * They cover connection state, the send, delivery, read and failure of text messages by id,
 * message and status sync, the contact list, friend and blacklist changes, requests and invites.
 */
package rc.letshow.protocol;

public interface ImListener {
    /**
     * Presence codes from 0 to 4; onFriendPresence reports presence as a plain int.
     */
    int PT_OFFLINE = 0;
    int PT_GAMING  = 1;
    int PT_AWAY    = 2;
    int PT_BUSY    = 3;
    int PT_ONLINE  = 4;

    void onContected();

    void onDisconnect();

    void onTimeout();

    void onPullResult(int stamp, int status, String message);

    void onTextMessageSent(long uid, long sid, long time, long tid);

    void onTextMessageDelivered(long mid, long tid);

    void onTextMessageRead(long mid, long tid);

    void onTextMessageFailed(long mid, long tid);

    void onTextMessage(long mid, String message, long time, long tid);

    void onSyncTextMessage(long tid, String message, long time, long status);

    void onSyncTextMessageStatus(long time, long status);

    void onContactList(long id, int stamp, int status, String contacts);

    void onFriendInfoChanged(long tid, String nick, String face);

    void onFriendAdd(long tid, String nick, String face);

    void onFriendRemove(long tid);

    void onFriendPresence(long tid, int presence);

    void onBlackListAdd(long tid, String message);

    void onBlackListRemove(long tid);

    void onFriendRequest(long tid, String message);

    void onFriendRequestReply(long tid, int result);

    void onInviteMessage(long tid, String message);

    void onSingerCallMessage(long sid, String message);

    void onSyncStatusResult(int stamp, int status, String message);
}
