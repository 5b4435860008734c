/*
 * Declares the room operations a client can call once inside a channel: joining and leaving, the
 * speaking queue, text and voice bans and permission checks, members and managers, talking and raw
 * voice buffers, session sync and favourites. The implementation shown keeps only the joined sid
 * and cid itself and forwards everything else. The listener given to setListener is handed on to
 * the connector for callbacks.
 */
package rc.letshow.api.services;

import rc.letshow.protocol.RoomListener;

public interface RoomApi {

	public void setListener(RoomListener listener);

	public void joinShowRoom(long sid, long cid);

	public void leaveShowRoom();

	public void clearQueue();

	public void joinQueue();

	public void leaveQueue();

	public void syncQueue();

	public void muteQueue(boolean mute);

	public void disableQueue(boolean disable);
	
	public void sendText(String msg);


	public void forwardToPlugin(int type, String root);

	/**
	 * True when sid and cid equal the pair last passed to joinShowRoom; leaveShowRoom resets that
	 * pair to zero.
	 */
	public boolean isInRoom(long sid, long cid);

	public void disableText(long uid, long time);
	
	public void enableText(long uid, long time);

	int checkVoicePerm(long uid);

	int checkTextPerm(long uid);

	int checkJoinQueuePerm(long uid);

	int checkJoinChannelPerm(long uid);

	boolean isDisableText(long uid, long time);

	void inviteMember(long uid, String msg);

	void accepteInviteMember(long uid);

	void rejectInviteMember(long uid);

	void removeManager(long uid);

	void addManager(long uid, int type);

	void enableVoice(long uid, long time);

	void disableVoice(long uid, long time);

	boolean isDisableVoice(long uid, long time);

	void kickOffQueue(long uid);

	void kickOff(long uid, String msg, long time);

	void removeMember();

	void removeMemberByUid(long uid);

	void changeStyle(int style);

	void doubleTimeQueue();

	void topQueue(long uid);

	void moveQueue(long uid, boolean topQueue);

	void startTalking();

	void stopTalking();

	boolean getVoiceData(byte[] data, int size);

	void putVoiceData(byte[] data, int size);

	void syncSessList();

	void getUserSessInfo(long uid);

	void addFavor(long uid);

	void removeFavor(long uid);

	void setTextLimit(long freeSeconds, int needScore, int needSeconds, int everyScore, int punishScore);
	
	void enterChannel(long cid, String password);
}
