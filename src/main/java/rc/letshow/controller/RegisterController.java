/*
 * Drives phone registration and phone binding. Each public request method builds a parameter
 * string with HttpUtil.addParam, base64-encodes it and queues an HttpJsonTask with
 * setHandler(this), so the reply comes back through onHttpTaskResponse, which picks a private
 * result handler by task id. The isRegistering and isBinding flags are set when a request starts
 * and cleared by the result handler or by cancelRegister and cancelBind, so a reply that arrives
 * after a cancel is dropped. Verify-code requests also arm a 5-second timeout on the handler. gc
 * must run when the owner goes away: it stops the timeout, deletes all four task ids and clears
 * the callback.
 */
package rc.letshow.controller;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.LifeCycle;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.Utils;
import rc.letshow.http.URL_API;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

/**
 * 注册逻辑处理类
 */
public class RegisterController extends BaseController implements HttpJsonTask.HttpResponseHandler {

	/** 日志TAG */
	public static final String TAG = "RegisterController";

	// 绑定类型
	public static final int TYPE_BIND = 1;        // 绑定手机
	public static final int TYPE_CHANGE_BIND = 2; // 更改绑定

	// 任务ID
	public static final int TASK_ID_GET_VERIFY_CODE = 4015;     // 获取验证码
	/**
	 * These ids are also the keys passed to TaskManager's findTask and delTask, so gc and the
	 * timeout can find or drop a request by its kind; the bind and change-bind ids both end in
	 * onBind.
	 */
	public static final int TASK_ID_REGISTER = 4104;            // 注册
	public static final int TASK_ID_BIND = 4017;                // 绑定手机号
	public static final int TASK_ID_CHANGE_BIND = 4109;         // 更改绑定

	/** 请求返回 */
	public interface RegisterCallback {
		/**
		 * Gets -1 when no reply arrived (timeout or null result), 1 when the server gave no usable
		 * result field, and the server's result code otherwise.
		 */
		public void onGetCaptcha(int result);
		/**
		 * Called right after onGetCaptcha with the reply's validate field, or an empty string when
		 * there was no reply.
		 */
		public void setCaptcha(String captcha);
		/**
		 * Gets -1 for a null reply, otherwise the server result, where 0 is success.
		 */
		public void onRegisterFinished(int result);
		public void onBindFinished(int result);
	}

	/**
	 * Set to null by gc; only onGetVerifyCode checks it before use.
	 */
	private RegisterCallback mCallback;
	/**
	 * True from register until onRegister or cancelRegister; onRegister ignores replies while it
	 * is false.
	 */
	private boolean isRegistering = false;
	private boolean isBinding = false;

	/**
	 * Used only to post and cancel checkGetVerifyCodeTimeout. The no-argument Handler binds to the
	 * looper of the thread that creates the controller, so that thread must have a looper.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	public void onHttpTaskResponse(int taskId, int code, JSONObject result) {
		LogUtil.d(TAG, "HttpResponse name: %d, result: %s", taskId, result);
		switch (taskId) {
		case TASK_ID_GET_VERIFY_CODE:
			onGetVerifyCode(result);
			break;
		case TASK_ID_BIND:
			onBind(result);
			break;
		case TASK_ID_CHANGE_BIND:
			onBind(result);
			break;
		case TASK_ID_REGISTER:
			onRegister(result);
			break;
		}
	}

	public RegisterController(RegisterCallback callback) {
		LifeCycle.Track("RegisterController", this);
		mCallback = callback;
	}

	/** 是否在注册，防二次提交 */
	public boolean isRegistering() {
		return isRegistering;
	}

	/** 取消注册网络请求 */
	public void cancelRegister() {
		// Only clears the flag and hides the loading view; the queued task keeps running, and its
		// reply is dropped by the flag check in onRegister.
		isRegistering = false;
		showLoading(false);
	}

	/** 是否在绑定手机号，防二次提交 */
	public boolean isBinding() {
		return isBinding;
	}

	/** 取消绑定手机网络请求 */
	public void cancelBind() {
		// Like cancelRegister: the pending bind task stays queued, and onBind drops its reply
		// because isBinding is false.
		isBinding = false;
		showLoading(false);
	}

	/** 发送获取验证码请求 */
	public void getCode(String phoneNum, String areaCode) {
		String params = "";
		params = HttpUtil.addParam(params, "cmd", "PGetPhoneVerifyCode");
		params = HttpUtil.addParam(params, "phoneNum", phoneNum);
		params = HttpUtil.addParam(params, "areaCode", areaCode);
		// The same random r is sent in plain form and inside auth; with phone 555 and r 0.25, auth
		// is the md5 of "555_0.25".
		double r = Math.random();
		params = HttpUtil.addParam(params, "r", "" + r);
		params = HttpUtil.addParam(params, "auth", makeAuth(phoneNum, r));
		// The whole query string is base64-encoded and sent as the POST body.
		params = HttpUtil.base64Encode(params);
		HttpJsonTask task = new HttpJsonTask(TASK_ID_GET_VERIFY_CODE, URL_API.BASE, "POST", params);
		task.setHandler(this);
		TaskManager.getInstance().addTask(task);
		// If the task is still pending after 5000 ms, the runnable deletes it and reports -1
		// through onGetVerifyCode(null).
		handler.postDelayed(checkGetVerifyCodeTimeout, 5000);
	}

	/** 获得绑定验证码 */
	public void getBindVerifyCode(String phoneNum, String areaCode, int apiType) {
		String params = "";
		params = HttpUtil.addParam(params, "cmd", "PGetPhoneBindVerifyCode");
		params = HttpUtil.addParam(params, "phoneNum", phoneNum);
		params = HttpUtil.addParam(params, "areaCode", areaCode);
		// Unlike getCode, this request carries api_type and the token tail from ClientApi, but it
		// reuses TASK_ID_GET_VERIFY_CODE, so the same result handler and timeout apply.
		params = HttpUtil.addParam(params, "api_type", apiType + "");
		params = ClientApi.addUrlTokenTail(params);
		double r = Math.random();
		params = HttpUtil.addParam(params, "r", "" + r);
		params = HttpUtil.addParam(params, "auth", makeAuth(phoneNum, r));
		params = HttpUtil.base64Encode(params);
		HttpJsonTask task = new HttpJsonTask(TASK_ID_GET_VERIFY_CODE, URL_API.BASE, "POST", params);
		task.setHandler(this);
		TaskManager.getInstance().addTask(task);
		handler.postDelayed(checkGetVerifyCodeTimeout, 5000);
	}

	/** 注册 */
	public void register(String phoneNum, String account, String password, String verify, String areaCode) {
		// Set before queuing so that isRegistering() is already true while the request is pending.
		isRegistering = true;
		showLoading(true);
		String params = "";
		params = HttpUtil.addParam(params, "cmd", "PNewRegister");
		params = HttpUtil.addParam(params, "phoneNum", phoneNum);
		params = HttpUtil.addParam(params, "account", account);
		// The password and the verify code both go through Utils.authCrypto, with the verify code
		// as the third argument. No auth field is added here, unlike the code requests.
		params = HttpUtil.addParam(params, "password", Utils.authCrypto(password, true, verify, 0));
		params = HttpUtil.addParam(params, "verifyCode", Utils.authCrypto(verify, true, verify, 0));
		params = HttpUtil.addParam(params, "areaCode", areaCode);
		params = HttpUtil.addParam(params, "r", "" + Math.random());
		params = HttpUtil.base64Encode(params);
		HttpJsonTask task = new HttpJsonTask(TASK_ID_REGISTER, URL_API.BASE, "POST", params);
		task.setHandler(this);
		TaskManager.getInstance().addTask(task);
	}

	/** 绑定手机号 */
	public void bind(String phoneNum, String code, String areaCode) {
		isBinding = true;
		showLoading(true);
		String params = "";
		params = HttpUtil.addParam(params, "cmd", "PPlatformBind");
		// The token tail goes right after cmd; the platform value "mn" is sent as it stands.
		params = ClientApi.addUrlTokenTail(params);
		params = HttpUtil.addParam(params, "platform", "mn");
		params = HttpUtil.addParam(params, "phoneNum", phoneNum);
		params = HttpUtil.addParam(params, "verifyCode", code);
		params = HttpUtil.addParam(params, "areaCode", areaCode);
		params = HttpUtil.addParam(params, "r", "" + Math.random());
		params = HttpUtil.base64Encode(params);
		HttpJsonTask task = new HttpJsonTask(TASK_ID_BIND, URL_API.BASE, "POST", params);
		task.setHandler(this);
		TaskManager.getInstance().addTask(task);
	}

	/** 登录下绑定手机 */
	public void changeBind(String phoneNum, String password, String verify, String areaCode) {
		// Shares isBinding, the loading view and onBind with bind. No r parameter is added here.
		isBinding = true;
		showLoading(true);
		String params = "";
		params = HttpUtil.addParam(params, "cmd", "PUpdatePhoneBind");
		params = ClientApi.addUrlTokenTail(params);
		params = HttpUtil.addParam(params, "phoneNum", phoneNum);
		params = HttpUtil.addParam(params, "password", Utils.authCrypto(password, true, verify, 0));
		params = HttpUtil.addParam(params, "verifyCode", Utils.authCrypto(verify, true, verify, 0));
		params = HttpUtil.addParam(params, "areaCode", areaCode);
		params = HttpUtil.base64Encode(params);
		HttpJsonTask task = new HttpJsonTask(TASK_ID_CHANGE_BIND, URL_API.BASE, "POST", params);
		task.setHandler(this);
		TaskManager.getInstance().addTask(task);
	}

	/** 资源清理 */
	public void gc() {
		LifeCycle.UnTrack(this);
		// The timeout is removed first so it cannot run after the tasks are gone and call into a
		// cleared callback.
		handler.removeCallbacks(checkGetVerifyCodeTimeout);
		TaskManager.getInstance().delTask(TASK_ID_GET_VERIFY_CODE);
		TaskManager.getInstance().delTask(TASK_ID_REGISTER);
		TaskManager.getInstance().delTask(TASK_ID_BIND);
		TaskManager.getInstance().delTask(TASK_ID_CHANGE_BIND);
		mCallback = null;
	}

	/** 网络请求，超时检测 */
	private Runnable checkGetVerifyCodeTimeout = new Runnable() {

		@Override
		public void run() {
			// Does nothing when TaskManager no longer holds the task.
			if (TaskManager.getInstance().findTask(TASK_ID_GET_VERIFY_CODE) != null) {
				TaskManager.getInstance().delTask(TASK_ID_GET_VERIFY_CODE);
				onGetVerifyCode(null);
			}
		}
	};

	/** 验证码结果返回 */
	private void onGetVerifyCode(JSONObject jsonObj) {
		// Cancelled on every path, so a real reply stops a later second report from the timeout.
		handler.removeCallbacks(checkGetVerifyCodeTimeout);
		if (mCallback == null) {
			return;
		}

		// A null reply keeps -1 (timeout tip). A reply with no numeric result field gives 1
		// (server error tip).
		int result = -1;
		String code = "";
		if (jsonObj != null) {
			result = jsonObj.optInt("result", 1);
			code = jsonObj.optString("validate");
		}
		// The callback hears about the reply before any tip is shown. Result 0 shows no tip at
		// all.
		mCallback.onGetCaptcha(result);
		mCallback.setCaptcha(code);

		if (result < 0) {
			TipHelper.showShort(R.string.tip_request_timeout);
		} else if (result == 1) {
			TipHelper.showShort(R.string.tip_server_error_retry);
		} else if (result > 1) {

			// 1034 has its own tip. Any other code above 1 is looked up through getVerifyCodeTip
			// and gets "(code:N)" appended, so 1040 shows its message followed by "(code:1040)".
			// This needs a current activity.
			if (result == 1034) {
				TipHelper.showShort(R.string.tip_phone_binded);
			} else {
				TipHelper.showShort(ActivityManager.getInstance().currentActivity().getString(TipHelper.getVerifyCodeTip(result)) + "(code:"+result+")");
			}
		}

	}

	/** 注册结果返回 */
	private void onRegister(JSONObject jsonObj) {
		// Drops replies that arrive after cancelRegister, or a second reply.
		if (!isRegistering) {
			return;
		}
		isRegistering = false;
		showLoading(false);

		if (jsonObj == null) {
			TipHelper.showShort(R.string.network_bad_tip);
			mCallback.onRegisterFinished(-1);
			return;
		}

		// A missing result field counts as -1 and goes through getRegisterTip like any other
		// failure.
		int result = jsonObj.optInt("result", -1);
		if (result == 0) {
			TipHelper.showLong(R.string.register_success_goto_login);
			try {
				// On success, uid and token from the data object go into UserInfoManager and the
				// shared TokenInfo. If data is missing, getJSONObject throws before anything is
				// set, yet the callback below still gets 0.
				long uid = jsonObj.getJSONObject("data").optLong("uid");
				String token = jsonObj.getJSONObject("data").optString("token");
				UserInfoManager.getInstance().setMyUid(uid);
				TokenInfo ti = AppData.getInstance().getClientData().getTokenInfo();
				ti.uid = uid;
				ti.token = token;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			TipHelper.showShort(TipHelper.getRegisterTip(result));
		}
		mCallback.onRegisterFinished(result);
	}

	/** 绑定结果返回 */
	private void onBind(JSONObject jsonObj) {
		// Serves both bind and changeBind; drops replies after cancelBind or a second reply.
		if (!isBinding) {
			return;
		}
		isBinding = false;
		showLoading(false);

		if (jsonObj == null) {
			TipHelper.showShort(R.string.network_bad_tip);
			mCallback.onBindFinished(-1);
			return;
		}

		// A missing result field becomes -1 and gets the getBindPhoneTip message.
		int result = jsonObj.optInt("result", -1);
		if (result == 0) {
			TipHelper.showShort(R.string.bind_mobile_success);
		} else {
			TipHelper.showShort(TipHelper.getBindPhoneTip(result));
		}
		mCallback.onBindFinished(result);
	}

	/** 获得请求验证 */
	public static String makeAuth(String phoneNum, double r) {
		// The server can only check auth against the r that was sent with it, so both must come
		// from the same random value.
		return Utils.md5hash(phoneNum + "_" + r);
	}

	/** 显示等待 */
	public void showLoading(boolean show) {
		ActivityManager am = ActivityManager.getInstance();
		// Looks up login_loading in whatever activity is current. If that activity has no such
		// view, nothing changes; INVISIBLE keeps its layout space.
		View loading = am.currentActivity().findViewById(R.id.login_loading);
		if (loading != null) {
			loading.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

}
