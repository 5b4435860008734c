/*
 * Listens on the default EventBus for client events and drives the app-update flow: event 1028
 * carries an UpdateInfo and shows an update dialog on the top activity, and event 1046 runs
 * checkUpdate. The constructor registers with the bus, so onDestroy must be called to unregister.
 * updateInfo holds the latest offer, and a non-null updateDialog marks a dialog as showing, so a
 * repeated offer only refreshes updateInfo. The positive button opens the Play Store or downloads
 * the APK from the stored offer, and the negative button records the refusal.
 */
package rc.letshow.util;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import de.greenrobot.event.EventBus;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.UpdateDownloader;
import rc.letshow.UpdateDownloader.UpdateInfo;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.FirebaseAnalyticsManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.dialog.AlertUpdateDialog;

public class AppVersionUi {
	private final String TAG = "AppVersionUi";
	
	protected AlertUpdateDialog updateDialog;
	private UpdateInfo updateInfo;
	
	public AppVersionUi(){
		EventBus.getDefault().register(this);
	}
	
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * EventBus delivers on the main thread because of the method name. Event types other than 1028
	 * and 1046 are ignored.
	 */
	public void onEventMainThread(ClientEvent event) {
		LogUtil.d(TAG, "onEventMainThread,%d",event.type);
		switch(event.type) {
		case 1028: // new version available
			showNewVersionNotify((UpdateInfo)event.data);
			break;
		case 1046: // version check requested
			checkUpdate();
			break;
		}
	}
	
	public void checkUpdate() { 
		// The server version check runs only when LoginController reports no summary. The
		// analytics step below runs either way.
		if (!LoginController.getInstance().hasSummary())
			UpdateDownloader.inst().checkVersion();
		
		// Compares the running version code with the one last stored in Configure. For example, a
		// stored "350144" and a code of 350145 differ, so "350145" is stored and one event is
		// sent. Later calls find them equal and send nothing.
		String newVersion = String.valueOf(
				AppData.getInstance().getVersionInfo().getVersionCode());
		String oldVersion = Configure.ins().getAppVersionName();
		if(!Util.equals(newVersion, oldVersion)) {
			Configure.ins().setAppVersionName(newVersion);
			Bundle bundle = new Bundle();
			bundle.putString("version", newVersion);
			FirebaseAnalyticsManager.getInstance().gaSendEvent(
					"\u5b8c\u6210\u66f4\u65b0", bundle);		
		}
	}
	
	public void showNewVersionNotify(UpdateInfo update) {
		// Stored before the early return, so a download started from an already open dialog uses
		// the newest offer.
		updateInfo = update;
		
		if (updateDialog != null) {
			return;
		}
		
		updateDialog = new AlertUpdateDialog();
		updateDialog.setVersion(update.minVersion, update.curVersionCode,
				update.version, update.updateDes);

		updateDialog.setPositiveClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the field lets a later 1028 event open a fresh dialog.
				updateDialog.dismissAllowingStateLoss();
				updateDialog = null;
				
				if (AppUtils.isGooglePlayVersion()) {
					AppUtils.launchGooglePlayStore();
				} else {
					// Reads the field, not the captured parameter, so it gets whichever offer
					// arrived last.
					if (updateInfo != null)
						UpdateDownloader.inst().downloadApk(updateInfo.apkUrl, updateInfo.version, updateInfo.title, updateInfo.desc);
				}
			}
		});
		updateDialog.setNegativeClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismissAllowingStateLoss();
				updateDialog = null;
				UserActionTracker.sendAction("放棄更新", "MainFrame");
			}
		});
		
		Activity activity = ActivityManager.getInstance()
				.getActualTopActivity();
		// If the top activity is missing or is not a FragmentActivity, nothing is shown and
		// updateDialog is cleared, so a later event can show it.
		if (activity != null && activity instanceof FragmentActivity) {
			FragmentManager fm = ((FragmentActivity) activity)
					.getSupportFragmentManager();
			updateDialog.show(fm, "update");
		} else {
			updateDialog = null;
		}
	}
}
