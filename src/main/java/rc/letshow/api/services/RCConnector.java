/*
 * Wraps the native RCNative client so the app can call instance methods for login, room channels,
 * the speaking queue, text and voice permissions, membership, favourites and voice data. Nearly
 * every method forwards its arguments unchanged, and several log first. The only state is the init
 * flag. Because RCNative is called statically, all instances drive the same native client. init
 * must run before the other calls, and gc tears the native side down.
 */
package rc.letshow.api.services;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.protocol.LoginListener;
import rc.letshow.protocol.RCNative;
import rc.letshow.protocol.RoomListener;
import rc.letshow.util.AppUtils;

public class RCConnector{
	public static final String TAG = "RCConnector";
	/**
	 * Set by init and never cleared, so init runs its body at most once per instance.
	 */
	private Boolean m_bInited = false;

	public  RCConnector() {
		LogUtil.d(TAG, "RCConnector()" );
	}

	/**
	 * The order matters: the handler is registered through RCNative.init before the packet and log
	 * settings are applied, and the native thread is started last. A second call does nothing.
	 */
	public void init(LoginListener handler)
	{
		if(!m_bInited)
		{
			LogUtil.d(TAG, "init,in...");
			m_bInited = Boolean.valueOf(true);
			RCNative.init(handler);
			// International builds use 1 frame per packet, others 2.
			RCNative.setFramesPerPacket(AppUtils.isInternationalVersion() ? 1 : 2);
			LogUtil.setNativeLogLevel(5);
			RCNative.startThread();
			LogUtil.d(TAG, "init,out...");
		}
	}

	public void setLbs(String lbsUrl)
	{
		LogUtil.d(TAG, "retset Lbs:%s", lbsUrl);
		RCNative.setLbsAddress(lbsUrl);
	}

	/**
	 * Shuts down in the reverse order of init: uninitialise first, then stop the thread. m_bInited
	 * stays true, so a later init on this instance will not run again.
	 */
	public void gc()
	{	
		RCNative.unInit();
		RCNative.stopThread();
	}

	public void forwardToPlugin(int pluginId, String msg) 
	{ 
		LogUtil.d(TAG, "forwardToPlugin:" + pluginId +","+ msg);
		RCNative.forwardToPlugin(pluginId, msg);
	}

	/**
	 * Only the account is logged; the password goes straight to native.
	 */
	public void login(String account,String psw) 
	{ 
		LogUtil.d(TAG, "login:" + account);
		RCNative.loginByAccount(account, psw);
	}
	
	public void logut()
	{
		LogUtil.d(TAG, "logout");
		RCNative.logout();
	}

	/**
	 * Passes the fixed "link" string along with uid and token.
	 */
	public void loginByToken(long uid,String token) 
	{ 
		LogUtil.d(TAG, "loginByToken uid:" + uid);
		RCNative.loginByToken(uid,"link",token);
	}

	
	public void setRoomListener(RoomListener roomHandler) 
	{ 
		LogUtil.d(TAG, "setRoomListener");
		RCNative.setRoomListener(roomHandler);
	}
	
	public void setLogLevel(int level) 
	{ 
		LogUtil.d(TAG, "setLogLevel");
		RCNative.setLogLevel(level);
	}
	
	public void joinChannel(long sid,long cid)
	{
		LogUtil.d(TAG, "joinChannel,sid:%d,cid:%d",sid,cid);
		RCNative.joinShowRoom(sid,cid);
	}
	
	public void leaveChannel(){
		LogUtil.d(TAG, "leaveChannel");
		RCNative.leaveShowRoom();
	}
	
	public void clearQueue(){
		LogUtil.d(TAG, "clearQueue");
		RCNative.clearQueue();
	}
	
	public void joinQueue(){
		LogUtil.d(TAG, "joinQueue");
		RCNative.joinQueue();
	}
	
	public void muteQueue(boolean op){
		LogUtil.d(TAG, "muteQueue:%b",op);
		RCNative.muteQueue(op);
	}
	
	public void disableQueue(boolean op){
		LogUtil.d(TAG, "disableQueue:%b",op);
		RCNative.disableQueue(op);
	}
	
	
	
	
	/**
	 * Uses RCNative.text with fixed values for every argument except the text.
	 */
	public void sendText(String text){
		LogUtil.d(TAG, "sendText:"+text);
		RCNative.text(0, "", 0, 14, text, 0);
	}
	
	public void enableText(long uid, long privilege){
		RCNative.enableText(uid, privilege);
	}
	
	public void disableText(long uid, long privilege){
		RCNative.disableText(uid, privilege);
	}
	
	public void enableVoice(long uid, long privilege){
		RCNative.enableVoice(uid, privilege);
	}
	
	public void disableVoice(long uid, long privilege){
		RCNative.disableVoice(uid, privilege);
	}
	
	/**
	 * Permission queries go straight to native; the check methods below return native int codes
	 * unchanged.
	 */
	public boolean isDisableText(long uid, long privilege){
		return RCNative.isDisableText(uid, privilege);
	}
	
	public int checkVoicePerm(long operuid){
		return RCNative.checkVoicePerm(operuid);
	}
	
	public int checkTextPerm(long operuid){
		return RCNative.checkTextPerm(operuid);
	}
	
	public int checkJoinQueuePerm(long operuid){
		return RCNative.checkJoinQueuePerm(operuid);
	}
	
	public int checkJoinChannelPerm(long operuid){
		return RCNative.checkJoinChannelPerm(operuid);
	}
	
	public boolean isDisableVoice(long uid, long privilege){
		return RCNative.isDisableVoice(uid, privilege);
	}
	
	public void requestMember(String reason){
		RCNative.requestMember(reason);
	}
	
	public void accepteRequestMember(long uid){
		RCNative.accepteRequestMember(uid);
	}
	
	public void rejectRequestMember(long uid){
		RCNative.rejectRequestMember(uid);
	}
	
	public void inviteMember(long uid,String reason){
		RCNative.inviteMember(uid,reason);
	}
	
	public void accepteInviteMember(long uid){
		RCNative.accepteInviteMember(uid);
	}
	
	public void rejectInviteMember(long uid){
		RCNative.rejectInviteMember(uid);
	}
	
	public void removeMember(){
		RCNative.removeMember();
	}
	
	
	public void removeMemberByUid(long target){
		RCNative.removeMemberByUid(target);
	}
	
	
	
	public void addManager(long target,int role){
		RCNative.addManager(target,role);
	}
	
	public void removeManager(long target){
		RCNative.removeManager(target);
	}

	public void kickOff(long target,String reason,long time){
		RCNative.kickOff(target,reason,time);
	}
	
	public void syncQueue(){
		RCNative.syncQueue();
	}
	
	public void leaveQueue(){
		RCNative.leaveQueue();
	}
	
	public void changeStyle(int style){
		RCNative.changeStyle(style);
	}
	
	public void kickOffQueue(long target){
		RCNative.kickOffQueue(target);
	}
	
	public void doubleTimeQueue(){
		RCNative.doubleTimeQueue();
	}
	
	public void moveQueue(long target,boolean up){
		RCNative.moveQueue(target,up);
	}
	
	public void topQueue(long target){
		RCNative.topQueue(target);
	}
	
	public void startTalking(){
		RCNative.startTalking();
	}
	
	public void stopTalking(){
		RCNative.stopTalking();
	}
	
	/**
	 * Passes the caller's buffer and size to native and returns its boolean unchanged.
	 */
	public boolean getVoiceData(byte[] out,int sizeBytes){
		return RCNative.getVoiceData(out, sizeBytes);
	}
	
	public void putVoiceData(byte[] data,int sizeBytes){
		RCNative.putVoiceData(data, sizeBytes);		
	}
	
	public void syncSessList(){
		RCNative.syncSessList();
	}
	
	public void getUserSessInfo(long target){
		RCNative.getUserSessInfo(target);
	}
	
	public void addFavor(long target){
		RCNative.addFavor(target);
	}
	
	public void removeFavor(long target){
		RCNative.removeFavor(target);
	}
	
	/**
	 * All limit parameters are forwarded to native without checks.
	 */
	public void setTextLimit(long target,int nLimitMode, int nLimitTime, int nLongTime, int nLimitNum)
	{
		RCNative.setTextLimit(target, nLimitMode, nLimitTime, nLongTime, nLimitNum);
	}
	
	public void enterChannel(long cid,String pasw){
		RCNative.enterChannel(cid,pasw);
	}
}
