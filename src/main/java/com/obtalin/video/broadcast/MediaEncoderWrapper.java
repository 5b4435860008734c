/*
 * Owns an audio and a video MediaEncoder, collects their encoded output in two bounded queues and,
 * on its own thread, hands frames to an OnEncoderListener merged in timestamp order. Both streams
 * take timestamps from one TimeCalculator, which is reset on start and pause. Encoder listener
 * callbacks copy each record into a queue and notify mSyncLock; run waits on that lock for a video
 * frame and, with audio enabled, an audio frame, then emits the older one until a queue runs dry.
 * While video is disabled, a separate handler thread feeds a prepared mask frame in place of
 * camera data. stopEncoder ends the loop and stops both encoders, whose onStopped callbacks close
 * them.
 */
package com.obtalin.video.broadcast;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.nio.ByteBuffer;

import rc.letshow.AppApplication;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.CacheQueue;
import rc.letshow.util.ImageUtil;
import rc.letshow.util.YuvConverter;

public class MediaEncoderWrapper implements Runnable {

    public static final int BIT_RATE = 64000;
    public static final int SAMPLE_RATE = 44100;

    private static final String TAG = MediaEncoderWrapper.class.getSimpleName();
    /**
     * startEncoder moves UNINIT or PAUSED to RUNNING, pauseToReset moves RUNNING to PAUSED, and
     * stopEncoder moves any state to STOPPED, which nothing leaves.
     */
    private static final int STATE_UNINIT = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_STOPPED = 3;
    /**
     * Video frames are thinned once more than 10 are queued (half of 20) and all dropped at 20;
     * audio is dropped at 40.
     */
    private static final int VIDEO_MAX_CACHE_FRAME_SIZE = 20;
    private static final int VOICE_MAX_CACHE_FRAME_SIZE = 40;
    /**
     * Minimum timestamp gap between accepted video frames; twice this value is also the mask
     * loop's delay in milliseconds.
     */
    private static final int FRAME_TIME_STEP = 50;

    private Object mSyncLock = new Object();
    private OnEncoderListener mOnEncoderListener;
    private AudioEncoderListener mAudioEncoderListener;
    private VideoEncoderListener mVideoEncoderListener;
    private byte[] mVideoMaskData;
    private MediaEncoder mAudioEncoder;
    private MediaEncoder mVideoEncoder;
    private TimeCalculator mTimeCalculator;
    private CacheQueue<MediaData> mAudioCacheQueue;
    private CacheQueue<MediaData> mVideoCacheQueue;
    private MaskMakerHandler mMaskMakerHandler;
    /**
     * Timestamp of the last frame passed to the video encoder; reset to 0 with the clock.
     */
    private int mState = 0;
    private int mLastTime = 0;
    private int mWidth, mHeight;
    private boolean isAudioEnable = true;
    private boolean isVideoEnable = true;

    private class VideoEncoderListener implements IMediaEncoderListener {

        /**
         * Flips for each non-sync frame while the queue is over half full, so every second such
         * frame is skipped.
         */
        private boolean mOutputFlag = false;

        @Override
        public void onClose(MediaEncoder mediaEncoder) {
            LogUtil.e("VideoEncoderListener", "onClose");
        }

        @Override
        public void onReady(MediaEncoder mediaEncoder) {
            LogUtil.e("VideoEncoderListener", "onReady");
        }

        @Override
        public void onPause(MediaEncoder mediaEncoder) {
            LogUtil.e("VideoEncoderListener", "onPause");
        }

        @Override
        public void onStopped(MediaEncoder mediaEncoder) {
            LogUtil.e("VideoEncoderListener", "onStopped");
            // Closing from this callback posts EVENT_CLOSE after EVENT_STOPPED has been handled on
            // the encoder thread.
            mediaEncoder.close();
        }

        @Override
        public void onEncodeData(MediaEncoder mediaEncoder, MediaData mediaData) {
            // 视频帧丢帧策略
            if (mOnEncoderListener != null && mState == STATE_RUNNING) {
                // Sync samples are never thinned. Example: with 11 frames queued, one non-sync
                // frame flips the flag to true and is queued, the next flips it to false and is
                // skipped.
                if (!mediaData.syncSample) {
                    if (mVideoCacheQueue.getSize() > VIDEO_MAX_CACHE_FRAME_SIZE * 0.5) {
                        mOutputFlag = !mOutputFlag;
                        if (!mOutputFlag) {
                            return;
                        }
                    }
                }

                // At 20 queued frames even sync samples are dropped. The copy is needed because
                // the encoder frees mediaData once this returns.
                if (mVideoCacheQueue.getSize() < VIDEO_MAX_CACHE_FRAME_SIZE) {
                    putDataToQueue(mVideoCacheQueue, mediaEncoder.copyMediaData(mediaData));
                }
            }
        }
    }

    private class AudioEncoderListener implements IMediaEncoderListener {

        @Override
        public void onClose(MediaEncoder mediaEncoder) {
            LogUtil.e("AudioEncoderListener", "onClose");
        }

        @Override
        public void onReady(MediaEncoder mediaEncoder) {
            LogUtil.e("AudioEncoderListener", "onReady");
        }

        @Override
        public void onPause(MediaEncoder mediaEncoder) {
            LogUtil.e("AudioEncoderListener", "onPause");
        }

        @Override
        public void onStopped(MediaEncoder mediaEncoder) {
            LogUtil.e("AudioEncoderListener", "onStopped");
            mediaEncoder.close();
        }

        @Override
        public void onEncodeData(MediaEncoder mediaEncoder, MediaData mediaData) {
            // Audio is never thinned, only dropped once 40 records wait.
            if (mOnEncoderListener != null && mState == STATE_RUNNING &&
                    mAudioCacheQueue.getSize() < VOICE_MAX_CACHE_FRAME_SIZE) {
                putDataToQueue(mAudioCacheQueue, mediaEncoder.copyMediaData(mediaData));
            }
        }
    }

    // 视频关闭时循环推送遮罩帧
    private class MaskMakerHandler extends Handler {

        public static final int RELEASE = 1;

        public MaskMakerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Any other message pushes one mask frame and reschedules itself 100 ms later, so the loop
         * ends by itself once video is enabled or the mask is cleared; RELEASE quits the looper
         * and so ends the thread.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == RELEASE) {
                getLooper().quit();
            } else {
                if (!isVideoEnable && mVideoMaskData != null) {
                    supplyVideoData(mVideoMaskData);
                    sendEmptyMessageDelayed(0, FRAME_TIME_STEP * 2);
                }
            }
        }
    }

    /**
     * The run thread starts at once and blocks on mSyncLock until startEncoder or stopEncoder
     * moves mState off UNINIT.
     */
    public MediaEncoderWrapper(int width, int height, int gain) {
        mWidth = width;
        mHeight = height;

        mAudioEncoderListener = new AudioEncoderListener();
        mVideoEncoderListener = new VideoEncoderListener();
        mTimeCalculator = new TimeCalculator();
        mAudioEncoder = new AudioEncoder(mAudioEncoderListener, SAMPLE_RATE, BIT_RATE,
                2, gain);
        mVideoEncoder = new VideoEncoder(mVideoEncoderListener, width, height);

        // Records a queue deletes go back to the encoder that allocated them, since each queued
        // copy came from that encoder's pool.
        mVideoCacheQueue = new CacheQueue<MediaData>() {
            @Override
            protected void delete(MediaData store) {
                mVideoEncoder.freeDataToPool(store);
            }
        };

        mAudioCacheQueue = new CacheQueue<MediaData>() {
            @Override
            protected void delete(MediaData store) {
                mAudioEncoder.freeDataToPool(store);
            }
        };

        mState = STATE_UNINIT;
        new Thread(this).start();
    }

    public void setOnEncoderListener(OnEncoderListener onEncoderListener) {
        mOnEncoderListener = onEncoderListener;
    }

    /**
     * Also runs again from RUNNING, where it restarts the clock and the encoders log a state
     * error. The clock is reset before run is woken and before the encoders start.
     */
    public void startEncoder() {
        if (mState != STATE_STOPPED) {
            mState = STATE_RUNNING;
            mTimeCalculator.reset();
            mLastTime = 0;
            synchronized (mSyncLock) {
                mSyncLock.notify();
            }

            mAudioEncoder.startEncode();
            mVideoEncoder.startEncode();
        }
    }

    /**
     * PAUSED makes run free everything held and queued; timestamps restart from 0 on the next
     * startEncoder.
     */
    public void pauseToReset() {
        if (mState == STATE_RUNNING) {
            mTimeCalculator.reset();
            mLastTime = 0;
            mState = STATE_PAUSED;
            synchronized (mSyncLock) {
                mSyncLock.notify();
            }

            mAudioEncoder.pauseEncode();
            mVideoEncoder.pauseEncode();
        }
    }

    /**
     * Wakes run so it leaves its loop, frees the mask data and ends the mask thread, then stops
     * both encoders.
     */
    public void stopEncoder() {
        if (mState != STATE_STOPPED) {
            mState = STATE_STOPPED;
            synchronized (mSyncLock) {
                mSyncLock.notify();
            }

            setVideoMaskRes(0);
            if (mMaskMakerHandler != null) {
                mMaskMakerHandler.sendEmptyMessage(MaskMakerHandler.RELEASE);
            }

            mAudioEncoder.stopEncode();
            mVideoEncoder.stopEncode();
        }
    }

    /**
     * Passes a frame on only if more than 50 units passed since the last accepted one. Example: at
     * times 0, 30, 60, 100, 111 only 60 (60−0) and 111 (111−60) are kept.
     */
    public void supplyVideoData(byte[] data) {
        int currentTime = mTimeCalculator.getCurrentTime();
        if (currentTime - mLastTime > FRAME_TIME_STEP) {
            mVideoEncoder.supplyData(data, data.length, currentTime);
            mLastTime = currentTime;
        }
    }

    /**
     * The audio encoder copies buffer at once, so the caller may reuse it after return.
     */
    public void supplyAudioData(byte[] buffer, int length) {
        if (isAudioEnable) {
            mAudioEncoder.supplyData(buffer, length, mTimeCalculator.getCurrentTime());
        }
    }

    public void setAudioEnable(boolean audioEnable) {
        isAudioEnable = audioEnable;
    }

    /**
     * The mask thread is created on the first call that finds mask data. Disabling with mask data
     * sends one message that starts the self-rescheduling mask loop, so a mask must be set with
     * setVideoMaskRes before video is disabled.
     */
    public void setVideoEnable(boolean videoEnable) {
        isVideoEnable = videoEnable;

        if (mVideoMaskData != null && mMaskMakerHandler == null) {
            HandlerThread handlerThread = new HandlerThread("Mask-HandlerThread");
            handlerThread.start();
            mMaskMakerHandler = new MaskMakerHandler(handlerThread.getLooper());
        }

        if (mVideoMaskData != null && !isVideoEnable) {
            mMaskMakerHandler.sendEmptyMessage(0);
        }
    }

    /**
     * 0 clears the mask. Otherwise the drawable is scaled to the encoder size, copied at 4 bytes
     * per pixel and converted to I420 at width*height*3/2; for example 640x480 gives 1228800 pixel
     * bytes and 460800 I420 bytes.
     */
    public void setVideoMaskRes(int res) {
        if (res == 0) {
            if (mVideoMaskData != null) {
                mVideoEncoder.freeBytes(mVideoMaskData);
                mVideoMaskData = null;
            }
        } else {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)
                    AppApplication.getContext().getResources().getDrawable(res);
            Bitmap maskBitmap = bitmapDrawable.getBitmap();
            int maskHeight = maskBitmap.getHeight();
            int maskWidth = maskBitmap.getWidth();
            if (maskHeight != mHeight || maskWidth != mWidth) {
                maskBitmap = ImageUtil.getScaleBitmap(maskBitmap, mWidth, mHeight);
            }

            ByteBuffer rgbaBuf = ByteBuffer.allocate(mHeight * mWidth * 4);
            maskBitmap.copyPixelsToBuffer(rgbaBuf);
            rgbaBuf.flip();

            // Allocated through the video encoder so clearing the mask can return it through
            // freeBytes.
            mVideoMaskData = mVideoEncoder.allocBytes(mHeight * mWidth * 3 / 2);
            YuvConverter yuvConverter = new YuvConverter();
            yuvConverter.convertAbgrToI420(rgbaBuf.array(), mVideoMaskData, mWidth, mHeight, false, false);
            yuvConverter.release();
        }
    }

    @Override
    public void run() {
        try {
            synchronized (mSyncLock) {
                // The while loop re-waits on spurious wakeups until the state leaves UNINIT.
                while (mState == STATE_UNINIT) {
                    mSyncLock.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Moves to RUNNING only if still UNINIT, so a state set before the wake is kept.
        if (mState == STATE_UNINIT) {
            mState = STATE_RUNNING;
        }
        MediaData videoData = null;
        MediaData audioData = null;

        LogUtil.e(TAG, "onEncodeData begin");

        while (mState != STATE_STOPPED) {
            // On pause every held and queued record is freed, then the thread sleeps until the
            // state changes.
            if (mState == STATE_PAUSED) {
                clearBuffer(videoData, audioData);
                videoData = audioData = null;

                try {
                    synchronized (mSyncLock) {
                        while (mState == STATE_PAUSED) {
                            mSyncLock.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            try {
                synchronized (mSyncLock) {
                    // Fetches until a video frame and, with audio enabled, an audio frame are both
                    // held; each notify from putDataToQueue or a state change wakes it to retry.
                    while (mState == STATE_RUNNING &&
                            (videoData == null ||
                                    (isAudioEnable && audioData == null))) {
                        if (videoData == null) {
                            videoData = mVideoCacheQueue.get();
                        }

                        if (audioData == null) {
                            audioData = mAudioCacheQueue.get();
                        }

                        // Reduces to: video held, and either audio held or audio disabled.
                        if ((videoData != null && audioData != null) ||
                                (isAudioEnable ? (audioData != null && videoData != null) : videoData != null)) {
                            break;
                        } else {
                            if (mState == STATE_RUNNING) {
                                mSyncLock.wait();
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A pause or stop during the wait can leave videoData null, so these checks must come
            // before any output.
            if (mState == STATE_PAUSED) {
                clearBuffer(videoData, audioData);
                videoData = audioData = null;
                continue;
            }

            if (mState == STATE_STOPPED) {
                break;
            }

            if (mOnEncoderListener != null) {
                // A frame stamped 0 is emitted at once, outside the ordering; after a reset both
                // first frames are stamped 0, and audio goes first. The ordering loop is then
                // skipped until replacements are fetched.
                if (isAudioEnable && audioData.presentTime == 0) {
                    mOnEncoderListener.onAudioOutput(audioData.data, audioData.length, audioData.presentTime);
                    mAudioEncoder.freeDataToPool(audioData);
                    audioData = null;
                }
                if (videoData.presentTime == 0) {
                    mOnEncoderListener.onVideoOutput(videoData.data, videoData.length, videoData.presentTime);
                    mVideoEncoder.freeDataToPool(videoData);
                    videoData = null;
                }

                // 按时间戳顺序输出音视频帧
                while (mState == STATE_RUNNING && videoData != null && (!isAudioEnable || audioData != null)) {
                    // Example: with audio at 40 and video at 60, audio goes out and the next audio
                    // is fetched; if it is 70, video goes out. Ties go to video. The loop ends
                    // when a queue is empty, and the other record is kept for the next round.
                    if (isAudioEnable) {
                        if (audioData.presentTime < videoData.presentTime) {
                            mOnEncoderListener.onAudioOutput(audioData.data, audioData.length, audioData.presentTime);
                            mAudioEncoder.freeDataToPool(audioData);
                            audioData = mAudioCacheQueue.get();
                        } else {
                            mOnEncoderListener.onVideoOutput(videoData.data, videoData.length, videoData.presentTime);
                            mVideoEncoder.freeDataToPool(videoData);
                            videoData = mVideoCacheQueue.get();
                        }
                    } else {
                        mOnEncoderListener.onVideoOutput(videoData.data, videoData.length, videoData.presentTime);
                        mVideoEncoder.freeDataToPool(videoData);
                        videoData = mVideoCacheQueue.get();
                    }
                }
            }
        }

        // On stop, held and queued records return to their pools and the queues are collected;
        // dropping the listener ensures no output follows.
        clearBuffer(videoData, audioData);
        mAudioCacheQueue.gc();
        mVideoCacheQueue.gc();
        mOnEncoderListener = null;
    }

    /**
     * Frees the held record of each kind first, then drains that queue until get returns null.
     */
    private void clearBuffer(MediaData videoData, MediaData audioData) {
        if (audioData == null) {
            audioData = mAudioCacheQueue.get();
        }
        while (audioData != null) {
            mAudioEncoder.freeDataToPool(audioData);
            audioData = mAudioCacheQueue.get();
        }

        if (videoData == null) {
            videoData = mVideoCacheQueue.get();
        }
        while (videoData != null) {
            mVideoEncoder.freeDataToPool(videoData);
            videoData = mVideoCacheQueue.get();
        }
    }

    /**
     * Called on the encoder threads; notify wakes run, the only thread that waits on mSyncLock.
     */
    private void putDataToQueue(CacheQueue<MediaData> cacheQueue, MediaData mediaData) {
        cacheQueue.put(mediaData);
        synchronized (mSyncLock) {
            mSyncLock.notify();
        }
    }

    /**
     * Called on the run thread, in timestamp order; the bytes are freed right after each call
     * returns, so an implementation must copy what it keeps.
     */
    public interface OnEncoderListener {

        void onAudioOutput(byte[] bytes, int length, int presentTime);

        void onVideoOutput(byte[] bytes, int length, int presentTime);
    }
}
