/*
 * Plays 16-bit PCM through a streaming AudioTrack, pulling each period of audio from an
 * IVoiceSupplier. start creates the track and primes it with silence on a dedicated urgent-audio
 * HandlerThread. From then on, each periodic notification on that thread writes one period:
 * supplied data, or silence when the supplier has none. Mute changes are applied and the track is
 * released on that same thread, and a write that reports a dead track makes the player release it
 * and start a new one. When a session id other than -1 is given, the track is created on that
 * audio session.
 */
package com.obtalin.video.broadcast;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.util.Arrays;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.AudioUtil;
import rc.letshow.util.StringUtils;

public class VoicePlayer implements AudioTrack.OnPlaybackPositionUpdateListener {

    private static final String TAG = "VoicePlayer";

    private static final boolean DEBUG = false;

    /**
     * For mono, 2048 frames × 2 bytes is 4096 bytes per write.
     */
    private static final int DEFAULT_SAMPLES_PER_FRAME = 2048;
    // AudioTrack所占用的Buffer的最小帧数
    private static final int MIN_AUDIO_TRACK_BUFFER_FRAME_COUNT = 3;

    private AudioTrack mAudioTrack;

    private int mSampleRate;
    private int mChannelConfig;
    private int mChannels;
    private int mSampleCount; // 一次 write多少帧数据
    /**
     * The number of periods the track buffer holds. createAudioTrack overwrites the initial 3 with
     * the count it settles on, and start writes one more silent period than this.
     */
    private int mBufferSampleCount = MIN_AUDIO_TRACK_BUFFER_FRAME_COUNT; //audioBuffer 多少帧可以写入
    private volatile boolean isMute = false;
    /**
     * Set from any thread and consumed on the play thread; the fields are volatile.
     */
    private volatile boolean isMuteChanged = false;
    /**
     * Cleared by stop before the track is detached; the play thread checks it before every write.
     */
    private volatile boolean isRunning = false;

    private HandlerThread mHandlerThread;
    private Handler mPlayHandler;

    private byte[] mAudioBuffer;
    /**
     * One period of silence (all zeros), written whenever there is no supplied data.
     */
    private byte[] mEmptyData;

    /**
     * -1 means the track is created without a session id.
     */
    private int mAudioRecorderSessionId;

    private IVoiceSupplier mVoiceSupplier;

    public interface IVoiceSupplier {
        /**
         * Returns true after filling audioBuffer with bufferSize bytes; false makes the player
         * write silence for that period.
         */
        boolean supplyData(byte[] audioBuffer, int bufferSize);
    }

    public VoicePlayer(int sampleRate, int channels) {
        this(sampleRate, channels, DEFAULT_SAMPLES_PER_FRAME);
    }

    public VoicePlayer(int sampleRate, int channels, int sampleCount) {
        this(sampleRate, channels, sampleCount, -1);
    }

    public VoicePlayer(int sampleRate, int channels, int sampleCount, int audioRecorderSessionId) {
        LogUtil.e(TAG, "sampleRate:%d,channel:%d,sampleCount:%d", sampleRate, channels, sampleCount);

        mSampleRate = sampleRate;
        mChannels = channels;
        mSampleCount = sampleCount;
        mAudioRecorderSessionId = audioRecorderSessionId;

        if (mChannels == 1) {
            mChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else {
            mChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }

        mHandlerThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_URGENT_AUDIO);
        mHandlerThread.start();
        mPlayHandler = new Handler(mHandlerThread.getLooper());

        // Both buffers hold one period; for example, 2048 frames in mono gives 4096 bytes.
        mAudioBuffer = new byte[(mSampleCount * (Short.SIZE / Byte.SIZE)) * mChannels];
        mEmptyData = new byte[(mSampleCount * (Short.SIZE / Byte.SIZE)) * mChannels];
        Arrays.fill(mEmptyData, (byte) 0);
    }

    public void setVoiceSupplier(IVoiceSupplier supplier) {
        mVoiceSupplier = supplier;
    }

    public void start() {
        log("start");
        if (mAudioTrack == null) {
            mAudioTrack = createAudioTrack();
            // The initial mute is applied directly; later changes go through isMuteChanged.
            mAudioTrack.setStereoVolume(isMute ? 0.0f : 1.0f, isMute ? 0.0f : 1.0f);
            mAudioTrack.play();
            isRunning = true;
            mPlayHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int count = 0;
                        // Writes mBufferSampleCount + 1 silent periods, for example 4 when the
                        // count is 3. These are blocking stream writes, so the last one waits
                        // until playback frees space; the buffer is filled, and playback position,
                        // which drives the notifications, starts to advance.
                        while (count < mBufferSampleCount + 1) {
                            // Re-read on every pass, so a stop during priming skips the remaining
                            // writes.
                            if (isRunning && mAudioTrack != null) {
                                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                                    mAudioTrack.write(mEmptyData, 0, mEmptyData.length);
                                }
                            }

                            ++count;
                        }
                    } catch (Exception e) {
                        e.printStackTrace(); // audioTrack 异常
                    }
                }
            });
        }
    }

    public void stop() {
        log("stop");
        // Cleared first so that notifications and priming stop writing.
        isRunning = false;
        if (mAudioTrack != null) {
            final AudioTrack track = mAudioTrack;
            mAudioTrack = null;
            // Release is queued behind any pending work on the play thread rather than run on the
            // caller's thread.
            mPlayHandler.post(new Runnable() {
                @Override
                public void run() {
                    track.release();
                }
            });
        }
    }

    public void release() {
        log("release");
        stop();
        // Posted after stop's release runnable, so the thread quits only after the track is
        // released.
        mPlayHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandlerThread.quit();
            }
        });
    }

    public void setMute(boolean mute) {
        // Only a real change sets the flag; the next notification applies it on the play thread.
        if (isMute != mute) {
            isMuteChanged = true;
        }
        isMute = mute;
    }

    @Override
    public void onMarkerReached(AudioTrack audioTrack) {
        log("onMarkerReached");
    }

    @Override
    public void onPeriodicNotification(AudioTrack audioTrack) {
        if (isRunning) {
            // The volume is applied here, on the play thread, which consumes the flag that setMute
            // set.
            if (isMuteChanged) {
                log("isMuteChanged");
                float vol = (isMute) ? 0.0f : 1.0f;
                audioTrack.setStereoVolume(vol, vol);
                isMuteChanged = false;
            }
            readDataFromSupplier(audioTrack);
        }
    }

    private void readDataFromSupplier(AudioTrack audioTrack) {
        // Without a supplier, nothing is written for this period.
        if (mVoiceSupplier == null) {
            return;
        }

        int count = 0;
        try {
            if (mVoiceSupplier.supplyData(mAudioBuffer, mAudioBuffer.length)) {
                log("supplyData TRUE " + StringUtils.from(mAudioBuffer, 0, 10));
                // From API 23 the write is non-blocking, so the notification thread never stalls;
                // it may then write fewer bytes than a full period.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    count = audioTrack.write(mAudioBuffer, 0, mAudioBuffer.length, AudioTrack.WRITE_NON_BLOCKING);
                } else {
                    count = audioTrack.write(mAudioBuffer, 0, mAudioBuffer.length);
                }
            } else {
                log("supplyData FALSE");
                // Silence still advances playback position, so notifications keep coming.
                count = audioTrack.write(mEmptyData, 0, mEmptyData.length);
            }
        } catch (Exception e) {
            // After an exception, count stays 0 and no restart happens.
            e.printStackTrace();
        }

        handleAudioTrackErrorRestart(count);
    }

    // AudioTrack 对象失效时释放并重新创建
    private void handleAudioTrackErrorRestart(int writeCount) {
        // Only ERROR_DEAD_OBJECT while running triggers a restart: start() then builds and primes
        // a fresh track on this thread.
        if (this.isRunning && writeCount == AudioTrack.ERROR_DEAD_OBJECT) {
            if (mAudioTrack != null) {
                mAudioTrack.release();
                mAudioTrack = null;
            }
            start();
        }
    }

    private AudioTrack createAudioTrack() {
        int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, mChannelConfig, AudioFormat.ENCODING_PCM_16BIT);
        int bufferFrameCount = MIN_AUDIO_TRACK_BUFFER_FRAME_COUNT;
        int bufferSize = 0;
        final int size = mSampleCount * (Short.SIZE / Byte.SIZE);
        // Grows the buffer in whole periods from 3 until it reaches the platform minimum. For
        // example, 2048 mono frames is 4096 bytes per period, so 3 periods gives 12288; with a
        // minimum of 16000, 4 periods gives 16384 and mBufferSampleCount becomes 4.
        while (bufferSize < minBufferSize) {
            int count = bufferFrameCount++;
            mBufferSampleCount = count;
            bufferSize = size * mChannels * count;
        }
        AudioTrack track = null;
        if (mAudioRecorderSessionId != -1) {
            try {
                // Shares the given audio session; if construction throws, the catch below builds
                // the track without a session.
                track = new AudioTrack(AudioUtil.ins().getStreamType(),
                        mSampleRate, mChannelConfig, AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize, AudioTrack.MODE_STREAM, mAudioRecorderSessionId);
            } catch (Exception e) {
                e.printStackTrace();
                track = new AudioTrack(AudioUtil.ins().getStreamType(),
                        mSampleRate, mChannelConfig, AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize, AudioTrack.MODE_STREAM);
            }
        } else {
            track = new AudioTrack(AudioUtil.ins().getStreamType(),
                    mSampleRate, mChannelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize, AudioTrack.MODE_STREAM);
        }
        track.setPlaybackPositionUpdateListener(this, mPlayHandler);
        // One notification per mSampleCount frames played, delivered on mPlayHandler, so each one
        // refills exactly the period just consumed.
        track.setPositionNotificationPeriod(mSampleCount);
        return track;
    }

    /**
     * The body is empty, so every log(...) message in this class is dropped.
     */
    private void log(String msg) {
    }
}
