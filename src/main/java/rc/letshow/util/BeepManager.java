/*
 * Gives feedback after a successful scan. playBeepSoundAndVibrate plays the beep resource on the
 * music stream from one MediaPlayer, built on first use and reused, then vibrates for 200 ms when
 * that is enabled. The beep starts on and vibration off until the setters change them. close
 * releases the player, and a later beep builds a new one. Both public methods are synchronized, so
 * building, starting and releasing the player never overlap across threads.
 */
package rc.letshow.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;

/**
 * Beeps and vibrates when a scan succeeds; the beep is left out while the ringer is not in
 * normal mode.
 */
public class BeepManager {
    private static final String TAG = "BeepManager";
    private static final long VIBRATE_DURATION = 200L;

    private final Activity mActivity;
    private boolean mBeepEnabled = true;
    private boolean mVibrateEnabled;
    private MediaPlayer mMediaPlayer;

    public BeepManager(Activity activity) {
        mActivity = activity;
        // While this activity is in front, the volume keys then adjust the music stream that the
        // beep plays on.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void setBeepEnabled(boolean beepEnabled) {
        mBeepEnabled = beepEnabled;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        mVibrateEnabled = vibrateEnabled;
    }

    public synchronized void playBeepSoundAndVibrate() {
        // The ringer mode is checked on every call, so switching to silent or vibrate takes effect
        // from the next beep.
        if (mBeepEnabled && shouldBeep()) {
            if (mMediaPlayer == null) {
                // A failed build leaves the player null, which skips the sound and tries again on
                // the next call.
                mMediaPlayer = buildMediaPlayer();
            }
            if (mMediaPlayer != null) {
                // Rewinding lets a repeated scan replay the sound from the start with the same
                // player.
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
            }
        }
        if (mVibrateEnabled) {
            Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_DURATION);
            }
        }
    }

    public synchronized void close() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private boolean shouldBeep() {
        AudioManager audioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager counts as normal mode, so the beep still plays.
        return audioManager == null || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    private MediaPlayer buildMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor file = mActivity.getResources().openRawResourceFd(R.raw.zxing_beep);
            try {
                // The stream type is set before prepare, while the player can still take it.
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                // setDataSource has taken what it needs from the descriptor, so the resource is
                // closed before prepare, and also when setting up fails.
                file.close();
            }
            player.prepare();
            return player;
        } catch (Exception e) {
            LogUtil.e(TAG, "beep", e);
            // A player that failed setup is released so it keeps no native resources, and null
            // tells the caller to skip the sound.
            player.release();
            return null;
        }
    }
}
