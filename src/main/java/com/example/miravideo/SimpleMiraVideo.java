/*
 * Hosts a TextureView subclass inside a RelativeLayout and drives a MiraPlayer that draws into a
 * Surface built from that view's SurfaceTexture. A video opens only once both a URI and a Surface
 * exist. setVideoURI opens at once if a Surface is present; otherwise onSurfaceTextureAvailable
 * opens it when the texture appears. Player callbacks update currentState_ and targetState_ and
 * post messages to handler_, which forwards them to the client's listeners and relayouts on size
 * changes. When the texture is destroyed the player is detached and marked BACKGROUND_TASK, so the
 * next texture reattaches to the same player instead of reopening.
 */
package com.example.miravideo;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Map;

/**
 * 基础视频播放控件：通过TextureView渲染，仅提供播放基础功能。
 */
public class SimpleMiraVideo extends RelativeLayout implements TextureView.SurfaceTextureListener, MiraVideo {
    public static final String TAG = "SimpleMiraVideo";

    /**
     * Actual player state, one of the State constants; isInPlaybackState reads it to decide
     * whether calls may reach the player.
     */
    int currentState_ = State.IDLE;
    /**
     * Requested state: start() sets PLAYING even before preparation so onPrepared can begin
     * playback later, while completion and errors overwrite it.
     */
    int targetState_ = State.IDLE;
    private int mScreenMode = 0;
    private IMiraVideoLayoutProxy mMiraVideoLayoutProxy;
    /**
     * Passed with token_ to setDataSource on every open, so both must be set before openVideo
     * runs.
     */
    String stramName_;
    String token_;
    MySurfaceView surfaceView_;
    private boolean mRunDelay = false;
    private int maxHeight = 0;
    int surfaceWidth_;
    int surfaceHeigth_;
    /**
     * Video size reported by the player; zero until prepared or resized, and handed to the layout
     * proxy in onLayout.
     */
    int videoWidth_;
    int videoHeight_;
    int currentBufferPercentage_;

    /**
     * Kept so openVideo can run later, when the Surface arrives after setVideoURI.
     */
    Uri uri_;
    Map<String, String> uriHeaders_;

    MiraPlayer.OnCompletionListener onCompletionListener_;
    MiraPlayer.OnPreparedListener onPreparedListener_;
    MiraPlayer.OnErrorListaner onErrorListaner_;
    MiraPlayer.OnInfoListener onInfoListener_;
    MiraPlayer.OnBufferingUpdateListener onBufferingUpdateListener_;
    MiraPlayer.OnNetSpeedUpdateListener onNetSpeedUpdateListener_;

    /**
     * Created lazily by openVideo and reused across reopens; only release with cleartarget true
     * sets it back to null.
     */
    MiraPlayer miraPlayer_;

    /**
     * Delivers player callbacks to client listeners on the Looper of the thread that built this
     * view.
     */
    Handler handler_;
    Context context_;

    /**
     * Wraps the current SurfaceTexture; openVideo returns without doing anything while it is null.
     */
    private Surface mSurface;
    private SurfaceTexture mSurfaceTexture;

    /**
     * Message codes for handler_; a callback with two ints posts a Pair in obj, and one with a
     * single int posts an Integer.
     */
    static final int ON_ERROR_LISTENER_MSG = 0;
    static final int ON_COMPLETION_LISTENER_MSG = 1;
    static final int ON_PREPARED_LISTENER_MSG = 2;
    static final int ON_INFO_LISTENER_MSG = 3;
    static final int ON_VIDEO_SIZE_CHANGE_LISTENER_MSG = 4;
    static final int ON_VIDEO_BUFFER_UPDATE_LISTENER_MSG = 5;
    static final int ON_VIDEO_NET_SPEED_LISTENER_MSG = 6;

    /**
     * Marks PREPARED before calling start(), so isInPlaybackState accepts the call when a start
     * was requested earlier; the client listener is reached through the handler.
     */
    MiraPlayer.OnPreparedListener preparedListener_ = new MiraPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MiraPlayer mp) {
            currentState_ = State.PREPARED;
            handler_.obtainMessage(ON_PREPARED_LISTENER_MSG).sendToTarget();

            videoWidth_ = miraPlayer_.getVideoWidth();
            videoHeight_ = miraPlayer_.getVideoHeigth();

            if (videoWidth_ != 0 && videoHeight_ != 0) {
                if (targetState_ == State.PLAYING) {
                    start();
                }
            } else {
                if (targetState_ == State.PLAYING) {
                    start();
                }
            }
        }
    };

    MiraPlayer.OnVideoSizeChangedListener videoSizeChangedListener_ = new MiraPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MiraPlayer mp, int width, int height) {
            // The handler reads the size from the message, not from the fields set just after.
            handler_.obtainMessage(ON_VIDEO_SIZE_CHANGE_LISTENER_MSG, new Pair<Integer, Integer>(width, height)).sendToTarget();
            videoWidth_ = width;
            videoHeight_ = height;
        }
    };

    /**
     * Setting both states to PLAYBACK_COMPLETED still counts as a playback state, so a later
     * start() goes straight to the player.
     */
    MiraPlayer.OnCompletionListener completionListener_ = new MiraPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MiraPlayer mp) {
            currentState_ = State.PLAYBACK_COMPLETED;
            targetState_ = State.PLAYBACK_COMPLETED;
            handler_.obtainMessage(ON_COMPLETION_LISTENER_MSG).sendToTarget();
        }
    };

    /**
     * Setting targetState_ to ERROR cancels any pending start; returning true marks the error as
     * handled.
     */
    MiraPlayer.OnErrorListaner errorListaner_ = new MiraPlayer.OnErrorListaner() {
        @Override
        public boolean onError(MiraPlayer mp, int what, int extra) {
            currentState_ = State.ERROR;
            targetState_ = State.ERROR;
            handler_.obtainMessage(ON_ERROR_LISTENER_MSG, new Pair<Integer, Integer>(what, extra)).sendToTarget();
            return true;
        }
    };

    /**
     * Reports every info event as unhandled and posts no message.
     */
    MiraPlayer.OnInfoListener infoListener_ = new MiraPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MiraPlayer mp, int what, int extra) {
            return false;
        }
    };

    /**
     * Forwards the percent, boxed as an Integer, to the handler.
     */
    MiraPlayer.OnBufferingUpdateListener bufferingUpdateListener_ = new MiraPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MiraPlayer mp, int percent) {
            handler_.obtainMessage(ON_VIDEO_BUFFER_UPDATE_LISTENER_MSG, percent).sendToTarget();
        }
    };

    /**
     * Registered with the player only when a client listener was already set at the moment the
     * player was created.
     */
    MiraPlayer.OnNetSpeedUpdateListener netSpeedUpdateListener_ = new MiraPlayer.OnNetSpeedUpdateListener() {
        @Override
        public void onNetSpeedUpdate(MiraPlayer mp, int newNetSpeed) {
            handler_.obtainMessage(ON_VIDEO_NET_SPEED_LISTENER_MSG, newNetSpeed).sendToTarget();
        }
    };


    public SimpleMiraVideo(Context context) {
        this(context, null);
    }

    public SimpleMiraVideo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleMiraVideo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // context_ must be set before initVideoView, which uses it for styled attributes and
        // inflation.
        context_ = context;

        initVideoView(attrs);
    }

    @Override
    public void setMiraVideoLayoutProxy(
            IMiraVideoLayoutProxy miraVideoLayoutProxy) {
        mMiraVideoLayoutProxy = miraVideoLayoutProxy;
    }

    /**
     * After the default RelativeLayout pass, lets the proxy reposition the render view using the
     * current video size; with no proxy, children keep the default placement.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mMiraVideoLayoutProxy != null) {
            mMiraVideoLayoutProxy.onLayout(surfaceView_, videoWidth_, videoHeight_, left, top, right, bottom);
        }
    }

    /**
     * The mode is stored only when the render view exists, which is true after construction.
     */
    @Override
    public void setScreenMode(int mode) {
        if (surfaceView_ != null) {
            mScreenMode = mode;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new texture is wrapped in a fresh Surface, then either reattached to a backgrounded
        // player or used to open the video.
        Log.d(TAG, "onSurfaceTextureAvailable:" + surface.toString());
        if (surface != mSurfaceTexture) {
            mSurface = new Surface(surface);
            // Only gotoBackground sets BACKGROUND_TASK, and it runs when the texture is destroyed.
            if (currentState_ == State.BACKGROUND_TASK) {
                recoverVideo();
            } else {
                openVideoInternal();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "onSurfaceTextureSizeChanged:" + surface.toString());
    }

    /**
     * Detaches the player first so it stops drawing, then returns true so TextureView releases the
     * SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed:" + surface.toString());
        gotoBackground();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Reuses a player that survived backgrounding by handing it the new Surface; without one, a
     * full open is done.
     */
    void recoverVideo() {
        if (miraPlayer_ == null) {
            openVideoInternal();
        } else {
            miraPlayer_.setSurface(mSurface);
        }
    }

    /**
     * The player is kept, and BACKGROUND_TASK still passes isInPlaybackState, so start() keeps
     * reaching it while no Surface is attached.
     */
    void gotoBackground() {
        currentState_ = State.BACKGROUND_TASK;
        if (miraPlayer_ != null) {
            miraPlayer_.setSurface(null);
        }
    }

    /**
     * Only logs; surface availability, not these calls, drives detach and reattach.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public TextureView getRenderView() {
        return surfaceView_;
    }

    /**
     * Reads screenMode, inflates the layout into this view, hooks the texture listener and builds
     * handler_; this must happen before any player callback, since every callback posts through
     * handler_.
     */
    void initVideoView(AttributeSet attrs) {
        Log.d(TAG, "initVideoView");
        if (attrs != null) {
            TypedArray a = context_.obtainStyledAttributes(attrs,
                    R.styleable.SimpleMiraVideo);

            mScreenMode = a.getInteger(
                    R.styleable.SimpleMiraVideo_screenMode, 0);

            // The TypedArray must be recycled once the attribute is read.
            a.recycle();
        }

        View view = LayoutInflater.from(context_)
                .inflate(R.layout.mira_video, this);

        surfaceView_ = (MySurfaceView) view.findViewById(R.id.mira_video_surface);
        surfaceView_.setSurfaceTextureListener(this);
        // The no-argument Handler binds to the Looper of the current thread, here the one
        // constructing the view.
        handler_ = new Handler() {
            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                // Each case casts obj to the type posted for that code, so changing a posting
                // site's payload type would throw ClassCastException here.
                switch (msg.what) {
                    case ON_ERROR_LISTENER_MSG:
                        if (onErrorListaner_ != null) {
                            Pair<Integer, Integer> pair = (Pair<Integer, Integer>) msg.obj;
                            onErrorListaner_.onError(miraPlayer_, pair.first, pair.second);
                        }
                        break;

                    case ON_COMPLETION_LISTENER_MSG:
                        if (onCompletionListener_ != null) {
                            onCompletionListener_.onCompletion(miraPlayer_);
                        }
                        break;

                    case ON_PREPARED_LISTENER_MSG:
                        if (onPreparedListener_ != null) {
                            onPreparedListener_.onPrepared(miraPlayer_);
                        }
                        break;

                    case ON_INFO_LISTENER_MSG:
                        break;

                    case ON_VIDEO_SIZE_CHANGE_LISTENER_MSG:
                        Pair<Integer, Integer> sizePair = (Pair<Integer, Integer>) msg.obj;
                        // A zero dimension skips relayout: (0, 720) breaks out, while (1280, 720)
                        // calls requestLayout, which reaches onLayout and the proxy.
                        if (sizePair.first == 0 || sizePair.second == 0)
                            break;
                        Log.d(TAG, "Surface ON_VIDEO_SIZE_CHANGE_LISTENER_MSG:" + sizePair.first + "," + sizePair.second);
                        requestLayout();
                        break;

                    case ON_VIDEO_BUFFER_UPDATE_LISTENER_MSG:
                        if (onBufferingUpdateListener_ != null) {
                            int percent = (Integer) msg.obj;
                            onBufferingUpdateListener_.onBufferingUpdate(miraPlayer_, percent);
                        }
                        break;

                    case ON_VIDEO_NET_SPEED_LISTENER_MSG:
                        if (onNetSpeedUpdateListener_ != null) {
                            int newSpeed = (Integer) msg.obj;
                            onNetSpeedUpdateListener_.onNetSpeedUpdate(miraPlayer_, newSpeed);
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        videoWidth_ = 0;
        videoHeight_ = 0;
        // Focus is taken at construction so the view can receive key events.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        currentState_ = State.IDLE;
        targetState_ = State.IDLE;
    }

    @Override
    public void setOnCompletionListener(MiraPlayer.OnCompletionListener l) {
        onCompletionListener_ = l;
    }

    @Override
    public void setOnErrorListener(MiraPlayer.OnErrorListaner l) {
        onErrorListaner_ = l;
    }

    @Override
    public void setOnInfoListener(MiraPlayer.OnInfoListener l) {
        onInfoListener_ = l;
    }

    @Override
    public void setOnPreparedListener(MiraPlayer.OnPreparedListener l) {
        this.onPreparedListener_ = l;
    }

    @Override
    public void setOnBufferingUpdateListener(MiraPlayer.OnBufferingUpdateListener l) {
        this.onBufferingUpdateListener_ = l;
    }

    @Override
    public void setOnNetSpeedUpdateListener(MiraPlayer.OnNetSpeedUpdateListener l) {
        this.onNetSpeedUpdateListener_ = l;
    }

    @Override
    public int getBufferPercentage() {
        if (miraPlayer_ != null) {
            return currentBufferPercentage_;
        }
        return 0;
    }


    @Override
    public boolean isPlaying() {
        // Reads the field once, so the null check and the call use the same player.
        MiraPlayer miraPlayer = miraPlayer_;
        if (miraPlayer == null) {
            return false;
        }
        return isInPlaybackState() && miraPlayer.isPlaying();
    }

    @Override
    public void setVideoPath(String path, String streamName, String videoToken) {
        setVideoURI(Uri.parse(path), streamName, videoToken);
    }

    /**
     * Stream name and token are stored before the two-argument overload, because it may open the
     * video right away.
     */
    @Override
    public void setVideoURI(Uri uri, String streamName, String videoToken) {
        stramName_ = streamName;
        token_ = videoToken;
        setVideoURI(uri, null);
    }

    @Override
    public void enableAudio(boolean enable) {
        if (miraPlayer_ != null) {
            miraPlayer_.enableAudio(enable);
        }
    }

    /**
     * Opens immediately if a Surface exists; otherwise mRunDelay records a deferred open and
     * onSurfaceTextureAvailable opens it later.
     */
    void setVideoURI(Uri uri, Map<String, String> headers) {
        uri_ = uri;
        uriHeaders_ = headers;
        if (mSurface != null) {
            mRunDelay = false;
            openVideoInternal();
        } else {
            mRunDelay = true;
        }
    }

    /**
     * After opening, forces relayout and redraw so the render view picks up the new source.
     */
    private void openVideoInternal() {
        openVideo();
        requestLayout();
        invalidate();
    }

    MiraPlayer getMiraPlayer() {
        return miraPlayer_;
    }

    // 打开一个视频 
    void openVideo() {
        // Returns early when either the URI or the Surface is missing; setVideoURI and
        // onSurfaceTextureAvailable both call again.
        if (uri_ == null || mSurface == null) {
            // not ready for playback just yet, will try again later
            return;
        }
        // 通知音乐服务暂停播放
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        context_.sendBroadcast(i);

        // we shouldn't clear the target state, because somebody might have
        // called start() previously
        release(false, false);

        try {
            // Listeners are attached only when the player is created; later reopens keep the same
            // registrations.
            if (miraPlayer_ == null) {
                miraPlayer_ = new SimpleMiraPlayer();
                surfaceView_ = (MySurfaceView) findViewById(R.id.mira_video_surface);
                miraPlayer_.setOnPreparedListener(preparedListener_);
                miraPlayer_.setOnVideoSizeChangeListener(videoSizeChangedListener_);
                miraPlayer_.setOnCompletionListener(completionListener_);
                miraPlayer_.setOnErrorListener(errorListaner_);
                miraPlayer_.setOnInfoListener(infoListener_);
                miraPlayer_.setOnBufferingUpdateListener(bufferingUpdateListener_);
                miraPlayer_.setOnNetSpeedUpdateListener(onNetSpeedUpdateListener_ == null ? null : netSpeedUpdateListener_);
            }
            // The player is reset before each new data source, so a reused player starts clean.
            miraPlayer_.reset();

            miraPlayer_.setDataSource(context_, uri_, uriHeaders_, stramName_, token_);
            miraPlayer_.setSurface(mSurface);
            // Preparation is asynchronous; the state stays PREPARING until onPrepared sets
            // PREPARED.
            miraPlayer_.prepareAsync();
            currentState_ = State.PREPARING;
        } catch (Exception ex) {
            ex.printStackTrace();
            currentState_ = State.ERROR;
            targetState_ = State.ERROR;
            handler_.obtainMessage(ON_ERROR_LISTENER_MSG, new Pair<Integer, Integer>(1, 0)).sendToTarget();
        }
    }

    /**
     * Does nothing without a player. For example, close(true) calls release(true, true), which
     * releases the player, drops the reference and sets both states to IDLE; openVideo calls
     * release(false, false), which keeps the player and the target.
     */
    void release(boolean cleartarget, boolean resetStatus) {
        if (miraPlayer_ != null) {
            miraPlayer_.release(cleartarget);
            if (cleartarget) {
                miraPlayer_ = null;
            }
            currentState_ = State.IDLE;
            if (resetStatus)
                targetState_ = State.IDLE;
        }
    }

    @Override
    public void start() {
        // Before preparation only the target is recorded; onPrepared then calls start again.
        if (isInPlaybackState()) {
            miraPlayer_.start();
            currentState_ = State.PLAYING;
        }
        targetState_ = State.PLAYING;
    }

    /**
     * True with a player in PREPARED, PLAYING, PAUSED, PLAYBACK_COMPLETED or BACKGROUND_TASK.
     */
    boolean isInPlaybackState() {
        Log.d(TAG, "isInPlaybackState:" + currentState_);
        return (miraPlayer_ != null &&
                currentState_ != State.ERROR &&
                currentState_ != State.IDLE &&
                currentState_ != State.PREPARING);
    }

    @Override
    public void close(boolean cleartarget) {
        Log.d(TAG, "close");
        // Closing always resets targetState_, so a pending start is dropped.
        release(cleartarget, true);
    }

    @Override
    public void setMiraVoiceSupplier(IMiraVoiceSupplier supplier) {
        // Does nothing until openVideo has created the player.
        if (miraPlayer_ != null) {
            miraPlayer_.setMiraVoiceSupplier(supplier);
        }
    }

}
