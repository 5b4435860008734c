/*
 * Drives a NetConnection, NetStream and Video from the com.braderix.mira library to play one named
 * stream. setDataSource stores the URI, stream name and token, and prepareAsync resets and opens a
 * connection. On NetConnection.Connect.Success, onConnectSuccess creates the stream, plays it and
 * attaches it to a Video, creating the Video on first use. The string status codes from the
 * connection and the stream are turned into calls on the stored listeners. A closed connection or
 * a stopped stream resets the player and reports completion. The Video outlives reset, so a
 * surface set before connecting is applied when the Video is first made.
 */
package com.example.miravideo;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.braderix.mira.EventListener;
import com.braderix.mira.NetConnection;
import com.braderix.mira.NetStatusEvent;
import com.braderix.mira.NetStream;
import com.braderix.mira.Video;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Map;

public class SimpleMiraPlayer implements MiraPlayer {
    private static final String TAG;
    Context context_;
    boolean isPlaying_;
    NetConnection netConnection_;
    NetStream netStream_;
    OnBufferingUpdateListener onBufferingUpdateListener_;
    OnCompletionListener onCompletionListener_;
    OnErrorListaner onErrorListaner_;
    OnInfoListener onInfoListener_;
    OnNetSpeedUpdateListener onNetSpeedUpdateListener_;
    OnPreparedListener onPreparedListener_;
    OnVideoSizeChangedListener onVideoSizeChangedListener_;
    String streamName_;
    /**
     * Kept so that a Video created later in onConnectSuccess gets this surface.
     */
    Surface surface_;
    String token_;
    Uri uri_;
    /**
     * Survives reset and release(false); only release(true) disposes it, so one Video is reused
     * across connections.
     */
    Video video_;

    static {
        TAG = "SimpleMiraPlayer";
    }

    @Override
    public void enableAudio(final boolean enable) {
        // Until the first successful connection creates the Video, this call has no effect and the
        // flag is not stored.
        if(this.video_ != null) {
            this.video_.enableAudio(enable);
        }
    }

    @Override
    public int getVideoHeigth() {
        // Returns 0 until a Video exists.
        int videoHeight = 0;
        if(this.video_ != null) {
            videoHeight = this.video_.getVideoHeight();
        }
        return videoHeight;
    }

    @Override
    public int getVideoWidth() {
        int videoWidth = 0;
        if(this.video_ != null) {
            videoWidth = this.video_.getVideoWidth();
        }
        return videoWidth;
    }

    @Override
    public boolean isPlaying() {
        return this.isPlaying_;
    }

    @Override
    public void prepareAsync() {
        // Closes any previous stream and connection, so repeated calls each start from a new
        // NetConnection.
        this.reset();
        (this.netConnection_ = NetConnection.create()).addEventListener(NetStatusEvent.class, (EventListener)new EventListener() {
            public void onEvent(final Object eventObject) {
                final NetStatusEvent netStatusEvent = (NetStatusEvent)eventObject;
                Log.d(SimpleMiraPlayer.TAG, "NetConnection NetStatusEvent:" + netStatusEvent.code());
                // Only Connect.Success and Connect.Closed are acted on; any other connection code
                // is only logged.
                if (netStatusEvent.code().equals("NetConnection.Connect.Success")) {
                    SimpleMiraPlayer.this.onConnectSuccess();
                    return;
                }
                if (netStatusEvent.code().equals("NetConnection.Connect.Closed")) {
                    SimpleMiraPlayer.this.onConnectionClosed();
                }
            }
        });
        // A connect that can't start (a bad address) goes to the error listener; one that fails
        // on the network ends in NetConnection.Connect.Closed above.
        try {
            // setDataSource must run first: a null uri_ would throw a NullPointerException, which
            // the catch does not cover.
            this.netConnection_.connect(this.uri_.toString(), this.token_);
            Log.i(SimpleMiraPlayer.TAG, "uri:" + this.uri_.toString());
        }
        catch (SecurityException | IOException | InvalidParameterException e) {
            e.printStackTrace();
            if (this.onErrorListaner_ != null) {
                this.onErrorListaner_.onError((MiraPlayer) this, MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    @Override
    public void release(final boolean releaseVideo) {
        Log.d(SimpleMiraPlayer.TAG, "release:" + releaseVideo);
        // With false, the Video keeps its surface and is reattached by the next onConnectSuccess.
        if (releaseVideo && this.video_ != null) {
            this.video_.dispose();
            this.video_ = null;
        }
        // The stream is closed before the connection it was created on.
        if (this.netStream_ != null) {
            this.netStream_.close();
            this.netStream_ = null;
        }
        if (this.netConnection_ != null) {
            this.netConnection_.close();
            this.netConnection_ = null;
        }
        this.isPlaying_ = false;
    }

    @Override
    public void reset() {
        Log.i(SimpleMiraPlayer.TAG, "reset");
        // Unlike release, this never touches video_.
        if (this.netStream_ != null) {
            this.netStream_.close();
            this.netStream_ = null;
        }
        if (this.netConnection_ != null) {
            this.netConnection_.close();
            this.netConnection_ = null;
        }
        this.isPlaying_ = false;
    }

    @Override
    public void setDataSource(final Context context, final Uri uri, final Map<String, String> map, final String streamName_, final String token_) {
        this.context_ = context;
        this.uri_ = uri;
        this.streamName_ = streamName_;
        this.token_ = token_;
        final String scheme = uri.getScheme();
        // A URI with no scheme is treated like a file URI, and its path goes to the one-argument
        // overload.
        if (scheme == null || scheme.equals("file")) {
            this.setDataSource(uri.getPath());
        }
    }

    void setDataSource(final String path) {
    }

    @Override
    public void setMiraVoiceSupplier(final IMiraVoiceSupplier miraVoiceSupplier) {
        if (this.video_ != null) {
            this.video_.setMiraVoiceSupplier(miraVoiceSupplier);
        }
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener onBufferingUpdateListener_) {
        this.onBufferingUpdateListener_ = onBufferingUpdateListener_;
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener onCompletionListener_) {
        this.onCompletionListener_ = onCompletionListener_;
    }

    @Override
    public void setOnErrorListener(final OnErrorListaner onErrorListaner_) {
        this.onErrorListaner_ = onErrorListaner_;
    }

    @Override
    public void setOnInfoListener(final OnInfoListener onInfoListener_) {
        this.onInfoListener_ = onInfoListener_;
    }

    @Override
    public void setOnNetSpeedUpdateListener(final OnNetSpeedUpdateListener onNetSpeedUpdateListener_) {
        this.onNetSpeedUpdateListener_ = onNetSpeedUpdateListener_;
        // Turns the stream's speed reporting on only while a listener is set. With no stream yet,
        // onConnectSuccess makes the same check.
        if (this.netStream_ != null) {
            this.netStream_.setNetSpeedDebug(this.onNetSpeedUpdateListener_ != null);
        }
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener onPreparedListener_) {
        this.onPreparedListener_ = onPreparedListener_;
    }

    @Override
    public void setOnVideoSizeChangeListener(final OnVideoSizeChangedListener onVideoSizeChangedListener_) {
        this.onVideoSizeChangedListener_ = onVideoSizeChangedListener_;
    }

    @Override
    public void setSurface(final Surface surface_) {
        Log.d(SimpleMiraPlayer.TAG, "setSurface:" + surface_);
        this.surface_ = surface_;
        // Applied at once if a Video exists; otherwise the stored surface is used when one is
        // created.
        if (this.video_ != null) {
            this.video_.setSurface(surface_);
        }
    }

    @Override
    public void start() {
        if (this.netConnection_ == null) {
            return;
        }
        if (this.video_ == null) {
            return;
        }
    }

    /**
     * Maps NetStream.Buffer.Empty to 0 percent and NetStream.Buffer.Full to 100.
     * NetStream.Buffer.Flush reaches here but produces no callback.
     */
    void onBufferChange(final String code) {
        if (this.onBufferingUpdateListener_ == null) {
            return;
        }
        if (code.equals("NetStream.Buffer.Empty")) {
            this.onBufferingUpdateListener_.onBufferingUpdate(this, 0);
            return;
        }
        if (code.equals("NetStream.Buffer.Full")) {
            this.onBufferingUpdateListener_.onBufferingUpdate(this, 100);
        }
    }

    void onConnectSuccess() {
        (this.netStream_ = NetStream.create(this.netConnection_)).play(this.streamName_);
        this.netStream_.setNetSpeedDebug(this.onNetSpeedUpdateListener_ != null);
        this.netStream_.addEventListener(NetStatusEvent.class, (EventListener)new EventListener() {
            public void onEvent(final Object eventObject) {
                final NetStatusEvent netStatusEvent = (NetStatusEvent)eventObject;
                Log.i(SimpleMiraPlayer.TAG, "NetStream NetStatusEvent:" + netStatusEvent.code());
                if (netStatusEvent.code().equals("NetStream.Play.Start")) {
                    // NetStream.Play.Start is the signal that MiraPlayer users receive as
                    // onPrepared.
                    if (SimpleMiraPlayer.this.onPreparedListener_ != null) {
                        SimpleMiraPlayer.this.onPreparedListener_.onPrepared((MiraPlayer) SimpleMiraPlayer.this);
                        SimpleMiraPlayer.this.isPlaying_ = true;
                    }
                    return;
                }
                if (netStatusEvent.code().equals("NetStream.Play.Stop")) {
                    SimpleMiraPlayer.this.onStreamStop();
                    return;
                }
                if (netStatusEvent.code().equals("NetStream.Buffer.Empty") || netStatusEvent.code().equals("NetStream.Buffer.Flush") || netStatusEvent.code().equals("NetStream.Buffer.Full")) {
                    SimpleMiraPlayer.this.onBufferChange(netStatusEvent.code());
                    return;
                }
                if (netStatusEvent.code().equals("NetStream.Video.DimensionChange")) {
                    SimpleMiraPlayer.this.onVideoDimensionChange();
                    return;
                }
                if (netStatusEvent.code().equals("NetStream.NetSpeed.Update")) {
                    // The speed arrives as decimal text in the description, for example "512"
                    // becomes 512.
                    SimpleMiraPlayer.this.onNetSpeedUpdate(Integer.parseInt(netStatusEvent.description()));
                }
            }
        });
        // Created only once, with the surface stored by setSurface; later connections reuse it.
        if (this.video_ == null) {
            (this.video_ = Video.create()).setSurface(this.surface_);
        }
        if (this.onNetSpeedUpdateListener_ != null) {}
        this.video_.attachNetStream(this.netStream_);
    }

    void onConnectionClosed() {
        // Both fields are cleared first, so reset skips closing objects already reported closed;
        // reset then clears isPlaying_.
        this.netStream_ = null;
        this.netConnection_ = null;
        this.reset();
        if (this.onCompletionListener_ != null) {
            this.onCompletionListener_.onCompletion((MiraPlayer)this);
        }
    }

    void onNetSpeedUpdate(final int speed) {
        if (this.onNetSpeedUpdateListener_ != null) {
            this.onNetSpeedUpdateListener_.onNetSpeedUpdate((MiraPlayer)this, speed);
        }
    }

    void onStreamStop() {
        // Only the stream reference is dropped, so reset still closes the connection before
        // completion is reported.
        this.netStream_ = null;
        this.reset();
        if (this.onCompletionListener_ != null) {
            this.onCompletionListener_.onCompletion((MiraPlayer)this);
        }
    }

    void onVideoDimensionChange() {
        // Width and height are read back from the Video, not from the event.
        if (this.onVideoSizeChangedListener_ != null && this.video_ != null) {
            this.onVideoSizeChangedListener_.onVideoSizeChanged((MiraPlayer)this, this.video_.getVideoWidth(), this.video_.getVideoHeight());
        }
    }
}
