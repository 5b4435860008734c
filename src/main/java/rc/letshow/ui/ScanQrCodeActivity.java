/*
 * Runs a one-shot QR scan and routes each decoded string. In debug mode the text is only shown and
 * scanning restarts. A web URL with one of the RCSHOW_URLS prefixes is first checked for an "f"
 * action (login confirmation, entering a live room, adding a friend) and otherwise opened as an
 * internal page. Other URLs open as external pages, and anything else shows a tip and rescans.
 * Every path that stays on this screen must call decodeSingle again, because each call yields one
 * result. The login path sends an HTTP task with id 4105, whose response either finishes the
 * activity or resumes scanning.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.im.SearchFriendsActivity;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;
import rc.letshow.util.BeepManager;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.MutilClickCountTracker;
import rc.letshow.util.TipHelper;

/**
 * Serves as the scanner callback, the HTTP response handler and the click listener for its own
 * views.
 */
public class ScanQrCodeActivity extends BaseActivity implements BarcodeCallback,
		HttpJsonTask.HttpResponseHandler, View.OnClickListener {
	private static final String TAG = ScanQrCodeActivity.class.getSimpleName();
	/**
	 * Handling of a scan waits this many milliseconds after the beep and vibration start.
	 */
	private static final long DELAY_BEEP = 150L;

	private DecoratedBarcodeView barcodeScannerView;
	private Handler handler;
	private BeepManager beepManager;

	private View mLoadingView;

	/**
	 * Counts taps on the title; once it reports true, debug mode stays on for the rest of the
	 * activity's life, since nothing resets isDebug.
	 */
	private MutilClickCountTracker mutilClickCountTracker = new MutilClickCountTracker();
	private TextView debugTextView;
	private boolean isDebug = false;



	/**
	 * Base of the login request; doLogin appends the query it builds.
	 */
	private static final String LOGIN_URL = "http://s.livestage.example/index.php?";
	private AlertDialog mLoginConfirmDialog = null;
	/**
	 * Holds the login payload between showing the confirm dialog and pressing OK, and is cleared
	 * once used.
	 */
	private String mLoginData = null;

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_qr_code);
		setTitle(R.string.scan_qr_code);

		mLoadingView = $(R.id.frame_loading);

		debugTextView = (TextView) $(R.id.debug);

		$(R.id.actionbar_return).setOnClickListener(this);
		$(R.id.actionbar_title).setOnClickListener(this);

		ImageButton rightBtn = (ImageButton) $(R.id.actionbar_right);
		// The right button is null-checked; when present it opens the help page.
		if (null != rightBtn) {
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setOnClickListener(this);
		}

		handler = new Handler();
		beepManager = new BeepManager(this);
		beepManager.setBeepEnabled(true);
		beepManager.setVibrateEnabled(true);

		barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
		// Arms the scanner for exactly one result, so later scans each need another decodeSingle
		// call.
		barcodeScannerView.decodeSingle(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.actionbar_return:
				finish();
				break;
			case R.id.actionbar_right:
				AppUtils.openWeb("http://s.livestage.example/login/faq/index.php",
												 getString(R.string.qr_code_login_help), false);
				break;
			case R.id.actionbar_title: {
				// After the tracker reports true, scans are only displayed in debugTextView and
				// never acted on.
				if (mutilClickCountTracker.onClick()) {
					isDebug = true;
					debugTextView.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}

	@Override
	public void barcodeResult(final BarcodeResult result) {
		beepManager.playBeepSoundAndVibrate();
		// The result is final so the posted runnable can still read it after DELAY_BEEP.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				handleResult(result.getText());
			}
		}, DELAY_BEEP);
	}

	private static final String[] RCSHOW_URLS = {
			"http://s.livestage.example",
			"http://www.livestage.example",
			"https://www.livestage.example",
			"http://livestage.example",
			"https://livestage.example",
			"www.livestage.example"
	};

	/**
	 * Matches only when a listed prefix ends the string or is followed by '/', '?' or '#'. For
	 * example, a listed prefix plus "/a" returns true, but the same prefix plus "x" returns false
	 * because the next character is 'x'. This means hosts that merely begin with the same letters
	 * are rejected. The comparison is case-sensitive.
	 */
	private boolean isRcShowUrl(String url) {
		for (String str : RCSHOW_URLS) {
			if (url.startsWith(str)) {
				if (url.length() == str.length()) {
					return true;
				}
				char next = url.charAt(str.length());
				if (next == '/' || next == '?' || next == '#') {
					return true;
				}
			}
		}
		return false;
	}

	private void handleResult(String data) {
		//将扫描到的内容全部显示到页面上
		if (isDebug) {
			debugTextView.setText(data);
			barcodeScannerView.decodeSingle(this);
			return;
		}
		// find() accepts a string that contains a web URL anywhere, not only one that is wholly a
		// URL.
		if (!TextUtils.isEmpty(data) && Patterns.WEB_URL.matcher(data).find()) {
			if (isRcShowUrl(data)){
				// A true result means parseParam has taken over, for example by showing the login
				// dialog, so this method returns without finishing.
				if (!parseParam(HttpUtil.getParams(data))) {
					UserActionTracker.sendAction("扫二维码", "打开内部网页");
					AppUtils.openWeb(data, "", true);
				} else {
					return;//处理地址参数成功
				}
			} else {
				UserActionTracker.sendAction("扫二维码", "打开外部网页");
				AppUtils.openWeb(data, "", false);
			}


			// Reached only after a web page was opened.
			finish();
		} else {
			UserActionTracker.sendAction("扫二维码", "无法识别");
			TipHelper.showShort(R.string.tips_qr_code_unsupport);
			// Re-arms the one-shot scanner so the user can try again.
			barcodeScannerView.decodeSingle(this);
		}
	}

	private void showLoginConfirmDialog(final String data) {
		mLoginData = data;
		mLoginConfirmDialog = Alert.show(this, R.string.alert_title_text, R.string.qr_code_login_confirm_tips,
																		 R.string.qr_code_login_confirm_ok,
																		 R.string.qr_code_login_confirm_cancel,
																		 new View.OnClickListener() {
																			 @Override
																			 public void onClick(View v) {
																				 // Reads the field at click time rather than the
																				 // captured parameter, and clears it after use.
																				 if (!TextUtils.isEmpty(mLoginData)) {
																					 doLogin(mLoginData);
																					 mLoginData = null;
																				 }
																				 if (mLoginConfirmDialog != null) {
																					 mLoginConfirmDialog.dismissAllowingStateLoss();
																					 mLoginConfirmDialog = null;
																				 }
																			 }
																		 },
																		 new View.OnClickListener() {
																			 // Cancel resumes scanning and drops the dialog
																			 // reference; mLoginData keeps its value until the
																			 // next confirm overwrites it.
																			 @Override
																			 public void onClick(View v) {
																				 //继续扫二维码
																				 barcodeScannerView.decodeSingle(ScanQrCodeActivity.this);
																				 if (mLoginConfirmDialog != null) {
																					 mLoginConfirmDialog.dismissAllowingStateLoss();
																					 mLoginConfirmDialog = null;
																				 }
																			 }
																		 }, false);

	}

	private void doLogin(String data) {
		showLoadingView();
		String params = "";
		// Adds method=appCheck, then data, then the client token tail, starting from an empty
		// string that is appended to LOGIN_URL.
		params = ClientApi.addUrlTokenTail(HttpUtil.addParam(HttpUtil.addParam(params, "method", "appCheck"), "data", data));
		// The id 4105 must match the check in onHttpTaskResponse and the delTask call in
		// onActivityDestroy.
		HttpJsonTask request = new HttpJsonTask(4105, LOGIN_URL + params);
		request.setHandler(this);
		TaskManager.getInstance().addTask(request);
	}


	private void showLoadingView() {
		mLoadingView.setVisibility(View.VISIBLE);
	}

	private void hideLoadingView() {
		mLoadingView.setVisibility(View.GONE);
	}

	@Override
	public void onHttpTaskResponse(int id, int statusCode, JSONObject response) {
		// Only a code of 0 counts as success; a code that is not numeric becomes -1 and is treated
		// as failure.
		if (id == 4105) {
			if (statusCode == 200 && response != null && response.has("code")) {
				int code = response.optInt("code", -1);
				if (code == 0) {
					// On success the loading view stays visible, and after one second the tip
					// shows and the activity finishes.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							TipHelper.showLong(R.string.qr_code_login_success, Gravity.CENTER);
							finish();
						}
					}, 1000);
				} else {
					hideLoadingView();
					TipHelper.showLong(R.string.qr_code_login_confirm_error, Gravity.CENTER);
					barcodeScannerView.decodeSingle(this);
				}
			} else {
				// A status other than 200, a null body or a body without code all count as a
				// network failure.
				hideLoadingView();
				TipHelper.showLong(R.string.network_bad_tip, Gravity.CENTER);
				barcodeScannerView.decodeSingle(this);
			}
		}
	}

	/**
	 * Candidate points are ignored.
	 */
	@Override
	public void possibleResultPoints(List<ResultPoint> resultPoints) {
	}

	private boolean parseParam(Map<String, String> params) {
		try {
			// Any exception in these branches, such as Integer.parseInt failing on a non-numeric
			// uid, sid or cid, is caught and yields false. handleResult then opens the URL as an
			// internal page.
			String function = params.get("f");
			if (function != null) {
				//登录操作
				if ("login".equals(function)) {
					String data = params.get("data");
					LogUtil.e(TAG, "login:%s", TextUtils.isEmpty(data) ? "" : "***");
					if (TextUtils.isEmpty(data)) {
						return false;
					}
					UserActionTracker.sendAction("扫二维码", "登录其他端");
					showLoginConfirmDialog(data);
					return true;
				} else if ("liveRoom".equals(function)) {//进直播间
					String uid = params.get("uid");
					String sid = params.get("sid");
					String cid = params.get("cid");
					String deviceType = params.get("device_type");
					LogUtil.e(TAG, "liveRoom:uid=%s,sid=%s,cid=%s,device_type=%s", uid, sid, cid, deviceType);
					// device_type is only logged, while uid, sid and cid are required.
					if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(sid) || TextUtils.isEmpty(cid)) {
						return false;
					}

					// Only the three ids and the living flag come from the scan; nick, people and
					// live_duration get fixed values.
					SingerSummary singerSummary = new SingerSummary();
					singerSummary.isLiving = true;
					singerSummary.sid = Integer.parseInt(sid);
					singerSummary.cid = Integer.parseInt(cid);
					singerSummary.uid = Integer.parseInt(uid);
					singerSummary.nick = "";
					singerSummary.people = "0";
					singerSummary.live_duration = "0";
					SessionEntryManager.getInstance().enterShowRoom(singerSummary, null);
					UserActionTracker.sendAction("進直播間", "扫二维码");
					UserActionTracker.sendAction("扫二维码", "進直播間");
					NewUserTracker.sendAction("進直播間", "扫二维码");
					finish();
					return true;
				}  else if ("addFriend".equals(function)) {//打开添加好友页面
					// Unlike the login branch, an empty or missing data value is still passed on
					// as SEARCH_CONTENT.
					String data = params.get("data");
					LogUtil.e(TAG, "addFriend:%s", data);
					Bundle bundle = new Bundle();
					bundle.putString("SEARCH_CONTENT", data);
					AppUtils.startActivity(this, SearchFriendsActivity.class, bundle);
					UserActionTracker.sendAction("扫二维码", "添加好友");
					finish();
					return true;
				}


			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Also returned when f is missing or names an unknown action.
		return false;
	}

	@Override
	protected void onActivityPause() {
		super.onActivityPause();
		// The camera preview follows the activity lifecycle: paused here and resumed in
		// onActivityResume.
		barcodeScannerView.pause();
	}

	@Override
	protected void onActivityResume() {
		super.onActivityResume();
		barcodeScannerView.resume();
	}

	@Override
	protected void onActivityDestroy() {
		super.onActivityDestroy();
		beepManager.close();
		// Removes the pending login task by the same id used to create it.
		TaskManager.getInstance().delTask(4105);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The scanner view sees key events first, and only keys it does not handle reach the
		// default handling.
		return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}


}
