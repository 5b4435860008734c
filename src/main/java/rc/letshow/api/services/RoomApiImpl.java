/*
 * Keeps the current room's sid and cid and passes every other request straight to an RCConnector,
 * returning its results unchanged. setRCConnector must run before any other call, because every
 * method except isInRoom dereferences the connector. joinShowRoom and leaveShowRoom are the only
 * places the cached ids change. setListener hands the same listener on to the connector, so
 * callbacks arrive there.
 */
package rc.letshow.api.services;

import rc.letshow.protocol.RoomListener;

/**
 * 同app端直接与RC_Connector交互流程
 */
public class RoomApiImpl implements RoomApi {
    /**
     * Set by joinShowRoom and zeroed by leaveShowRoom; read only by isInRoom. Both fields start at
     * 0, so before any join isInRoom(0, 0) returns true.
     */
    private long _sid;
    private long _cid;
    /**
     * Receives every delegated call; it is null until setRCConnector runs, and calling setListener
     * or any forwarding method first throws NullPointerException.
     */
    private RCConnector _RCConnector;
    private RoomListener _roomListener = null;

    public void setRCConnector(RCConnector rcc) {
        this._RCConnector = rcc;
    }

    @Override
    public void setListener(RoomListener listener) {
        // The local copy is not read anywhere else in this class; only the connector's copy is
        // used.
        _roomListener = listener;
        _RCConnector.setRoomListener(_roomListener);
    }

    @Override
    public void joinShowRoom(long sid, long cid) {
        // The ids are cached before, and regardless of, the connector's join, so isInRoom reports
        // this room as soon as the call is made.
        _sid = sid;
        _cid = cid;
        _RCConnector.joinChannel(sid, cid);
    }

    @Override
    public void leaveShowRoom() {
        // After zeroing, isInRoom is false for any nonzero pair and true only for (0, 0).
        _sid = 0;
        _cid = 0;
        _RCConnector.leaveChannel();
    }

    @Override
    public void clearQueue() {
        _RCConnector.clearQueue();
    }

    @Override
    public void joinQueue() {
        _RCConnector.joinQueue();
    }

    @Override
    public void syncQueue() {
        _RCConnector.syncQueue();
    }

    @Override
    public void muteQueue(boolean mute) {
        _RCConnector.muteQueue(mute);
    }

    @Override
    public void disableQueue(boolean disable) {
        _RCConnector.disableQueue(disable);
    }

    @Override
    public void sendText(String msg) {
        _RCConnector.sendText(msg);
    }

    @Override
    public void forwardToPlugin(int type, String root) {
        _RCConnector.forwardToPlugin(type, root);
    }

    /**
     * Purely local comparison against the cached ids; a room entered through enterChannel is not
     * reflected here.
     */
    @Override
    public boolean isInRoom(long sid, long cid) {
        if(_sid == sid && _cid == cid){
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void disableText(long uid, long seconds) {
        // The ban and unban methods and both isDisable queries forward uid and seconds unchanged;
        // this class keeps no ban state.
        _RCConnector.disableText(uid, seconds);
    }

    @Override
    public void enableText(long uid, long seconds) {
        _RCConnector.enableText(uid, seconds);
    }

    @Override
    public boolean isDisableText(long uid, long seconds) {
        return _RCConnector.isDisableText(uid, seconds);
    }

    @Override
    public boolean isDisableVoice(long uid, long seconds) {
        return _RCConnector.isDisableVoice(uid, seconds);
    }

    @Override
    public int checkVoicePerm(long uid) {
        // The check*Perm methods return the connector's int code as is; its meaning is defined by
        // the connector.
        return _RCConnector.checkVoicePerm(uid);
    }

    @Override
    public int checkTextPerm(long uid) {
        return _RCConnector.checkTextPerm(uid);
    }

    @Override
    public int checkJoinQueuePerm(long uid) {
        return _RCConnector.checkJoinQueuePerm(uid);
    }

    @Override
    public int checkJoinChannelPerm(long uid) {
        return _RCConnector.checkJoinChannelPerm(uid);
    }

    @Override
    public void inviteMember(long uid, String msg) {
        _RCConnector.inviteMember(uid,msg);
    }

    @Override
    public void accepteInviteMember(long uid) {
        _RCConnector.accepteInviteMember(uid);
    }

    @Override
    public void rejectInviteMember(long uid) {
        _RCConnector.rejectInviteMember(uid);
    }

    @Override
    public void kickOff(long uid, String msg, long time) {
        _RCConnector.kickOff(uid, msg, time);
    }

    @Override
    public void removeMember() {
        _RCConnector.removeMember();
    }

    @Override
    public void removeMemberByUid(long uid){
        _RCConnector.removeMemberByUid(uid);
    }

    @Override
    public void enableVoice(long uid, long seconds) {
        _RCConnector.enableVoice(uid, seconds);
    }

    @Override
    public void disableVoice(long uid, long seconds) {
        _RCConnector.disableVoice(uid, seconds);
    }

    @Override
    public void addManager(long uid, int type){
        _RCConnector.addManager(uid, type);
    }

    @Override
    public void removeManager(long uid){
        _RCConnector.removeManager(uid);
    }

    @Override
    public void leaveQueue() {
        _RCConnector.leaveQueue();
    }

    @Override
    public void changeStyle(int style){
        _RCConnector.changeStyle(style);
    }

    @Override
    public void kickOffQueue(long uid) {
        _RCConnector.kickOffQueue(uid);
    }

    @Override
    public void doubleTimeQueue() {
         _RCConnector.doubleTimeQueue();
    }

    @Override
    public void moveQueue(long uid,boolean up){
        // up is forwarded as the connector's direction flag; the interface names this parameter
        // topQueue.
        _RCConnector.moveQueue(uid, up);
    }

    @Override
    public void topQueue(long uid) {
        _RCConnector.topQueue(uid);
    }

    @Override
    public void startTalking() {
        _RCConnector.startTalking();
    }

    @Override
    public void stopTalking() {
        _RCConnector.stopTalking();
    }

    @Override
    public boolean getVoiceData(byte[] data, int size) {
        // Forwards the caller's buffer and size; the boolean comes from the connector unchanged,
        // and this class holds no voice buffer of its own.
        return _RCConnector.getVoiceData(data, size);
    }

    @Override
    public void putVoiceData(byte[] data, int size) {
        _RCConnector.putVoiceData(data, size);
    }

    @Override
    public void syncSessList() {
        _RCConnector.syncSessList();
    }

    @Override
    public void getUserSessInfo(long uid) {
        _RCConnector.getUserSessInfo(uid);
    }

    @Override
    public void addFavor(long uid) {
        _RCConnector.addFavor(uid);
    }

    @Override
    public void removeFavor(long uid) {
        _RCConnector.removeFavor(uid);
    }
    @Override
    public void setTextLimit(long freeSeconds, int needScore, int needSeconds, int everyScore, int punishScore){
        _RCConnector.setTextLimit(freeSeconds, needScore, needSeconds, everyScore, punishScore);
    }
    
    @Override
    public void enterChannel(long cid, String password) {
        // Unlike joinShowRoom, this leaves _sid and _cid untouched, so isInRoom keeps reporting
        // the previous pair.
        _RCConnector.enterChannel(cid, password);

    }

}
