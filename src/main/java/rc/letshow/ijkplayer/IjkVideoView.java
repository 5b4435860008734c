/*
 * The ijkplayer video view: plays one stream
 * with IjkMediaPlayer into a TextureView it holds, opening the stream once both the path and the
 * surface are there, and starting it when prepared if start() was asked for before. In the
 * background (enterBackground) it keeps playing the sound without a picture; a layout proxy
 * (IIjkVideoLayoutProxy) may place the picture within the view.
 */
package rc.letshow.ijkplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    /**
     * mCurrentState is what the player is doing now. mTargetState is what the caller asked for,
     * which lets a start() made before preparation be honoured in onPrepared.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    /**
     * IMediaPlayer.MEDIA_ERROR_UNKNOWN: the stream could not be opened.
     */
    private static final int MEDIA_ERROR_UNKNOWN = 1;

    private final TextureView mRenderView;
    /**
     * Wraps the TextureView's SurfaceTexture; it is null until that texture is available and again
     * after it is destroyed.
     */
    private Surface mSurface;
    private String mPath;
    private IjkMediaPlayer mMediaPlayer;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * The volumes are remembered so that a player created later by openVideo gets them.
     */
    private float mLeftVolume = 1f;
    private float mRightVolume = 1f;
    private boolean mInBackground;
    private IIjkVideoLayoutProxy mLayoutProxy;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TextureView fills this view, and its surface callbacks come to this view.
        mRenderView = new TextureView(context);
        mRenderView.setSurfaceTextureListener(this);
        addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setVideoLayoutProxy(IIjkVideoLayoutProxy proxy) {
        mLayoutProxy = proxy;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setVideoPath(String path) {
        mPath = path;
        // Opens at once when a surface already exists; otherwise onSurfaceTextureAvailable opens
        // the stream later.
        openVideo();
        requestLayout();
    }

    /**
     * Plays now when prepared, otherwise as soon as the stream is.
     */
    public void start() {
        // In PREPARED, PLAYING or PLAYBACK_COMPLETED the player starts right away. Otherwise only
        // the target is recorded, and onPrepared acts on it.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            // Unlike release(false), this also clears the target state, so no later prepare will
            // start playback on its own.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    /**
     * Drops the player; clearTargetState also forgets a start() asked for.
     */
    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            // Without clearTargetState the target survives, which is how openVideo and a lost
            // surface keep a start() that is pending or already running.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentState = STATE_IDLE;
        if (clearTargetState) {
            mTargetState = STATE_IDLE;
        }
    }

    /**
     * Keeps the player when the picture goes away, so the sound goes on.
     */
    public void enterBackground() {
        // Only sets a flag, which onSurfaceTextureDestroyed reads when the TextureView goes away.
        mInBackground = true;
    }

    public void stopBackgroundPlay() {
        mInBackground = false;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
        if (mMediaPlayer != null) {
            // Applied now when a player exists; openVideo applies the stored values to any new
            // player.
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mLayoutProxy != null) {
            // The proxy gets the TextureView, the video size (0 × 0 until the player reports one)
            // and this view's bounds, so it can place the picture after the normal layout.
            mLayoutProxy.onLayout(mRenderView, mVideoWidth, mVideoHeight, left, top, right, bottom);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        mSurface = new Surface(texture);
        // A player kept through the background gets the new surface and shows the picture again.
        // With no player, the stream opens now that a surface exists, provided a path is set.
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        } else {
            openVideo();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    /**
     * In the background the player goes on without a surface; otherwise it is dropped and opened
     * again with the next surface.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mMediaPlayer != null) {
            if (mInBackground) {
                // The player keeps running with no surface, so the sound goes on.
                mMediaPlayer.setSurface(null);
            } else {
                // release(false) keeps mTargetState, so a stream that was playing, or waiting to
                // play, starts again when the next surface reopens it.
                release(false);
            }
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture, since this view no
        // longer draws into it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    private boolean isInPlaybackState() {
        // Only PREPARED, PLAYING and PLAYBACK_COMPLETED pass this check.
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    private void openVideo() {
        // Both a path and a surface are needed, so whichever of setVideoPath and
        // onSurfaceTextureAvailable comes second does the opening.
        if (mPath == null || mSurface == null) {
            return;
        }
        // Any earlier player is dropped while the target state is kept. The size is zeroed until
        // the new stream reports one, so the proxy never gets the old video's size.
        release(false);
        mVideoWidth = 0;
        mVideoHeight = 0;
        mMediaPlayer = new IjkMediaPlayer();
        // The player reports to this view's inner listeners, which update the state before calling
        // the caller's listeners.
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnCompletionListener(mCompletionListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
        try {
            mMediaPlayer.setDataSource(mPath);
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setVolume(mLeftVolume, mRightVolume);
            // Preparation runs asynchronously; mPreparedListener is called once the stream is
            // ready.
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (Exception e) {
            // A failure while setting up goes through the same path as a player error: the state
            // becomes ERROR and the caller's error listener is called.
            mErrorListener.onError(mMediaPlayer, MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private final IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // The caller's listener runs before the pending start, so it sees a player that is
            // prepared but not yet playing.
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    private final IMediaPlayer.OnCompletionListener mCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            // The target also leaves PLAYING, so reopening after a surface loss does not replay
            // the finished stream on its own.
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // Returns whether the caller's listener handled the error, and false when no listener
            // is set.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        }
    };

    private final IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        }
    };

    private final IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            mVideoWidth = width;
            mVideoHeight = height;
            // A new size triggers layout, so onLayout hands the size to the proxy.
            requestLayout();
        }
    };
}
