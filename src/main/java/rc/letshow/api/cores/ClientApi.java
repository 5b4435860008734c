/*
 * Acts as the client-side facade between the UI and the login, room and HTTP services. initialize
 * wires the LoginApi and RoomApi from ApiCore to listeners, builds the PluginManager, loads saved
 * config, requests the region and starts the gift manager. Login callbacks update two shared
 * flags, mLoginInit and isLogining, and are turned into EventBus posts; most of them are first
 * moved onto the Handler's thread. Room operations go straight to RoomApi, usually behind a null
 * check. HTTP commands build a cmd query string, sometimes add the token tail, Base64-encode it
 * and queue an HttpJsonTask on TaskManager. Login and channel methods dereference _loginApi,
 * _roomListener or _pluginManager without checks, so initialize must run before them.
 */
package rc.letshow.api.cores;

import android.os.Handler;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.model.InviteInfo;
import rc.letshow.api.model.channel.ChannelPermissions;
import rc.letshow.api.model.client.ClientDataInfo;
import rc.letshow.api.model.facebook.FacebookMyInfo;
import rc.letshow.api.services.ApiCore;
import rc.letshow.api.services.LoginApi;
import rc.letshow.api.services.RoomApi;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.api.widget.PluginManager;
import rc.letshow.api.widget.ShowPlugin;
import rc.letshow.api.widget.VideoPlugin;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.gift.GiftManager;
import rc.letshow.http.URL_API;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.protocol.LoginListener;
import rc.letshow.ui.R;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.SegmentedTypeParser;
import rc.letshow.util.TipHelper;

public class ClientApi implements IClientApi {
	public static final String TAG = "ClientApi";
	/**
	 * The next five fields stay null until initialize runs; most room methods check _roomApi for
	 * null, but the login and channel methods do not.
	 */
	private ApiCore _apiCore;
	private LoginApi _loginApi;
	private RoomApi _roomApi;
	private RoomEventListener _roomListener;
	private PluginManager _pluginManager;
	private AppData _appData = AppData.getInstance();
	/**
	 * Captured once from the AppData singleton when the object is built; getRegion later writes
	 * its region field.
	 */
	private ClientDataInfo _clientDataInfo = _appData.getClientData();
	/**
	 * Set only by the first onLoginSuccess after a reset, so R_LOGIN_SUCESS is posted once until
	 * resetState, logout or initialize clears it again.
	 */
	private boolean mLoginInit = false; // 是否已经登录过
	/**
	 * True from the moment a login request is sent, or a restore attempt is reported, until any
	 * terminal login callback (success, failure, close, kick-off, account unavailable, restored)
	 * clears it.
	 */
	private boolean isLogining = false;
	/**
	 * Static, so it is shared by every instance and keeps the default text until a constructor
	 * runs; loginByGuest sends it as the device id.
	 */
	private static String _deviceId = "unknow";
	/**
	 * A no-argument Handler binds to the Looper of the constructing thread, so posted login
	 * callbacks run on that thread.
	 */
	private Handler _handler;
	
	public ClientApi() {
		LogUtil.d(TAG, "ClientApi()");
		// The constructor must run on a thread that has a Looper, because new Handler() throws
		// without one.
		_deviceId = AppApplication.getContext().getDeviceId_2();
		_handler = new Handler();
	}
	
	public static IClientApi getInstance(){
		// Does not hold its own singleton; it returns whatever instance WidgetApp keeps.
		return WidgetApp.getInstance().getClientApi();
	}
	@Override
	public void resetState() {
		// Clears only the local flags and leaves the login service untouched, so the next
		// successful login posts R_LOGIN_SUCESS again.
		mLoginInit = false;
		isLogining = false;
	}
	public void gc(){
		// Detaches both listeners, so later room and login callbacks no longer reach this object;
		// needs initialize to have run first.
		LogUtil.d(TAG,"gc()");
		isLogining = false;
		_roomApi.setListener(null);
		_loginApi.setListener(null);
	}
	public VideoPlugin getVideoPlugin(){
		// Both plugin getters return null before initialize has created the manager.
		return _pluginManager != null ? _pluginManager.getVideoPlugin() : null;
	}
	public ShowPlugin getShowPlugin(){
		return _pluginManager != null ? _pluginManager.getShowPlugin() : null;
	}
 
	@Override
	public boolean isLogined(){
		return mLoginInit;
	}
	public boolean isLogining(){
		return isLogining;
	}

	public void initialize(ApiCore apiCore) {
		LogUtil.c(TAG,"initialize");
		// Resetting here means that a re-initialized client reports its next login success again.
		mLoginInit = false;
		this._apiCore = apiCore;
		this._loginApi = _apiCore.getLoginApi();
		_roomApi = apiCore.getRoomApi();
		// The plugin manager has to exist before the room listener, because the listener is built
		// around it.
		_pluginManager = new PluginManager(this);
		_roomListener = new RoomEventListener(_pluginManager);
		_roomApi.setListener(_roomListener);
		loadConfigData();
		getRegion();
		GiftManager.getInstance().init();
		
		_loginApi.setListener(new LoginListener() {
			// Both parsers belong to this listener and are created on first use, so the segments
			// of one list are fed to the same parser across calls.
			private SegmentedTypeParser mSessionListParser;
			private SegmentedTypeParser mUserSessionListParser;
			@Override
			public void onRestoreLogined() {
				ClientApi.this.onRestoreLogined();
			}

			@Override
			public void onNotification(long nType, String jsonParam) {
				// type 2: friend invitation
				if(nType == 2L){
					try{
						// The payload is Base64 text holding a JSON array; only element 0 is
						// parsed as an InviteInfo, and decoding or parse errors are printed and
						// dropped.
						jsonParam = Base64.decode(jsonParam);
						JSONArray array = new JSONArray(jsonParam);
						if(array.length() > 0){
							String str = array.getString(0);
							InviteInfo info = InviteInfo.fromJson(str);
							if(info != null){
								EventBus.getDefault().post(new ClientEvent(ClientEvent.B_ON_INVITE_MEMBER_NOTIFICATION, info));
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onGetToken(long nUid, String nType, String pToken) {
				LogUtil.d(TAG, "onGetToken,type:%d,kind:%s", nUid, nType);
			}
			
			@Override
			public void onGetUid(long uid) {
				LogUtil.d(TAG, "onGetUid,uid:%d", uid);
			}
			
			@Override
			public void onSyncSessList(int nAll, int nIndex, String pJson) {
				LogUtil.d(TAG, "onSyncSessList,all:%d,index:%d,str:%s",nAll,nIndex,pJson);
				// supply receives the total count, the segment index and the segment text on each
				// call; the combined object comes back through onParserDone and is forwarded to
				// VoiceRoomEvent.
				if(mSessionListParser == null){
					mSessionListParser = new SegmentedTypeParser.SegmentedJsonObjectParser(new SegmentedTypeParser.ParserListener<JSONObject>() {
						@Override
						public void onParserDone(JSONObject jsonObject) {
							VoiceRoomEvent.notify(1, jsonObject);//通知列表
						}
					});
				}
				
				mSessionListParser.supply(nAll,nIndex, pJson);
			}
			
			@Override
			public void onSessKey(String skey) {
			}
			
			@Override
			public void onRemoveFavorRes(int res) {
				LogUtil.d(TAG, "onRemoveFavorRes,result:%d", res);//取消收藏操作结果回调
				VoiceRoomEvent.notify(34, res);
			}
			
			@Override
			public void onLogin(final int retCode) {
				// Only 200 counts as success; any other code is passed unchanged to onLoginFailed.
				// Both paths are posted so the flags change on the Handler's thread.
				if(retCode == 200){
					_handler.post(new Runnable() {
						
						@Override
						public void run() {
							onLoginSuccess();
							
						}
					});
					
				}else{
					_handler.post(new Runnable() {
						
						@Override
						public void run() {
							onLoginFailed(retCode);
							
						}
					});
				}
			}
			
			@Override
			public void onKickOff() {
				// Kick-off, close and account-unavailable are also posted to the Handler, while
				// notifications, list segments and restore events run on the calling thread.
				_handler.post(new Runnable() {
						
					@Override
					public void run() {
						ClientApi.this.onKickOff();
						
					}
				});
				
			}
			
			@Override
			public void onGetUserSessInfo(int all,int index,String jsonString) {
				LogUtil.d(TAG, "onGetUserSessInfo,all:%d,index:%d,jsonString:%s",all,index,jsonString);
				if(mUserSessionListParser == null){
					mUserSessionListParser = new SegmentedTypeParser.SegmentedJsonObjectParser(new SegmentedTypeParser.ParserListener<JSONObject>() {
						@Override
						public void onParserDone(JSONObject jsonObject) {
							VoiceRoomEvent.notify(8, jsonObject);//通知列表
						}
					});
				}
				
				mUserSessionListParser.supply(all,index, jsonString);
				
			}
			
			@Override
			public void onClose(final int reason) {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						onLoginBroken(reason);
					}
				});
			}

			@Override
			public void onAddFavorRes(int res) {
				LogUtil.d(TAG, "onAddFavorRes,result:%d", res);//添加收藏操作结果回调
				VoiceRoomEvent.notify(35, res);
			}

			@Override
			public void onTryRestoreLogin(final int times) {
				// Not posted to the Handler, so isLogining is set on whatever thread the login
				// service calls back on.
				ClientApi.this.onTryLoginRestore(times);
			}

			@Override
			public void onAccountUnavailable(final int reason) {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						ClientApi.this.onAccountUnavailable(reason);
					}
				});
			}
		});
		_loginApi.setImListener(IMMsgManager.getInstance().getImListener());
	}

	/**
	 * Posted as a plain EventData rather than a ClientEvent, so it reaches only subscribers of
	 * EventData.
	 */
	protected void onLoginFailed(int retCode) {
		LogUtil.d(TAG, "onLoginFailed,retCode:%d", retCode);
		isLogining = false;
		dispatchEvent(ClientEvent.R_LOGIN_FAILED, retCode);
	}

	private void onAccountUnavailable(int reason) {
		LogUtil.d(TAG, "onAccountUnavailable:%d",reason);
		isLogining = false;
		dispatchClientEvent(ClientEvent.B_ACCOUNT_UNAVAILABLE, reason);
	}

	protected void onTryLoginRestore(int times) {
		LogUtil.d(TAG, "onTryLoginRestore,count:%d", times);
		isLogining = true;
		// The retry count is logged only; the event always carries 0.
		dispatchClientEvent(ClientEvent.B_LOGIN_TRY_RECONNECT, 0);
	}
	
	protected void onRestoreLogined() {
		isLogining = false;
		LogUtil.d(TAG, "onRestoreLogined");
		dispatchClientEvent(ClientEvent.B_LOGIN_RECONNECTED, null);
	}
	protected void onLoginBroken(int reason) {
		LogUtil.d(TAG, "onLoginBroken,reason:%d", reason);
		isLogining = false;
		dispatchClientEvent(ClientEvent.B_LOGIN_BROKEN, reason);
	}
	protected void onKickOff() {
		isLogining = false;
		dispatchClientEvent(ClientEvent.B_KICKOFF, null);
	}
	/**
	 * The first success after a reset posts R_LOGIN_SUCESS with 200. Later successes, for example
	 * after a reconnect, are only logged until mLoginInit is cleared.
	 */
	protected void onLoginSuccess() {
		isLogining = false;
		if(!mLoginInit){//登录成功
			LogUtil.d(TAG, "onLoginSuccess,dispath notify R_LOGIN_SUCESS");
			mLoginInit = true;
			dispatchClientEvent(ClientEvent.R_LOGIN_SUCESS, 200);
		}else{
			LogUtil.d(TAG, "onLoginSuccess,ingore notify R_LOGIN_SUCESS");
		}
	}

	public Boolean loadConfigData(){
		// Returns whatever loadFile reports for the file name shown.
		return _clientDataInfo.getConfigData().loadFile("ConfigData.data");
	}
	public static String addUrlTokenTail(String url){
		// Convenience overload that uses the token info currently stored in AppData.
		return ClientApi.addUrlTokenTail(url, AppData.getInstance().getClientData().getTokenInfo()) ;
	}
	/**
	 * Appends token, uid, type and kind through HttpUtil.addParam in that order. The + ""
	 * concatenation turns a null token into the text "null".
	 */
	public static String addUrlTokenTail(String url,TokenInfo tokenInfo){
		url = HttpUtil.addParam(url, "token", tokenInfo.token + "");
		url = HttpUtil.addParam(url, "uid", tokenInfo.uid + "");
		url = HttpUtil.addParam(url, "type", tokenInfo.type + "");
		url = HttpUtil.addParam(url, "kind", tokenInfo.kind);
		
		return url;
	}

	@Override
	public void PCallServer(int operType, JSONObject data, Boolean clear) {
		LogUtil.d(TAG, "PCallServer,id:%d,data:%s", operType, data.toString());
		if(_roomApi != null){
			try{
				if(!_appData.getChannelData().isProgramRoom()){
					data.put("uid_onmic", _appData.getShowData().getSingerUid());
				}
				data.put("nstat", HttpUtil.getJsonVersionInfo());
				_roomApi.forwardToPlugin(operType, data.toString());
			}catch(Exception e){
				ExceptionLogUtil.logException(e);
			}
		}
	}
	
	
	private void dispatchEvent(int eventCode, Object data){
		EventBus.getDefault().post(new EventData(eventCode, data));
	}
	private void dispatchClientEvent(int eventCode, Object data){
		EventBus.getDefault().post(new ClientEvent(eventCode, data));
	}
	@Override
	public void PSendText(String text) {
		LogUtil.d(TAG, "PSendText,text:%s", text);
		if (_roomApi != null) {
			try{
				text = URLDecoder.decode(text, "utf-8");
				_roomApi.sendText(text);
			}catch(Exception e){
				ExceptionLogUtil.logException(e);
			}
		}
	}

	@Override
	public void PJoinChannel(long sid, long cid, boolean isLiveRoom) {
		// The channel's state, cid, sid and live flag are written before joinShowRoom is called. A
		// second join while state is already 2 is refused and posts B_JOIN_CHANN_FAILED with -1 as
		// an EventData.
		LogUtil.d(TAG, "PJoinChannel:sid[%d],cid[%d]", sid, cid);
		// state 2: joining
		if(_appData.getChannelData().state != 2){
			_appData.getChannelData().state = 2;
			_appData.getChannelData().cid = cid;
			_appData.getChannelData().sid = sid;
			_appData.getChannelData().setLiveRoom(isLiveRoom);
			_roomApi.joinShowRoom(sid, cid);
			_pluginManager.preInit(isLiveRoom);
		}else{
			dispatchEvent(ClientEvent.B_JOIN_CHANN_FAILED, -1);
		}
	}
	@Override
	public void PVoiceRoomToShowRoom(){
			LogUtil.d(TAG, "PVoiceRoomToShowRoom");
			_appData.getChannelData().setLiveRoom(true);
			_pluginManager.preInit(true);
			_roomListener.onJoinRoom(200,_appData.getChannelData().sid);
	}

	@Override
	public void PLeaveChannel() {
		LogUtil.d(TAG, "PLeaveChannel");
		_roomApi.leaveShowRoom();
		_roomListener.onClose();
	}

	@Override
	public void PClearQueue() {
		LogUtil.d(TAG, "PClearQueue");
		if(_roomApi != null)
			_roomApi.clearQueue();
	}

	@Override
	public void PJoinQueue() {
		LogUtil.d(TAG, "PJoinQueue");
		if(_roomApi != null)
			_roomApi.joinQueue();
	}

	@Override
	public void PMuteQueue(boolean mute) {
		LogUtil.d(TAG, "PMuteQueue");
		if(_roomApi != null)
			_roomApi.muteQueue(mute);
	}
	@Override
	public void PDisableQueue(boolean disable) {
		LogUtil.d(TAG, "PDisableQueue");
		if(_roomApi != null)
			_roomApi.disableQueue(disable);
	}

	@Override
	public void PSyncQueue() {
		LogUtil.d(TAG, "PSyncQueue");
		if(_roomApi != null)
			_roomApi.syncQueue();
	}

	@Override
	public void PKickOff(long uid, String reason, long seconds) {
		LogUtil.d(TAG, "PKickOff uid:%d,seconds:%d,reason:%s", uid,seconds,reason);
		if(_roomApi != null){
			_roomApi.kickOff(uid, reason, seconds);
		}
	}

	@Override
	public void enableVoice(long uid,long sid) {
		LogUtil.d(TAG, "enableVoice,uid:%d,cid", uid,sid);
		if(_roomApi != null){
			_roomApi.enableVoice(uid,sid);
		}
	}

	@Override
	public void disableVoice(long uid,long sid) {
		LogUtil.d(TAG, "disableVoice,uid:%d,cid", uid,sid);
		if(_roomApi != null){
			_roomApi.disableVoice(uid, sid);
		}
	}
	@Override
	public void PDisableText(long uid, long sid){
		LogUtil.d(TAG, "PDisableText");
		if(_roomApi != null){
			_roomApi.disableText(uid, sid);
		}
	}
	@Override
	public void PEnableText(long uid, long sid){
		LogUtil.d(TAG, "PEnableText");
		if(_roomApi != null){
			_roomApi.enableText(uid, sid);
		}
	}
	@Override
	public boolean PIsDisableText(long uid, long sid){
		LogUtil.d(TAG, "PIsDisableText");
		return _roomApi != null && _roomApi.isDisableText(uid, sid);
	}
	
	@Override
	public boolean PisDisableVoice(long uid, long sid){
		LogUtil.d(TAG, "PisDisableVoice");
		return _roomApi != null && _roomApi.isDisableVoice(uid, sid);
	}
	@Override
	public void addManager(long uid,int level) {
		LogUtil.d(TAG, "enableVoice,uid:%d,role:%d", uid,level);
		if(_roomApi != null){
			_roomApi.addManager(uid, level);
		}
	}

	@Override
	public void removeManager(long uid) {
		LogUtil.d(TAG, "removeManager uid:%d", uid);
		if(_roomApi != null){
			_roomApi.removeManager(uid);
		}
	}

	@Override
	public void PSetUserInfo(Map<String, Object> data, final HttpJsonTask.HttpResponseHandler listener) {
		String url = "cmd=PSetBaseInfo";
		for(String key:data.keySet()){
			url += "&" + key + "=" + data.get(key);
		}
		url = HttpUtil.base64Encode(ClientApi.addUrlTokenTail(url));
		LogUtil.d(TAG, "PSetUserInfo,data:%s",data.toString());
		HttpJsonTask task = new HttpJsonTask(4005, URL_API.BASE, "POST",url);
		task.setHandler(new HttpJsonTask.HttpResponseHandler() {
			@Override
			public void onHttpTaskResponse(int taskName, int responseCode, JSONObject jsonObject) {
				LogUtil.d(TAG, "PSetUserInfo,onHttpTaskResponse(%d):%s",responseCode,jsonObject == null ? "null" : jsonObject.toString());
				// Success requires a result field of 0. If result is missing, optInt falls back to
				// responseCode, so a body of {} with code 200 counts as failure.
				boolean isOK = jsonObject != null && jsonObject.optInt("result",responseCode) == 0;
				if(isOK){// 请求成功，刷新个人信息
					PersonInfo info = UserInfoManager.getInstance().getMyInfo();
					// On success, the server's data object refreshes the cached profile, and the
					// new nick and signature are broadcast through the IM API.
					info.updateInfo(jsonObject.optJSONObject("data"));
					WidgetApp.getInstance().getApiCore().getImApi().broadcastSelfInfo(info.getNick(), info.getSign());
				}
				if(listener != null){ // 将接受到的回调发送给上层 
					listener.onHttpTaskResponse(taskName, responseCode, jsonObject);
				}else{ // 上层不接收回调的，由本类发一个消息
					if(isOK){ // 保存成功
						EventBus.getDefault().post(new ClientEvent(ClientEvent.B_MY_INFO_UPDATE, null));
					}else{//  保存出错
						String tip = AppApplication.getContext().getResources().getString(R.string.edit_user_info_fail);
						// The error shown is result if present, otherwise the HTTP code: result 3
						// shows "(3)", and a null body with code 500 shows "(500)".
						int errorCode = jsonObject == null ? responseCode : jsonObject.optInt("result", responseCode);
						tip += "(" + errorCode + ")";
						TipHelper.showShort(tip);
						EventBus.getDefault().post(new ClientEvent(ClientEvent.B_MY_INFO_UPDATE_ERROR, null));
					}
				}
			}
		});
		TaskManager.getInstance().addTask(task);
	}
	
	@Override
	public void PBuyShowCard(Map<String, Object> data, HttpJsonTask.HttpResponseHandler listener) {
		LogUtil.d(TAG, "PBuyShowCard,data:%s",data.toString());
		String url = "cmd=PBuyShowCard";
		for(String key:data.keySet()){
			url += "&" + key + "=" + data.get(key);
		}
		url = HttpUtil.base64Encode(url);
		HttpJsonTask task = new HttpJsonTask(4034, URL_API.BASE, "POST", url);
		task.setHandler( listener);
		TaskManager.getInstance().addTask(task);
	}

	@Override
	public void PQueryShowCard(Map<String, Object> data, HttpJsonTask.HttpResponseHandler listener) {
		LogUtil.d(TAG, "PQueryShowCard,data:%s",data.toString());
		String url = "cmd=PBuyShowCard";
		for(String key:data.keySet()){
			url += "&" + key + "=" + data.get(key);
		}
		url = HttpUtil.base64Encode(url);
		HttpJsonTask task = new HttpJsonTask(4035, URL_API.BASE, "POST", url);
		task.setHandler(listener);
		TaskManager.getInstance().addTask(task);
	}

	@Override
	public void PGetDailyShowCardGift(Map<String, Object> data, HttpJsonTask.HttpResponseHandler listener) {
		LogUtil.d(TAG, "PGetDailyShowCardGift,data:%s", data.toString());
		String url = "cmd=PGetDailyShowCardGift";
		for(String key:data.keySet()){
			url += "&" + key + "=" + data.get(key);
		}
		url = HttpUtil.base64Encode(url);
		HttpJsonTask task = new HttpJsonTask(4036, URL_API.BASE, "POST", url);
		task.setHandler(listener);
		TaskManager.getInstance().addTask(task);
	}

	@Override
	public void PQueryDailyShowCardGift(Map<String, Object> data, HttpJsonTask.HttpResponseHandler listener) {
		LogUtil.d(TAG, "PQueryDailyShowCardGift,data:%s", data.toString());
		String url = "cmd=PGetDailyShowCardGift";
		for(String key:data.keySet()){
			url += "&" + key + "=" + data.get(key);
		}
		url = HttpUtil.base64Encode(url);
		HttpJsonTask task = new HttpJsonTask(4037, URL_API.BASE, "POST", url);
		task.setHandler(listener);
		TaskManager.getInstance().addTask(task);
	}
	@Override
	public void PGetNotice(HttpJsonTask.HttpResponseHandler listener) {
		// Unlike the POST commands, the encoded query is appended to URL_API.BASE and sent through
		// the URL-only task constructor (task 4023).
		String url = HttpUtil.addParam("", "cmd", "PGetNotice");
		url = ClientApi.addUrlTokenTail(url);
		url = HttpUtil.base64Encode(url);
		HttpJsonTask task = new HttpJsonTask(4023 , URL_API.BASE + url);
		task.setHandler(listener);
		TaskManager.getInstance().addTask(task);
	}
	@Override
	public int PLoadMoreData(Map<String, Object> data, HttpJsonTask.HttpResponseHandler listener) {
		LogUtil.d(TAG, "PLoadMoreData,data:%s", data.toString());
		String url = "cmd=PLoadMoreData";
		for(String key:data.keySet()){
			url += "&" + key + "=" + data.get(key);
		}
		url = HttpUtil.base64Encode(ClientApi.addUrlTokenTail(url));
		HttpJsonTask task = new HttpJsonTask();
		task.loadUrl(URL_API.BASE + url);
		task.setHandler(listener);
		TaskManager.getInstance().addTask(task);
		return task.getTaskName();
	}
	@Override
	public void enterChannel(long sid, String password){
		LogUtil.d(TAG, "enterChannel");
		if(_roomApi != null){
		    _roomApi.enterChannel(sid, password);	
		}		
	}
	
	@Override
	public void doubleTimeQueue(){
		LogUtil.d(TAG, "doubleTimeQueue");
		if(_roomApi != null){
		    _roomApi.doubleTimeQueue();	
		}	
	}
	
	@Override
	public void kickOffQueue(long uid){
		LogUtil.d(TAG, "kickOffQueue");
		if(_roomApi != null){
		    _roomApi.kickOffQueue(uid);	
		}
	}
	
	@Override
	public void changeStyle(int viewStyle){
		LogUtil.d(TAG, "changeStyle");
		
		if(_roomApi != null){
		    _roomApi.changeStyle(viewStyle);	
		}
	}
	
	@Override
	public void leaveQueue(){
		LogUtil.d(TAG, "leaveQueue");
		if(_roomApi != null){
		    _roomApi.leaveQueue();	
		}	
	}
	
	@Override
	public ChannelPermissions.VoicePerm checkVoicePerm(long sid){
		LogUtil.d(TAG, "checkVoicePerm,cid:%d",sid);
		int ret = 0;
		if(_roomApi != null){
		    ret = _roomApi.checkVoicePerm(sid);	
		}

		return ChannelPermissions.VoicePerm.values()[ret];
	}
	
	@Override
	public ChannelPermissions.TextPerm checkTextPerm(long sid){
		LogUtil.d(TAG, "checkTextPerm,cid:%d",sid);
		int ret = 0;
		if(_roomApi != null){
		    ret = _roomApi.checkTextPerm(sid);	
		}
		return ChannelPermissions.TextPerm.values()[ret];
	}
	
	@Override
	public ChannelPermissions.JoinQueuePerm checkJoinQueuePerm(long sid){
		LogUtil.d(TAG, "checkJoinQueuePerm,cid:%d",sid);
		int ret = 0;
		if(_roomApi != null){
		    ret = _roomApi.checkJoinQueuePerm(sid);	
		}
		return ChannelPermissions.JoinQueuePerm.values()[ret];
	}
	
	@Override
	public ChannelPermissions.JoinChannelPerm checkJoinChannelPerm(long sid){
		LogUtil.d(TAG, "checkJoinChannelPerm,cid:%d",sid);
		int ret = 0;
		if(_roomApi != null){
		    ret = _roomApi.checkJoinChannelPerm(sid);	
		}
		return ChannelPermissions.JoinChannelPerm.values()[ret];
	}
	
	@Override
	public void startTalking(){
		LogUtil.d(TAG, "startTalking");
		if(_roomApi != null){
		    _roomApi.startTalking();	
		}
	}
	
	@Override
	public void stopTalking(){
		LogUtil.d(TAG, "stopTalking");
		if(_roomApi != null){
		    _roomApi.stopTalking();	
		}
	}
	
	@Override
	public void topQueue(long uid){
		LogUtil.d(TAG, "topQueue");
		if(_roomApi != null){
		    _roomApi.topQueue(uid);	
		}	
	}
	
	@Override
	public void moveQueue(long uid, boolean front){
		LogUtil.d(TAG, "moveQueue");
		if(_roomApi != null){
		    _roomApi.moveQueue(uid, front);	
		}		
	}
	
	@Override
	public void removeMember(){
		LogUtil.d(TAG, "removeMember");
		if(_roomApi != null){
		    _roomApi.removeMember();	
		}		
	}
	
	@Override
	public void PInviteMember(long sid, String info){
		LogUtil.d(TAG, "PInviteMember");
		if(_roomApi != null){
			_roomApi.inviteMember(sid, info);
		}
	}
	
	@Override
	public void PAccepteInviteMember(long sid){
		LogUtil.d(TAG, "PAccepteInviteMember");
		if(_roomApi != null){
			_roomApi.accepteInviteMember(sid);
		}
	}
	
	@Override
	public void PRejectInviteMember(long sid){
		LogUtil.d(TAG, "PRejectInviteMember");
		if(_roomApi != null){
			_roomApi.rejectInviteMember(sid);
		}
	}
	
	@Override
	public void removeMemberByUid(long uid){
		LogUtil.d(TAG, "removeMemberByUid:%d",uid);
		if(_roomApi != null){
		    _roomApi.removeMemberByUid(uid);	
		}		
	}
	@Override
	public boolean getVoiceData(byte[] data, int length){
		if(_roomApi != null){
		    return _roomApi.getVoiceData(data, length);
		}
		return false;
	}
	
	@Override
	public void putVoiceData(byte[] data, int length){
		if(_roomApi != null){
		    _roomApi.putVoiceData(data, length);	
		}
	}
	
	@Override
	public void syncSessList(){
		LogUtil.d(TAG, "syncSessList");
		if(_roomApi != null){
		    _roomApi.syncSessList();	
		}		
	}
	
	@Override
	public void getUserSessInfo(long uid){
		LogUtil.d(TAG, "getUserSessInfo:%d",uid);
		if(_roomApi != null){
		    _roomApi.getUserSessInfo(uid);
		}
	}
	@Override
	public void addFavor(long uid){
		LogUtil.d(TAG, "addFavor");
		if(_roomApi != null){
			_roomApi.addFavor( uid);
		}
	}
	
	@Override
	public void removeFavor(long uid){
		LogUtil.d(TAG, "removeFavor");
		if(_roomApi != null){
			_roomApi.removeFavor( uid);
		}
	}
	
	@Override
	public void setTextLimit(long id, int nTyp, int nFreq,int nLen,int nUnit){
		LogUtil.d(TAG, "setTextLimit");
		if(_roomApi != null){
			_roomApi.setTextLimit(id, nTyp, nFreq, nLen, nUnit);
		}
	}

	@Override
	public void PUpdateHeadPhoto(long uid, String headPhoto) {}

	@Override
	public void PDelHeadPhoto(long uid) {}
	
	public void getRegion(){
		// The Math.random() parameter makes every request URL different. Version info is added by
		// HttpUtil.
		String url = HttpUtil.addUrlEncodeVersionInfo("https://region.example/get_region.php?random="+Math.random());
		HttpJsonTask task = new HttpJsonTask(4024, url);
		task.setHandler(new HttpJsonTask.HttpResponseHandler() {
			@Override
			public void onHttpTaskResponse(int taskName, int responseCode,
					JSONObject jsonObject) {
				// Region is stored only for a 200 reply with a body; optInt yields 0 when the key
				// is missing.
				if(responseCode == 200 && jsonObject != null){
					int region = jsonObject.optInt("region");
					_clientDataInfo.region = region;
					LogUtil.d(TAG, "getRegion,%d",region);
				}
			}
		}, this);
		TaskManager.getInstance().addTask(task);
	}
	
	@Override
	public void onHttpTaskResponse(int taskName, int responseCode,
			JSONObject jsonObject) {
		// 4038: follow, 4022: unfollow
		if(4022 == taskName || 4038 == taskName){
			// A missing body shows the bad-network tip and posts the follow or unfollow event with
			// -1.
			if(jsonObject == null){
				TipHelper.showShort(R.string.network_bad_tip);
				EventBus.getDefault().post(new ShowEvent(4038 != taskName ? ShowEvent.R_UNFOLLOW_SINGER : ShowEvent.R_FOLLOW_SINGER, Long.valueOf(-1)));
				return;
			}
			long singer = 0;
			// A missing or nonzero result leaves singer at 0, which is then posted without
			// touching the plugin or the focus count.
			if(!jsonObject.has("result") || jsonObject.optInt("result") != 0){
				
			}else{
				try {
					// If data is absent, the NullPointerException is logged and singer stays 0,
					// but the plugin and the focus count below are still updated.
					singer = jsonObject.optJSONObject("data").optLong("singerUid");
				} catch (Exception e) {
					ExceptionLogUtil.logException(e);
				}
				
				ShowPlugin plugin = getShowPlugin();
				if(plugin != null){
					plugin.updateFollow((int)singer, 4038 == taskName, false);
				}

				//更新关注数
				int focus = UserInfoManager.getInstance().getMyInfo().getFocus();
				// Follow adds one to the focus count; unfollow subtracts one but never goes below
				// zero (0 stays 0).
				UserInfoManager.getInstance().getMyInfo().setFocus(4038 == taskName ? focus+1 : Math.max(focus-1, 0));
			}

			EventBus.getDefault().post(new ShowEvent(4038 != taskName ? ShowEvent.R_UNFOLLOW_SINGER : ShowEvent.R_FOLLOW_SINGER, Long.valueOf(singer)));
		}
	}

	@Override
	public void onGetFBInfo(FacebookMyInfo info) {
		
	}

	@Override
	public void loginByGuest() {
		LogUtil.d(TAG, "loginByGuest");
		// Guest login skips the shouldLogin check and always sends a request.
		isLogining = true;
		_loginApi.loginByGuest(_deviceId);
	}
	
	protected boolean shouldLogin(){
		// Reads the login state through WidgetApp rather than the _loginApi field.
		int state = WidgetApp.getInstance().getApiCore().getLoginApi().getLoginState();
		LogUtil.d(TAG, "check login state:%d", state);
		// state 5: logged in
		if(state == 5){
			TokenInfo info =  AppData.getInstance().getClientData().getTokenInfo();
			// A logged-in state counts only when a positive uid and a non-empty token are stored;
			// in that case the uid is pushed to UserInfoManager and no new login is needed.
			if(info.uid > 0 && !TextUtils.isEmpty(info.token)) {
				LogUtil.d(TAG, "rcshow has been logined,just go...");
				UserInfoManager.getInstance().setMyUid(info.uid);
				return false;
			}
		}
		return true;
	}
	@Override
	public void loginByToken(long uid, String token, int type) {
		LogUtil.d(TAG, "loginByToken,uid:%d,loginType:%d", uid,type);
		// When already logged in, nothing is sent and no login callback follows, so isLogining is
		// left as it was.
		if(shouldLogin()){
			isLogining = true;
			_loginApi.loginByToken(uid, token, type);
		}
	}
	@Override
	public void loginByAccount(String user, String pwd, int type) {
		LogUtil.d(TAG, "loginByAccount,account:%s", user);
		if(shouldLogin()){
			isLogining = true;
			_loginApi.loginByAccount(user, pwd, type);
		}
	}
	@Override
	public void loginByAccountUnCheck(String user, String pwd, int type){
		LogUtil.d(TAG, "loginByAccountUnCheck,account:%s", user);
		// Bypasses shouldLogin and clears the flags, so this login always goes out and its success
		// posts R_LOGIN_SUCESS again.
		resetState();
		isLogining = true;
		_loginApi.loginByAccount(user, pwd, type);
	}
	@Override
	public void loginRestoreByAccount(String user, String pwd, int type) {
		LogUtil.d(TAG, "loginRestoreByAccount,account:%s", user);
		if(shouldLogin()){
			isLogining = true;
			_loginApi.loginRestoreByAccount(user, pwd, type);
		}
	}
	@Override
	public void loginRestoreByToken(long uid, String token, int type) {
		LogUtil.d(TAG, "loginRestoreByToken,uid:%d,loginType:%d", uid,type);
		if(shouldLogin()){
			isLogining = true;
			_loginApi.loginRestoreByToken(uid, token, type);
		}
	}
	@Override
	public boolean tryRestoreLogin(){
		// Does not start a login; it reports true only when an existing session with a valid token
		// is found, and it records that uid as a side effect.
		return !shouldLogin();
	}
	@Override
	public void logout() {
		LogUtil.d(TAG, "logout");
		// Both flags are cleared before the service logs out, so the next login success is
		// reported again.
		isLogining = false;
		mLoginInit = false;
		_loginApi.logout();
	}
	private boolean isNetConnct() {
		return true;
	}
}
