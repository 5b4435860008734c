/*
 * Base activity for live rooms. It restores the host's SingerSummary from saved state into AppData
 * before creation, and saves it again when state is saved, under the same key. On creation it
 * keeps the screen on, shows debug host info when that is enabled, and resets the login
 * controller's summary flag. It plugs in BaseLiveRoomController as the room controller and
 * switches the window to fullscreen in landscape.
 */
package rc.letshow.ui.liveroom.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import rc.letshow.AppData;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.DebugManager;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.BaseRoomController;
import rc.letshow.util.TipHelper;

public abstract class BaseLiveRoomActivity extends BaseRoomActivity
{
    /**
     * The tag value is "BaseRoomActivity", so log lines from this class appear under that name.
     */
    private static final String TAG = "BaseRoomActivity";

    @Override
    protected Bundle beforeActivityCreate(Bundle savedInstanceState) {
        // The key is the SingerSummary simple class name, which matches what
        // onActivitySaveInstanceState writes.
        if (savedInstanceState != null && savedInstanceState.containsKey(SingerSummary.class.getSimpleName())) {
            SingerSummary mCurrentSingerSummary = savedInstanceState.getParcelable(SingerSummary.class.getSimpleName());
            if (mCurrentSingerSummary != null) {
                AppData.getInstance().getChannelData().setCurrentSingerSummary(mCurrentSingerSummary);
                LogUtil.d(TAG, "onCreate savedInstanceState SingerSummary:%s", mCurrentSingerSummary.nick);
            }
        }
        // Returns null whether or not anything was restored.
        return null;
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // Keeps the display awake for as long as this room window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LogUtil.d(TAG, "onCreate start " + getRequestedOrientation());

        SingerSummary mCurrentSingerSummary = AppData.getInstance().getChannelData().getCurrentSingerSummary();
        boolean showSingerInfo = DebugManager.getInstance().isShowSingerDebugInfo();
        if (showSingerInfo) {
            TipHelper.showSingerInfo("CurrentSinger", mCurrentSingerSummary, Gravity.BOTTOM);
        }
        // Runs on every creation, after the host summary has been read.
        LoginController.getInstance().setHasSummary(false);
        LogUtil.d(TAG, "onCreate end");
    }

    /**
     * Implemented by each concrete room to supply its video layout resource.
     */
    public abstract int getVideoLayoutId();

    @Override
    protected BaseRoomController onNewBaseRoomController() {
        return new BaseLiveRoomController();
    }

    @Override
    protected void onActivitySaveInstanceState(Bundle outState) {
        //ChannelData里直播间内所能获取到的主播信息
        SingerSummary mCurrentSingerSummary = AppData.getInstance().getChannelData().getCurrentSingerSummary();
        // A null summary is written as null, and beforeActivityCreate then skips the restore.
        outState.putParcelable(SingerSummary.class.getSimpleName(), mCurrentSingerSummary);
        super.onActivitySaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape adds FLAG_FULLSCREEN and any other orientation removes it. The flag is set
        // before super is called, so the base class's configuration handling runs with the window
        // already updated.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attr);
        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
        }
        super.onConfigurationChanged(newConfig);
    }

}
