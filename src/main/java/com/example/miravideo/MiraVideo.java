/*
 * Declares a video view facade. It mirrors MiraPlayer's listener setters and audio controls and
 * adds activity pause and resume hooks, a half or full screen mode, a layout proxy, and path or
 * URI sources, each with a stream name and token.
 */
package com.example.miravideo;

import android.net.Uri;

public interface MiraVideo {
    /**
     * Accepted values for setScreenMode.
     */
    public static final int SCREEN_MODE_FULL = 1;
    public static final int SCREEN_MODE_HALF = 0;

    /**
     * Carries the same flag as MiraPlayer.release.
     */
    void close(boolean releaseVideo);

    void enableAudio(boolean enable);

    int getBufferPercentage();

    boolean isPlaying();

    void onPause();

    void onResume();

    void setMiraVideoLayoutProxy(IMiraVideoLayoutProxy proxy);

    void setMiraVoiceSupplier(IMiraVoiceSupplier supplier);

    void setOnBufferingUpdateListener(MiraPlayer.OnBufferingUpdateListener listener);

    void setOnCompletionListener(MiraPlayer.OnCompletionListener listener);

    void setOnErrorListener(MiraPlayer.OnErrorListaner listener);

    void setOnInfoListener(MiraPlayer.OnInfoListener listener);

    void setOnNetSpeedUpdateListener(MiraPlayer.OnNetSpeedUpdateListener listener);

    void setOnPreparedListener(MiraPlayer.OnPreparedListener listener);

    void setScreenMode(int mode);

    void setVideoPath(String path,String streamName,String token);

    void setVideoURI(Uri uri,String streamName,String token);

    void start();
}
