/*
 * Records H.264 video and AAC audio into an MP4 file, doing all encoding and muxing on a dedicated
 * HandlerThread. Callers add tracks first, then push frames and PCM through the supply methods.
 * These copy each buffer into a pooled array and post it as a message; EncoderHandler encodes it,
 * writes the sample to the muxer and returns the array to its pool. Because the looper handles
 * messages in order, close() queues DATA_END behind all pending data, which flushes both encoders,
 * closes the file, calls the listener and stops the thread. Pauses are subtracted from video
 * timestamps.
 */
package com.obtalin.video;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.StaticCachePool;
import rc.letshow.util.YuvConverter;

/**
 * Build mp4 video container with aac and h264
 *
 */
public class Mp4Builder {
    public static final int FRAME_FORMAT_YUV_I420 = 1;
    public static final int FRAME_FORMAT_RGBA_8888 = 2;

    private static final String TAG = "Mp4Builder";

    /**
     * One queued unit of media: a pooled array, the number of valid bytes, a millisecond timestamp
     * (set only for video) and a FRAME_FORMAT_ value.
     */
    public static class MediaData<TYPE> {
        public TYPE data;
        public int length;
        public int timeStamp;
        public int format;
    };

    /**
     * Runs on mHandlerThread and makes all encoder and muxer calls after the tracks are added,
     * reading the outer builder's encoders, pools and track indexes.
     */
    private class EncoderHandler extends Handler {

        public static final int DATA_VIDEO = 0;
        public static final int DATA_AUDIO = 1;
        public static final int DATA_END = 2;
        public static final int DATA_VIDEO_RAW = 3;

        /**
         * mAudioBuffer holds one chunk of PCM for the AAC encoder; mAacData and mH264Data are
         * output buffers taken lazily from the audio and video pools and kept until DATA_END.
         */
        private byte[] mAudioBuffer;
        private byte[] mAacData;
        private byte[] mH264Data;

        /**
         * Timestamp of the last encoded video frame, used to stamp the ending frames and the
         * flushed frame.
         */
        private int mLastTimeStamp;

        public EncoderHandler(Looper looper) {
            super(looper);
            mAudioBuffer = new byte[2048];
            mLastTimeStamp = 0;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DATA_VIDEO: {
                synchronized (mVideoLock) {
                    // Matches the increment in supplyVideoData, freeing a slot under
                    // VIDEO_FRAME_LIMIT once the frame leaves the queue.
                    mTotalVideoQueueSize --;
                }
                MediaData<byte[]> data = (MediaData<byte[]>) msg.obj;
                byte[] frame = (byte[]) data.data;

                int timeStamp = data.timeStamp;
                if (mH264Data == null) {
                    mH264Data = mVideoFrameCache.alloc();
                }
                // Every frame is encoded into the same pooled output buffer, so it must be handed
                // to the muxer before the next encode.
                H264Encoder.EncodeResult result = mVideoEncoder.encodeInterleaved(frame, mH264Data);
                mMp4Muxer.writeTrackSampleWithTimestamp(mVideoIndex, mH264Data, result.length, result.syncSample, timeStamp);

                mLastTimeStamp = timeStamp;
                // The input frame goes back to the pool only after encoding, since the encoder
                // reads it directly.
                mVideoFrameCache.free((byte[]) data.data);
                data.data = null;
                break;
            }
            case DATA_AUDIO: {
                MediaData<byte[]> data = (MediaData<byte[]>) msg.obj;
                byte[] pcm = (byte[]) data.data;

                if (mAacData == null) {
                    mAacData = mAudioFrameCache.alloc();
                }

                int len = 0;

                // Splits the PCM into chunks of at most mAudioBuffer.length bytes; e.g. 5000 bytes
                // become 2048, 2048 and 904, and the last chunk gives 452 samples at 2 bytes per
                // sample.
                while (len < data.length) {
                    int nLeft = 0;

                    if (len + mAudioBuffer.length <= data.length) {
                        nLeft = mAudioBuffer.length;
                        System.arraycopy(pcm, len, mAudioBuffer, 0, nLeft);
                        len += nLeft;
                    } else {
                        nLeft = data.length - len;
                        System.arraycopy(pcm, len, mAudioBuffer, 0, nLeft);
                        len = data.length;
                    }

                    // Only the bytes copied for this chunk are passed. With 2 bytes per sample a
                    // full chunk is 1024 samples per call.
                    int bytesUsed = mAudioEncoder.encodeInterleaved(mAudioBuffer,
                            nLeft / mAudioBytesPerSample, mAacData);

                    // Nothing is written unless the encoder reports a positive byte count.
                    if (bytesUsed > 0) {
						mMp4Muxer.writeAudio(mAudioIndex, mAacData, bytesUsed, true);
					}
                }

                mAudioFrameCache.free((byte[]) data.data);
                data.data = null;
                break;
            }
            case DATA_END: {
                // arg1 is 1 when close() was called with dryRunOfEndingFrames, and only then are
                // the ending frames encoded before the flush.
                if (msg.arg1 == 1) {
                    handleEndingStuff();
                }

                // video
                mLastTimeStamp += 40;
                if (mVideoEncoder != null) {
                    if (mH264Data != null) {
                        // The flushed frame is stamped 40 past the last video timestamp, which was
                        // advanced just above.
                        H264Encoder.EncodeResult result = mVideoEncoder.flush(mH264Data);
                        if (result.length > 0) {
							mMp4Muxer.writeTrackSampleWithTimestamp(mVideoIndex,
                                    mH264Data, result.length, result.syncSample, mLastTimeStamp);
						}
                    }
                    mVideoFrameCache.free(mH264Data);
                    mH264Data = null;

                    // After the flush, the encoder is closed and every video pool and the
                    // converter are released and nulled.
                    mVideoEncoder.close();
                    mVideoEncoder = null;
                    mVideoFrameCache.gc();
                    mVideoFrameCache = null;

                    if (mVideoRawFrameCache != null) {
                        mVideoRawFrameCache.gc();
                        mVideoRawFrameCache = null;
                    }
                    if (mYuvConverter != null) {
                        mYuvConverter.release();
                        mYuvConverter = null;
                    }
                }

                // audio
                if (mAudioEncoder != null) {
                    if (mAacData != null) {
                        // Audio still buffered in the encoder is written as a non-sync sample
                        // before the encoder closes.
                        int bytesUsed = mAudioEncoder.flush(mAacData);
						mMp4Muxer.writeTrackSample(mAudioIndex, mAacData, bytesUsed, false);
                    }
                    mAudioFrameCache.free(mAacData);
                    mAacData = null;
                    mAudioEncoder.close();
                    mAudioEncoder = null;
                    mAudioFrameCache.gc();
                    mAudioFrameCache = null;
                }

                // The file is finished only after both tracks are flushed, so their last samples
                // are included.
                mMp4Muxer.closeFile();
                mMp4Muxer.close();
                mMp4Muxer = null;

                // The listener arrives as the message object and receives the output file name
                // once the file is closed.
                OnFinishListener l = (OnFinishListener) msg.obj;
                if (l != null) {
					l.onFinish(Mp4Builder.this, mMp4FileName);
					msg.obj = null;
                }

                // Stops the looper; any messages still queued after DATA_END are not handled.
                mHandlerThread.quit();
                break;
            }
            case DATA_VIDEO_RAW: {
                MediaData<byte[]> data = (MediaData<byte[]>) msg.obj;
                // RGBA frames are converted here on the encoder thread into a pooled I420 array.
                // The raw array goes back to its pool, and the message object is rewritten as an
                // I420 frame.
                if (mYuvConverter != null && mVideoRawFrameCache != null && data.format == FRAME_FORMAT_RGBA_8888) {
                    byte[] frame = mVideoFrameCache.alloc();
                    mYuvConverter.convertAbgrToI420((byte[])data.data, frame, mVideoWidth, mVideoHeight, false, false);
                    mVideoRawFrameCache.free((byte[]) data.data);
                    data.data = frame;
                    data.length = frame.length;
                    data.format = FRAME_FORMAT_YUV_I420;
                }

                if (data.format == FRAME_FORMAT_YUV_I420) {
					// The converted frame is re-posted as DATA_VIDEO at the end of the queue. Once
					// close() has nulled the handler, the frame is freed instead, so nothing lands
					// behind DATA_END.
					if (mEncoderHandler != null) {
						mEncoderHandler.obtainMessage(DATA_VIDEO, data).sendToTarget();
					} else {
                        if (mVideoFrameCache != null) mVideoFrameCache.free((byte[]) data.data);
                        data.data = null;
                    }
                } else {
                    // Frames in any other format are dropped and their raw array returned.
                    if (mVideoRawFrameCache != null) mVideoRawFrameCache.free((byte[]) data.data);
                    data.data = null;
                }
                break;
            }
            }
        }

        /**
         * Encodes frames from the ending supplier synchronously until it returns false, reusing
         * one input array and, for RGBA, one conversion array across all calls. The data object
         * starts stamped with mLastTimeStamp, and the supplier may change that stamp.
         */
        private void handleEndingStuff() {
            if (mEndingFramesSupplier != null) {
                LogUtil.d(TAG, "handleEndingStuff start");
                MediaData<byte[]> data = new MediaData<byte[]>();
                if (mFrameFormat == FRAME_FORMAT_YUV_I420) {
                    data.data = mVideoFrameCache.alloc();
                } else {
                    data.data = mVideoRawFrameCache.alloc();
                }
                data.format = mFrameFormat;
                data.timeStamp = mLastTimeStamp;
                byte[] frame = null;
                while (mEndingFramesSupplier != null && mEndingFramesSupplier.onSupplyVideoFrame(data)) {
                    if (data.format == FRAME_FORMAT_RGBA_8888) {
                        if (frame == null) frame = mVideoFrameCache.alloc();
                        mYuvConverter.convertAbgrToI420((byte[]) data.data, frame, mVideoWidth, mVideoHeight, false, false);
                    }
                    if (mH264Data == null) mH264Data = mVideoFrameCache.alloc();
                    // Each ending frame is written with whatever timestamp the supplier left in
                    // data.
                    H264Encoder.EncodeResult result = mVideoEncoder.encodeInterleaved(frame == null ? (byte[])data.data : frame, mH264Data);
					mMp4Muxer.writeTrackSampleWithTimestamp(mVideoIndex, mH264Data, result.length, result.syncSample, data.timeStamp);
                    mLastTimeStamp = data.timeStamp;
                }
                if (frame != null) mVideoFrameCache.free(frame);
                if (mFrameFormat == FRAME_FORMAT_YUV_I420) {
                    mVideoFrameCache.free((byte[]) data.data);
                } else {
                    mVideoRawFrameCache.free((byte[]) data.data);
                }
                data.data = null;
                LogUtil.d(TAG, "handleEndingStuff end");
            }
            mEndingFramesSupplier = null;
        }
    };

    public static interface OnFinishListener {
        public void onFinish(Mp4Builder mp4Builder, String fileName);
    }

    public static interface IEndingFramesSupplier {
        public boolean onSupplyVideoFrame(MediaData<byte[]> data);
    }

    /**
     * Limit on pending video frames; because the check runs before the increment, the count can
     * reach 6.
     */
    private static final int VIDEO_FRAME_LIMIT = 5;

    private HandlerThread mHandlerThread;
    private EncoderHandler mEncoderHandler;

    private H264Encoder mVideoEncoder;
    private AacEncoder mAudioEncoder;

    private Mp4Muxer mMp4Muxer;

    private int mVideoWidth;
    private int mVideoHeight;
    private int mYuvSize;

    private int mAudioBytesPerSample;
    private int mAudioFrameSize;

    private String mMp4FileName;

    private StaticCachePool<byte[]> mVideoFrameCache;
    private StaticCachePool<byte[]> mVideoRawFrameCache;
    private StaticCachePool<byte[]> mAudioFrameCache;

    private IEndingFramesSupplier mEndingFramesSupplier;

    private int mVideoIndex = -1;
    private int mAudioIndex = -1;

    private byte[] mSps;
    private byte[] mPPS;

    /**
     * Pause bookkeeping in System.nanoTime units: a nonzero mPauseBeginTimeStamp means paused, and
     * mTotalPauseTime accumulates finished pauses to subtract from elapsed time.
     */
    private long mPauseBeginTimeStamp = 0;
    private long mTotalPauseTime = 0;
    /**
     * Set by the first accepted video frame, which gets timestamp 0; zero means no frame has been
     * accepted yet.
     */
    private long mStartTimeStamp;
    /**
     * Video messages posted but not yet handled; guarded by mVideoLock because both the caller
     * thread and the encoder thread change it.
     */
    private int mTotalVideoQueueSize= 0;
    private Object mVideoLock = new Object();

    private int mFrameFormat = FRAME_FORMAT_YUV_I420;

    private YuvConverter mYuvConverter;

    public Mp4Builder(String mp4FileName) {
        this(mp4FileName, FRAME_FORMAT_YUV_I420);
    }

    public Mp4Builder(String mp4FileName, int frameFormat) {
        mFrameFormat = frameFormat;
        init(mp4FileName);
        mMp4FileName = mp4FileName;
        mStartTimeStamp = 0;
        mTotalVideoQueueSize = 0;
    }

    private void init(String mp4FileName) {
        Log.e(TAG, "init");
        // Removes any existing file before the muxer opens the path.
        new File(mp4FileName).delete();

        mMp4Muxer = new Mp4Muxer(mp4FileName, true);

        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        // The handler is bound to the new thread's looper, so every encoder and muxer call it
        // makes runs there.
        mEncoderHandler = new EncoderHandler(mHandlerThread.getLooper());
    }

    private void initVideoEncoder(int w, int h) {
        if (mVideoEncoder == null) {
            Log.e(TAG, "initVideoEncoder");
            mVideoEncoder = new H264Encoder(w, h);
            mVideoEncoder.setBitrate(1920 * 1000);
            mVideoEncoder.setFramePerSecond(30, 1);

            // The parameter set sizes are queried first so the arrays match exactly; addVideoTrack
            // then hands these arrays to the muxer.
            int spsSize = mVideoEncoder.getSequenceParameterSetSize();
            int ppsSize = mVideoEncoder.getPictureParameterSetSize();
            mSps = new byte[spsSize];
            mPPS = new byte[ppsSize];

            mVideoEncoder.getSequenceParameterSet(mSps);
            mVideoEncoder.getPictureParameterSet(mPPS);
        }
    }

    private void initAudioEncoder(int samplingRate, int bitrate, int channelNum) {
        if (mAudioEncoder == null) {
            mAudioEncoder = new AacEncoder(samplingRate, bitrate, channelNum);
        }
    }

    public void addVideoTrack(int clockRate, int videoWidth, int videoHeight) {
        initVideoEncoder(videoWidth, videoHeight);
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;

        // I420 frame size is a full-size luma plane plus two quarter-size chroma planes, e.g.
        // 640x480 gives 460800 bytes.
        mYuvSize = mVideoWidth * mVideoHeight * 3 / 2;

        mVideoIndex = mMp4Muxer.addVideoTrack(clockRate, mVideoWidth, mVideoHeight);

        mMp4Muxer.addVideoH264SequenceParameterSet(mVideoIndex, mSps);
        mMp4Muxer.addVideoH264PictureParameterSet(mVideoIndex, mPPS);

        // Pooled I420 arrays serve both as encoder input and as the H.264 output buffer.
        mVideoFrameCache = new StaticCachePool<byte[]>() {
            @Override
            protected byte[] newAlloc() {
                return new byte[mYuvSize];
            }
        };

        // Non-I420 input needs a converter and a second pool of 4-byte-per-pixel arrays, e.g.
        // 1228800 bytes at 640x480.
        if (mFrameFormat != FRAME_FORMAT_YUV_I420) {
            mYuvConverter = new YuvConverter();

            mVideoRawFrameCache = new StaticCachePool<byte[]>() {
                @Override
                protected byte[] newAlloc() {
                    return new byte[mVideoWidth * mVideoHeight * 4];
                }
            };
        }
    }

    public void addAudioTrack(int samplingRate, int bytesPerSample, int bitrate,
            int channelNum, int frameSize) {
        initAudioEncoder(samplingRate, bitrate, channelNum);
        mAudioBytesPerSample = bytesPerSample;
        mAudioFrameSize = frameSize;
        mAudioIndex = mMp4Muxer.addAudioTrack(samplingRate, channelNum);
        // Ten bytes are reserved for the AAC AudioSpecificConfig, which reaches the muxer before
        // any audio sample.
        byte[] specialConfig = new byte[10];
        mAudioEncoder.getAudioSpecificConfig(specialConfig);
        mMp4Muxer.addAudioSpecificConfig(mAudioIndex, specialConfig);

        // Each pooled PCM array holds mAudioFrameSize bytes, so supplyAudioData must not be given
        // more than that.
        mAudioFrameCache = new StaticCachePool<byte[]>() {
            @Override
            protected byte[] newAlloc() {
                return new byte[mAudioFrameSize];
            }
        };
    }

    public void pause() {
        mPauseBeginTimeStamp = System.nanoTime();
    }

    public void resume() {
        // Pause time is counted only once recording has started, so pausing before the first video
        // frame shifts nothing.
        if (mPauseBeginTimeStamp > 0) {
            if (mStartTimeStamp != 0) {
                mTotalPauseTime += System.nanoTime() - mPauseBeginTimeStamp;
            }
            mPauseBeginTimeStamp = 0;
        }
    }

    /**
     * Frames are dropped while paused or when too many are still queued for encoding.
     */
    public void supplyVideoData(byte[] frame) {
        // Drops the frame while paused or after close().
        if (mPauseBeginTimeStamp > 0 || mEncoderHandler == null) {
            return;
        }
        if (mVideoIndex == -1) {
            throw new RuntimeException("addVideoTrack must be called before supplyVideoFrame");
        }
        synchronized (mVideoLock) {
            // Drops the frame rather than letting the queue grow when the encoder falls behind.
            if (mTotalVideoQueueSize > VIDEO_FRAME_LIMIT) {
                return;
            }
            mTotalVideoQueueSize ++;
        }
        int timeStamp = 0;
        if (mStartTimeStamp == 0) {
            mStartTimeStamp = System.nanoTime();
        } else {
            // Milliseconds since the first frame minus paused time; e.g. 1500 ms elapsed with 500
            // ms paused gives 1000.
            timeStamp = (int) ((System.nanoTime() - mStartTimeStamp - mTotalPauseTime) / 1000000);
        }
        supplyVideoData(frame, timeStamp);
    }

    private void supplyVideoData(byte[] frame, int timeStamp) {
        MediaData data = new MediaData();
        data.timeStamp = timeStamp;
        // Copying into a pooled array lets the caller reuse its own array once this returns.
        if (mFrameFormat == FRAME_FORMAT_YUV_I420) {
            data.data = mVideoFrameCache.alloc();
            System.arraycopy(frame, 0, data.data, 0, frame.length);
            data.length = frame.length;
            mEncoderHandler.obtainMessage(EncoderHandler.DATA_VIDEO, data).sendToTarget();
        } else {
            data.data = mVideoRawFrameCache.alloc();
            System.arraycopy(frame, 0, data.data, 0, frame.length);
            data.length = frame.length;
            data.format = mFrameFormat;
            mEncoderHandler.obtainMessage(EncoderHandler.DATA_VIDEO_RAW, data).sendToTarget();
        }
    }

    public void supplyAudioData(byte[] buffer, int length) {
        if (mAudioIndex == -1) {
            LogUtil.e(TAG, "addAudioTrack must be called before suppleyAudioSample");
            return;
        }
        if (mPauseBeginTimeStamp > 0 || mEncoderHandler == null) {
            return;
        }
        MediaData data = new MediaData();
        data.data = mAudioFrameCache.alloc();
        // length must fit the pooled array, or arraycopy throws.
        System.arraycopy(buffer, 0, data.data, 0, length);
        data.length = length;
        mEncoderHandler.obtainMessage(EncoderHandler.DATA_AUDIO, data).sendToTarget();
    }

    public void close(OnFinishListener l, boolean dryRunOfEndingFrames) {
        Log.e(TAG, "close");
        if (mEncoderHandler != null) {
            // DATA_END is queued behind every pending message, so all data already supplied is
            // encoded before the file closes.
            mEncoderHandler
                    .obtainMessage(EncoderHandler.DATA_END, dryRunOfEndingFrames ? 1 : 0, 0, l)
                    .sendToTarget();
            // Clearing the handler makes later supply and close calls return without posting.
            mEncoderHandler = null;
        }
    }

    public void close(OnFinishListener l) {
        close(l, false);
    }

    public int getTotalTimeMs() {
        if (mStartTimeStamp == 0) return 0;

        long curNs = System.nanoTime();
        long difNs = curNs - mStartTimeStamp;
        long pauseTimeNs;
        // An ongoing pause counts up to now, so the total stops advancing while paused.
        if (mPauseBeginTimeStamp > 0) {
            pauseTimeNs = mTotalPauseTime + curNs - mPauseBeginTimeStamp;
        } else {
            pauseTimeNs = mTotalPauseTime;
        }
        difNs -= pauseTimeNs;
        return (int) (difNs / 1000000);
    }

    public void setEndingFramesSupplier(IEndingFramesSupplier supplier) {
        mEndingFramesSupplier = supplier;
    }

}
