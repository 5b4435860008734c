/*
 * Captures 16-bit PCM from the microphone with AudioRecord and hands it to a listener up to one
 * period at a time. The constructor keeps the first audio source that initializes, attaches the
 * platform noise suppressor, echo canceller and gain control where they are available, and turns
 * the rest on in the native voice processor; native echo cancelling is then switched by headset
 * and talking events that arrive through EventBus. startCapture, pauseCapture and stopCapture move
 * a state field guarded by mLock. Periodic notifications on a dedicated urgent-audio HandlerThread
 * read each period and report onCaptureStarted and onCaptureData. After stopCapture, or after a
 * failed start, the recorder is released and the instance cannot capture again.
 */
package com.obtalin.video.broadcast;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import de.greenrobot.event.EventBus;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.protocol.RCNative;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;
import rc.letshow.util.AudioUtil;
import rc.letshow.util.webRtcUtil.WebRtcAudioEffects;

/**
 * 麦克风声音采集
 */
public class VoiceCapture implements AudioRecord.OnRecordPositionUpdateListener {

    private static final String TAG = VoiceCapture.class.getSimpleName();

    /**
     * Flow: INITED or PAUSED to STARTING, then CAPTURING, then PAUSED; STARTING, CAPTURING and
     * PAUSED can go to STOPPED, a failed start also ends in STOPPED, and nothing leaves STOPPED.
     */
    private static final int STATE_UNINITED = 0;
    private static final int STATE_INITED = 1;
    private static final int STATE_STARTING = 2;
    private static final int STATE_CAPTURING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_STOPPED = 5;

    /**
     * Default period in frames; for mono 16-bit audio that is 2048 bytes per read.
     */
    public static final int SAMPLES_PER_FRAME = 1024;

    private int mSampleRate;
    private int mChannels;
    private int mChannelConfig;
    /**
     * Frames per period: both the notification interval and the size of each read.
     */
    private int mPeriodInFrames;

    private AudioRecord mAudioRecord = null;

    private HandlerThread mHandlerThread;
    private Handler mRecorderHandler;

    /**
     * Holds exactly one period and is reused for every read, so the array passed to onCaptureData
     * is overwritten by the next period.
     */
    private byte[] mAudioBuffer;

    /**
     * android.media.MediaRecorder.AudioSource，按顺序尝试
     */
    private static final int AUDIO_SOURCES[] = new int[]{
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, //支持AEC模式
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_RECOGNITION
    };

    /**
     * Changed under mLock everywhere except the INITED assignment at the end of the constructor.
     */
    private int mState = STATE_UNINITED;
    private Object mLock = new Object();

    private AcousticEchoCanceler mAcousticEchoCanceler;
    private NoiseSuppressor mNoiseSuppressor;
    private AutomaticGainControl mAutomaticGainControl;

    /**
     * Each is true when the platform lacks that effect, so the native voice processor handles it
     * instead.
     */
    private boolean isEnableNativeAEC = false;
    private boolean isEnableNativeAGC = false;
    private boolean isEnableNativeNS = false;

    //是否插着有线耳机，插着时不开启native AEC
    private boolean isHeadsetContected = false;

    /**
     * Together with the headset flag, this decides whether native echo cancelling is on.
     */
    private boolean isTalking = false; //是否在说话

    private OnVoiceCaptureListener mOnVoiceCaptureListener;

    /**
     * onCaptureStarted and onCaptureData run on the recorder thread; onCapturePaused and
     * onCaptureStopped run on the caller's thread while mLock is held.
     */
    public interface OnVoiceCaptureListener {
        void onCaptureStarted(VoiceCapture voiceCapture);

        void onCapturePaused(VoiceCapture voiceCapture);

        void onCaptureData(VoiceCapture voiceCapture, byte[] audioBuffer, int bufferSize);

        void onCaptureStopped(VoiceCapture voiceCapture);
    }

    public VoiceCapture(int sampleRate, int channels) {
        this(sampleRate, channels, SAMPLES_PER_FRAME);
    }

    public VoiceCapture(int sampleRate, int channels, int samplesPerFrame) {
        // Sampled once here; later it changes only through the headset event, and only when native
        // AEC is in use.
        isHeadsetContected = AudioUtil.ins().isWiredHeadsetOn();
        // Undone only by release().
        EventBus.getDefault().register(this);
        mSampleRate = sampleRate;
        mChannels = channels;
        mPeriodInFrames = samplesPerFrame;
        if (mChannels == 1) {
            mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
        } else {
            mChannelConfig = AudioFormat.CHANNEL_IN_STEREO;
        }
        // Record notifications, and therefore data callbacks, are delivered on this thread.
        mHandlerThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_URGENT_AUDIO);
        mHandlerThread.start();
        mRecorderHandler = new Handler(mHandlerThread.getLooper());

        // If no source works, the state still becomes INITED but mAudioRecord stays null, so
        // startCapture does nothing.
        initRecorder();
        mState = STATE_INITED;
    }

    public static int getBufferSize(int samplesPerFrame, int channels) {
        // Frames × 2 bytes × channels; for example, 1024 frames in stereo gives 1024 × 2 × 2 =
        // 4096 bytes.
        return samplesPerFrame * (Short.SIZE / Byte.SIZE) * channels;
    }

    public int getBufferSize() {
        if (null != mAudioBuffer) {
            return mAudioBuffer.length;
        }

        return 0;
    }

    public int getAudioRecordSessionId() {
        if (mAudioRecord != null) {
            return mAudioRecord.getAudioSessionId();
        }

        return -1;
    }

    public void initRecorder() {
        int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, AudioFormat.ENCODING_PCM_16BIT);
        int bufferSizeRatio = 2;
        int bufferSize = 0;
        // Grows the recorder buffer in whole periods, starting at two, until it reaches the
        // platform minimum. For example, mono 1024 frames is 2048 bytes per period: ratio 2 gives
        // 4096, and with a minimum of 5000 the next pass gives 6144.
        while (bufferSize < minBufferSize) {
            bufferSize = getBufferSize(mPeriodInFrames, mChannels) * bufferSizeRatio;
            bufferSizeRatio++;
        }
        // The read buffer is a single period, smaller than the recorder's internal buffer.
        mAudioBuffer = new byte[getBufferSize(mPeriodInFrames, mChannels)];
        // Search for a working record source
        for (int audioSource : AUDIO_SOURCES) {
            try {
                mAudioRecord = new AudioRecord(audioSource, mSampleRate, mChannelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                // Construction can succeed and still leave the recorder uninitialized, so both
                // this path and an exception null the field and the loop tries the next source.
                if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    mAudioRecord = null;
                    log("audio record is not initialized, source:" + audioSource);
                }
            } catch (Exception e) {
                mAudioRecord = null;
            }

            if (null != mAudioRecord) {
                // Found a functional audio source
                break;
            }
        }
        if (null == mAudioRecord) {
            log("audio record init error!");
        } else {
            // Effects bind to the session of whichever source was kept.
            enableAudioEffect(mAudioRecord.getAudioSessionId());
            mAudioRecord.setRecordPositionUpdateListener(this, mRecorderHandler);
            // Each period of mPeriodInFrames frames triggers onPeriodicNotification on
            // mRecorderHandler.
            mAudioRecord.setPositionNotificationPeriod(mPeriodInFrames);
        }
    }

    /**
     * 通话相关事件
     *
     * @param event
     */
    public void onEventMainThread(VoiceRoomEvent event) {
        // Acts only when the platform lacks AEC and the event carries a Boolean. As a result,
        // native AEC is switched on only while the user is talking with no wired headset, and a
        // headset change that happens while the user is not talking is just recorded.
        if (!(isEnableNativeAEC && null != event.data && event.data instanceof Boolean))
            return;

        switch (event.type) {
            case 42: { // 耳机插拔
                isHeadsetContected = (Boolean) event.data;
                LogUtil.d(TAG, "isHeadsetContected %s", isHeadsetContected);
                if (isTalking) {
                    enableVoiceProcessor(isEnableNativeAGC, isEnableNativeNS, !isHeadsetContected);
                }
                break;
            }
            case 43: { // 说话状态
                isTalking = (Boolean) event.data;
                LogUtil.d(TAG, "isTalking %s", isTalking);
                if (!isHeadsetContected) {
                    enableVoiceProcessor(isEnableNativeAGC, isEnableNativeNS, isTalking);
                }
                break;
            }
        }
    }

    private void enableVoiceProcessor(boolean isAGCEnable, boolean isNSEnable, boolean isAECEnable) {
        LogUtil.d(TAG, "enableVoiceProcessor enableAGC %s enableNS %s enableAEC %s", isAGCEnable, isNSEnable, isAECEnable);
        RCNative.enableVoiceProcessor(isAGCEnable, isNSEnable, isAECEnable);
    }

    /**
     * Called once the recorder is chosen. It sets the native flags, starts the native processor
     * with AEC off, and then creates and enables each supported platform effect.
     */
    private void enableAudioEffect(int sessionId) {
        log("getAudioSessionId:" + sessionId);
        boolean isNoiseSuppressor = WebRtcAudioEffects.canUseNoiseSuppressor();
        boolean isAcousticEchoCanceler = WebRtcAudioEffects.canUseAcousticEchoCanceler();
        boolean isAutomaticGainControl = WebRtcAudioEffects.canUseAutomaticGainControl();
        // The flags are inverted: a platform effect that is unavailable is done natively.
        isEnableNativeAEC = !isAcousticEchoCanceler;
        isEnableNativeAGC = !isAutomaticGainControl;
        isEnableNativeNS = !isNoiseSuppressor;

        log("audio record init，AcousticEchoCanceler:" + isAcousticEchoCanceler
                + ",NoiseSuppressor:" + isNoiseSuppressor + ",isAutomaticGainControl:" + isAutomaticGainControl);

        //系统不支持的效果由native处理，AEC先关闭
        enableVoiceProcessor(isEnableNativeAGC, isEnableNativeNS, false);

        // Each supported effect is created on the session and enabled only if it is not already
        // enabled.
        if (isNoiseSuppressor) {
            mNoiseSuppressor = NoiseSuppressor.create(sessionId);
            if (!mNoiseSuppressor.getEnabled()) {
                log("NoiseSuppressor: enable");
                mNoiseSuppressor.setEnabled(true);
            }
        } else {
            mNoiseSuppressor = null;
        }
        if (isAcousticEchoCanceler) {
            // This session id is the same value as sessionId, because initRecorder passes
            // mAudioRecord's id.
            mAcousticEchoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
            if (!mAcousticEchoCanceler.getEnabled()) {
                log("mAcousticEchoCanceler: enable");
                mAcousticEchoCanceler.setEnabled(true);
            }
        } else {
            mAcousticEchoCanceler = null;
        }
        if (isAutomaticGainControl) {
            mAutomaticGainControl = AutomaticGainControl.create(sessionId);
            if (!mAutomaticGainControl.getEnabled()) {
                log("mAutomaticGainControl: enable");
                mAutomaticGainControl.setEnabled(true);
            }
        } else {
            mAutomaticGainControl = null;
        }
    }

    /**
     * Runs from releaseRecorder before the recorder itself is released, and skips any effect that
     * was never created.
     */
    private void disableAudioEffect() {
        if (mNoiseSuppressor != null) {
            if (mNoiseSuppressor.getEnabled()) {
                mNoiseSuppressor.setEnabled(false);
            }
            mNoiseSuppressor.release();
            mNoiseSuppressor = null;
        }
        if (mAcousticEchoCanceler != null) {
            if (mAcousticEchoCanceler.getEnabled()) {
                mAcousticEchoCanceler.setEnabled(false);
            }
            mAcousticEchoCanceler.release();
            mAcousticEchoCanceler = null;
        }
        if (mAutomaticGainControl != null) {
            if (mAutomaticGainControl.getEnabled()) {
                mAutomaticGainControl.setEnabled(false);
            }
            mAutomaticGainControl.release();
            mAutomaticGainControl = null;
        }
    }

    public void setOnVoiceCaptureListener(OnVoiceCaptureListener listener) {
        mOnVoiceCaptureListener = listener;
    }

    public void startCapture() {
        log("startCapture");
        synchronized (mLock) {
            // Also serves as resume from PAUSED, which reuses the stopped but unreleased recorder.
            if ((mState == STATE_INITED || mState == STATE_PAUSED) && mAudioRecord != null) {
                if (startRecording()) {
                    // STARTING rather than CAPTURING: the first periodic notification fires
                    // onCaptureStarted and promotes the state.
                    mState = STATE_STARTING;
                } else {
                    // No listener callback is made here; with the recorder released and the state
                    // STOPPED, later calls do nothing.
                    mState = STATE_STOPPED;
                    stopRecorder();
                    releaseRecorder();
                }
            }
        }
    }

    public void pauseCapture() {
        log("pauseCapture");
        synchronized (mLock) {
            // A pause while STARTING is ignored.
            if (mState == STATE_CAPTURING) {
                mState = STATE_PAUSED;
                // Stops the recorder but keeps it and its effects, so startCapture can restart
                // from PAUSED.
                stopRecorder();
                if (mOnVoiceCaptureListener != null) {
                    mOnVoiceCaptureListener.onCapturePaused(this);
                }
            }
        }
    }

    public void stopCapture() {
        log("stopCapture");
        synchronized (mLock) {
            // Stopping from INITED is ignored, since recording has not begun. A capture that has
            // not yet delivered its first period (STARTING) is stopped here as well.
            if (mState == STATE_STARTING || mState == STATE_CAPTURING || mState == STATE_PAUSED) {
                // Set before releasing so that later notifications fall into the default case and
                // are ignored.
                mState = STATE_STOPPED;
                if (mAudioRecord != null) {
                    stopRecorder();
                    releaseRecorder();
                }
                if (mOnVoiceCaptureListener != null) {
                    mOnVoiceCaptureListener.onCaptureStopped(this);
                }
            }
        }
    }

    public void release() {
        // Only unregisters from EventBus; the recorder is released by stopCapture.
        EventBus.getDefault().unregister(this);
    }

    private void stopRecorder() {
        // stop() is called only on a recorder that is actually recording, for example not again
        // after a pause.
        if (mAudioRecord != null && mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            mAudioRecord.stop();
        }
    }

    private void releaseRecorder() {
        if (mAudioRecord != null) {
            // Effects are released before the recorder whose session they are attached to.
            disableAudioEffect();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    @Override
    public void onMarkerReached(AudioRecord audioRecord) {
        log("onMarkerReached:" + mState);
    }

    private void readRecorderBuffer(AudioRecord audioRecord) {
        // Blocking read of up to one period; a zero or negative result (an error code) is not
        // delivered.
        int size = audioRecord.read(mAudioBuffer, 0, mAudioBuffer.length);
        if (size > 0 && mOnVoiceCaptureListener != null) {
            mOnVoiceCaptureListener.onCaptureData(this, mAudioBuffer, size);
        }
    }

    @Override
    public void onPeriodicNotification(AudioRecord audioRecord) {
        int state;
        // Snapshot under the lock, then listener callbacks run without holding it.
        synchronized (mLock) {
            state = mState;
        }
        switch (state) {
            case STATE_STARTING: {
                if (mOnVoiceCaptureListener != null) {
                    // Fires on the first notification after each successful startCapture,
                    // including a resume from pause.
                    mOnVoiceCaptureListener.onCaptureStarted(this);
                }
                synchronized (mLock) {
                    // Checked again because stopCapture or pauseCapture may have run during the
                    // callback.
                    if (mState == STATE_STARTING) {
                        mState = STATE_CAPTURING;
                    }
                }
                readRecorderBuffer(audioRecord);
            }
            break;
            case STATE_CAPTURING: {
                readRecorderBuffer(audioRecord);
            }
            break;
            // In the PAUSED, STOPPED or INITED state, notifications are ignored and nothing is
            // read.
            default:
                break;
        }
    }

    private boolean startRecording() {
        boolean result = true;
        try {
            mAudioRecord.startRecording();
            // One blocking read, whose data is never delivered, comes before the recording-state
            // check.
            mAudioRecord.read(mAudioBuffer, 0, mAudioBuffer.length);
            if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                result = false;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * The body is empty, so every log(...) message in this class is dropped; LogUtil calls still
     * log.
     */
    private void log(String msg) {
    }
}
