/*
 * Android service that owns the app's client objects and keeps the login alive. onCreate builds
 * one RCConnector shared by the login and room implementations. It wraps login, room and IM in
 * ApiCoreWrap, which onBind returns as the binder, and creates the NotificationListener singleton
 * on top of it. Binding turns automatic relogin on, and unbinding leaves the show room and turns
 * it off. Each start command may restore an account login from saved settings. When the intent
 * carries DOWNLOAD_FLAG, it also starts a file download with a progress notification through the
 * inner FileDownloadHandler.
 */
package rc.letshow.api.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

import rc.letshow.Configure;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.ThreadID;
import rc.letshow.task.HttpFileDownloadTask;
import rc.letshow.ui.R;

public class RCShowService extends Service {

    public final static String TAG = "RCShowService";	
    
    /**
     * Created on the first download request and reused afterwards, so its task field shows whether
     * a download is running.
     */
    private FileDownloadHandler mFileDownloadHandler;
	
    private LoginApiImpl	_loginApiImpl;
    private RCConnector _RCConnector;
    private ImApiImpl  _imApiImpl;
    private ApiCoreWrap _ApiCoreWrap;
    /**
     * Used to check that onBind, onUnbind and onStartCommand run on the thread it tracks.
     */
    private ThreadID _threadChecker;

    /**
     * Extra keys that a caller puts on the start intent to request a download.
     */
    public final static String DOWNLOAD_FLAG 		= "DOWNLOAD_FLAG";
    public final static String DOWNLOAD_TITLE 		= "DOWNLOAD_TITLE";
    public final static String DOWNLOAD_DESC 		= "DOWNLOAD_DESC";
    public final static String DOWNLOAD_URL 		= "DOWNLOAD_URL";
    public final static String DOWNLOAD_SAVE_PATH 	= "DOWNLOAD_SAVE_PATH";
    
    @Override
    public void onCreate() {
    	LogUtil.c(TAG, "onCreate");
    	_threadChecker = new ThreadID(TAG);    
    	
    	// One connector feeds both the login and room implementations, so they share the native
    	// client.
    	_RCConnector = new RCConnector();
        
        _loginApiImpl = new LoginApiImpl();
   		_loginApiImpl.setRCConnector(_RCConnector);
    	
    	RoomApiImpl roomApiImpl = new RoomApiImpl();
    	roomApiImpl.setRCConnector(_RCConnector);

    	_imApiImpl = new ImApiImpl();
    	
        _ApiCoreWrap = new ApiCoreWrap(_loginApiImpl, roomApiImpl, _imApiImpl);
        
        // Replaces any earlier NotificationListener with one bound to this service and the new
        // ApiCoreWrap.
        NotificationListener listener = NotificationListener.createInstance(this,_ApiCoreWrap);
        _loginApiImpl.setNotificationListener(listener);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears a download notification left from an earlier run. That notification is posted as
		// ongoing and not clearable, so the user could not dismiss it.
		notificationManager.cancel(FileDownloadHandler.TAG, 0);
    }
    
    @Override
    public void onDestroy() {
    	LogUtil.c(TAG, "onDestroy");
    }

	@Override
	public IBinder onBind(Intent intent) {
    	_threadChecker.checkIsOwnerThread("onBind");
    	LogUtil.c(TAG, "onBind");
    	
    	// Relogin retries stay on only while a client is bound.
    	_loginApiImpl.keepTryRelogin(true);
    	
		return _ApiCoreWrap;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	
    	LogUtil.c(TAG, "onUnbind");
        _threadChecker.checkIsOwnerThread("onUnbind");
        
        // Leaves any show room before relogin is switched off.
        _ApiCoreWrap.getRoomApi().leaveShowRoom();

        _loginApiImpl.keepTryRelogin(false);    

    	return super.onUnbind(intent);
    }
    
    @Override
   	public int onStartCommand(Intent intent, int flags, int startId) {
    	_threadChecker.checkIsOwnerThread("onStartCommand");
    	
       	int nLongState = _loginApiImpl.getLoginState();
       	
       	LogUtil.d(TAG, "onStartCommand,flags:%d,startId:%d,longState:%d", flags, startId, nLongState);
       
	   	// A login is restored only when the state is 4 and a network is up. The saved login type
	   	// must be 0 or 2, and both the saved account and password must be non-empty; otherwise
	   	// nothing is attempted. The value read into type is what loginRestoreByAccount receives.
	   	int loginType = 0;
		// login state 4: logged out
		if ((nLongState == 4))
		{
			if (isNetworkConnected(getBaseContext()))
			{
				int type = Configure.ins().getLastLoginType();
				// login states 3 and 5: logging in, logged in
				if ((nLongState != 3) && (nLongState != 5))
				{
					loginType = Configure.ins().getLastLoginType();
					// only account based login types 0 and 2 are restored
					if ((loginType == 0) || (loginType == 2))
					{
						String account = Configure.ins().getLastAccount();
						String password = Configure.ins().getLastPassword();
						
						if ((!TextUtils.isEmpty(account)) && (!TextUtils.isEmpty(password)))
						{
							_loginApiImpl.loginRestoreByAccount(account, password, type);
						}
					}
				}
			}  
		}
	       
	    // The intent can be null, which this check allows for. A download starts only with a
	    // network available and no download already running, so a second request made meanwhile is
	    // ignored.
	    if ((intent != null) && (intent.getBooleanExtra(DOWNLOAD_FLAG, false)))
	    {
	    	if (isNetworkConnected(getBaseContext()))
	    	{
		    	if (mFileDownloadHandler == null)
		    	{
		    		mFileDownloadHandler = new FileDownloadHandler();
		    	}
		    	
		    	if (!mFileDownloadHandler.isDownloading())
		    	{
			    	String title 		= intent.getStringExtra(DOWNLOAD_TITLE);
			    	String desc 		= intent.getStringExtra(DOWNLOAD_DESC);
			    	String url   		= intent.getStringExtra(DOWNLOAD_URL);
			    	String savePath 	= intent.getStringExtra(DOWNLOAD_SAVE_PATH);
			    	
			    	mFileDownloadHandler.startDownload(title, desc, url, savePath);
		    	}
	    	}
	    }
		
		// Returns the default Service start mode.
		return super.onStartCommand(intent, flags, startId);
   	}
    
    /**
     * Checks whether WIFI or the mobile network is connected.
     */
    protected boolean isNetworkConnected(Context context) {
	    // Checks Wi-Fi first, then mobile; any exception thrown while querying gives false.
	    try {
	        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(
	                Context.CONNECTIVITY_SERVICE);
	        NetworkInfo.State wifiState = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
	        if (null != wifiState && NetworkInfo.State.CONNECTED == wifiState) {
	            LogUtil.d(TAG,"您的网络已连接，正在使用WIFI网络");
	            return true;
	        }
	        
	        NetworkInfo.State mobileState = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
	        if (null != mobileState && NetworkInfo.State.CONNECTED == mobileState) {
		        LogUtil.d(TAG,"您的网络已连接，正在使用GPRS网络");
		        return true;
	        }
	        
	        LogUtil.d(TAG,"您的网络连接已中断");
	        return false;
	    } catch (Exception e) {
	        return false;
	    }
	}
        
    /**
     * 描述：下载更新文件
     * 
     */
    class FileDownloadHandler implements HttpFileDownloadTask.HttpDownloadHandler {
    	
    	public final static String TAG = "FileDownloadHandler";
    	private NotificationManager mNotificationManager;
    	private Notification mNotification;
    	private HttpFileDownloadTask mHttpFileDownloadTask;
    	
        /**
         * The last percentage pushed to the notification, so an update is posted only when the
         * whole percent changes.
         */
        private int lastPercent = 0;
    	
        /**
         * The task gets this handler and the notification is posted before the thread starts, so
         * progress callbacks find mNotification ready.
         */
        public void startDownload(String title, String desc, String url, String savePath) {
        	LogUtil.c(TAG, "startDownload:" + url);
        	mHttpFileDownloadTask = new HttpFileDownloadTask(url, savePath, true, 0);
        	mHttpFileDownloadTask.setHandler(this);
        	
        	initNotificationBar(title, desc);

        	Thread thread = new Thread(mHttpFileDownloadTask);
        	thread.start();
        }
        
        private void initNotificationBar(String noticficationTitle, String noticficationText) {
        	// 得到NotificationManager
        	mNotificationManager = ((NotificationManager) RCShowService.this.getSystemService(Context.NOTIFICATION_SERVICE));
 
        	// 设置 notification
        	mNotification = new Notification();
        	mNotification.icon = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.rc_icon_small : R.drawable.rc_icon_small_white;
        	mNotification.tickerText = noticficationText;
        
        	// 设置 RemoteViews

        	mNotification.contentView = new RemoteViews(getPackageName(), R.layout.file_download_view);
        	// 设置进度条的显示
        	mNotification.contentView.setTextViewText(R.id.file_download_title, noticficationTitle);
        	mNotification.contentView.setTextViewText(R.id.file_download_desc, noticficationText);
        	// The bar starts at 1 of 100.
        	mNotification.contentView.setProgressBar(R.id.file_download_progress, 100, 1, false);
 
        	//设置不可清除
        	mNotification.flags |= Notification.FLAG_ONGOING_EVENT; 
        	// Ongoing and no-clear keep the notice from being swiped away during the download. It
        	// is posted under TAG with ID 0, the same key used for updates and cancel.
        	mNotification.flags |= Notification.FLAG_NO_CLEAR; 
 
        	// 显示notification
        	mNotificationManager.notify(FileDownloadHandler.TAG, 0, mNotification);
        }
        
        public boolean isDownloading() {
        	// False before the first download and after each finish, because onFileDownloadFinish
        	// clears the task.
        	return mHttpFileDownloadTask != null && mHttpFileDownloadTask.isRunning();
        }
        
    	@Override
    	public void onFileDownloadFinish(int errorid, int statuscode, String url, String localFile) {
    		LogUtil.c(TAG, "onFileDownloadFinish:" + url);
    		
    		// Status 200 hands the file to the package installer as an APK view intent.
    		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
    		if (statuscode == 200) {
    			Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(localFile)), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                RCShowService.this.startActivity(intent);
                
                mNotificationManager.cancel(FileDownloadHandler.TAG, 0);
    		} else {
    			//下载失败
            	mNotification.contentView.setTextViewText(R.id.file_download_desc, getText(R.string.update_download_error));
            	mNotification.contentView.setViewVisibility(R.id.file_download_progress, View.INVISIBLE);
            	// Replacing the flags with FLAG_AUTO_CANCEL drops ongoing and no-clear, so the
            	// failure notice can be dismissed.
            	mNotification.flags = Notification.FLAG_AUTO_CANCEL;
    			mNotificationManager.notify(FileDownloadHandler.TAG, 0, mNotification);
    		}
    		
    		// Clearing the task makes isDownloading report false, so the next request can start.
    		mHttpFileDownloadTask = null;
    	}
    	
    	@Override
    	public void onFileDownLoading(int errorid, long fileLength, long downLoaded) {
    		//计算进度
    		if (mNotification != null) {
    			// A zero or unknown length skips updates, which avoids dividing by zero. For
    			// example, 512 of 2048 bytes gives 51200 / 2048 = 25. Multiplying by 100 as a long
    			// before dividing keeps the fraction from truncating to 0.
    			if(fileLength > 0) {
    				int percent = (int) (downLoaded * 100l / fileLength);
    				if(lastPercent != percent) {
    					lastPercent = percent;
    					mNotification.contentView.setProgressBar(R.id.file_download_progress, 100, lastPercent, false);
    					mNotificationManager.notify(FileDownloadHandler.TAG, 0, mNotification);
    				}
    			}
    		}
    	}
    }
}
