/*
 * Full-screen room for broadcasts sent from a phone. It supplies the room handler set and the
 * layouts for the bottom bar, room info and video area. The base class inflates the video layout
 * into its stub and chooses the chat fragment by orientation. Unlike FullScreenLiveRoomActivity,
 * its handler list has no BaseVideoViewController, VideoViewLayoutController or swipe controller.
 * Instead it includes FullScreenBroadcastController.
 */
package rc.letshow.ui.liveroom.fullscreen;

import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.base.ActivityViewController;
import rc.letshow.ui.liveroom.base.BaseBottomBarController;
import rc.letshow.ui.liveroom.base.BaseLiveBottomFloatViewController;
import rc.letshow.ui.liveroom.base.GiftsCombinationController;
import rc.letshow.ui.liveroom.base.ScreenRecordController;
import rc.letshow.ui.liveroom.base.SpiritAnimationController;
import rc.letshow.ui.liveroom.lottery.RedPackRainController;
import rc.letshow.ui.room.IBaseRoomHandler;

/**
 * 手机端播报的全屏房间
 */

public class FullScreenBroadcastRoomActivity extends BaseFullScreenRoomActivity {

    @Override
    protected IBaseRoomHandler[] onBaseRoomHandlersInit() {
        // A fresh array of handlers is built each call. FullScreenChatController is among them and
        // drives chat input. The array order is the order in which the handlers are listed to the
        // base activity.
        return new IBaseRoomHandler[]{
                new BaseBottomBarController(),
                new FullScreenChatController(),
                new BaseLiveBottomFloatViewController(),
                new FullScreenStatusTipsController(),
                new SpiritAnimationController(),
                new TopViewsController(),
                new ActivityViewController(),
                new FullScreenBroadcastController(),
                new RedPackRainController(),
                new GiftsCombinationController(),
                new ScreenRecordController()
        };
    }

    @Override
    public int getBottomBarLayoutId() {
        return R.layout.liveroom_bottom_bar_broadcast;
    }

    @Override
    public int getRoomInfoLayoutId() {
        return R.layout.live_room_info_singer_normal;
    }

    @Override
    public int getVideoLayoutId() {
        return R.layout.liveroom_video_broadcast_layout;
    }
}
