/*
 * Stand-in for ijkplayer's native player (not served by Maven Central; the decoder is a native
 * renderer that is not rebuilt here): it holds no stream, so it has no tracks and nothing cached.
 */
package tv.danmaku.ijk.media.player;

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
}
