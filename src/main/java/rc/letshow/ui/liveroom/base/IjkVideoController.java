/*
 * Plays a live stream through an IjkVideoView and reports playback changes as LiveStreamEvent
 * posts on EventBus. init binds the view and attaches the prepared, completion, error and
 * buffering listeners, so it must precede playVideo and stop. When prepared, the track list
 * records whether audio and video tracks exist. Buffering updates then check the cached duration
 * of those tracks. A zero starts a TRACK_TIME-delayed stall report (3015 with 0), which is
 * cancelled and followed by 3015 with 100 if the buffer refills. mState follows idle, playing and
 * error, and stop resets the track flags and any pending stall tracking.
 */
package rc.letshow.ui.liveroom.base;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.LiveStreamEvent;
import rc.letshow.api.model.StreamInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ijkplayer.IjkVideoView;
import rc.letshow.manager.DebugManager;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.MediaPlayerProxy;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkVideoController implements IVideoController {
    public static final String TAG = "IjkVideoController";
    private IjkVideoView miraVideo;
    private int mState = STATE_IDLE;
    private StreamInfo mStreamInfo;
    /**
     * True from a buffer underrun until recovery or stop. It keeps one pending stall report and
     * one emptyCount increment per stall.
     */
    private boolean mTrackingBuffer = false;
    /**
     * Stalls counted since the last init.
     */
    private int emptyCount = 0;
    private boolean hasVideo = false;
    private boolean hasAudio = false;

    IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mediaPlayer) {
            LogUtil.d(TAG, "onPrepared()");
            IjkMediaPlayer player = getRealIjkPlayer(mediaPlayer);
            if (player != null) {
                IjkTrackInfo[] trackInfos = player.getTrackInfo();
                if (trackInfos != null) {
                    for (IjkTrackInfo track : trackInfos) {
                        if (track != null) {
                            // 2: 音频轨道
                            if (track.getTrackType() == 2) {
                                hasAudio = true;
                                LogUtil.d(TAG, "onPrepared hasAudio");
                            }
                            // 1: 视频轨道
                            if (track.getTrackType() == 1) {
                                hasVideo = true;
                                LogUtil.d(TAG, "onPrepared hasVideo");
                            }
                        }
                    }
                }
            }

            dispatchStreamEvent(3011, null);
        }
    };

    IMediaPlayer.OnCompletionListener mCompleteListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            LogUtil.d(TAG, "onCompletion()");
            mState = STATE_IDLE;
            dispatchStreamEvent(3012, null);
        }
    };

    IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
            LogUtil.d(TAG, "Error: " + what + "," + extra);
            // stop sets state to idle and clears the track flags, so ERROR is assigned after it to
            // stick.
            stop(false);
            mState = STATE_ERROR;
            dispatchStreamEvent(3013, null);
            hasVideo = false;
            hasAudio = false;
            // Returning true reports the error as handled by this listener.
            return true;
        }
    };

    IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int i) {
            LogUtil.d(TAG, "onBufferingUpdate,%d", i);
            IjkMediaPlayer player = getRealIjkPlayer(iMediaPlayer);
            if (player != null) {
                // A missing track reports 9999 so it never looks empty. For an audio-only stream,
                // video 9999 and audio 0 count as a stall.
                long videoTime = hasVideo ? player.getVideoCachedDuration() : 9999;
                long audioTime = hasAudio ? player.getAudioCachedDuration() : 9999;
                LogUtil.d(TAG, "onBufferingUpdate,video:%d,audio:%d", videoTime, audioTime);
                if (videoTime == 0 || audioTime == 0) {
                    if (!mTrackingBuffer) {
                        mTrackingBuffer = true;
                        emptyCount++;
                        LogUtil.d(TAG, "emptyCount,%d",emptyCount);
                        // The stall report waits TRACK_TIME ms and is delivered only if the buffer
                        // stays empty that long.
                        mHandle.sendEmptyMessageDelayed(MSG_TRACKING_BUFFER_EMPTY, TRACK_TIME);
                    }
                } else {
                    // Recovery cancels a pending stall report and sends 100, so a stall shorter
                    // than TRACK_TIME yields 100 with no 0 before it.
                    if (mTrackingBuffer) {
                        mTrackingBuffer = false;
                        mHandle.removeMessages(MSG_TRACKING_BUFFER_EMPTY);
                        mHandle.sendEmptyMessage(MSG_BUFFER_FULL);
                    }
                }
            }
        }
    };

    private int MSG_TRACKING_BUFFER_EMPTY = 0;
    private int MSG_BUFFER_FULL = 1;

    /**
     * Created without a looper argument, so messages run on the thread that constructed this
     * controller.
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 缓冲事件只区分卡住(0)与恢复(100)
            if (MSG_TRACKING_BUFFER_EMPTY == msg.what) {
                LogUtil.d(TAG, "LIVE_BUFFER_EMPTY,%sms", TRACK_TIME);
                dispatchStreamEvent(3015, Integer.valueOf(0));
            }else if(MSG_BUFFER_FULL == msg.what){
                dispatchStreamEvent(3015,Integer.valueOf(100));
            }
        }
    };

    @Override
    public void init(View view) {
        miraVideo = (IjkVideoView) view;
        emptyCount = 0;
        initListener();
    }

    @Override
    public int getBufferEmptyCount() {
        return emptyCount;
    }

    /**
     * Unwraps a MediaPlayerProxy to its inner player. Other types give null, and callers then skip
     * the track and cache checks.
     */
    private IjkMediaPlayer getRealIjkPlayer(IMediaPlayer player) {
        if (player == null) {
            return null;
        }
        if (player instanceof IjkMediaPlayer) {
            return (IjkMediaPlayer) player;
        } else if (player instanceof MediaPlayerProxy) {
            IMediaPlayer plr = ((MediaPlayerProxy) player).getInternalMediaPlayer();
            if (plr != null && plr instanceof IjkMediaPlayer) {
                return (IjkMediaPlayer) plr;
            }
        }
        return null;
    }

    @Override
    public void playVideo(StreamInfo stream) {
        LogUtil.d(TAG, "playVideo:%s,steam:%s",
                stream.url, stream.stream);
        mStreamInfo = stream;
        try {
            // State is PLAYING as soon as playback is requested, before any frame arrives, and
            // stays so until completion, error or stop.
            mState = STATE_PLAYING;
            // The source is the url, then "/a conn=S:", then the token: url U and token T give
            // "U/a conn=S:T".
            String liveSource = stream.url + "/a conn=S:" + stream.token;
            miraVideo.setVideoPath(liveSource);
            miraVideo.start();
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    @Override
    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    @Override
    public void stop(boolean isPermanentStop) {
        LogUtil.d(TAG, "stop()");
        miraVideo.stopPlayback();
        miraVideo.release(true);
        miraVideo.stopBackgroundPlay();
        hasAudio = false;
        hasVideo = false;
        // A pending stall report is dropped without sending 100, so no stale stall arrives after
        // stop.
        if (mTrackingBuffer) {
            mTrackingBuffer = false;
            mHandle.removeMessages(MSG_TRACKING_BUFFER_EMPTY);
        }
        mState = STATE_IDLE;
    }

    @Override
    public void enableAudio(boolean enabled) {
        // Does nothing before init; otherwise sets full or zero volume on both channels.
        if (miraVideo == null)
            return;
        LogUtil.d(TAG, "enableAudio:%b", enabled);
        if (enabled) {
            miraVideo.setVolume(1f, 1f);
        } else {
            miraVideo.setVolume(0, 0);
        }
    }

    @Override
    public void onResume() {
        LogUtil.d(TAG, "onResume()");
    }

    @Override
    public void onPause() {
        LogUtil.d(TAG, "onPause()");
        if (null != miraVideo) {
            miraVideo.enterBackground();
        }
    }

    private void initListener() {
        miraVideo.setOnPreparedListener(mPreparedListener);
        miraVideo.setOnCompletionListener(mCompleteListener);
        miraVideo.setOnErrorListener(mErrorListener);
        miraVideo.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        DebugManager.getInstance().isShowLiveNetSpeedInfo();
    }

    private void dispatchStreamEvent(int eventId, Object data) {
        EventBus.getDefault().post(new LiveStreamEvent(eventId, data));
    }
}
