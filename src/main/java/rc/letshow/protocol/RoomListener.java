/*
 * Callbacks for the room session registered through RCNative.setRoomListener. They cover entering
 * and leaving rooms, reconnects, channel and user lists, members and managers, text chat, voice
 * and text bans, the microphone queue, text limits, plugin replies and voice quality. Several
 * results carry an int stamp beside a String payload.
 */
package rc.letshow.protocol;

public interface RoomListener {

    /**
     * The two reconnectFlag values that onReconnectRoom receives, marking the start and the finish
     * of a reconnect.
     */
    int RECONNECT_START  = 0;
    int RECONNECT_FINISH = 1;

    void onClose();

    void onAddMember(long targetUid, long streamId);

    void onRemoveMember(long targetUid, long streamId);

    void onEnterChannel(int stamp, long userCount);

    void onReconnectRoom(int reconnectFlag);

    void onDisableText(long targetUid, long seconds);

    void onGetDisableText();

    void onEnableText(long targetUid, long seconds);

    void onDisableVoice(long targetUid, long seconds);

    void onGetDisableVoice();

    void onEnableVoice(long targetUid, long seconds);

    void onTextChat(long serverTime, long nickId, String nickName, long targetUid, long privateId, String image, long sessionId);

    void onUpdateStyle(int style);

    void onPluginResponse(int index, String message);

    void onAddChannel(long channelId, String channelName, int totalMemberNum, long channelType);

    void onRemoveChannel(long channelId);

    void onChannelList(int stamp, int status, String message);

    void onMuteQueue(boolean isMute);

    void onQueueEvent(int type, long connectId, long targetUid);

    /**
     * The queue arrives as a whole array of uids, while onQueueEvent carries single events.
     */
    void onUpdateQueue(long[] microphoneUidList);

    void onUpdateQueueTime(long time);

    /**
     * Reports the same five fields that RCNative.setTextLimit sets.
     */
    void onUpdateTextLimit(long sessionId, int textFlag, int textLevel, int textNum, int textTime);

    void onSetInviteMemberRes(int result);

    void onInviteMemberRes(int result);

    void onRemoveMemberRes(int result);

    void onUserJoinChannel(long channelId, long nickId, int channelType);

    void onUserLeaveChannel(long channelId, long nickId);

    void onChannelUserList(int stamp, int i_channel_id, String message);

    void onUpdateChannel(long channelId, String channelName, int totalMemberNum);

    void onChannelUserInfo(int stamp, int userCount, String message);

    void onUpdateUserVoiceState(long targetUid, boolean speaking);

    void onUserKickOff(long targetUid, long channelId, long banTime, String reason);

    void onAddManager(long channelId, int targetUid, long banTime);

    void onRemoveManager(long managerUid, long channelId);

    void onDisableQueue(boolean disable);

    void onUpdateVolume(int stamp, boolean account);

    void onChannelMemberCards(int i_channel_id, int user_count, String message);

    void onUpdateSessInfo(long sessionId, long imgUpdateTime, String face, long nick);

    void onUpdateVoiceQuality(int range, int avgJitter, int avgDelay);

    void onTurnQueue(long channelType, long disable);

    void onUpdateMemberCard(int sessionId, long accountId, String account, long effectTime);

    void onVoiceStart();

    void onVoiceStop();

    void onJoinRoom(int stamp, long roomId);

    void onLeaveRoom(int stamp);

}
