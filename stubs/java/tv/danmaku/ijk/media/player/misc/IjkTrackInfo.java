/*
 * Stand-in for ijkplayer's track description (not served by Maven Central): 1 video, 2 audio.
 */
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo {
    private final int trackType;

    public IjkTrackInfo(int trackType) {
        this.trackType = trackType;
    }

    public int getTrackType() {
        return trackType;
    }
}
