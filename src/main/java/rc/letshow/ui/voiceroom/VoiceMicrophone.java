/*
 * Captures microphone audio through VoiceCapture and passes it to the native layer through
 * RCNative, using a separate handler thread. Each captured chunk is copied into a pooled MediaData
 * buffer and handed to UrgentHandlerThread. The thread later calls onHandleData, which forwards
 * the chunk to RCNative.putVoiceData, then onFreeData to return the buffer, and onHandleEnd to
 * trim the pool. isTalking decides whether captured data is queued at all. isStartTalk records
 * whether RCNative.startTalking is outstanding, so native start and stop calls alternate.
 * startTalking builds the capture lazily; stopTalking and release tear it down, and release also
 * stops the handler thread for good.
 */
package rc.letshow.ui.voiceroom;

import android.os.Process;

import com.obtalin.video.broadcast.MediaData;
import com.obtalin.video.broadcast.VoiceCapture;

import rc.letshow.protocol.RCNative;
import rc.letshow.util.StaticCachePool;
import rc.letshow.util.UrgentHandlerThread;

public class VoiceMicrophone implements VoiceCapture.OnVoiceCaptureListener, UrgentHandlerThread.OnUrgentHandler<MediaData> {
    private static final boolean DEBUG = false;
    private static final String TAG = "VoiceMicrophone";

    /**
     * Built in startTalking and set to null by stopTalking and release, so each talk session gets
     * a fresh capture instance.
     */
    private VoiceCapture mVoiceCapture;

    private int mVoiceSampleRate;
    private int mVoiceChannelCount;
    private int mVoiceSampleCount;
    /**
     * Byte size of one capture chunk, derived from sample count and channel count. Every pooled
     * buffer is allocated at this size, so each chunk copied in onCaptureData must fit within it.
     */
    private int mBufferSize;
    private StaticCachePool<MediaData> mCachePool;
    private UrgentHandlerThread<MediaData> mUrgentHandlerThread;

    /**
     * True from startTalking until stopTalking or release; onCaptureData queues data only while it
     * is set.
     */
    private boolean isTalking = false;
    /**
     * Set by the capture-started callback and cleared by the capture-paused callback; it guards
     * against a second RCNative.startTalking without a matching stop.
     */
    private boolean isStartTalk = false;

    private OnCaptureChangedListener mOnCaptureChangedListener;

    public VoiceMicrophone(int voiceSampleRate, int voiceChannelCount, int voiceSampleCount) {
        mVoiceSampleRate = voiceSampleRate;
        mVoiceChannelCount = voiceChannelCount;
        mVoiceSampleCount = voiceSampleCount;
        mBufferSize = VoiceCapture.getBufferSize(mVoiceSampleCount, mVoiceChannelCount);
        // The pool calls newAlloc when it has no free buffer to hand out, giving each new buffer
        // the fixed mBufferSize.
        mCachePool = new StaticCachePool<MediaData>() {
            @Override
            protected MediaData newAlloc() {
                MediaData mediaData = new MediaData();
                mediaData.data = new byte[mBufferSize];
                return mediaData;
            }
        };
        // Created once, in the constructor. After release sets it to null, startTalking and
        // onCaptureData skip the handler through their null checks.
        mUrgentHandlerThread = new UrgentHandlerThread<>("VoiceMicrophoneThread", Process.THREAD_PRIORITY_DEFAULT);
        mUrgentHandlerThread.setOnUrgentHandler(this);
    }

    public boolean isTalking() {
        return isTalking;
    }

    public void startTalking() {
        if (!isTalking) {
            // A listener is told only when a new capture object is built, so it can bind to the
            // current instance.
            if (mVoiceCapture == null) {
                mVoiceCapture = new VoiceCapture(mVoiceSampleRate, mVoiceChannelCount, mVoiceSampleCount);
                mVoiceCapture.setOnVoiceCaptureListener(this);
                if (mOnCaptureChangedListener != null) {
                    mOnCaptureChangedListener.onCaptureChanged(mVoiceCapture);
                }
            }
            // The flag is set before capture starts, so chunks delivered as soon as capture begins
            // pass the check in onCaptureData.
            isTalking = true;
            mVoiceCapture.startCapture();
            if (mUrgentHandlerThread != null) {
                mUrgentHandlerThread.startHandler();
            }
        }
    }

    public void stopTalking() {
        if (isTalking) {
            if (mVoiceCapture != null) {
                // Pauses, then stops and releases the capture; it is discarded and rebuilt on the
                // next startTalking.
                mVoiceCapture.pauseCapture();
                mVoiceCapture.stopCapture();
                mVoiceCapture.release();
                mVoiceCapture = null;
            }
        }
        // The handler is paused rather than stopped, even when not talking, so a later
        // startTalking can restart it.
        if (mUrgentHandlerThread != null) {
            mUrgentHandlerThread.pauseHandler();
        }
        isTalking = false;
    }

    public void release() {
        // Cleared first so that any chunk arriving during teardown is not queued.
        isTalking = false;
        if (mVoiceCapture != null) {
            mVoiceCapture.pauseCapture();
            mVoiceCapture.stopCapture();
            mVoiceCapture.release();
            mVoiceCapture = null;
        }
        if (mUrgentHandlerThread != null) {
            mUrgentHandlerThread.stopHandler();
            mUrgentHandlerThread = null;
        }
    }

    @Override
    public void onCaptureStarted(VoiceCapture voiceCapture) {
        log("onCaptureStarted");
        // Starts native talking at most once until a pause clears the flag.
        if (!isStartTalk) {
            log("startTalking");
            RCNative.startTalking();
            isStartTalk = true;
        }
    }

    @Override
    public void onCapturePaused(VoiceCapture voiceCapture) {
        log("onCapturePaused");
        if (isStartTalk) {
            isStartTalk = false;
            log("stopTalking");
            RCNative.stopTalking();
        }
    }

    @Override
    public void onCaptureStopped(VoiceCapture voiceCapture) {
        log("onCaptureStopped");
    }

    @Override
    public void onCaptureData(VoiceCapture voiceCapture, byte[] data, int dataSize) {
        // Copies the data into a pooled buffer so the handler thread works on its own array, not
        // the one passed in.
        if (isTalking) {
            MediaData mediaData = mCachePool.alloc();
            System.arraycopy(data, 0, mediaData.data, 0, dataSize);
            mediaData.length = dataSize;
            if (mUrgentHandlerThread != null) {
                mUrgentHandlerThread.supplyData(mediaData);
            }
        }
    }

    @Override
    public void onHandleData(MediaData data) {
        log("putVoiceData isStartTalk " + isStartTalk + " Datasize " + data.length);
        // Chunks handled before the start callback or after a pause are not sent to the native
        // layer.
        if (isStartTalk) {
            RCNative.putVoiceData(data.data, data.length);
        }

    }

    @Override
    public void onFreeData(MediaData data) {
        if (mCachePool != null) {
            mCachePool.free(data);
        }
    }

    @Override
    public void onHandleEnd() {
        if (mCachePool != null) {
            mCachePool.gc();
        }
    }

    public void setOnCaptureChangedListener(OnCaptureChangedListener onCaptureChangedListener) {
        mOnCaptureChangedListener = onCaptureChangedListener;
    }

    public interface OnCaptureChangedListener {
        void onCaptureChanged(VoiceCapture voiceCapture);
    }


    /**
     * The body is empty, so every log message is discarded.
     */
    private void log(String msg) {
    }
}
