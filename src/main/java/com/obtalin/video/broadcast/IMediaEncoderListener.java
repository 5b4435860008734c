/*
 * Callbacks a MediaEncoder raises for its ready, pause, stop and close events and for each piece
 * of encoded data.
 */
package com.obtalin.video.broadcast;

public interface IMediaEncoderListener {

    void onClose(MediaEncoder mediaEncoder);

    void onReady(MediaEncoder mediaEncoder);

    void onPause(MediaEncoder mediaEncoder);

    void onStopped(MediaEncoder mediaEncoder);

    void onEncodeData(MediaEncoder mediaEncoder, MediaData mediaData);
}
