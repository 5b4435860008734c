/*
 * Collects log text in a shared static buffer and uploads reports to the server. Each upload
 * builds a parameter string with HttpUtil.addParam, base64-encodes it and queues a POST
 * HttpJsonTask on TaskManager, and the reply goes to the given handler. sendToServer takes the
 * task id, type and content from its caller. uploadLogToServer sends the buffer as type "log"
 * under id 4012 and then starts an empty buffer. sendFeedbackToServer sends its type argument as
 * the content under id 4013 with type "feedback".
 */
package rc.letshow.util;

import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rc.letshow.AppData;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.model.PersonInfo;

public class ExceptionLogUtil {
	public static final String TAG = "ExceptionLogUtil";
	
	/**
	 * Values sent as logType. This class itself uses only RUNTIME and FEEDBACK. CRASH and REPORT
	 * are for callers of sendToServer.
	 */
	public static final String RUNTIME = "log";
	public static final String CRASH = "crash";
	public static final String REPORT = "report";
	public static final String FEEDBACK= "feedback";
	
	/**
	 * Grows with each log call until uploadLogToServer replaces it. It is not synchronized.
	 */
	private static StringBuilder mContent = new StringBuilder("");
	
	public static void log(String msg){
		try {
			mContent.append(msg);
		}catch(Throwable e) {
			mContent = null;
			mContent = new StringBuilder("");
			LogUtil.e(TAG, "logException,%s", "Exception Msg Too Large, reset mContent!");
			e.printStackTrace();
		}
	}
	public static void logException(Throwable e) {
		// Entries are appended with no separator, so each trace follows the previous text
		// directly.
		log(Log.getStackTraceString(e));
	}

	public static String getLog() {
		return mContent.toString();
	}
	
	public static void sendToServer(int taskId, String logType, String logContent, 
			HttpJsonTask.HttpResponseHandler handler){
		long curTime = System.currentTimeMillis();
		// The time is formatted in the device's default time zone and locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String curTimeStr = format.format(new Date(curTime));
		String param = "";
		// addParam returns the grown string, so each result must be reassigned.
		param = HttpUtil.addParam(param, "cmd", "PUploadException");
		// This method sends literal version values, whereas the other two read them from AppData.
		param = HttpUtil.addParam(param, "versionName", "3.5.145_f746b208");
		param = HttpUtil.addParam(param, "versionCode", String.valueOf(350145));
		param = HttpUtil.addParam(param, "os", Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT);
		param = HttpUtil.addParam(param, "vendor", Build.MANUFACTURER);
		param = HttpUtil.addParam(param, "model", Build.MODEL);
		param = HttpUtil.addParam(param, "cpu", Build.CPU_ABI);
		param = HttpUtil.addParam(param, "logTime", curTimeStr);
		param = HttpUtil.addParam(param, "logContent", logContent);
		param = HttpUtil.addParam(param, "logType", logType);
		// uid and account are added only when a user id above zero is known.
		if(UserInfoManager.getInstance().getMyUid() > 0) {
			PersonInfo myInfo = UserInfoManager.getInstance().getMyInfo();
			param = HttpUtil.addParam(param, "uid", String.valueOf(myInfo.getUid()));
			param = HttpUtil.addParam(param, "account", myInfo.getAccount());
		}
		// The random value makes each request body differ even for identical reports.
		param = HttpUtil.addParam(param, "r", String.valueOf(Math.random()));
		// The whole parameter string is base64-encoded and becomes the POST body.
		param = HttpUtil.base64Encode(param);
		HttpJsonTask uploadTask = new HttpJsonTask(taskId, "https://api.example/mobile_api.php", 
				"POST", param);
		uploadTask.setHandler(handler);
		// Queued and not awaited. The result arrives through the handler.
		TaskManager.getInstance().addTask(uploadTask);
		
	}

	public static void uploadLogToServer(HttpJsonTask.HttpResponseHandler responseHandler){
		LogUtil.d(TAG, "uploadLogToServer:%s" + mContent);
		long curTime = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String curTimeStr = format.format(new Date(curTime));
		
		String param = "";
		param = HttpUtil.addParam(param, "cmd", "PUploadException");
		param = HttpUtil.addParam(param, "versionName", AppData.getInstance().getVersionInfo().getVersionName());
		param = HttpUtil.addParam(param, "versionCode", "" + AppData.getInstance().getVersionInfo().getVersionCode());
		param = HttpUtil.addParam(param, "os", Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT);
		param = HttpUtil.addParam(param, "vendor", Build.MANUFACTURER);
		param = HttpUtil.addParam(param, "model", Build.MODEL);
		param = HttpUtil.addParam(param, "cpu", Build.CPU_ABI);
		param = HttpUtil.addParam(param, "logTime", curTimeStr);
		// Copies the buffer's text into the request at this point.
		param = HttpUtil.addParam(param, "logContent", mContent.toString());
		param = HttpUtil.addParam(param, "logType", RUNTIME);
		param = HttpUtil.addParam(param, "r", Math.random() + "");
		param = HttpUtil.base64Encode(param);
		HttpJsonTask uploadTask = new HttpJsonTask(4012, "https://api.example/mobile_api.php", 
				"POST", param);
		uploadTask.setHandler(responseHandler);
		TaskManager.getInstance().addTask(uploadTask);
		
		
		// Replacing the buffer does not affect the queued request, which already holds a copy. If
		// that upload fails, the text is not restored.
		mContent = null;
		mContent = new StringBuilder("");
	}
	public static void sendFeedbackToServer(String type, HttpJsonTask.HttpResponseHandler responseHandler){
		long curTime = System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String curTimeStr = format.format(new Date(curTime));
		String param = "";
		param = HttpUtil.addParam(param, "cmd", "PUploadException");
		param = HttpUtil.addParam(param, "versionName", AppData.getInstance().getVersionInfo().getVersionName());
		param = HttpUtil.addParam(param, "versionCode", "" + AppData.getInstance().getVersionInfo().getVersionCode());
		param = HttpUtil.addParam(param, "os", Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT);
		param = HttpUtil.addParam(param, "vendor", Build.MANUFACTURER);
		param = HttpUtil.addParam(param, "model", Build.MODEL);
		param = HttpUtil.addParam(param, "cpu", Build.CPU_ABI);
		param = HttpUtil.addParam(param, "logTime", curTimeStr);
		param = HttpUtil.addParam(param, "logContent", type);
		param = HttpUtil.addParam(param, "logType", FEEDBACK);
		// Unlike sendToServer, this path always reads uid and account from getMyInfo, with no
		// check on the user id.
		param = HttpUtil.addParam(param, "uid", UserInfoManager.getInstance().getMyInfo().getUid() + "");
		param = HttpUtil.addParam(param, "account", UserInfoManager.getInstance().getMyInfo().getAccount());
		param = HttpUtil.addParam(param, "r", Math.random() + "");
		param = HttpUtil.base64Encode(param);
		HttpJsonTask uploadTask = new HttpJsonTask(4013, "https://api.example/mobile_api.php", 
				"POST", param);
		uploadTask.setHandler(responseHandler);
		TaskManager.getInstance().addTask(uploadTask);
	}
	
	

}
