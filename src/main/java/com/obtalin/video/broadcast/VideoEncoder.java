/*
 * Encodes raw frames of 1.5 bytes per pixel to H.264 and wraps each one in an FLV video tag, using
 * MediaEncoder's hooks in order: beforeEncode, encodeData, then afterEncode. supplyData and
 * beforeEncode share a queue counter under mVideoLock, and supplyData thins incoming frames when
 * that counter grows. onEncodeStarted builds the AVC sequence header once. afterEncode pushes that
 * header again through flushDataDirectly on every keyframe, using the keyframe's timestamp. Frame
 * buffers come from a pool of fixed-size arrays that is emptied on close.
 */
package com.obtalin.video.broadcast;

import com.obtalin.video.FlvMuxer;
import com.obtalin.video.H264Encoder;

import rc.letshow.util.StaticCachePool;

public class VideoEncoder extends MediaEncoder {

	private static final String TAG = "VideoEncoder";

    private H264Encoder mVideoEncoder;

    private FlvMuxer flvContainer_ = null;

    private int mLastTimeStamp = 0;
    private boolean mOutputFlag = true;
    private static final int VIDEO_FRAME_LIMIT = 10;
    private int mTotalVideoQueueSize = 0;
    private Object mVideoLock = new Object();
    private int mYuvSize = 0;
    private int mVideoWidth;
    private int mVideoHeight;

    public VideoEncoder(IMediaEncoderListener listener, int videoWidth, int videoHeight) {
        super(listener);

        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;

        // For example, 640x480 gives 640*480*3/2 = 460800 bytes per frame.
        mYuvSize = mVideoWidth * mVideoHeight * 3 / 2;

        mEncodeTempData = new byte[mYuvSize];

        mVideoFrameCache = new StaticCachePool<byte[]>() {
            @Override
            protected byte[] newAlloc() {
                return new byte[mYuvSize];
            }
        };

        videoSpsData_ = new MediaData();

        initVideoEncoder();
    }


    private void initVideoEncoder() {
        if (mVideoEncoder == null) {
            log("initVideoEncoder");
            mVideoEncoder = new H264Encoder(mVideoWidth, mVideoHeight);
            mVideoEncoder.setBitrate(1920000);
            mVideoEncoder.setFramePerSecond(30, 1);
        }
    }


    @Override
    public void supplyData(byte[] data, int length, int param, Object... others) {
        if (isPause()) {
            return;
        }
        // 防止视频帧积压,超过上限时隔帧丢弃
        boolean isDrop = false;

        synchronized (mVideoLock) {
            // Past the limit the flag flips on every call, so every other frame is dropped. The
            // flag keeps its state between bursts, so whether the first frame over the limit is
            // dropped depends on earlier flips.
            if (mTotalVideoQueueSize > VIDEO_FRAME_LIMIT) {
                mOutputFlag = !mOutputFlag;
                if (!mOutputFlag) {
                    isDrop = true;
                }

            }

            // Only accepted frames are counted, which keeps the count matched by the decrement in
            // beforeEncode.
            if (!isDrop) {
                ++mTotalVideoQueueSize;
            }
        }

        if(!isDrop)
        {
            super.supplyData(data, length, param, others);
        }
    }

    @Override
    public void pauseEncode(){
        super.pauseEncode();
    }

    @Override
    public void startEncode(){
        super.startEncode();
    }

    private StaticCachePool<byte[]> mVideoFrameCache;
    private byte[] mEncodeTempData;

    @Override
    protected byte[] allocBytes(int length) {
        // The requested length is ignored. Every pooled buffer is mYuvSize bytes, so larger
        // samples do not fit.
        return mVideoFrameCache.alloc();
    }

    @Override
    protected void freeBytes(byte[] data) {
        // After onEncodeClosed the pool is null, so buffers freed late are simply dropped.
        if (data != null && mVideoFrameCache != null) {
            mVideoFrameCache.free(data);
        }
    }

    private MediaData videoSpsData_;

    private void initFlvMuxer() {
        if (flvContainer_ == null) {
            flvContainer_ = new FlvMuxer();

            log("initVideoEncoder setPictureQuanlity");

            // SPS and PPS come from the encoder created in the constructor, so that encoder must
            // exist when encoding starts.
            byte[] sps = new byte[mVideoEncoder.getSequenceParameterSetSize()];
            int spsSize = mVideoEncoder.getSequenceParameterSet(sps);

            byte[] pps = new byte[mVideoEncoder.getPictureParameterSetSize()];
            int pstSize = mVideoEncoder.getPictureParameterSet(pps);

            // The header buffer is reallocated only when its recorded length is smaller than the
            // header needs.
            if(videoSpsData_.length < FlvMuxer.getAvcHeaderLen(spsSize, pstSize))
            {
                videoSpsData_.data = new byte[FlvMuxer.getAvcHeaderLen(spsSize, pstSize)];
            }

            // The length is set to the bytes the muxer actually wrote, which may be fewer than the
            // buffer's size.
            videoSpsData_.length = flvContainer_.writeAvcSequenceHeader(sps, spsSize, pps, pstSize,videoSpsData_.data);
            videoSpsData_.presentTime = 0;
        }
    }


    @Override
    protected void onEncodeStarted()
    {
        log("video onEncodeStarted mMemoryPool size:" + mVideoFrameCache.getSize() + ",alloc size:" + mVideoFrameCache.getAllocSize());
        initFlvMuxer();
    }

    @Override
    protected void onEncodePaused()
    {
        log("video onEncodePaused mMemoryPool size:" + mVideoFrameCache.getSize() + ",alloc size:" + mVideoFrameCache.getAllocSize());
    }

    @Override
    protected MediaData beforeEncode(MediaData sample)
    {
        synchronized (mVideoLock) {
            --mTotalVideoQueueSize;
        }

        // This clears any stale flag. The real keyframe flag is set from the encoder result in
        // encodeData.
        sample.syncSample = false;

        return sample;
    }

    @Override
    protected MediaData encodeData(MediaData sample){
        // The encoded bitstream goes into the shared mEncodeTempData while sample.data still holds
        // the raw frame. afterEncode must therefore consume the temp buffer before the next frame
        // is encoded.
        H264Encoder.EncodeResult encodeResult = mVideoEncoder.encodeInterleaved(sample.data, mEncodeTempData);
        sample.length = encodeResult.length;
        sample.syncSample = encodeResult.syncSample;

        mLastTimeStamp = sample.presentTime;

        return sample;
    }

    @Override
    protected MediaData afterEncode(MediaData sample){
        // The FLV tag overwrites the raw frame in sample.data, so the tag has to fit within
        // mYuvSize bytes.
        sample.length = flvContainer_.writeVideoTag(mEncodeTempData, sample.length, sample.syncSample, sample.presentTime,sample.data);
        if (sample.syncSample) {
            videoSpsData_.presentTime = sample.presentTime;
            videoSpsData_.syncSample = sample.syncSample;
            flushDataDirectly(videoSpsData_);
        }

        return sample;
    }

    @Override
    protected void onEncodeClosed() {
        // Clearing mVideoEncoder keeps the encoder, pool and muxer from being closed twice.
        if(mVideoEncoder != null) {
            mVideoEncoder.close();
            mVideoEncoder = null;
            mVideoFrameCache.gc();
            mVideoFrameCache = null;

            if (flvContainer_ != null) {
                android.util.Log.e(TAG, "flvContainer_.close");
                flvContainer_.close();
            }
        }
        mEncodeTempData = null;
    }



    private void log(String msg) {
        android.util.Log.e(TAG, msg);
    }
}
