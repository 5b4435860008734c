/*
 * Sizes and positions the live-room video view inside the bounds it is given, and reports the chat
 * area height to the rest of the room over EventBus. onCreate looks up the video view and the bars
 * around it, then installs itself as the layout proxy of whichever of the two video view types is
 * present. onLayout computes the frame from the video's aspect ratio and the current orientation,
 * which onConfigurationChanged records before forcing a new layout pass. Certain ClientEvent and
 * ShowEvent types reset the layout flags.
 */
package rc.letshow.ui.liveroom.fullscreen;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;

import com.example.miravideo.IMiraVideoLayoutProxy;
import com.example.miravideo.SimpleMiraVideo;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ijkplayer.IIjkVideoLayoutProxy;
import rc.letshow.ijkplayer.IjkVideoView;
import rc.letshow.ui.R;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.util.Util;

/**
 *  视频布局
 */

public class VideoViewLayoutController extends SimpleBaseRoomHandler implements IMiraVideoLayoutProxy, View.OnTouchListener, IIjkVideoLayoutProxy {

    private static final String TAG = VideoViewLayoutController.class.getSimpleName();

    private View    mVideoView;
    private View    mTopHolderView;
    private View    mVideoTopBar;
    private View    mBottomBar;
    private int     mMaxHeight = 0;
    private int     mMaxWidth = 0;

    private boolean isVideoLayoutInit;
    private boolean isVideoEnable;
    private boolean isCbScreenSwitchPositionSet;
    private int     mDefaultChatLayoutHeight = 0;
    /**
     * Last chat height posted; because it starts at 0, the first non-zero height is always posted.
     */
    private int     mLastHeight = 0;
    private boolean isLand;
    private boolean mPhoneLive;//是否是手机直播

    @Override
    public void onCreate(BaseRoomActivity activity) {
        super.onCreate(activity);
        mVideoView = activity.$(R.id.miraVideo);
        mTopHolderView = activity.$(R.id.live_room_info_layout);
        mVideoTopBar = activity.$(R.id.program_info_layout);
        // Falls back to singer_info_layout when the layout has no program_info_layout, so
        // getVideoTop has a bar to measure.
        if (mVideoTopBar == null) {
            mVideoTopBar = activity.$(R.id.singer_info_layout);
        }
        mBottomBar = activity.$(R.id.bottom_btn_container);
        // Chat height used for portrait-shaped video, where resizeChatLayout ignores the video's
        // bottom edge.
        mDefaultChatLayoutHeight = Util.screenHeight / 3;//默认是屏幕高度的1/3
        // Any view that is not a SimpleMiraVideo is cast to IjkVideoView, so the miraVideo id must
        // resolve to one of the two.
        if (mVideoView instanceof SimpleMiraVideo) {
            ((SimpleMiraVideo) mVideoView).setMiraVideoLayoutProxy(this);
        } else {
            ((IjkVideoView) mVideoView).setVideoLayoutProxy(this);
        }
        mVideoView.setOnTouchListener(this);
        // Needed for the onEventMainThread handlers; undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isLand = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Forces onLayout to run again so the new isLand value takes effect.
        mVideoView.requestLayout();
    }

    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case 1013:
            case 1024:
                isVideoLayoutInit = false;
                isVideoEnable = false;
                break;
        }
    }

    public void onEventMainThread(ShowEvent event) {
        if (event.type == 2097) {
            isVideoLayoutInit = false;
            isVideoEnable = false;
        }
        if (event.type == 2098) {
            isVideoEnable = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onLayout(View view, int videoWidth, int videoHeight, int l, int t, int r, int b) {
        LogUtil.d(TAG, "videoWidth:%d,videoHeight:%d,l:%d,t:%d,r:%d,b:%d", videoWidth, videoHeight, l, t, r, b);
        int totalWidth = r - l;
        int totalHeight = b - t;
        mMaxHeight = totalHeight;
        mMaxWidth = totalWidth;
        // While either video dimension is still 0, the view simply fills the given bounds.
        if (videoWidth != 0 && videoHeight != 0) {
            isVideoLayoutInit = true;
            mPhoneLive = videoWidth < videoHeight;//宽小于高时视为手机直播
            if (mPhoneLive) {//手机直播
                if (isLand) {//横屏
                    // Fit to height and center horizontally: a 720x1280 video in a 1920x1080 area
                    // gets width 720*1080/1280 = 607, so l = 656 and r = 1263.
                    int scale = (int) (videoWidth * ((float) totalHeight / videoHeight));
                    l = l + (totalWidth - scale) / 2;
                    r = l + scale;
                } else {//竖屏
                    // Fit to width and center vertically; resizeChatLayout ignores its argument in
                    // this mode and posts the default height.
                    int scale = (int) (videoHeight * ((float) totalWidth / videoWidth));
                    t = t + (totalHeight - scale) / 2;
                    b = t + scale;
                    resizeChatLayout(0);
                }
            } else {//非手机直播
                if (isLand) {
                    // Fit to width and crop top and bottom evenly: a 1280x720 video in a 2000x1080
                    // area scales to height 1125, d = 22, giving t = -22 and b = 1102.
                    int scale = (int) (videoHeight * ((float) totalWidth / videoWidth));
                    int d = (scale - totalHeight) / 2;
                    t = -d;
                    b = b + d;
                } else {
                    // Placed below the top bars with height following the width ratio: 1280x720 at
                    // width 1080 gives 607 px, and the chat area is sized from that bottom edge.
                    t = t + getVideoTop();
                    b = t + (int) (videoHeight * ((float) totalWidth / videoWidth));
                    resizeChatLayout(b);
                }
            }
        }
        view.layout(l, t, r, b);
    }

    private int getVideoTop() {
        // Sum of the info layout's top, the top bar's bottom and a 5 dp gap; each getter is
        // relative to that view's own parent.
        return mTopHolderView.getTop() + mVideoTopBar.getBottom() + Util.dip2px(mBaseRoomActivity, 5);
    }

    private void resizeChatLayout(int t) {
        // For landscape-shaped video the chat takes the space between the video bottom and the
        // bottom bar, e.g. 1920 - 700 - 150 = 1070; otherwise it stays at a third of the screen
        // height.
        int newHeight = mDefaultChatLayoutHeight;
        if (!mPhoneLive && mBottomBar != null) {
            newHeight = mMaxHeight - t - mBottomBar.getHeight();
            LogUtil.d(TAG, "resizeChatLayout:%d,%d,%d", mMaxHeight, t, mBottomBar.getHeight());
        }
        // Posting only on change avoids a ShowEvent 2099 on every layout pass; nothing is posted
        // while mBottomBar is null.
        if (mLastHeight != newHeight && mBottomBar != null) {
            mLastHeight = newHeight;
            EventBus.getDefault().post(new ShowEvent(2099, newHeight, true));
            LogUtil.d(TAG, "resizeChatLayout:%d,%d", newHeight, mBottomBar.getHeight());
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the video view's own touch handling
        // still runs.
        return false;
    }
}
