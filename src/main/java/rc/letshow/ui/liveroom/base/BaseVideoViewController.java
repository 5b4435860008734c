/*
 * Drives the live-room video player through a small state machine: idle, requesting the URL,
 * loading, live, not live and error. onCreate builds the player and then plays a stream the plugin
 * already holds, shows the offline state, or waits for a stream event. Events from the stream
 * layer, the client and the phone then move the state through setState and updateDisplay, which
 * post ShowEvents so other room handlers show a loading message, the video view or an offline
 * notice. A failure stops playback and starts a stream request that repeats every 8 seconds.
 * Analytics timings start in onCreate and are reported when the URL arrives, on the first frame
 * and in onDestroy.
 */
package rc.letshow.ui.liveroom.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;

import de.greenrobot.event.EventBus;

import rc.letshow.Configure;
import rc.letshow.LifeCycle;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.LiveStreamEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.StreamInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.BaseController;
import rc.letshow.manager.FirebaseAnalyticsManager;
import rc.letshow.manager.SystemInfoTracker;
import rc.letshow.ui.R;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.IBaseRoomHandler;
import rc.letshow.util.ActLifecycleHandler;

public class BaseVideoViewController extends BaseController implements IBaseRoomHandler
{
	public final static String TAG = "BaseVideoViewController";

    private Handler mHandler = new Handler();
    private BaseRoomActivity mContext;
    /**
     * True until the first handleStreamInfo call moves the display to loading; onCreate sets it
     * back to true.
     */
    private boolean _bFirtTimeShow = true;
    private IVideoController mMiraVideoController;

    private final static String TIME_TRACKING_REQUEST_STREAM_INFO = "TIME_TRACKING_REQUEST_STREAM_INFO";
    private static final String TIMING_VIDEO ="BaseVideoViewControllerTIMING_VIDEO";
    private static final String TIMING_VIDEO_LOADING ="BaseVideoViewControllerTIMING_VIDEO_LOADING";
    /**
     * Set once by handleStreamInfo or handleNoLive and never cleared, so the URL timing is ended
     * and the not-live action is sent at most once per instance.
     */
    private boolean TIMING_LIVE_STREAM_URL_REPORT;

    private static final int STATE_IDLE = 0;
    private static final int STATE_REQUEST_STEAM_URL = 1;
    private static final int STATE_LIVE_LOADING = 2;
    private static final int STATE_LIVE = 3;
    private static final int STATE_NO_LIVE = 4;
    private static final int STATE_LIVE_ERROR = 5;

    /**
     * Current display state; setState redraws only on a change, while onCreate and handleNoLive
     * assign it and then call updateDisplay themselves.
     */
    private int mState = STATE_IDLE;
    /**
     * Cleared by onExitRoom so that later playback errors no longer start retries.
     */
    private boolean isInRoom = true;
    private int mRetryCount = 0;
    /**
     * Becomes true on the first successful load or on a not-live result; onDestroy reports a load
     * failure only while it is still false.
     */
    private boolean isVideoLoaded = false;
    /**
     * Furthest loading phase reached, used only for the failure label in onDestroy: it moves to
     * loading when the URL arrives, and to error on a type-3013 event before the first load.
     */
    private int loadState = STATE_REQUEST_STEAM_URL;
    private long videoStartTime = 0;

    public BaseVideoViewController() {
        LifeCycle.Track(TAG, this);
    }

    @Override
    public void onCreate(BaseRoomActivity context)
    {
        // Started before the player is set up, so the reported time to get the URL covers the
        // whole setup.
        FirebaseAnalyticsManager.getInstance().timingBegin(TIME_TRACKING_REQUEST_STREAM_INFO);
        mContext = context;
        isVideoLoaded = false;
        _bFirtTimeShow = true;

		mMiraVideoController = new MiraVideoController();

        View view = mContext.findViewById(R.id.miraVideo);
        mMiraVideoController.init(view);

        // If the plugin already holds a fetched stream, act on it now; otherwise show the loading
        // message and wait for a stream event.
        if (_videoPlugin.get_isGetStream()) {
            if (_videoPlugin.get_isLive()) {
                StreamInfo streamInfo = _videoPlugin.getPlayStream();
                if (streamInfo != null) {
                    handleStreamInfo(streamInfo);
                } else {
                    // Only logged, so mState stays idle with no display update until a later
                    // event.
                    LogUtil.e(TAG, "THIS SHOULD NEVER HAPPEN~ GET_STREAM_ERROR");

                }
            } else {
                handleNoLive();
            }
        } else {
            mState = STATE_REQUEST_STEAM_URL;
            updateDisplay();
        }

        // Registered last, so no event can reach the handlers before mMiraVideoController exists.
        EventBus.getDefault().register(this);
    }

    /**
     * Ends the URL timing once and starts the two video timings. The loading state is set only on
     * the first call, so a stream received during a retry leaves the error state in place until
     * playback reports live.
     */
    private void handleStreamInfo(StreamInfo streamInfo) {
        if (!TIMING_LIVE_STREAM_URL_REPORT) {
            TIMING_LIVE_STREAM_URL_REPORT = true;
            loadState = STATE_LIVE_LOADING;
            FirebaseAnalyticsManager.getInstance().timingEnd(TIME_TRACKING_REQUEST_STREAM_INFO,"直播间","獲取直播URL",null);
            FirebaseAnalyticsManager.getInstance().timingBegin(TIMING_VIDEO);
            FirebaseAnalyticsManager.getInstance().timingBegin(TIMING_VIDEO_LOADING);
        }

        if (_bFirtTimeShow) {
            setState(STATE_LIVE_LOADING);
            _bFirtTimeShow = false;
        }

        playVideo(streamInfo);
    }

    /**
     * Marks the video as loaded so that onDestroy does not report a load failure for a room that
     * is not live.
     */
    private void handleNoLive() {
        if (!TIMING_LIVE_STREAM_URL_REPORT) {
            TIMING_LIVE_STREAM_URL_REPORT = true;
            FirebaseAnalyticsManager.getInstance().timingEnd(TIME_TRACKING_REQUEST_STREAM_INFO,"直播间","getLiveUrl",null);
            SystemInfoTracker.sendAction("直播间","loadVideo","notLive");
        }

        mState = STATE_NO_LIVE;
        updateDisplay();
        isVideoLoaded = true;
    }

	public void getVideoStream(){
        // Only issues the request; this class reads the stream back from the plugin when a
        // type-3005 event arrives.
        _videoPlugin.requestPlayStream();
	}

	public void playVideo(StreamInfo stream)
	{
        mMiraVideoController.playVideo(stream);
	}

	public void stop(boolean isEnd)
    {
        mMiraVideoController.stop(isEnd);
    }

    /**
     * Events run on the main thread, so they share mState, mHandler and the player without
     * locking.
     */
    public void onEventMainThread(LiveStreamEvent event) {
        LogUtil.d(TAG, "onEventMainThread,LiveStreamEvent:%d,cur-state:%d", event.type, mState);

        if (3005 == event.type) {
            // An answer to a stream request has come in, so any pending retry loop is cancelled.
            mHandler.removeCallbacks(mGetStreamRunnable);

            StreamInfo streamInfo = _videoPlugin.getPlayStream();
            if (streamInfo == null || !_videoPlugin.get_isLive()) {
                handleNoLive();
            } else if (STATE_LIVE_LOADING != mState && STATE_LIVE != mState) {
                handleStreamInfo(streamInfo);
            }
        } else if (3011 == event.type) {
            // First frame: the success action, the start time and the end of the loading timing
            // are recorded only once per instance.
            setState(STATE_LIVE);
            if (!isVideoLoaded) {
                isVideoLoaded = true;
                SystemInfoTracker.sendAction("直播间","视频加载","成功");
                videoStartTime = System.currentTimeMillis();
                FirebaseAnalyticsManager.getInstance().timingEnd(TIMING_VIDEO_LOADING,"直播间","视频加载耗时",null);
            }

            // Without background playback, audio is muted if the app is already in the background
            // when video starts.
            if (!Configure.ins().isLiveInBackgroundEnable() && isAppOnBackground()) {
                mMiraVideoController.enableAudio(false);
            }
        } else if (3012 == event.type ||
                3013 == event.type) {
            // Both event types start the retry loop; only type 3013 before the first load marks
            // the load as failed for the onDestroy report.
            if (3013 == event.type && !isVideoLoaded) {
                loadState = STATE_LIVE_ERROR;
            }

            if (isInRoom) {
                stopAndGetStreamRetry();
            }
        } else if (3015 == event.type) {
            // event.data carries a buffer percentage. A full buffer counts as live, and any other
            // value restarts the stream unless a retry is already running in the error state.
            int percent = (int)event.data;
            if (100 == percent) {
                setState(STATE_LIVE);
            } else {
                if (mState != STATE_LIVE_ERROR) {
                    LogUtil.d(TAG, "live buffer emtpy,stop and retry!");
                    stopAndGetStreamRetry();
                }
            }
        }
    }

    /**
     * The order matters: stop the current stream without ending it, show the loading message
     * through the error state, then start the retry loop.
     */
    private void stopAndGetStreamRetry() {
        stop(false);

        setState(STATE_LIVE_ERROR);
        retry();
    }

    /**
     * Each run counts a retry, requests the stream and reschedules itself 8000 ms later. The loop
     * ends when a type-3005 event or onDestroy removes it, or when mContext is null. mRetryCount
     * is only logged and reset, never used as a limit.
     */
    private Runnable mGetStreamRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, "retry,%d", mRetryCount);
            if (mContext == null) return;

            mRetryCount++;
            getVideoStream();
            mHandler.postDelayed(this, 8000);
        }
    };

    private void retry() {
        if (mContext == null) return;

        // Removing before posting keeps at most one retry loop pending.
        mHandler.removeCallbacks(mGetStreamRunnable);
        mHandler.post(mGetStreamRunnable);
    }

    public void onEventMainThread(ClientEvent event) {
        // After a room reconnect, retrying starts again with a zero count, but only when the
        // player is not already playing.
        if (ClientEvent.B_ROOM_RECONNECTED == event.type) {
            LogUtil.e(TAG, "ClientEvent.B_ROOM_RECONNECTED");
            if (!mMiraVideoController.isPlaying()) {
                mRetryCount = 0;
                retry();
            }
        }
    }

    public void onEventMainThread(EventData event) {
        switch (event.type) {
            case ShowEvent.PHONE_IDLE:
                // Ending a call brings audio back only when background playback is enabled;
                // ringing or accepting a call always mutes it.
                if (Configure.ins().isLiveInBackgroundEnable()) {
                mMiraVideoController.enableAudio(true);
                }
                break;

            case ShowEvent.PHONE_ACCEPT:
            case ShowEvent.PHONE_RING:
                mMiraVideoController.enableAudio(false);
                break;

            default:
                break;
        }
        
        if (ShowEvent.PHONE_RING == event.type || ShowEvent.PHONE_GO == event.type
                || ShowEvent.PHONE_IDLE == event.type) {
            LogUtil.d(TAG, "%d,PHONE_RING or PHONE_GO or PHONE_IDLE", event.type);
        }
    }
    
    private boolean isAppOnBackground()	{
        return !ActLifecycleHandler.isApplicationInForeground();
    }

    @Override
    public void onResume()
    {
        // Returning to the screen while in the error state sends one more stream request besides
        // any running retry loop.
        if (mState == STATE_LIVE_ERROR) {
            getVideoStream();
        }

        // Cancels the background check that onPause posted, so audio is not muted after the user
        // comes back.
        mHandler.removeCallbacks(mCheckAppIsInBackground);
		
        if (mMiraVideoController != null) {
            mMiraVideoController.enableAudio(true);
            mMiraVideoController.onResume();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Posted by onPause, it polls once a second until the app is reported in the background and
     * then mutes audio. A null context or player ends it.
     */
    Runnable mCheckAppIsInBackground = new Runnable() {

        @Override
        public void run() {
            if (mContext == null) return;

			if (mMiraVideoController == null) return;
			
            if (isAppOnBackground()) {
                mMiraVideoController.enableAudio(false);
            } else {
                mHandler.postDelayed(this, 1 * 1000);
            }
        }
    };

    @Override
    public void onPause()
    {
        // Background polling is needed only when live playback in the background is disabled.
        if (!Configure.ins().isLiveInBackgroundEnable()) {
        mHandler.postDelayed(mCheckAppIsInBackground, 500);
        }

		if (mMiraVideoController != null) {
            mMiraVideoController.onPause();
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy()
    {
        // The retry loop is stopped and the EventBus registration dropped before the player is
        // ended and mContext is cleared. A background check that is still posted then returns
        // early.
        mHandler.removeCallbacks(mGetStreamRunnable);

        LifeCycle.UnTrack(this);
        EventBus.getDefault().unregister(this);

        stop(true);
        mContext = null;

        int bufferEmptyCount = 0;

        FirebaseAnalyticsManager.getInstance().timingEnd(TIMING_VIDEO,"直播间","观看直播",null);

        if (!isVideoLoaded) {
            // Labels the furthest phase reached; for example, destroying the room while still
            // waiting for the URL reports the failure with the URL label.
            String loadStateStr = "";
            if (loadState == STATE_REQUEST_STEAM_URL) {
                loadStateStr = "獲取直播URL";
            } else if (loadState == STATE_LIVE_LOADING) {
                loadStateStr = "视频加载中";
            } else if (loadState == STATE_LIVE_ERROR) {
                loadStateStr = "视频播放失败";
            }

            SystemInfoTracker.sendAction("直播间","视频加载","失败:"+loadStateStr);
        }

        if (isVideoLoaded && videoStartTime > 0) {
            // Watched minutes are rounded down, with a floor of 1. For example, 150 s watched
            // gives 2, and 5 empty buffers report 5 / 2 = 2 per minute.
            long min = (System.currentTimeMillis() - videoStartTime) / 60000;
            if (min < 1) {
                min = 1;
            }

            bufferEmptyCount = mMiraVideoController.getBufferEmptyCount();

            if (bufferEmptyCount > 0) //avoid 0 counts spam
                SystemInfoTracker.sendAction("直播间","视频缓存为空次数/min",String.valueOf((int)(bufferEmptyCount / min)));
        }
    }

	@Override
	public void onExitRoom() {
        isInRoom = false;
        if (mMiraVideoController != null) {
            mMiraVideoController.stop(true);
        }
	}

	/**
	 * Avoids posting the same display event again when the state has not changed.
	 */
	private void setState(int newState) {
    	if (mState != newState) {
            mState = newState;
            updateDisplay();
            LogUtil.d(TAG, "setState:" + newState);
    	}
	}

    protected void displayLoadingMsg(String msg) {
        // bus is inherited from BaseController; these ShowEvent type codes are what the room's
        // view handlers act on.
        ShowEvent event = new ShowEvent(2095, msg);
        bus.post(event);
    }

    protected void dismissLoadingMsg() {
        ShowEvent event = new ShowEvent(2096);
        bus.post(event);
    }

    protected void displayVideoView()
    {
        ShowEvent event = new ShowEvent(2098);
        bus.post(event);
    }

    protected void displayNoVideo(String msg) {
        ShowEvent event = new ShowEvent(2097, msg);
        bus.post(event);
    }

    /**
     * Uses mContext for strings, so it must not run after onDestroy. Entering live resets the
     * retry count, and the error state and all loading states show the same loading text.
     */
    private void updateDisplay() {
        switch (mState) {
            case STATE_NO_LIVE:
                displayNoVideo(mContext.getString(R.string.singer_offline));
                break;
            case STATE_LIVE:
                mRetryCount = 0;
                displayVideoView();
                break;
            case STATE_LIVE_ERROR:
                displayLoadingMsg(mContext.getString(R.string.loading));
                break;
            case STATE_LIVE_LOADING:
            case STATE_REQUEST_STEAM_URL:
            case STATE_IDLE:
                displayLoadingMsg(mContext.getString(R.string.loading));
                break;
        }
    }
}
