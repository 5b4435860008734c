/*
 * Paces playback of a live audio and video stream. Callers feed frames from any thread, and each
 * frame is posted to one private handler thread. There, processFrame rebases the frame's timestamp
 * onto a gap-free running clock and hands it to a lazily created AudioPlayback or VideoPlayback.
 * Those playbacks call back before and after each frame from their own render threads: the before
 * calls block while buffering and sleep video frames until their wall-clock due time, and the
 * after calls advance the presentation point. The state moves from uninitialized to buffering,
 * buffer-full and audio-sync, drops back to buffering on an empty buffer or a timestamp jump, and
 * ends at disposed. Threads share state through this object's monitor, which also serves wait and
 * notifyAll.
 */
package com.braderix.mira;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.example.miravideo.IMiraVoiceSupplier;

class PlaybackSynchronizer {
    private static final String TAG = PlaybackSynchronizer.class.getSimpleName();
    /**
     * Static, so setDebug on any instance switches logging for all instances.
     */
    private static boolean debug = false;
    private static final byte STATE_UNINITIALIZED           = 0;
    private static final byte STATE_BUFFERING               = 1;
    private static final byte STATE_BUFFER_FULL             = 2;
    private static final byte STATE_AUDIO_SYNC              = 3;
    private static final byte STATE_DISPOSED                = 5;
    /**
     * Largest accepted gap between consecutive input timestamps; a larger forward jump is treated
     * as a discontinuity and restarts buffering.
     */
    private static final int  FRAME_MAX_EXPIRE_TIME         = 5000;
    private AudioPlayback _audioPlayback;
    private VideoPlayback _videoPlayback;
    private Surface _surface;
    /**
     * Wall-clock microseconds matching rebased timestamp zero; zero means not yet set, and the
     * first render call sets it, while buffering stalls and audio drift later shift it.
     */
    private long   _adjustTimeUs = 0;
    /**
     * Highest rebased timestamp rendered so far; subtracted from _feedTimestamp it gives the
     * buffer length.
     */
    private long   _presentationTimestamp = 0;
    private long   _bufferingTimeUs = 0;
    /**
     * Rebased timestamp of the latest accepted frame; it grows only by in-range gaps between input
     * timestamps, so jumps in the source clock leave no hole.
     */
    private long _feedTimestamp = 0;
    /**
     * Raw input timestamp of the last processed frame, used to compute each gap.
     */
    private int   _lastTimestamp = 0;
    private int   _bufferTime = 1000;
    /**
     * When larger than _bufferTime, a buffer above this length triggers faster playback in
     * rendered; otherwise speed-up stays off.
     */
    private int   _bufferTimeMax = 0;
    private byte  _state = STATE_UNINITIALIZED;
    /**
     * Playback rate read by render threads; 1.0 is normal and rendered raises it to at most 1.06.
     */
    private double _speed = 1.0;
    /**
     * Set on a timestamp jump so the next before-render call of that stream returns false once,
     * then clears.
     */
    private boolean isVideoNeedRestart;
    private boolean isAudioNeedRestart;
    private HandlerThread _thread;
    private Handler       _handler;
    private InternalVideo _video;

    public PlaybackSynchronizer(InternalVideo video, int bufferTime, int bufferTimeMax) {
        Log.d(TAG,"new PlaybackSynchronizer:" + video);
        _bufferTime = bufferTime;
        _bufferTimeMax = bufferTimeMax;
        _video = video;
        // All feeding, surface changes, buffer-empty handling and disposal run on this single
        // thread, so processFrame and the playbacks are touched in order from one thread.
        _thread = new HandlerThread(this.getClass().getSimpleName());
        _thread.start();
        _handler = new Handler(_thread.getLooper());
    }

    public void setDebug(boolean enabled) {
        debug = enabled;
    }

    public int getVideoWidth() {
        synchronized (this) {
            // Returns 0 once disposed or before the first accepted video frame has created a
            // VideoPlayback.
            return _state != STATE_DISPOSED && _videoPlayback != null ? _videoPlayback.getVideoWidth() : 0;
        }
    }
    public int getVideoHeight() {
        synchronized (this) {
            return _state != STATE_DISPOSED && _videoPlayback != null ? _videoPlayback.getVideoHeight() : 0;
        }
    }

    public void onVideoDimensionChange() {
        // Forwarded on the handler thread so the callback is ordered with frame processing and
        // skipped after dispose.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (PlaybackSynchronizer.this) {
                    if(_state != STATE_DISPOSED && _video != null)
                        _video.onVideoDimensionChange();
                }
            }
        });
    }

    public void dispose() {
        Log.d(TAG, "dispose");
        // Posted at the front of the queue so it runs before frames still waiting; the state check
        // makes a second dispose a no-op once the first has run.
        _handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                synchronized (PlaybackSynchronizer.this) {
                    if (_state == STATE_DISPOSED) return;
                    _state = STATE_DISPOSED;
                    // wake up render threads waiting for the buffer
                    PlaybackSynchronizer.this.notifyAll();
                }
                // Quitting the looper discards pending messages, but this runnable still finishes
                // and releases the playbacks on this thread.
                _thread.quit();
                if(_audioPlayback != null) {
                    _audioPlayback.dispose();
                    _audioPlayback = null;
                }
                if(_videoPlayback != null) {
                    _videoPlayback.dispose();
                    _videoPlayback = null;
                }
                _video = null;
                _surface = null;
            }
        });
    }
    public void setMiraVoiceSupplier(IMiraVoiceSupplier supplier) {
        // Read once into a local so the check and the call see the same object; before audio
        // playback exists the supplier is not kept.
        AudioPlayback playback = _audioPlayback;
        if(playback != null) {
            playback.setMiraVoiceSupplier(supplier);
        }
    }
    public void feedAudio(int timestamp, byte[] data, byte[] specific) {
        final MediaFrame frame = new MediaFrame(false, timestamp, data, specific);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Audio frames are dropped until the first video key frame has started the clock,
                // and whenever processFrame rejects them.
                if (!processFrame(frame)) return;
                // The first accepted audio frame's codec-specific data configures the player.
                if (_audioPlayback == null) _audioPlayback = new AudioPlayback(PlaybackSynchronizer.this, frame.getSpecific());
                _audioPlayback.render(frame);
            }
        });
    }

    public void feedVideo(int timestamp, byte[] data, byte[] specific, boolean isKeyFrame) {
        final MediaFrame frame = new MediaFrame(true, timestamp, data, specific);
        frame.setKeyFrame(isKeyFrame);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (!processFrame(frame)) return;
                // Built with whatever surface setSurface has stored by then; later surface changes
                // reconfigure it.
                if (_videoPlayback == null) _videoPlayback = new VideoPlayback(PlaybackSynchronizer.this, _surface, frame.getSpecific());
                if(_videoPlayback != null)
                    _videoPlayback.render(frame);
            }
        });
    }

    public void setSurface(final Surface surface) {
        // Compared on the caller's thread and again on the handler thread, because another queued
        // change may run in between.
        if (_surface != surface) {
            _handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    if (_surface != surface) {
                        if (_videoPlayback != null)
                            _videoPlayback.configure(surface);
                    }
                    // Stored even with no video player yet, so the first VideoPlayback is built
                    // with it.
                    _surface = surface;
                }
            });
        }
    }

    public void onAudioSynchronize(long time) {
        long now = System.nanoTime() / 1000;
        synchronized (this) {
            if (_state == STATE_AUDIO_SYNC) {
                // Drift between the audio clock and the current mapping. Example: now 5,000,000
                // us, time 3,900,000 and _adjustTimeUs 1,000,000 give 100,000, reaching the
                // threshold, so _adjustTimeUs becomes 1,100,000; drifts under 100,000 us are
                // ignored.
                long adjust = now - time - _adjustTimeUs;
                if (adjust >= 100000 || adjust <= -100000)
                    _adjustTimeUs += (now - time - _adjustTimeUs);
            }
        }
    }

    public long getBufferLength() {
        synchronized (this) {
            // Media fed but not yet presented; zero after a timestamp jump, since processFrame
            // then sets both values equal.
            return _feedTimestamp - _presentationTimestamp;
        }
    }

    public boolean beforeAudioRender(long time, AudioPlayback playback) throws InterruptedException {
        synchronized (this) {
            // Render threads block here until onBufferFull or dispose calls notifyAll.
            if (_state == STATE_BUFFERING) {
                if (debug) Log.d(TAG,  "beforeAudioRender WAIT IN");
                wait();
                if (debug) Log.d(TAG, "beforeAudioRender WAIT OUT");
            }
        }
        if (_state == STATE_DISPOSED) {
            return false;
        }else if (isAudioNeedRestart) {
            isAudioNeedRestart = false;
            return false;
        }
        double speed;
        synchronized (this) {
            // If video has not set the clock yet, the first audio frame anchors it at now plus the
            // player's reported buffer length.
            if (_adjustTimeUs == 0) _adjustTimeUs = System.nanoTime() / 1000 + playback.getBufferLength();
            speed = _speed;
        }
        // Applied outside the lock with the rate read under it.
        playback.speedup(speed);

        return true;
    }

    public boolean beforeVideoRender(long time, VideoPlayback playback) throws InterruptedException {
        synchronized (this) {
            if (_state == STATE_BUFFERING) {
                if (debug) Log.d(TAG, "beforeVideoRender WAIT IN");
                wait();
                if (debug) Log.d(TAG, "beforeVideoRender WAIT OUT");
            }
        }
        if (_state == STATE_DISPOSED) {
            return false;
        }
        else if (isVideoNeedRestart) {
            isVideoNeedRestart = false;
            return false;
        }
        long now;
        long sleep;
        synchronized (this) {
            now = System.nanoTime() / 1000;
            if (_adjustTimeUs == 0) _adjustTimeUs = now;
            // Due time minus now, scaled by speed. Example: time 2000, _adjustTimeUs 1,000,000 and
            // now 2,500,000 give 2,000,000 + 1,000,000 - 2,500,000 = 500,000 us, so the thread
            // sleeps 500 ms at 1.0 and 471,698 us at 1.06.
            sleep = (long)((time * 1000 + _adjustTimeUs - now) / _speed);
        }
        if (sleep > 0) {
            if(debug) Log.e(TAG, "beforeVideoRender sleep IN:" + sleep + ",presentationTimestamp:" + time + ",_adjustTimeUs:" + _adjustTimeUs + ",nowUs:" + now + ",_speed:" + _speed);
            // Splits microseconds into whole milliseconds plus the remainder in nanoseconds.
            Thread.sleep(sleep / 1000, (int) ((sleep % 1000) * 1000));
            if(debug) Log.e(TAG, "beforeVideoRender sleep OUT:" + sleep + ",presentationTimestamp:" + time + ",_adjustTimeUs:" + _adjustTimeUs);
        }
        return true;
    }

    public void afterAudioRender(long time, AudioPlayback playback) {
        synchronized (this) {
            // The first audio frame rendered after buffering completes switches to audio sync,
            // which lets onAudioSynchronize correct the clock.
            if (_state == STATE_BUFFER_FULL) {
                _state = STATE_AUDIO_SYNC;
            }
        }
        rendered(false, time);
    }

    public void afterVideoRender(long time, VideoPlayback playback) {
        rendered(true, time);
    }

    public void rendered(boolean isVideo, long time) {
        synchronized (this) {
            // The max keeps a late frame of one stream from moving the presentation point back
            // behind the other stream.
            _presentationTimestamp = Math.max(_presentationTimestamp, time);
        }
        long bufferLength = getBufferLength();
        // At or below target, normal speed resumes at once.
        if(bufferLength <= _bufferTime)
        {
            _speed = 1;
        }
        else if(_bufferTimeMax > _bufferTime && (bufferLength > _bufferTimeMax || _speed != 1.0)) {
            // play faster (up to 1.06x) while the buffer is above the target length
            long range = bufferLength - _bufferTime;
            // Target rate in thousandths with integer division. Example: range 50,000 gives 50,000
            // * 60 / 100,000 = 30, so 1030, or 1.03x; range 2,000 gives 1001; 100,000 or more
            // gives the 1060 cap. Once speeding up, this branch runs until the buffer falls to
            // _bufferTime.
            double speed = (range >= 100000) ? 1060 : (range * 60 / 100000 + 1000);
            // Rises by at most 0.001 per rendered frame, so toward 1030 it goes 1.001, 1.002 and
            // so on; a lower or nearby target is taken directly.
            if(speed > _speed * 1000 + 1)
            {
                _speed += 0.001 ;
            }
            else
            {
                _speed = speed / 1000;
            }
        }
        // Handled on the handler thread, in order with frame processing.
        if(getBufferLength() == 0)
        {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    onBufferEmpty();
                }
            });
        }
    }

    private void onBufferEmpty() {
        // Rechecked because frames processed since rendered saw zero may have refilled the buffer.
        if(getBufferLength() == 0) {
            _state = STATE_BUFFERING;
            // Start of the stall, used by onBufferFull to shift the clock.
            _bufferingTimeUs = System.nanoTime() / 1000;
            if (debug) Log.e(TAG, "onBufferEmpty,_bufferingTimeUs:" + _bufferingTimeUs + ",_adjustTimeUs:" + _adjustTimeUs);
            InternalVideo video = _video;
            if (video != null)
                video.onBufferEmpty();
        }
    }
    private void onBufferFull() {
        _state = STATE_BUFFER_FULL;
        // Skipped for the initial buffering, when neither the stall start nor the clock is set
        // yet.
        if (_bufferingTimeUs != 0 && _adjustTimeUs != 0) {
            long nowUs = System.nanoTime() / 1000;
            // Moves the clock forward by the stall length so playback resumes where it stopped; a
            // 2,000,000 us stall makes a frame due at 10 s play 2 s later in wall time.
            _adjustTimeUs += nowUs - _bufferingTimeUs;
            if (debug) Log.e(TAG, "onBufferFull,_bufferingTimeUs:" + _bufferingTimeUs + ",_adjustTimeUs:" + _adjustTimeUs + ",nowUs:" + nowUs);
            _bufferingTimeUs = 0;
        }
        synchronized (this) {
            // Wakes render threads blocked in beforeAudioRender and beforeVideoRender.
            notifyAll();
        }
        InternalVideo video = _video;
        if(video != null)
            video.onBufferFull();
    }

    private boolean processFrame(MediaFrame frame) {
        if(_state == STATE_UNINITIALIZED) {
            // Audio and non-key video frames are dropped until then, so decoding starts on a key
            // frame.
            if(!frame.isVideo() || !frame.isKeyFrame()) {
                return false;
            }
            _lastTimestamp = (int) frame.getTimestamp();
            _state = STATE_BUFFERING;
            // The first frame gets rebased timestamp _feedTimestamp, which is 0 for a new
            // instance.
            frame.setTimestamp(_feedTimestamp);
        } else {
            int duration = (int) frame.getTimestamp() - _lastTimestamp;
            if (debug) Log.e(TAG, "processFrame:" + (frame.isVideo() ? "video" : "audio") + ",timestamp:" + frame.getTimestamp() + ",lastTimestamp:" + _lastTimestamp + ",duration:" + duration);
            // Small backward steps just drop the frame. A step below -1000 moves _lastTimestamp
            // 5000 back so the next frame counts as a jump: last 10000 and frame 2000 give -8000,
            // _lastTimestamp becomes -3000, and a following frame at 2040 gives 5040, above the
            // limit.
            if(duration < 0) {
                if (duration < -1000)
                    _lastTimestamp = (int) frame.getTimestamp() - FRAME_MAX_EXPIRE_TIME;
                return false;
            } else if (duration > FRAME_MAX_EXPIRE_TIME) {
                _presentationTimestamp = _feedTimestamp;
                _lastTimestamp = (int) frame.getTimestamp();
                isAudioNeedRestart = true;
                isVideoNeedRestart = true;
                _state = STATE_BUFFERING;
                _bufferingTimeUs = System.nanoTime() / 1000;
                frame.setTimestamp(_feedTimestamp);
                if (debug) Log.e(TAG, "processFrame,_adjustTimeUs:" + _adjustTimeUs + ",_lastTimestamp:" + _lastTimestamp + ",_presentationTimestamp:" + _presentationTimestamp + ",_feedTimestamp:" + _feedTimestamp);
                InternalVideo video = _video;
                if(video != null)
                    video.onBufferEmpty();
            } else {
                _lastTimestamp = (int) frame.getTimestamp();
                // Example: last 1000, frame 1040 and _feedTimestamp 500 give duration 40, so the
                // frame is stamped 540.
                _feedTimestamp += duration;
                frame.setTimestamp(_feedTimestamp);
                // Leaving buffering needs strictly more than _bufferTime of media fed ahead of
                // presentation.
                if (_state == STATE_BUFFERING && getBufferLength() > _bufferTime)
                    onBufferFull();
            }
        }
        return true;
    }
}
