/*
 * Checks a server for a newer APK and starts its download through RCShowService. checkVersion runs
 * one request at a time on a background thread, stores the reply in _packageInfo and posts
 * B_NEW_VERSION_FOUND on EventBus when the server versionCode beats getCurApkVersionCode.
 * tryDownlaodNewVersion then uses that stored info to build the save path and launch the service.
 */
package rc.letshow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import de.greenrobot.event.EventBus;

import java.io.File;

import org.json.JSONObject;

import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.services.RCShowService;
import rc.letshow.common.http.HttpJsonClient;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.manager.ActivityManager;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;

/**
 * APK升级更新逻辑器
 */
public class UpdateDownloader {
	public static final String TAG = "UpdateDownloader";
	private static UpdateDownloader g_inst = null;
	private boolean _working = false;
	private UpdateInfo _packageInfo;
	private String _apkPath;
	
	private UpdateDownloader(){
		
	}
	
	/**
	 * Lazy singleton, created on first call without locking.
	 */
	public static UpdateDownloader inst(){
		if(g_inst == null){
			g_inst = new UpdateDownloader();
		}
		return g_inst;
	}
	
	/**
	 * Returns false only when a fetched versionCode exceeds the local one; it returns true before
	 * any check or when the local build is current.
	 */
	public boolean isNewVersion(){
		if(_packageInfo != null){
			int curVersionCode = getCurApkVersionCode();
			if(_packageInfo.versionCode > curVersionCode){
				return false;
			}
		}
		
		return true;
	}
	
	public void checkVersion(){
		// _working drops repeat calls while a request is in flight and is cleared after it,
		// whether parsing succeeded or threw.
		if(_working){
			return;
		}
		_working = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					int curVersionCode = getCurApkVersionCode();
					String json = "";
					// Parameters are joined by HttpUtil.addParam, base64-encoded and appended to
					// URL_API.BASE; the random r value makes every request URL differ.
					json = HttpUtil.addParam(json,"cmd","PGetAppVersionNew");
					json = HttpUtil.addParam(json,"ver",curVersionCode+"");
					json = HttpUtil.addParam(json,"r",Math.random()+"");
					json = HttpUtil.base64Encode(json);
					String url = URL_API.BASE + json;
					LogUtil.d(TAG, "check version,%s(%d),%s", getCurApkVersion(),curVersionCode,url);
					JSONObject obj = new HttpJsonClient().rqJsonData(url);
					if(obj != null){
						JSONObject data = obj.getJSONObject("data");
						_packageInfo = new UpdateInfo();
						_packageInfo.version = data.getString("version");
						_packageInfo.versionCode = data.getInt("versionCode");
						_packageInfo.minVersion = data.getInt("minVersion");
						_packageInfo.title = data.getString("title");
						_packageInfo.desc = data.getString("desc");
						// updateDes is optional, while any other missing field throws and lands in
						// the catch.
						_packageInfo.updateDes = data.optString("updateDes");
						_packageInfo.apkUrl = data.getString("url");
						_packageInfo.curVersionCode = curVersionCode;
						LogUtil.d(TAG, "check version ret:%s",data);
						
						if(_packageInfo.versionCode > curVersionCode){//有新版本了
							EventBus.getDefault().post(new ClientEvent(ClientEvent.B_NEW_VERSION_FOUND, _packageInfo));
						}
					}
				}catch(Exception ex){
					ExceptionLogUtil.logException(ex);
				}
				
				_working = false;
			}
		}).start();
	}
	
	public void tryDownlaodNewVersion(){
		if(_packageInfo != null){
			if(!isNewVersion()){
				downloadApk(_packageInfo.apkUrl,_packageInfo.version,_packageInfo.title,_packageInfo.desc);
			}
		}
	}
	
	public void downloadApk(String apkUrl,String apkVersion,String apkTitle,String apkDesc){
		Uri uri			= Uri.parse(apkUrl);
		File file 		= new File(AppCacheDir.getDownloadsDir());
		// Creates the downloads directory when missing and ensures a trailing separator, so
		// version 3.6.0 saves there as rcshow-v3.6.0.apk.
		if (!file.isDirectory() || !file.exists()) {
			file.mkdirs();
		}
		
		String path 	= file.getPath();
		if(path.charAt(path.length()-1) != File.separatorChar){
			path += File.separatorChar;
		}

		_apkPath = path+"rcshow-v"+apkVersion+".apk";
		LogUtil.d(TAG, "startDownload,%s,save to:%s,uri:%s",apkUrl,_apkPath,uri.toString());
		
		Activity activity = ActivityManager.getInstance().currentActivity();
		// No download starts when there is no current Activity to launch the service from.
		if(activity != null){
			Intent intent = new Intent(activity, RCShowService.class);
			intent.putExtra("DOWNLOAD_FLAG", true);
			intent.putExtra("DOWNLOAD_TITLE", apkTitle);
			intent.putExtra("DOWNLOAD_DESC", apkDesc);
			intent.putExtra("DOWNLOAD_URL", apkUrl);
			intent.putExtra("DOWNLOAD_SAVE_PATH", _apkPath);
			activity.startService(intent);
		}
	}
	
	public String getOnlineApkVersion(){
		if(_packageInfo != null){
			return _packageInfo.version;
		}
		// Returned until a check has stored server info.
		return "unknow";
	}
	
	/**
	 * 当前单次打包的apk版本号
	 */
	public int getCurApkVersionCode() {
		return 350145;
	}
	
	public String getCurApkVersion(){
		return "3.5.145_f746b208";
	}
	
	public class UpdateInfo{
		public String version;
		public int versionCode;
		public int curVersionCode;
		public int minVersion;
		public String title;
		public String desc;
		public String updateDes;
		public String apkUrl;
	}
}
