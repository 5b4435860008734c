/*
 * Handles payment and coin balance as one shared instance, created the first time it is requested.
 * It opens the pay screen, and after a store launch it handles failed purchases once. queryMyCoins
 * sends the balance query with this object as the response handler. For task 4035 with HTTP 200,
 * the balance is updated through _showPlugin. A top-up action is recorded only if the coin count
 * went up.
 */
package rc.letshow.controller;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.PaySwitchActivity;

public class RcPayController extends BaseController implements HttpJsonTask.HttpResponseHandler {
	public static final int REQUEST_RECHARGE = 7777;

	private static RcPayController INSTANCE = null;

	/**
	 * The instance is created on the first call and reused on every later call.
	 */
	public static RcPayController getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new RcPayController();
		}
		return INSTANCE;
	}

	private RcPayController() {
	}

	/** 若曾跳转到Google Play，则查询并处理失败的订单 **/
	public void checkUnHandlePay() {
		if (Configure.ins().isLaunchGooglePlayStore()) {
			// The flag is cleared before the failed purchases are handled, so they are handled
			// once per store launch.
			Configure.ins().setLaunchGooglePlayStore(false);
			GooglePayController.handleFailedPays();
		}
	}

	public void openPayActivity(Activity act) {
		Intent intent = new Intent(act, PaySwitchActivity.class);
		act.startActivity(intent);
	}

	/**
	 * Always returns false, meaning the result is not handled here.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryMyCoins() {
		TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
		Map<String, Object> params = new HashMap<String, Object>();
		// The uid is always sent. The token, kind and type are added only when token info exists.
		// time is fixed at 0.
		params.put("uid", UserInfoManager.getInstance().getMyInfo().getUid());
		if (tokenInfo != null) {
			params.put("token", tokenInfo.token);
			params.put("kind", tokenInfo.kind);
			params.put("type", tokenInfo.type);
		}
		params.put("time", 0);
		// Passing this as the handler sends the reply to onHttpTaskResponse.
		_clientApi.PQueryShowCard(params, this);
	}

	@Override
	public void onHttpTaskResponse(int taskId, int result, JSONObject jsonObj) {
		if (4035 == taskId) {
			if (200 == result && null != jsonObj) {
				// The balance is read before the update so an increase can be detected. For
				// example, 100 before and 150 after records a top-up, while 100 and 100 records
				// nothing.
				int before = UserInfoManager.getInstance().getMyInfo().getCoin();
				if (null != _showPlugin) {
					_showPlugin.updateCoinBalance(jsonObj);
					// This check runs only when _showPlugin exists, because without it the balance
					// is not updated.
					if(UserInfoManager.getInstance().getMyInfo().getCoin()>before){
						UserActionTracker.sendAction("储值","储值成功");
						NewUserTracker.sendAction("储值", "储值成功");
					}
				}
			}
		}
	}

}
