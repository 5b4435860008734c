/*
 * Base for the screen view models: it keeps the owning activity and one loading dialog, which
 * subclasses show before a backend request and hide when its callback arrives. showLoading posts
 * its work to the UI thread, so it can be called from any thread.
 */
package rc.letshow.ui.viewmodles;

import android.app.Activity;
import android.databinding.BaseObservable;
import android.support.v4.app.FragmentActivity;

import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.dialog.LoadingDialog;
import rc.letshow.util.L;

public class BasePageHandler extends BaseObservable {

    protected Activity activity;
    /**
     * Holds only the latest dialog: showing twice replaces the reference, so a later hide
     * dismisses only the newest one.
     */
    private LoadingDialog loadingDialog;

    public BasePageHandler(Activity a) {
        activity = a;
    }

    /**
     * 显示/隐藏 载入动画
     *
     * @param flag true,显示；false，隐藏。
     */
    protected void showLoading(final boolean flag) {
        try {
            if (null == activity || activity.isFinishing())
                return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (flag) {
                        loadingDialog = new LoadingDialog();
                        Activity actualTopActivity = ActivityManager.getInstance().getActualTopActivity();
                        loadingDialog.show(((FragmentActivity) actualTopActivity).getSupportFragmentManager(), "LoadingDialog");
                    } else if (loadingDialog != null) {
                        loadingDialog.dismissAllowingStateLoss();
                    }
                }
            });
        } catch (Exception ex) {
            L.e(ex);
            ex.printStackTrace();
        }
    }

    public void onBackPress() {
        activity.onBackPressed();
    }
}
