/*
 * Keeps a home-screen launcher shortcut that matches the current app name. Shortcuts are added and
 * removed through launcher broadcasts that open Splash. Each add stores the name in private
 * preferences named after the package. A later updateShortcut can then remove the shortcut under
 * the old name and, one second later, add one under the current name.
 */
package rc.letshow.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.text.TextUtils;

import rc.letshow.AppApplication;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.Splash;
import rc.share.R;

public class AppShortUtils {

    private static final String TAG = "AppShortUtils";
    /**
     * Preference key holding the app name used for the last added shortcut.
     */
    private static final String CURRENT_APP_NAME = "CURRENT_APP_NAME";
    
    /**
     * 更新桌面快捷方式：先移除旧的，延迟后再添加新的
     */
    public static void updateShortcut() {
        removeOldShortcut();
        
        // The add is delayed 1000 ms on the UI thread, after the uninstall broadcast is sent. The
        // removal and the new shortcut therefore go out as separate broadcasts.
        AppApplication.getContext().runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
            	addShortcut();
            }
        }, 1000);
    }
    
    /**
     * 以当前应用名添加桌面快捷方式
     */
    public static void addShortcut (){
        // The shortcut name comes from rc.share.R, while the icon comes from rc.letshow.ui.R.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        String appName = AppApplication.getContext().getString(R.string.app_name);
        LogUtil.d(TAG,"addShortcut，" +" appName:"+ appName);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);

        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        // The shortcut opens Splash as a main launcher intent.
        shortcutIntent.setClassName(AppApplication.getContext(),Splash.class.getName());
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);

       // 快捷图标是以透过ShortcutIconResource来引用
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
                AppApplication.getContext(), // 包含资源应用的Context
                rc.letshow.ui.R.drawable.ic_launcher // 快捷图标的资源
            );
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        AppApplication.getContext().sendBroadcast(shortcut); 
        // The name is saved only after the broadcast is sent, so the next removal targets this
        // name.
        setCurrentAppName (appName);
    }
    
    
    /**
     * 移除以之前记录的应用名创建的快捷方式
     */
    public static void removeOldShortcut(){
        
        String oldAppName = getCurrentAppName();
        LogUtil.d(TAG, "removeOldShortcut，" +" oldAppName:"+ oldAppName);
        // On the first run no name is stored, so nothing is removed.
        if (!TextUtils.isEmpty(oldAppName)) {
            Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT"); 
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, oldAppName); 
            
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN); 
            shortcutIntent.setClassName(AppApplication.getContext(),Splash.class.getName()); 
            // The uninstall intent names the same Splash component as the installed shortcut.
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 

            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT ,shortcutIntent);
            
            Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
                AppApplication.getContext(), // 包含资源应用的Context
                rc.letshow.ui.R.drawable.ic_launcher // 快捷图标的资源
                );
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            
            AppApplication.getContext().sendBroadcast(shortcut); 
        }
    }
    
    /**
     * 记录当前的应用名称
     */
    private static void setCurrentAppName(String currentName){
        AppApplication cxt = AppApplication.getContext();
        // Mode 0 is a private preferences file named after the package. commit writes it
        // synchronously.
        SharedPreferences settings = cxt.getSharedPreferences(cxt.getPackageName(),0);
        settings.edit().putString(CURRENT_APP_NAME, currentName).commit();
    }
    
    /**
     * 取得当前应用名称
     */
    private static String getCurrentAppName(){
        AppApplication cxt = AppApplication.getContext();
        SharedPreferences settings = cxt.getSharedPreferences(cxt.getPackageName(),0);
        // Returns null when no shortcut has been added yet.
        return settings.getString(CURRENT_APP_NAME, null);
    }
}
