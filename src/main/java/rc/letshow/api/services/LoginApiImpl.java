/*
 * Logs a user in to the RC server by account, token or guest, tracks the login mode and state, and
 * retries on connection failures. The public login methods store the credentials and state, then
 * call the RCConnector. Its results come back through the inner LoginListenerHandler. On success
 * it saves the token info, notifies the outer LoginListener, logs in to IM and syncs the session
 * list. On timeout or close it rotates to the next LBS address and posts a delayed relogin on the
 * Handler. setRCConnector must run before any login call, because it installs the handler and
 * picks the first LBS address.
 */
package rc.letshow.api.services;

import android.os.Handler;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.constant.PluginConst;
import rc.letshow.api.event.EventData;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.PhoneMisc;
import rc.letshow.common.utils.ThreadID;
import rc.letshow.controller.AccountChangeController;
import rc.letshow.controller.LoginController;
import rc.letshow.http.URL_API;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.protocol.ImListener;
import rc.letshow.protocol.LoginListener;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.PingSortHostsTask;
import rc.letshow.util.TipHelper;

public class LoginApiImpl implements LoginApi,PingSortHostsTask.OnPingCallback {
	public static final String TAG = "LoginApiImpl";
	/**
	 * Result codes compared against the err values the connector reports; 403, 404, 510 and 511
	 * mark an account as unavailable when a restore login fails.
	 */
	public static final int	RES_OK = 200;
	public static final int	RES_EPERM = 403;
	public static final int	RES_ENONEXIST = 404;
	public static final int	RES_ETIMEOUT = 408;
	public static final int	RES_ECONNECT = 555;
	public static final int	RES_EBLACKACC = 510;
	public static final int	RES_EBLACKMAC = 511;
	
	private LoginListener _loginListener;
	private LoginListenerHandler	_loginListenerInner;
	private NotificationListener _notificationListener;
	private RCConnector _RCConnector;
	// -1 none, 0 account, 1 token, 2 guest
	private int _loginMode = -1;
	/**
	 * Token credentials kept so _reloginRunable can replay a token or guest login after a failure.
	 */
	private long _uid;
	private String _token;
	
	/**
	 * Account credentials kept so _reloginRunable can replay an account login; _account is already
	 * normalized by makeAccount.
	 */
	private String _account;
	private String _password;
	
	//用于自动重连
	private boolean _autoReconnect = false;
	// 1 initial, 2 logging in, 3 restoring login, 4 failed, 5 logged in, 6 logged out
	private int _loginState = 1;
	
	/**
	 * Passed to ImApi on every IM login and relogin; it may still be null if setImListener was
	 * never called.
	 */
	private ImListener _imListener = null;
	

	/**
	 * LBS addresses tried in order; replaced by ping results and reloaded from Configure in
	 * initLbs.
	 */
	private String[] _lbsList = PluginConst.LBS;
	/**
	 * Index into _lbsList, advanced modulo its length by resetLbs.
	 */
	private int		_lbsCurrent;
	
	/**
	 * Selects how makeAccount normalizes the account (0 adds the domain suffix, 2 adds the phone
	 * prefix); saved to Configure after a successful login.
	 */
	private int _loginType = 0;
	
	public LoginApiImpl () {
		// Unless USE_LOCAL is set, host ping sorting starts in the background, and onPing later
		// replaces the LBS list with its result.
		if(!PluginConst.USE_LOCAL) {
			PingSortHostsTask pingSortHostsTask = new PingSortHostsTask("gateway.lbs.example", 3001);
			pingSortHostsTask.setOnPingCallback(this);
			pingSortHostsTask.start();
		}
	}
	
	@Override
	public void onPing(String[] result) {
		// Null or empty results are ignored so the current list stays usable; saving them to
		// Configure lets a later initLbs start from the sorted list.
		if(result != null && result.length > 0) {
			_lbsList = result;
			Configure.ins().setLastLbsAddress(result);
			
			int size = result.length;
			for(int i=0;i<size;++i) {
				LogUtil.d(TAG, "PingSortHostsTask get lbs:%s",result[i]);
			}
		}
	}
	
	public void setNotificationListener (NotificationListener notificationListener) {
		_notificationListener = notificationListener;
	}
	
	public void setRCConnector (RCConnector RCConnector) {
		// This must be called before any login method, since those use _RCConnector and
		// _loginListenerInner directly.
		_RCConnector = RCConnector;
		_loginListenerInner = new LoginListenerHandler();
		_RCConnector.init(_loginListenerInner);
		
		initLbs();
	}
	/**
	 * When isOnly is true, timeout and connect failures retry every 2000 ms with no limit instead
	 * of stopping after MAX_RETRY_COUNT attempts.
	 */
	public void keepTryRelogin(boolean isOnly) {
		_loginListenerInner.keepTryRelogin(isOnly);
	}
	
	@Override
	public void loginByGuest(String imei) {
		LogUtil.d(TAG, "loginByGuest");
		// Mode is set to guest before the HTTP request, so the later loginByToken from
		// autoGenAccount keeps mode 2 instead of switching to 1.
		_loginMode = 2;
		autoGenAccount(imei);
	}
	
	@Override
	public void setListener (LoginListener loginListener) {
		_loginListener = loginListener;
	}
	
	@Override
	public void setImListener(final ImListener	imListener) {
		_imListener = imListener;
	}
	
	@Override
	public void loginByAccount (String account, String password, int loginType) {
		_threadChecker.checkIsOwnerThread("loginByAccount");
		LogUtil.d(TAG, "loginByAccount account:" + account);
		// A pending relogin is cancelled first so it cannot replay the previous credentials over
		// this login. _loginType is set before makeAccount because it decides how the account is
		// normalized.
		stopRelogin();
		_loginMode = 0;
		_loginState = 2;
		_loginType = loginType;
		
		_account = makeAccount(account);
		_password = password;
		_RCConnector.login(_account, _password);
	}

	@Override
	public void loginRestoreByAccount (String account, String password, int loginType) {
		_threadChecker.checkIsOwnerThread("loginRestoreByAccount");
		LogUtil.d(TAG, "loginRestoreByAccount account:" + account);
		stopRelogin();
		_loginMode = 0;
		// State 3 marks a restore, so success is reported through onRestoreLogined and failure
		// through onClose or onAccountUnavailable instead of onLogin.
		_loginState = 3;
		_loginType = loginType;
		
		_account = makeAccount(account);
		_password = password;
		_RCConnector.login(_account, _password);
	}
	
	@Override
	public void loginByToken (long uid, String token, int loginType) {
		_threadChecker.checkIsOwnerThread("loginByToken");
		LogUtil.d(TAG, "loginByToken uid:" + uid + " loginType:" + loginType);
		stopRelogin();
		// A guest (mode 2) logging in with its generated token stays in guest mode; any other mode
		// becomes token mode 1.
		_loginMode = (_loginMode == 2) ? 2 : 1;
		_loginState = 2;
		_loginType = loginType;
		_uid = uid;
		_token = token;
		_RCConnector.loginByToken(_uid, _token);
	}
	
	@Override
	public void loginRestoreByToken (long uid, String token, int loginType) {
		_threadChecker.checkIsOwnerThread("loginByToken");
		LogUtil.d(TAG, "loginRestoreByToken uid:" + uid + " loginType:" + loginType);
		stopRelogin();
		_loginMode = (_loginMode == 2) ? 2 : 1;
		_loginState = 3;
		_loginType = loginType;
		_uid = uid;
		_token = token;
		_RCConnector.loginByToken(_uid, _token);
	}
	
	private void initLbs() {
		// Assumes the stored list is not empty, because index 0 is read at once.
		_lbsList = Configure.ins().getLastLbsAddress();
		
		_lbsCurrent = 0;
		_RCConnector.setLbs(_lbsList[_lbsCurrent]);
	}
	
	private String makeAccount(final String accout) {
		String account = accout.trim();
		if (_loginType == 0) {
			if (!account.contains("@accounts.example")) {
				account += "@accounts.example";
			}
		} else if (_loginType == 2) {
			return PhoneMisc.addPhonePrefix(accout);
		}
		return account;
	}
	
	@Override
	public void logout () {
		_loginMode = -1;
		_threadChecker.checkIsOwnerThread("logout");
		LogUtil.d(TAG, "logout");
		stopRelogin();
		// Clearing _autoReconnect stops onClose from starting a reconnect when the connector
		// closes after this logout.
		_autoReconnect = false;
		_loginState = 6;
		logoutIm();
		_RCConnector.logut();
	}
	
	@Override
	public void cancelAccountChange() {
		// Returns to the logged-in state without touching the connection and disables reconnect,
		// so a later close is passed straight to the listener.
		_loginMode = -1;
		_loginState = 5;
		stopRelogin();
		_autoReconnect = false;
	}
	@Override
	public int getLoginType() {
		return _loginType;
	}
	
	@Override
	public int resetLoginState() {
		return _loginState = 1;
	}
	
	@Override
	public int getLoginMode() {
		return _loginMode;
	}
	
	@Override
	public boolean isGuestMode() {
		return getLoginMode() == 2;
	}
	
	@Override
	public boolean isFbMode() {
		return getLoginMode() == 1;
	}
	
	@Override
	public int getLoginState() {
		return _loginState;
	}
	
	@Override
	public TokenInfo getTokenInfo () {
		return AppData.getInstance().getClientData().getTokenInfo();
	}
	
	/**
	 * Receives the connector's callbacks. _tryCount is shared by onLogin and onClose and is reset
	 * only by a successful login.
	 */
	class LoginListenerHandler implements LoginListener {

		private int				_tryCount = 0;
		private static final int PER_TIME = 2000;
		private static final int MAX_RETRY_COUNT = 30;
		private boolean _keepTryRelogin = false;
		public void	keepTryRelogin(boolean isOnly) {
			_keepTryRelogin = isOnly;
		}
		@Override
		public void onLogin (int err) {
			LogUtil.d(TAG, "onLogin,%d", err);
			if(err == RES_OK) {
				_tryCount = 0;
				// The account change starts before loginSuccess records the new uid, because the
				// comparison relies on the old uid still being stored.
				if(ActivityManager.isMainRuning() && UserInfoManager.getInstance().getMyUid() != getTokenInfo().uid) {
					AccountChangeController.ins().start(getTokenInfo().uid);
				}
				LogUtil.d(TAG, "onLogin,a 1");
				UserInfoManager.getInstance().loginSuccess(getTokenInfo().uid);
				LogUtil.d(TAG, "onLogin,a 2");
				ChatMsgManager.ins().init();
				LogUtil.d(TAG, "onLogin,a 3");
				onLoginSuccess();
				LogUtil.d(TAG, "onLogin,a 4");
			} else if(err == RES_ETIMEOUT || err == RES_ECONNECT) {
				if(_keepTryRelogin || _tryCount < MAX_RETRY_COUNT) {
					onTryRestoreLogin(_tryCount);
					//重新登录
					int nextTime = _tryCount * PER_TIME;
					if(_keepTryRelogin) {
						nextTime = PER_TIME;
					}
					resetLbs();
					relogin(nextTime);
					++_tryCount;
				} else {
					onLoginFailed(err);
				}
			} else {
				onLoginFailed(err);
			}
		}
		@Override
		public void	onTryRestoreLogin(int tryCount) {
			LoginApiImpl.this.onTryRestoreLogin(tryCount);
		}
		@Override
		public void	onRestoreLogined() {
			LoginApiImpl.this.onRestoreLogined();
		}
		@Override
		public void onClose(int err) {
			LogUtil.d(TAG, "onClose,err:%d,state:%d,tryCount:%d", err, _loginState, _tryCount);

			// Reconnects only after a successful login has enabled _autoReconnect, and only while
			// logged in or restoring. Setting state 3 makes the next success take the restore
			// path. Each close uses up one of the 30 tries, retried every 2000 ms.
			if(_autoReconnect && (_loginState == 5 || _loginState == 3)) {
				_loginState = 3;
				++_tryCount;
				if(_tryCount <= MAX_RETRY_COUNT) {
					//重新登录
					relogin(PER_TIME);
				} else if (null != _loginListener){
					_loginListener.onClose(err);
				}
			} else if(null != _loginListener) {
				_loginListener.onClose(err);
			}
		}

		@Override
		public void onKickOff() {
			LogUtil.d(TAG, "onKickOff");
			// Logout is posted to the handler instead of being called here, so the listener's
			// onKickOff runs before the logout.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					logout();
				}
			});
			if(null != _loginListener) {
				_loginListener.onKickOff();
			}
		}

		@Override
		public void onSessKey(String key) {
			LogUtil.d(TAG, "onSessKey");
			AppData.getInstance().setSessKey(key);
		}

		@Override
		public void onNotification(long type, String data) {
			// The notification listener handles the event first, and the event is forwarded only
			// if it returns false; this requires setNotificationListener to have been called.
			if(!_notificationListener.onNotification(type, data) && null != _loginListener) {
				_loginListener.onNotification(type, data);
			}
		}
		
		@Override
		public void onGetToken(long type, String kind, String token) {
			// Writes into the shared TokenInfo that getTokenInfo returns, and onLoginSuccess saves
			// it.
			TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
			tokenInfo.type = type;
			tokenInfo.kind = kind;
			tokenInfo.token = token;
			
			if(null != _loginListener) {
				_loginListener.onGetToken(type, kind, token);
			}
		}

		@Override
		public void onGetUid(long uid) {
			TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
			// The uid stored here is the one onLogin compares against and loginIm checks for being
			// positive.
			tokenInfo.uid = uid;
			if(null != _loginListener) {
				_loginListener.onGetUid(uid);
			}
			
			Configure.ins().init(uid);
		}
		
		@Override 
		public void onSyncSessList(int all, int index, String jsonStr) {
			if(null != _loginListener) {
				_loginListener.onSyncSessList(all,index,jsonStr);
			}
		}
		
		@Override 
		public void onAddFavorRes(int err) {
			if(null != _loginListener) {
				_loginListener.onAddFavorRes(err);
			}
		}
		
		@Override 
		public void onRemoveFavorRes(int err) {
			if(null != _loginListener) {
				_loginListener.onRemoveFavorRes(err);
			}
		}
		
		@Override 
		public void onGetUserSessInfo(int all, int index, String jsonStr) {
			LogUtil.d(TAG, "onGetUserSessInfo,all:%d,index:%d,jsonString:%s",all,index,jsonStr);
			if(null != _loginListener) {
				_loginListener.onGetUserSessInfo(all,index,jsonStr);
			}
		}
		
		@Override
		public void onAccountUnavailable(int err) {
			if(null != _loginListener) {
				_loginListener.onAccountUnavailable(err);
			}
		}
	}
	
	@Deprecated
	private void autoGenAccount(final String imei) {
		LogUtil.d(TAG, "autoGenAccount,imei:%s,begin", imei);
		String params = "";
		params = HttpUtil.addParam(params, "cmd", "PGetAutoRegister");
		params = HttpUtil.addParam(params, "imei", imei);
		String url = URL_API.BASE;
		url += HttpUtil.base64Encode(params);
		HttpJsonTask task = new HttpJsonTask(4002, url);
		task.setHandler(new HttpJsonTask.HttpResponseHandler() {
			@Override
			public void onHttpTaskResponse(int code, int responseCode,JSONObject response) {
				boolean bResult = false;
				if (null != response && response.has("result") && response.optInt("result") == 0) {
					bResult = true;
				}
				long uid = 0;
				String token = "";
				if(bResult) {
					JSONObject data = response.optJSONObject("data");
					if(null != data && data.has("uid") && data.has("token")) {
						uid = data.optInt("uid");
						token = data.optString("token");
					} else {
						bResult = false;
					}
				}
				if(!bResult) {
					TipHelper.showShort("生成遊客帳號失敗");
				} 
				EventBus.getDefault().post(new EventData(2034, bResult ? 1 : 0));
				
				if(bResult) {
					LoginController.getInstance().loginByToken((int)uid, token, 3);
				}
			}
		}, this);
		TaskManager.getInstance().addTask(task);
	}
	
	private void onLoginSuccess() {
		LogUtil.d(TAG, "onLoginSuccess,a 1");
		// The previous state is captured before it is overwritten with 5, so a restore can be told
		// apart from a fresh login.
		int state = _loginState;
		_loginState = 5;
		// Enables onClose reconnects from this point until logout or cancelAccountChange.
		_autoReconnect = true;
		Configure.ins().saveLastTokenInfo(getTokenInfo());
		Configure.ins().saveLastLoginType(_loginType);
		LogUtil.d(TAG, "onLoginSuccess,a 2");
		if(state == 3) {
			LogUtil.d(TAG, "onLoginSuccess onRestoreLogined");
			onRestoreLogined();
		} else {
			LogUtil.d(TAG, "onLoginSuccess,state:%d|%d,%s", state, _loginState, (_loginListener == null) ? "no listener" : "notify listener");
			if (null != _loginListener) {
				_loginListener.onLogin(RES_OK);
			}
		}
		LogUtil.d(TAG, "onLoginSuccess,a 3");
		// IM login and session sync run on both paths; on a restore, onRestoreLogined has already
		// attempted an IM relogin.
		loginIm();
		_RCConnector.syncSessList();
	}
	
	private void onLoginFailed(int err) {
		LogUtil.d(TAG, "onLoginFailed,%d", err);
		
		int state = _loginState;
		_loginState = 4;
		// A failed restore reports 403, 404, 510 and 511 as account unavailable and any other code
		// as a close. A fresh login reports the code through onLogin.
		if(state == 3) {
			if (null != _loginListener) {
				if(err == LoginApiImpl.RES_EBLACKACC || err == LoginApiImpl.RES_EBLACKMAC || err == LoginApiImpl.RES_EPERM || err == LoginApiImpl.RES_ENONEXIST) {
					_loginListener.onAccountUnavailable(err);
				} else {
					_loginListener.onClose(err);
				}
			}
		} else {
			if (null != _loginListener) {
				_loginListener.onLogin(err);
			}
		}
		
	}
	
	private void onTryRestoreLogin(int tryCount) {
		if (null != _loginListener) {
			_loginListener.onTryRestoreLogin(tryCount);
		}
	}
	
	private void onRestoreLogined() {
		if (null != _loginListener) {
			_loginListener.onRestoreLogined();
		}
		reloginIm();
	}
	
	@Override
	public void loginIm() {
		TokenInfo token = AppData.getInstance().getClientData().getTokenInfo();
		// Skipped until a positive uid has been received through onGetUid.
		if(token.uid > 0) {
			ImApi improtocol = WidgetApp.getInstance().getApiCore().getImApi();
			improtocol.login(token.uid, _imListener);
		}
	}
	public void reloginIm() {
		TokenInfo token = AppData.getInstance().getClientData().getTokenInfo();
		if(token.uid > 0) {
			ImApi improtocol = WidgetApp.getInstance().getApiCore().getImApi();
			// Relogs in to IM only if this uid has logged in to IM before.
			if(improtocol.hadLoginedBefore(token.uid)) {
				improtocol.relogin(token.uid, _imListener);
			}
		}
	}
	
	public void logoutIm() {
		ImApi imProtocol = WidgetApp.getInstance().getApiCore().getImApi();
		if(imProtocol != null) {
			imProtocol.logout();
		}
	}
	
	Runnable _reloginRunable = new Runnable() {
		
		@Override
		public void run() {
			// Does nothing if a login succeeded during the delay. With mode -1, after logout or
			// cancel, neither branch matches, so nothing is replayed.
			if(_loginState == 5)
				return;
			if(_loginMode == 0) {
				_RCConnector.login(_account, _password);
			} else if(_loginMode == 1 || _loginMode == 2) {
				_RCConnector.loginByToken(_uid, _token);
			}
		}
	};
	
	private void resetLbs() {
		// With 3 addresses and _lbsCurrent at 2, the index wraps to 0.
		String[] lbslist = _lbsList;
		++_lbsCurrent;
		_lbsCurrent %= lbslist.length;
		_RCConnector.setLbs(lbslist[_lbsCurrent]);
	}
	
	private void relogin (int delayTime) {
		LogUtil.d(TAG, "relogin");
		_handler.postDelayed(_reloginRunable, delayTime);
	}
	
	private void stopRelogin () {
		// Removes every pending relogin posted by relogin.
		_handler.removeCallbacks(_reloginRunable);
	}
	
	/**
	 * Used by the login and logout methods to check that they run on the owner thread.
	 */
	private ThreadID _threadChecker = new ThreadID(TAG);
	/**
	 * Bound to the looper of the thread that constructs this object; relogin runnables and the
	 * kick-off logout run there.
	 */
	private Handler _handler = new Handler();
}
