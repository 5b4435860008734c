/*
 * Stand-in for librcshow-jni, the native client of the app's own login/room/IM server (that server
 * can't be had). Each native method of rc.letshow.protocol.RCNative is handed on, with the same
 * arguments, to the static method of the same name and signature in a Java class of stubs/server
 * (stub.rcshow.Server, Login, Room, Im, Plugins), which plays the server's part and calls the
 * listeners back from the loop that start() runs.
 */
#include <jni.h>

static jclass find(JNIEnv *env, const char *name) {
    return (*env)->FindClass(env, name);
}

#define STUB(cls) "stub/rcshow/" cls

#define CALL_VOID(cls, name, sig, ...) do { \
    jclass c = find(env, STUB(cls)); \
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL; \
    if (m) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__); \
} while (0)

#define CALL_RET(type, Type, cls, name, sig, ...) do { \
    jclass c = find(env, STUB(cls)); \
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL; \
    return m ? (*env)->CallStatic##Type##Method(env, c, m, ##__VA_ARGS__) : (type) 0; \
} while (0)

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_start(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Server", "start", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_stop(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Server", "stop", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_init(JNIEnv *env, jclass cls, jobject l) {
    (void) cls;
    CALL_VOID("Server", "init", "(Lrc/letshow/protocol/LoginListener;)V", l);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_unInit(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Server", "unInit", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_setLogLevel(JNIEnv *env, jclass cls, jint level) {
    (void) cls;
    CALL_VOID("Server", "setLogLevel", "(I)V", level);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_loginByAccount(JNIEnv *env, jclass cls, jstring account, jstring password) {
    (void) cls;
    CALL_VOID("Login", "loginByAccount", "(Ljava/lang/String;Ljava/lang/String;)V", account, password);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_loginByToken(JNIEnv *env, jclass cls, jlong uid, jstring token, jstring extra) {
    (void) cls;
    CALL_VOID("Login", "loginByToken", "(JLjava/lang/String;Ljava/lang/String;)V", uid, token, extra);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_logout(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Login", "logout", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_setRoomListener(JNIEnv *env, jclass cls, jobject l) {
    (void) cls;
    CALL_VOID("Room", "setRoomListener", "(Lrc/letshow/protocol/RoomListener;)V", l);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_imlogin(JNIEnv *env, jclass cls, jlong uid, jobject l) {
    (void) cls;
    CALL_VOID("Im", "imlogin", "(JLrc/letshow/protocol/ImListener;)V", uid, l);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_imlogout(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Im", "imlogout", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_imrelogin(JNIEnv *env, jclass cls, jlong uid, jobject l) {
    (void) cls;
    CALL_VOID("Im", "imrelogin", "(JLrc/letshow/protocol/ImListener;)V", uid, l);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_setFramesPerPacket(JNIEnv *env, jclass cls, jint num) {
    (void) cls;
    CALL_VOID("Server", "setFramesPerPacket", "(I)V", num);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_setLbsAddress(JNIEnv *env, jclass cls, jstring random_num) {
    (void) cls;
    CALL_VOID("Server", "setLbsAddress", "(Ljava/lang/String;)V", random_num);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_enterChannel(JNIEnv *env, jclass cls, jlong roomid, jstring password) {
    (void) cls;
    CALL_VOID("Room", "enterChannel", "(JLjava/lang/String;)V", roomid, password);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_startTalking(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Room", "startTalking", "()V");
}

JNIEXPORT jboolean JNICALL Java_rc_letshow_protocol_RCNative_getVoiceData(JNIEnv *env, jclass cls, jbyteArray data, jint length) {
    (void) cls;
    CALL_RET(jboolean, Boolean, "Room", "getVoiceData", "([BI)Z", data, length);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_putVoiceData(JNIEnv *env, jclass cls, jbyteArray data, jint length) {
    (void) cls;
    CALL_VOID("Room", "putVoiceData", "([BI)V", data, length);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_stopTalking(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Room", "stopTalking", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_muteQueue(JNIEnv *env, jclass cls, jboolean isMute) {
    (void) cls;
    CALL_VOID("Room", "muteQueue", "(Z)V", isMute);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_disableQueue(JNIEnv *env, jclass cls, jboolean isMute) {
    (void) cls;
    CALL_VOID("Room", "disableQueue", "(Z)V", isMute);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_joinQueue(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Room", "joinQueue", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_leaveQueue(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Room", "leaveQueue", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_syncQueue(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Room", "syncQueue", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_topQueue(JNIEnv *env, jclass cls, jlong mediaId) {
    (void) cls;
    CALL_VOID("Room", "topQueue", "(J)V", mediaId);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_moveQueue(JNIEnv *env, jclass cls, jlong mediaId, jboolean move2Top) {
    (void) cls;
    CALL_VOID("Room", "moveQueue", "(JZ)V", mediaId, move2Top);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_clearQueue(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Room", "clearQueue", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_doubleTimeQueue(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Room", "doubleTimeQueue", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_kickOffQueue(JNIEnv *env, jclass cls, jlong mediaId) {
    (void) cls;
    CALL_VOID("Room", "kickOffQueue", "(J)V", mediaId);
}

JNIEXPORT jint JNICALL Java_rc_letshow_protocol_RCNative_checkJoinQueuePerm(JNIEnv *env, jclass cls, jlong mediaId) {
    (void) cls;
    CALL_RET(jint, Int, "Room", "checkJoinQueuePerm", "(J)I", mediaId);
}

JNIEXPORT jlong JNICALL Java_rc_letshow_protocol_RCNative_sendTextMessage(JNIEnv *env, jclass cls, jlong targetUid, jstring message, jstring extra) {
    (void) cls;
    CALL_RET(jlong, Long, "Im", "sendTextMessage", "(JLjava/lang/String;Ljava/lang/String;)J", targetUid, message, extra);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_text(JNIEnv *env, jclass cls, jlong serverTime, jstring message, jlong targetUid, jlong priavteId, jstring extra, jlong privilege) {
    (void) cls;
    CALL_VOID("Room", "text", "(JLjava/lang/String;JJLjava/lang/String;J)V", serverTime, message, targetUid, priavteId, extra, privilege);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_broadcastSelfInfo(JNIEnv *env, jclass cls, jstring nick, jstring picture) {
    (void) cls;
    CALL_VOID("Login", "broadcastSelfInfo", "(Ljava/lang/String;Ljava/lang/String;)V", nick, picture);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_enableVoice(JNIEnv *env, jclass cls, jlong targetUid, jlong seconds) {
    (void) cls;
    CALL_VOID("Room", "enableVoice", "(JJ)V", targetUid, seconds);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_disableVoice(JNIEnv *env, jclass cls, jlong targetUid, jlong seconds) {
    (void) cls;
    CALL_VOID("Room", "disableVoice", "(JJ)V", targetUid, seconds);
}

JNIEXPORT jboolean JNICALL Java_rc_letshow_protocol_RCNative_isDisableVoice(JNIEnv *env, jclass cls, jlong targetUid, jlong seconds) {
    (void) cls;
    CALL_RET(jboolean, Boolean, "Room", "isDisableVoice", "(JJ)Z", targetUid, seconds);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_enableText(JNIEnv *env, jclass cls, jlong targetUid, jlong seconds) {
    (void) cls;
    CALL_VOID("Room", "enableText", "(JJ)V", targetUid, seconds);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_disableText(JNIEnv *env, jclass cls, jlong targetUid, jlong seconds) {
    (void) cls;
    CALL_VOID("Room", "disableText", "(JJ)V", targetUid, seconds);
}

JNIEXPORT jboolean JNICALL Java_rc_letshow_protocol_RCNative_isDisableText(JNIEnv *env, jclass cls, jlong targetUid, jlong seconds) {
    (void) cls;
    CALL_RET(jboolean, Boolean, "Room", "isDisableText", "(JJ)Z", targetUid, seconds);
}

JNIEXPORT jint JNICALL Java_rc_letshow_protocol_RCNative_checkVoicePerm(JNIEnv *env, jclass cls, jlong targetUid) {
    (void) cls;
    CALL_RET(jint, Int, "Room", "checkVoicePerm", "(J)I", targetUid);
}

JNIEXPORT jint JNICALL Java_rc_letshow_protocol_RCNative_checkTextPerm(JNIEnv *env, jclass cls, jlong targetUid) {
    (void) cls;
    CALL_RET(jint, Int, "Room", "checkTextPerm", "(J)I", targetUid);
}

JNIEXPORT jint JNICALL Java_rc_letshow_protocol_RCNative_checkJoinChannelPerm(JNIEnv *env, jclass cls, jlong targetUid) {
    (void) cls;
    CALL_RET(jint, Int, "Room", "checkJoinChannelPerm", "(J)I", targetUid);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_syncTextMessageStatus(JNIEnv *env, jclass cls, jlongArray idList) {
    (void) cls;
    CALL_VOID("Im", "syncTextMessageStatus", "([J)V", idList);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_syncSessList(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Login", "syncSessList", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_joinShowRoom(JNIEnv *env, jclass cls, jlong targetUid, jlong sessionId) {
    (void) cls;
    CALL_VOID("Room", "joinShowRoom", "(JJ)V", targetUid, sessionId);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_leaveShowRoom(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Room", "leaveShowRoom", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_ping(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Login", "ping", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_readTextMessage(JNIEnv *env, jclass cls, jlong serverBatchId, jlong clientBatchId, jlong recvUid) {
    (void) cls;
    CALL_VOID("Im", "readTextMessage", "(JJJ)V", serverBatchId, clientBatchId, recvUid);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_removeFriend(JNIEnv *env, jclass cls, jlong targetUid) {
    (void) cls;
    CALL_VOID("Im", "removeFriend", "(J)V", targetUid);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_acceptFriendRequest(JNIEnv *env, jclass cls, jlong targetUid, jstring nick, jstring picture, jstring content) {
    (void) cls;
    CALL_VOID("Im", "acceptFriendRequest", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", targetUid, nick, picture, content);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_refuseFriendRequest(JNIEnv *env, jclass cls, jlong targetUid, jstring content) {
    (void) cls;
    CALL_VOID("Im", "refuseFriendRequest", "(JLjava/lang/String;)V", targetUid, content);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_addFriend(JNIEnv *env, jclass cls, jlong targetUid, jstring nick, jstring description, jstring remark) {
    (void) cls;
    CALL_VOID("Im", "addFriend", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", targetUid, nick, description, remark);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_setRemark(JNIEnv *env, jclass cls, jlong friendUid, jstring name) {
    (void) cls;
    CALL_VOID("Im", "setRemark", "(JLjava/lang/String;)V", friendUid, name);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_setGroup(JNIEnv *env, jclass cls, jlong groupId, jstring name) {
    (void) cls;
    CALL_VOID("Im", "setGroup", "(JLjava/lang/String;)V", groupId, name);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_updateMemberCard(JNIEnv *env, jclass cls, jlong targetUid, jstring image) {
    (void) cls;
    CALL_VOID("Room", "updateMemberCard", "(JLjava/lang/String;)V", targetUid, image);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_askToBeFriendAck(JNIEnv *env, jclass cls, jlongArray uids) {
    (void) cls;
    CALL_VOID("Im", "askToBeFriendAck", "([J)V", uids);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_removeFromBlackList(JNIEnv *env, jclass cls, jlong targetUid) {
    (void) cls;
    CALL_VOID("Im", "removeFromBlackList", "(J)V", targetUid);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_moveIntoBlackList(JNIEnv *env, jclass cls, jlong targetUid, jstring streamId) {
    (void) cls;
    CALL_VOID("Im", "moveIntoBlackList", "(JLjava/lang/String;)V", targetUid, streamId);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_requestMember(JNIEnv *env, jclass cls, jstring reason) {
    (void) cls;
    CALL_VOID("Room", "requestMember", "(Ljava/lang/String;)V", reason);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_inviteMember(JNIEnv *env, jclass cls, jlong targetUid, jstring reason) {
    (void) cls;
    CALL_VOID("Room", "inviteMember", "(JLjava/lang/String;)V", targetUid, reason);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_removeMember(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Room", "removeMember", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_removeMemberByUid(JNIEnv *env, jclass cls, jlong targetUid) {
    (void) cls;
    CALL_VOID("Room", "removeMemberByUid", "(J)V", targetUid);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_accepteInviteMember(JNIEnv *env, jclass cls, jlong ticket) {
    (void) cls;
    CALL_VOID("Room", "accepteInviteMember", "(J)V", ticket);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_rejectInviteMember(JNIEnv *env, jclass cls, jlong ticket) {
    (void) cls;
    CALL_VOID("Room", "rejectInviteMember", "(J)V", ticket);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_accepteRequestMember(JNIEnv *env, jclass cls, jlong ticket) {
    (void) cls;
    CALL_VOID("Room", "accepteRequestMember", "(J)V", ticket);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_rejectRequestMember(JNIEnv *env, jclass cls, jlong ticket) {
    (void) cls;
    CALL_VOID("Room", "rejectRequestMember", "(J)V", ticket);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_changeStyle(JNIEnv *env, jclass cls, jint style) {
    (void) cls;
    CALL_VOID("Room", "changeStyle", "(I)V", style);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_getUserSessInfo(JNIEnv *env, jclass cls, jlong targetUid) {
    (void) cls;
    CALL_VOID("Login", "getUserSessInfo", "(J)V", targetUid);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_addManager(JNIEnv *env, jclass cls, jlong targetUid, jint sessionId) {
    (void) cls;
    CALL_VOID("Room", "addManager", "(JI)V", targetUid, sessionId);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_removeManager(JNIEnv *env, jclass cls, jlong targetUid) {
    (void) cls;
    CALL_VOID("Room", "removeManager", "(J)V", targetUid);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_kickOff(JNIEnv *env, jclass cls, jlong targetUid, jstring reason, jlong banTime) {
    (void) cls;
    CALL_VOID("Room", "kickOff", "(JLjava/lang/String;J)V", targetUid, reason, banTime);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_addFavor(JNIEnv *env, jclass cls, jlong targetUid) {
    (void) cls;
    CALL_VOID("Login", "addFavor", "(J)V", targetUid);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_removeFavor(JNIEnv *env, jclass cls, jlong targetUid) {
    (void) cls;
    CALL_VOID("Login", "removeFavor", "(J)V", targetUid);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_addDeviceToken(JNIEnv *env, jclass cls, jstring token) {
    (void) cls;
    CALL_VOID("Login", "addDeviceToken", "(Ljava/lang/String;)V", token);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_delDeviceToken(JNIEnv *env, jclass cls) {
    (void) cls;
    CALL_VOID("Login", "delDeviceToken", "()V");
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_pullTextMessageById(JNIEnv *env, jclass cls, jint syncStamp, jint syncType, jlong count, jlong sessionId, jlong beginId, jlong endId) {
    (void) cls;
    CALL_VOID("Im", "pullTextMessageById", "(IIJJJJ)V", syncStamp, syncType, count, sessionId, beginId, endId);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_pullTextMessageByTime(JNIEnv *env, jclass cls, jint syncStamp, jint syncType, jlong count, jlong sessionId, jlong beginId, jlong endId) {
    (void) cls;
    CALL_VOID("Im", "pullTextMessageByTime", "(IIJJJJ)V", syncStamp, syncType, count, sessionId, beginId, endId);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_setVoiceProcessorParams(JNIEnv *env, jclass cls, jint type, jint value) {
    (void) cls;
    CALL_VOID("Room", "setVoiceProcessorParams", "(II)V", type, value);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_enableVoiceProcessor(JNIEnv *env, jclass cls, jboolean agc, jboolean aec, jboolean ns) {
    (void) cls;
    CALL_VOID("Room", "enableVoiceProcessor", "(ZZZ)V", agc, aec, ns);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_setTextLimit(JNIEnv *env, jclass cls, jlong sessionId, jint textFlag, jint textLevel, jint textNum, jint textTime) {
    (void) cls;
    CALL_VOID("Room", "setTextLimit", "(JIIII)V", sessionId, textFlag, textLevel, textNum, textTime);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_forwardToPlugin(JNIEnv *env, jclass cls, jint pluginId, jstring message) {
    (void) cls;
    CALL_VOID("Plugins", "forwardToPlugin", "(ILjava/lang/String;)V", pluginId, message);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_addGroup(JNIEnv *env, jclass cls, jstring groupName) {
    (void) cls;
    CALL_VOID("Im", "addGroup", "(Ljava/lang/String;)V", groupName);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_renameGroup(JNIEnv *env, jclass cls, jstring groupName, jstring newGroupName, jlongArray idList) {
    (void) cls;
    CALL_VOID("Im", "renameGroup", "(Ljava/lang/String;Ljava/lang/String;[J)V", groupName, newGroupName, idList);
}

JNIEXPORT void JNICALL Java_rc_letshow_protocol_RCNative_removeGroup(JNIEnv *env, jclass cls, jstring groupName, jlongArray idList) {
    (void) cls;
    CALL_VOID("Im", "removeGroup", "(Ljava/lang/String;[J)V", groupName, idList);
}
