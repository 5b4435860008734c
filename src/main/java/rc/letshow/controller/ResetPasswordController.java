/*
 * Handles password reset by phone in two steps. getPasswordVerifyCode queues the code request and
 * resetPassword queues the reset; each sends a base64-encoded HttpJsonTask, and onHttpTaskResponse
 * routes the reply by task id. Each result handler shows a tip and then forwards the numeric
 * result to ResetPasswordCallback. There are no in-flight flags and no timeout. After gc deletes
 * both tasks and clears the callback, any reply that still arrives shows a tip but reaches no
 * callback.
 */
package rc.letshow.controller;

import org.json.JSONObject;

import rc.letshow.LifeCycle;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.Utils;
import rc.letshow.http.URL_API;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.R;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

public class ResetPasswordController extends BaseController implements HttpJsonTask.HttpResponseHandler {

	/** 日志TAG */
	public static final String TAG = "ResetPasswordController";

	// 任务ID
	public static final int TASK_ID_GET_VERIFY_CODE = 4051;     // 获取验证码
	public static final int TASK_ID_RESET_PASSWORD = 4052;      // 重置密码

	/** 请求返回 */
	public interface ResetPasswordCallback {
		/**
		 * result is -1 with no reply, 1 when the result field was not numeric, 0 when the code was
		 * sent, and the server code otherwise. code is the validate field or an empty string.
		 */
		public void onGetVerifyCode(int result, String code);
		public void onResetPassword(int result);
	}

	private ResetPasswordCallback mCallback;

	@Override
	public void onHttpTaskResponse(int taskId, int code, JSONObject result) {
		if (TASK_ID_GET_VERIFY_CODE == taskId) {
			onGetVerifyCode(result);
		} else if (TASK_ID_RESET_PASSWORD == taskId) {
			onResetPassword(result);
		}
	}

	public ResetPasswordController(ResetPasswordCallback callback) {
		LifeCycle.Track("ResetPasswordController", this);
		mCallback = callback;
	}

	/** 获得验证码 */
	public void getPasswordVerifyCode(String phoneNum, String areaCode) {
		String params = "";
		params = HttpUtil.addParam(params, "cmd", "PGetPasswordVerifyCode");
		params = HttpUtil.addParam(params, "phoneNum", phoneNum);
		params = HttpUtil.addParam(params, "areaCode", areaCode);
		double r = Math.random();
		params = HttpUtil.addParam(params, "r", "" + r);
		// Same auth scheme as RegisterController.makeAuth: the md5 of the phone number, "_" and
		// the same r sent above.
		params = HttpUtil.addParam(params, "auth", makeAuth(phoneNum, r));
		params = HttpUtil.base64Encode(params);
		HttpJsonTask task = new HttpJsonTask(TASK_ID_GET_VERIFY_CODE, URL_API.BASE, "POST", params);
		task.setHandler(this);
		TaskManager.getInstance().addTask(task);
	}

	/** 重置密码 */
	public void resetPassword(String phoneNum, String password, String verify, String areaCode) {
		String params = "";
		params = HttpUtil.addParam(params, "cmd", "PGetPassword");
		params = HttpUtil.addParam(params, "phoneNum", phoneNum);
		// Both values go through Utils.authCrypto with the verify code as the third argument, as
		// in RegisterController.register.
		params = HttpUtil.addParam(params, "password", Utils.authCrypto(password, true, verify, 0));
		params = HttpUtil.addParam(params, "verifyCode", Utils.authCrypto(verify, true, verify, 0));
		params = HttpUtil.addParam(params, "areaCode", areaCode);
		params = HttpUtil.addParam(params, "r", "" + Math.random());
		params = HttpUtil.base64Encode(params);
		HttpJsonTask task = new HttpJsonTask(TASK_ID_RESET_PASSWORD, URL_API.BASE, "POST", params);
		task.setHandler(this);
		TaskManager.getInstance().addTask(task);
	}

	/** 资源清理 */
	public void gc() {
		LifeCycle.UnTrack(this);
		TaskManager.getInstance().delTask(TASK_ID_GET_VERIFY_CODE);
		TaskManager.getInstance().delTask(TASK_ID_RESET_PASSWORD);
		mCallback = null;
	}

	/** 验证码结果返回 */
	private void onGetVerifyCode(JSONObject jsonObj) {
		int result = -1;
		String code = "";
		if (jsonObj != null) {
			result = jsonObj.optInt("result", 1);
			code = jsonObj.optString("validate");
		}
		if (result < 0) {
			TipHelper.showShort(R.string.tip_request_timeout);
		} else if (result == 0) {
			// Success shows its own tip here, unlike RegisterController.onGetVerifyCode.
			TipHelper.showShort(R.string.captcha_send_success);
		} else if (result == 1) {
			TipHelper.showShort(R.string.tip_server_error_retry);
		} else if (result > 1) {
			// Needs a current activity to resolve the string resource. The server code is
			// appended, for example "(code:2001)".
			TipHelper.showShort(ActivityManager.getInstance().currentActivity().getString(TipHelper.getPasswordVerifyCodeTip(result)) + "(code:"+result+")");
		}
		if (mCallback != null) {
			mCallback.onGetVerifyCode(result, code);
		}
	}

	/** 重置密码结果返回 */
	private void onResetPassword(JSONObject jsonObj) {
		int result = -1;
		// Because of the has check, a reply with no result field gives -1 and the timeout tip. The
		// default of 1 applies only when the field exists but is not numeric.
		if (jsonObj != null && jsonObj.has("result")) {
			result = jsonObj.optInt("result", 1);
		}

		// Result 0 shows no tip; only the callback hears about success.
		if (result < 0) {
			TipHelper.showShort(R.string.tip_request_timeout);
		} else if (result == 1) {
			TipHelper.showShort(R.string.tip_server_error_retry);
		} else if (result > 1) {
			TipHelper.showShort(TipHelper.getResetPasswordTip(result));
		}
		if (mCallback != null) {
			mCallback.onResetPassword(result);
		}
	}

	/** 获得请求验证 */
	public static String makeAuth(String phoneNum, double r) {
		return Utils.md5hash(phoneNum + "_" + r);
	}

}
