/*
 * Declares what a broadcaster must offer: starting and stopping a stream, with a listener told
 * when it starts and closes. It also covers camera preview, camera switching and preset, filter
 * choice, audio and video toggles, picture capture, a video mask resource, status queries and
 * release.
 */
package com.obtalin.video.broadcast;

import android.graphics.Bitmap;

public interface IBroadcaster {
    void startBroadcast(String pullUrl, String streamName, BroadcastEventListener eventListener);

    void stopBroadcast();

    void startCameraPreview();

    void stopCameraPreview();

    void switchCamera();

    void presetCameraFilter(int cameraFilterId);

    void presetCamera(boolean front);

    void setAudioEnable(boolean audioEnable);

    void setVideoEnable(boolean videoEnable);

    void takePicture(OnTakePictureCallback onTakePictureCallback);

    void setVideoMaskRes(int maskRes);

    boolean isBroadcasting();

    int getTotalBroadcastTime();

    void release();

    public interface BroadcastEventListener {
        void onBroadcastStarted();
        void onBroadcastClosed();
    }

    public interface OnTakePictureCallback {
        void onTakePicture(Bitmap bitmap);
    }
}
