/*
 * Converts between Android audio encoding constants, bytes per sample and output channel masks,
 * for setting up PCM playback.
 */
package rc.letshow.util;

import android.media.AudioFormat;
import android.util.Log;

public class MediaUtils {
  private static final String TAG = "MediaUtils";

  /**
   * IEC61937 and DEFAULT are counted as 2 bytes like 16-bit PCM. An unknown format is logged and
   * also treated as 2 bytes rather than failing.
   */
  public static int getBytesPerSample(int audioFormat) {
    switch (audioFormat) {
      case AudioFormat.ENCODING_PCM_8BIT:
        return 1;
      case AudioFormat.ENCODING_PCM_16BIT:
      case AudioFormat.ENCODING_IEC61937:
      case AudioFormat.ENCODING_DEFAULT:
        return 2;
      case AudioFormat.ENCODING_PCM_FLOAT:
        return 4;
      default:
        Log.e(TAG, "getBytesPerSample error, audioFormat:" + audioFormat);
        return 2;
    }
  }

  /**
   * Counts other than 1, 2, 4, 6 and 8, for example 3, fall back to CHANNEL_OUT_DEFAULT.
   */
  public static int getChannelConfig(int channelCount) {
    switch (channelCount) {
      case 1:
        return AudioFormat.CHANNEL_OUT_MONO;
      case 2:
        return AudioFormat.CHANNEL_OUT_STEREO;
      case 4:
        return AudioFormat.CHANNEL_OUT_QUAD;
      case 6:
        return AudioFormat.CHANNEL_OUT_5POINT1;
      case 8:
        return AudioFormat.CHANNEL_OUT_7POINT1;
      default:
        return AudioFormat.CHANNEL_OUT_DEFAULT;
    }
  }

  /**
   * Any size other than 1 gives 16-bit PCM, including 4.
   * getPcmAudioFormat(getBytesPerSample(ENCODING_PCM_FLOAT)) therefore returns 16-bit, not float.
   */
  public static int getPcmAudioFormat(int bytesPerSample) {
    if (bytesPerSample == 1) {
      return AudioFormat.ENCODING_PCM_8BIT;
    } else if (bytesPerSample == 2) {
      return AudioFormat.ENCODING_PCM_16BIT;
    } else { 
      return AudioFormat.ENCODING_PCM_16BIT;
    }
  }
}
