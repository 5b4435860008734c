/*
 * The debug screen, opened by tapping the
 * settings title five times: the build, the logged-in user, the servers and the device, the
 * switches for the live room's net speed report and the local server, and the way to the log
 * screen (LogActivity) on the title bar's right.
 */
package rc.letshow.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.UpdateDownloader;
import rc.letshow.http.URLConst;
import rc.letshow.manager.DebugManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.util.AppUtils;

public class DebugActivity extends CustomActionBarActivity {

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        // The fragment holder layout gives both the action bar views the base class looks up and
        // the container that the views below are added to.
        setContentView(R.layout.act_fragment_holder);
    }

    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        getCustomActionBarTitleView().setText("Debug");
        // The bar's right view is made visible and turned into the way to the log screen.
        TextView logs = $(R.id.actionbar_right, v -> AppUtils.startActivity(this, LogActivity.class));
        logs.setText("Log");
        logs.setVisibility(TextView.VISIBLE);
        TextView info = new TextView(this);
        info.setPadding(24, 24, 24, 24);
        // Selectable, so the build, server and device lines can be copied from the screen.
        info.setTextIsSelectable(true);
        info.setText("version: " + UpdateDownloader.inst().getCurApkVersion() + " (" + UpdateDownloader.inst().getCurApkVersionCode() + ")"
                + "\nuid: " + UserInfoManager.getInstance().getMyUid()
                + "\nsession key: " + (AppData.getInstance().getSessKey() == null ? "none" : "set")
                + "\nlanguage: " + AppData.getInstance().getLang() + ", area: " + AppData.getInstance().getArea()
                + "\napi: " + URLConst.API
                + "\ndevice: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(info);
        CheckBox speed = new CheckBox(this);
        speed.setText("Live room net speed");
        // Each box starts from the stored setting and writes back on every toggle, with no
        // separate save step.
        speed.setChecked(DebugManager.getInstance().isShowLiveNetSpeedInfo());
        speed.setOnCheckedChangeListener((b, on) -> DebugManager.getInstance().setShowLiveNetSpeedInfo(on));
        box.addView(speed);
        CheckBox local = new CheckBox(this);
        // The value is stored at once; the label tells that it counts from the next start.
        local.setText("Local server (from the next start)");
        local.setChecked(Configure.ins().isUseLocalServer());
        local.setOnCheckedChangeListener((b, on) -> Configure.ins().setUseLocalServer(on));
        box.addView(local);
        ((ViewGroup) $(R.id.fragment_holder)).addView(box);
    }
}
