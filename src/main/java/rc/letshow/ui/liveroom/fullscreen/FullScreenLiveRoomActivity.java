/*
 * Full-screen room for video live streams. At creation it checks READ_PHONE_STATE. If the
 * permission is held it starts the app's phone state listener at once; otherwise it requests the
 * permission and starts the listener from the result callback if granted. It supplies the room
 * handlers, including video view, layout, swipe, rocket and egg countdown controllers, and the
 * bottom bar and video layouts. The room info layout depends on whether the current channel is a
 * program room.
 */
package rc.letshow.ui.liveroom.fullscreen;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.base.ActivityViewController;
import rc.letshow.ui.liveroom.base.BaseBottomBarController;
import rc.letshow.ui.liveroom.base.BaseLiveBottomFloatViewController;
import rc.letshow.ui.liveroom.base.BaseVideoViewController;
import rc.letshow.ui.liveroom.base.EggCountDownHandler;
import rc.letshow.ui.liveroom.base.GiftsCombinationController;
import rc.letshow.ui.liveroom.base.RocketController;
import rc.letshow.ui.liveroom.base.ScreenRecordController;
import rc.letshow.ui.liveroom.base.SpiritAnimationController;
import rc.letshow.ui.liveroom.base.ViewSwipeController;
import rc.letshow.ui.liveroom.lottery.RedPackRainController;
import rc.letshow.ui.room.IBaseRoomHandler;
import rc.letshow.util.PermissionUtils;

/**
 * 视频全屏
 *
 */

public class FullScreenLiveRoomActivity extends BaseFullScreenRoomActivity {

    private static final String TAG = FullScreenLiveRoomActivity.class.getSimpleName();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_PHONE_STATE = 0x100;


    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // Runs after the base creation so the room is already set up when the permission dialog
        // may appear.
        requestPhoneState();
    }

    private void requestPhoneState() {
        boolean permissionCheck =
                PermissionUtils.hasSelfPermissions(this, Manifest.permission.READ_PHONE_STATE);
        if (!permissionCheck) {
            LogUtil.e(TAG, "PERMISSION_REQUEST_CAMERA:BEGIN");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    PERMISSION_REQUEST_PHONE_STATE);
        } else {
            AppApplication.getContext().initPhoneStateListener();
        }
    }

    @Override
    protected IBaseRoomHandler[] onBaseRoomHandlersInit() {
        // A new handler array is built on each call. It contains fifteen handlers, in the order
        // the base activity receives them.
        return new IBaseRoomHandler[]{new BaseBottomBarController(),
                new FullScreenStatusTipsController(),
                new BaseVideoViewController(),
                new FullScreenChatController(),
                new BaseLiveBottomFloatViewController(),
                new SpiritAnimationController(),
                new TopViewsController(),
                new ActivityViewController(),
                new VideoViewLayoutController(),
                new RedPackRainController(),
                new GiftsCombinationController(),
                new RocketController(),
                new ViewSwipeController(),
                new ScreenRecordController(),
                new EggCountDownHandler()
        };
    }

    @Override
    public int getRoomInfoLayoutId() {
        // Program rooms use their own info layout. Every other channel uses the normal singer
        // layout.
        if (AppData.getInstance().getChannelData().isProgramRoom()) {
            return R.layout.live_room_info_program;
        } else {
            return R.layout.live_room_info_singer_normal;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this request code is handled in this method.
        if (requestCode == PERMISSION_REQUEST_PHONE_STATE) {
            // If the grant results report the permission as not granted, only a log line is
            // written and the phone state listener is not started.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                AppApplication.getContext().initPhoneStateListener();
                LogUtil.e(TAG, "PERMISSION_REQUEST_PHONE_STATE:SUCC");
            } else {
                LogUtil.e(TAG, "PERMISSION_REQUEST_PHONE_STATE:error");
            }
        }
    }

    @Override
    public int getBottomBarLayoutId() {
        return R.layout.liveroom_bottom_bar_normal;
    }

    @Override
    public int getVideoLayoutId() {
        return R.layout.liveroom_video_player_layout;
    }
}
