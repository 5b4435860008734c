/*
 * Declares a streaming player. A caller gives it a URI with a stream name and token, a surface and
 * listeners, then prepares and starts it, and calls reset or release to tear it down. The nested
 * listener interfaces pass events back with the player itself as the first argument: preparation,
 * completion, errors, info codes, buffering percentage, network speed and video size. Only
 * SimpleMiraPlayer implements it here.
 */
package com.example.miravideo;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.util.Map;

public interface MiraPlayer {
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 1;
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    interface OnVideoSizeChangedListener{
        void onVideoSizeChanged(MiraPlayer miraPlayer, int width, int height);
    }

    interface OnPreparedListener{
        void onPrepared(MiraPlayer miraPlayer);
    }

    interface OnCompletionListener{
        void onCompletion(MiraPlayer miraPlayer);
    }

    /**
     * SimpleMiraPlayer calls this only when a connect call throws, and it ignores the boolean
     * result.
     */
    interface OnErrorListaner{
        boolean onError(MiraPlayer miraPlayer,int what,int extra);
    }

    interface OnInfoListener{
        boolean onInfo(MiraPlayer miraPlayer,int what,int extra);
    }

    interface OnBufferingUpdateListener{
        /**
         * SimpleMiraPlayer sends only 0 when the buffer empties and 100 when it fills.
         */
        void onBufferingUpdate(MiraPlayer miraPlayer,int percent);
    }

    interface OnNetSpeedUpdateListener{
        /**
         * SimpleMiraPlayer parses speed from the stream event's description text.
         */
        void onNetSpeedUpdate(MiraPlayer miraPlayer,int speed);
    }

    void enableAudio(boolean enable);

    int getVideoHeigth();

    int getVideoWidth();

    boolean isPlaying();

    void prepareAsync();

    /**
     * With true, the video object is also disposed. With false, it is kept, and the next
     * successful connection reattaches it.
     */
    void release(boolean releaseVideo);

    void reset();

    void setDataSource(Context context,Uri uri,Map<String,String> headers,String streamName,String token);

    void setMiraVoiceSupplier(IMiraVoiceSupplier supplier);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListaner listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnNetSpeedUpdateListener(OnNetSpeedUpdateListener listener);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnVideoSizeChangeListener(OnVideoSizeChangedListener listener);

    void setSurface(Surface surface);

    void start();
}
