/*
 * Stand-in for ijkplayer's native player (not served by Maven Central; the decoder is a native
 * renderer that is not rebuilt here): it holds no stream, so it has no tracks and nothing cached,
 * never gets prepared and so reports nothing to the listeners it is given.
 */
package tv.danmaku.ijk.media.player;

import android.view.Surface;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {

    public IjkTrackInfo[] getTrackInfo() {
        return new IjkTrackInfo[0];
    }

    public long getVideoCachedDuration() {
        return 0;
    }

    public long getAudioCachedDuration() {
        return 0;
    }

    public void setDataSource(String path) {
    }

    public void setSurface(Surface surface) {
    }

    public void setVolume(float leftVolume, float rightVolume) {
    }

    /**
     * Does nothing, so no listener given to this player is ever called, whereas ijkplayer prepares
     * the stream and then calls onPrepared.
     */
    public void prepareAsync() {
    }

    public void start() {
    }

    public void stop() {
    }

    public void reset() {
    }

    public void release() {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
    }
}
