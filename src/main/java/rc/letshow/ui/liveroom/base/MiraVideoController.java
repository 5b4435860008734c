/*
 * Drives a MiraVideo view for live-stream playback and reports player state as LiveStreamEvent
 * codes on the default EventBus. init must run first: it stores the view, resets the empty-buffer
 * count and registers the listeners. playVideo moves to the preparing state, and completion, error
 * or stop move it back out. Buffering updates of 0% start stall tracking, which counts an
 * empty-buffer episode and schedules a handler message after STALL_TIMEOUT. The next nonzero
 * update cancels that message and reports a full buffer. mState and mTrackingBuffer are shared
 * between the public calls and the player callbacks.
 */
package rc.letshow.ui.liveroom.base;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.example.miravideo.MiraPlayer;
import com.example.miravideo.MiraVideo;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.LiveStreamEvent;
import rc.letshow.api.model.StreamInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.DebugManager;

public class MiraVideoController implements IVideoController {

    public static final String TAG = "MiraVideoController";
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_ERROR = 2;
    /**
     * One of STATE_IDLE, STATE_PREPARING or STATE_ERROR; isPlaying reads it.
     */
    private int mState = STATE_IDLE;  // 状态
    private MiraVideo miraVideo;
    /**
     * True from a 0% buffering update until the next nonzero update or stop; it keeps repeated 0%
     * reports from being counted twice.
     */
    private boolean mTrackingBuffer = false;
    private StreamInfo mStreamInfo;
    //缓冲空的次数统计
    private int emptyCount = 0;

    @Override
    public void init( View videoView) {
        // The view must be a MiraVideo, or the cast throws.
        miraVideo = (MiraVideo) videoView;
        // The count starts over for each view passed to init.
        emptyCount = 0;
        initListener();
    }

    @Override
    public int getBufferEmptyCount() {
        // Number of distinct empty-buffer episodes since init, not the number of 0% updates.
        return emptyCount;
    }

    @Override
    public void playVideo(StreamInfo streamInfo) {
        LogUtil.d(TAG, "playVideo:%s,steam:%s", streamInfo.url,
                streamInfo.stream);
        mStreamInfo = streamInfo;
        try {
            // The state is set before the path and start calls, so if either throws, the error is
            // only logged and isPlaying still returns true.
            mState = STATE_PREPARING;
            miraVideo.setVideoPath(streamInfo.url,streamInfo.stream,streamInfo.token);
            miraVideo.start();
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    @Override
    public boolean isPlaying() {
        // True from playVideo until stop, completion or an error; it does not track whether frames
        // are actually rendering.
        return mState == STATE_PREPARING;
    }


    @Override
    public void stop(boolean clear) {
        LogUtil.d(TAG, "stop()");
        // Requires init to have run, since miraVideo is used here without a null check.
        miraVideo.close(clear);
        if (mTrackingBuffer) {
            mTrackingBuffer = false;
            // Cancelling the pending timeout keeps a stale "buffer empty" event from arriving
            // after stop; no "buffer full" event is sent here.
            mHandle.removeMessages(MSG_TRACKING_BUFFER_EMPTY);
        }
        mState = STATE_IDLE;
    }

    @Override
    public void enableAudio(boolean enable) {
        if (miraVideo == null)
            return;
        LogUtil.d(TAG, "enableAudio:%b", enable);
        miraVideo.enableAudio(enable);
    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume()");
        if (miraVideo != null) {
            miraVideo.onResume();
        }
    }

    @Override
    public void onPause() {
        LogUtil.d(TAG, "onPause()");
        if (miraVideo != null) {
            miraVideo.onPause();
        }
    }


    /**
     * 初始化监听器
     */
    private void initListener() {
        miraVideo.setOnPreparedListener(mPreparedListener);
        miraVideo.setOnCompletionListener(mCompleteListener);
        miraVideo.setOnErrorListener(mErrorListener);
        miraVideo.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        // The net-speed listener is attached only if the debug option is on when init runs.
        if (DebugManager.getInstance().isShowLiveNetSpeedInfo()) {
            miraVideo.setOnNetSpeedUpdateListener(mOnNetSpeedUpdateListener);
        }
    }

    /**
     * 视频准备完毕
     */
    MiraPlayer.OnPreparedListener mPreparedListener = new MiraPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MiraPlayer miraPlayer) {
            LogUtil.d(TAG, "onPrepared()");
            // Preparation only raises event 3011; mState stays STATE_PREPARING.
            dispatchStreamEvent(3011, null);
        }
    };

    MiraPlayer.OnCompletionListener mCompleteListener = new MiraPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MiraPlayer miraPlayer) {
            LogUtil.d(TAG, "onCompletion()");
            mState = STATE_IDLE;
            dispatchStreamEvent(3012, null);
        }
    };

    MiraPlayer.OnErrorListaner mErrorListener = new MiraPlayer.OnErrorListaner() {
        @Override
        public boolean onError(MiraPlayer miraPlayer, int what, int extra) {
            LogUtil.d(TAG, "Error: " + what + "," + extra);
            // stop runs first because it resets mState to STATE_IDLE; setting STATE_ERROR
            // afterwards keeps the error state visible.
            stop(false);
            mState = STATE_ERROR;
            dispatchStreamEvent(3013, null);
            return true;
        }
    };

    MiraPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener =
            new MiraPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MiraPlayer miraPlayer, int percent) {
                    LogUtil.d(TAG, "onBufferingUpdate,%d", percent);
                    // Trace for updates 0, 0, 50: the first 0 sets tracking, raises emptyCount to
                    // 1 and schedules the timeout; the second 0 is ignored; 50 cancels the timeout
                    // and sends MSG_BUFFER_FULL. If the 0 lasts 6000 ms, 3015/0 is posted, and
                    // tracking stays true, so a later nonzero update still posts 3015/100.
                    if (percent == 0) {
                        if (!mTrackingBuffer) {
                            mTrackingBuffer = true;
                            emptyCount++;
                            LogUtil.d(TAG, "emptyCount,%d", emptyCount);
                            mHandle.sendEmptyMessageDelayed(MSG_TRACKING_BUFFER_EMPTY,//开始计时
                                    STALL_TIMEOUT);
                        }
                    } else {
                        if (mTrackingBuffer) {
                            mTrackingBuffer = false;
                            mHandle.removeMessages(MSG_TRACKING_BUFFER_EMPTY);
                            // The full-buffer event goes through the handler, so it is dispatched
                            // on the handler's thread after any earlier handler messages.
                            mHandle.sendEmptyMessage(MSG_BUFFER_FULL);
                        }
                    }

                }
            };


    MiraPlayer.OnNetSpeedUpdateListener mOnNetSpeedUpdateListener = new MiraPlayer.OnNetSpeedUpdateListener() {
        @Override
        public void onNetSpeedUpdate(MiraPlayer miraPlayer, int speed) {
            LogUtil.d(TAG, "Speed: " + speed + "kb/s");
            // The speed is boxed into the event data as an Integer in kb/s.
            dispatchStreamEvent(3016, speed);
        }
    };


    /**
     * 缓冲空闲超时
     */
    private static final long STALL_TIMEOUT = 6000;

    /**
     * Message codes for mHandle; each is checked against msg.what in handleMessage.
     */
    private int MSG_TRACKING_BUFFER_EMPTY = 0;
    private int MSG_BUFFER_FULL = 1;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this controller,
     * so that thread must have one.
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (MSG_TRACKING_BUFFER_EMPTY == msg.what) {
                //直播缓冲空 时间(ms)
                LogUtil.d(TAG, "LIVE_BUFFER_EMPTY,%sms", STALL_TIMEOUT);
                // Data 0 means the buffer has stayed empty for STALL_TIMEOUT; data 100 below means
                // it refilled after tracking began.
                dispatchStreamEvent(3015, 0);
            } else if (MSG_BUFFER_FULL == msg.what) {
                dispatchStreamEvent(3015, 100);
            }
        }
    };

    /**
     * 发送video相关事件
     */
    private void dispatchStreamEvent(int code, Object data) {
        // Subscribers tell events apart only by the numeric code, with optional data.
        EventBus.getDefault().post(new LiveStreamEvent(code, data));
    }
}
