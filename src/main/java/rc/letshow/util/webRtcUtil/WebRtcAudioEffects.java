/*
 * The copy of WebRTC's audio effects check:
 * whether the platform offers each voice effect (android.media.audiofx) that VoiceCapture would
 * otherwise do in native code. A platform that cannot even say counts as lacking it.
 */
package rc.letshow.util.webRtcUtil;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

/**
 * Stateless: each check queries the platform again on every call, and no result is cached.
 */
public final class WebRtcAudioEffects {

    private WebRtcAudioEffects() {
    }

    public static boolean canUseAcousticEchoCanceler() {
        try {
            // isAvailable reports whether the device offers the effect at all, not whether a
            // particular audio session can open it.
            return AcousticEchoCanceler.isAvailable();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean canUseAutomaticGainControl() {
        try {
            return AutomaticGainControl.isAvailable();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean canUseNoiseSuppressor() {
        try {
            return NoiseSuppressor.isAvailable();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
