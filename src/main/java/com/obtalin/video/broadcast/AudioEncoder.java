/*
 * Turns raw 16-bit PCM buffers into AAC frames and pushes each frame out through flushDataDirectly
 * as an FLV audio tag. supplyData throttles input using a queue counter that it shares with
 * beforeEncode under mAudioLock. encodeData slices the PCM through AacEncoder, and afterEncode
 * adds FLV framing and re-sends the AAC sequence header from time to time. onEncodeStarted must
 * run before afterEncode, because it creates the FlvMuxer that afterEncode uses. onEncodeClosed
 * drains the encoder, closes both helpers and drops every buffer.
 */
package com.obtalin.video.broadcast;

import android.util.Log;

import com.obtalin.video.AacEncoder;
import com.obtalin.video.DynamicCachePool;
import com.obtalin.video.FlvMuxer;

public class AudioEncoder extends MediaEncoder{
    private final static String TAG = "AudioEncoder";
    /**
     * Once more than this many frames are queued but not yet encoded, supplyData drops every
     * second input buffer.
     */
    private final static int AUDIO_FRAME_LIMIT = 20;
    private AacEncoder encoder_;
    private FlvMuxer flvContainer_;

    private int mSampleRate, mBitRate, mChannels;
    private byte[] mAudioBuffer, mAudioEncodedBuffer;

    private boolean mOutputFlag = true;
    /**
     * Counts frames handed to the base class that have not yet reached encoding. supplyData
     * increments it and beforeEncode decrements it, always under mAudioLock.
     */
    private int mTotalAudioQueueSize = 0;
    private Object mAudioLock = new Object();

    private DynamicCachePool<byte[]> mMemoryPool;
    /**
     * AAC sequence header in FLV form. Its presentTime records when it was last sent, and 0 means
     * it must be sent before the next frame.
     */
    private MediaData audioConfigData_ = new MediaData();
    private MediaData encodedData_ = null;
    private MediaData encapData_ = null;

    public AudioEncoder(IMediaEncoderListener listener,
                        int sampleRate,
                        int bitRate,
                        int channels,
                        int frameBytes) {
        super(listener);
        mSampleRate = sampleRate;
        mBitRate = bitRate;
        mChannels = channels;
        mAudioBuffer = new byte[2048];
        mAudioEncodedBuffer = new byte[2048];

        // encodedData_ collects the AAC bytes of one input buffer, and encapData_ holds those
        // bytes plus the FLV tag overhead. Both are reused for every frame.
        this.encodedData_ = new MediaData();
        this.encodedData_.data = new byte[frameBytes];
        encodedData_.syncSample = false;
        this.encapData_ = new MediaData();
        this.encapData_.data = new byte[frameBytes + FlvMuxer.getAacTagLength()];
        encapData_.syncSample = false;

        mMemoryPool = new DynamicCachePool<byte[]>() {

            @Override
            protected byte[] newAlloc(int size) {
                return new byte[size];
            }
        };

        initAudioEncoder();
    }

    private void initAudioEncoder() {
        this.encoder_ = new AacEncoder(mSampleRate, mBitRate, mChannels);
    }

    private void initFlvMuxer() {
        // Runs once per muxer. The header built here is kept in audioConfigData_ so that
        // afterEncode can re-send it.
        if (this.flvContainer_ == null) {
            this.flvContainer_ = new FlvMuxer();

            byte[] audioConfigs = new byte[AacEncoder.getAudioSpecificConfigSize()];
            int audioConfigLen = this.encoder_.getAudioSpecificConfig(audioConfigs);

            this.audioConfigData_.data = new byte[audioConfigLen + FlvMuxer.getAacTagLength()];
            this.audioConfigData_.length = this.flvContainer_.writeAacSequenceHeader(audioConfigs, audioConfigLen,
                    this.audioConfigData_.data);
            this.audioConfigData_.presentTime = 0;
        }
    }

    @Override
    public void supplyData(byte[] data, int offset, int length, Object... obj) {
        if(!isPause()) {
            synchronized(mAudioLock){
                // Example: with 21 frames queued, one call flips the flag to false and drops its
                // data. The next call flips it back and is queued, and this continues until
                // beforeEncode brings the count back to 20.
                if(mTotalAudioQueueSize > AUDIO_FRAME_LIMIT){
                    mOutputFlag = !mOutputFlag;
                    if(!mOutputFlag){
                        return;
                    }
                }
                mTotalAudioQueueSize++;
            }

            super.supplyData(data, offset, length, obj);
        }
    }

    protected byte[] allocBytes(int maxSize) {
        return mMemoryPool.alloc(maxSize);
    }

    protected void freeBytes(byte[] b) {
        // Null or empty arrays are ignored. Other arrays go back to the pool under their full
        // length.
        if (b != null && b.length > 0)
            mMemoryPool.free(b, b.length);
    }

    @Override
    protected void onEncodeStarted() {
        d("audio onEncodeStarted mMemoryPool size:" + mMemoryPool.getSize() + ",alloc size:" + mMemoryPool.getAllocSize());
        initFlvMuxer();
        // A zero timestamp makes afterEncode send the sequence header ahead of the first frame of
        // the new session. onEncodePaused resets it the same way.
        if(audioConfigData_ != null) {
            audioConfigData_.presentTime = 0;
        }
    }

    @Override
    protected void onEncodePaused() {
        d("audio onEncodePaused mMemoryPool size:" + mMemoryPool.getSize() + ",alloc size:" + mMemoryPool.getAllocSize());
        if(audioConfigData_ != null) {
            audioConfigData_.presentTime = 0;
        }
    }

    @Override
    protected MediaData beforeEncode(MediaData md) {
        synchronized(mAudioLock){
            mTotalAudioQueueSize--;
        }
        return super.beforeEncode(md);
    }

    @Override
    protected MediaData encodeData(MediaData md) {
        if (md != null && md.length > 0) {
            this.encodedData_.length = 0;
            int offset = 0;
            int bytes = 0;
            int left = 0;
            int len = 0;
            // Encodes the PCM in slices of at most 2048 bytes. A 5000-byte buffer gives slices of
            // 2048, 2048 and 904 bytes, and for stereo the last slice is 226 samples per channel.
            // A slice for which the encoder returns no bytes adds nothing.
            while (offset < md.length) {
                if (offset + mAudioBuffer.length <= md.length) {
                    left = mAudioBuffer.length;
                } else {
                    left = md.length - offset;
                }
                System.arraycopy(md.data, offset, mAudioBuffer, 0, left);
                offset += left;
                // Samples per channel of the bytes just copied, 16-bit PCM: 2048 / 2 / 2 = 512 for
                // a full stereo slice.
                len = this.encoder_.encodeInterleaved(mAudioBuffer, left / 2 / mChannels, mAudioEncodedBuffer);
                if (len > 0) {
                    System.arraycopy(mAudioEncodedBuffer, 0, this.encodedData_.data, bytes, len);
                    bytes += len;
                }
            }

            this.encodedData_.length = bytes;
            if (this.encodedData_.length > 0) {
                // Copies the result into a pooled MediaData so the shared encodedData_ buffer can
                // be overwritten by the next call. The input md goes back to the pool on both
                // paths.
                MediaData encoded = allocDataFromPool(this.encodedData_.length);
                System.arraycopy(this.encodedData_.data, 0, encoded.data, 0, this.encodedData_.length);
                encoded.length = this.encodedData_.length;
                encoded.presentTime = md.presentTime;
                freeDataToPool(md);
                return encoded;
            }
        }
        freeDataToPool(md);
        return null;
    }

    @Override
    protected MediaData afterEncode(MediaData md) {
        if (md != null && md.length > 0) {
            // Example: after a send at 500, frames up to 2500 pass, and a frame at 2501 triggers a
            // resend and becomes the new reference.
            if (this.audioConfigData_.presentTime == 0 || md.presentTime - this.audioConfigData_.presentTime > 2000) {
                this.audioConfigData_.presentTime = md.presentTime;
                //direct flush config data
                flushDataDirectly(audioConfigData_);
            }

            encapData_.length = this.flvContainer_.writeAudioTag(md.data, md.length, md.presentTime, encapData_.data);

            if (this.encapData_.length > 0) {
                this.encapData_.presentTime = md.presentTime;
                flushDataDirectly(encapData_);
            }
        }
        freeDataToPool(md);
        // Both outputs were already flushed directly, so nothing is passed on.
        return null;
    }

    @Override
    protected void onEncodeClosed() {
        Log.e(TAG, "onEncodeClosed");
        if(this.encoder_ != null) {
            if(this.flvContainer_ != null) {
                // Drains any AAC data the encoder still holds and sends it as one last tag, 40
                // units after encodedData_'s timestamp.
                this.encodedData_.length = this.encoder_.flush(this.encodedData_.data);
                if(this.encodedData_.length > 0) {
                    this.encodedData_.presentTime += 40;
                    // 写入flv的tag
                    encapData_.length = this.flvContainer_.writeAudioTag(this.encodedData_.data,
                            this.encodedData_.length, this.encodedData_.presentTime, encapData_.data);
                    if (encapData_.length > 0) {
                        encapData_.presentTime = encodedData_.presentTime;
                        flushDataDirectly(encapData_);
                    }
                }
            }
            // encoder_ is nulled below, so a second close call skips this whole block.
            this.encoder_.close();
            if(this.flvContainer_ != null) {
                Log.e(TAG, "flvContainer_.close");
                this.flvContainer_.close();
            }
            encodedData_.data = null;
            encapData_.data = null;
            audioConfigData_.data = null;
            this.encoder_ = null;
            this.flvContainer_ = null;
            this.encodedData_ = null;
            this.encapData_ = null;
            this.audioConfigData_ = null;
            d("onEncodeClosed");
        }
    }

    private void d(String msg) {
    }
}
