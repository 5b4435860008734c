/*
 * Stand-in for ijkplayer's MediaPlayerProxy (not served by Maven Central): a player that wraps
 * another one.
 */
package tv.danmaku.ijk.media.player;

/**
 * Forwards no calls to the wrapped player, unlike ijkplayer's proxy.
 */
public class MediaPlayerProxy implements IMediaPlayer {
    protected final IMediaPlayer mBackEndMediaPlayer;

    public MediaPlayerProxy(IMediaPlayer backEndMediaPlayer) {
        mBackEndMediaPlayer = backEndMediaPlayer;
    }

    public IMediaPlayer getInternalMediaPlayer() {
        return mBackEndMediaPlayer;
    }
}
