/*
 * Records camera video and microphone audio into MP4 through the Mp4Recorder base class, which
 * calls the hooks here: adding the audio track, starting and stopping capture, releasing, and
 * making a cover bitmap. Camera frames and PCM buffers are passed straight to the inherited
 * supplyVideoData and supplyAudioData. The preview methods forward to the camera view and return
 * silently once onRelease has cleared it.
 */
package com.obtalin.video.broadcast;

import android.graphics.Bitmap;
import android.util.Log;

import com.obtalin.mopi.CameraGLSurfaceView;
import com.obtalin.mopi.CameraManager;
import com.obtalin.mopi.Size;
import com.obtalin.video.Mp4Builder;
import com.obtalin.video.Mp4Recorder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.YuvConverter;

public class CameraRecorder extends Mp4Recorder implements CameraGLSurfaceView.CaptureCallback,VoiceCapture.OnVoiceCaptureListener{
    private static final String TAG = "CameraRecorder";

    private CameraGLSurfaceView mCameraGLSurfaceView;
    private Size mCameraPreviewSize;
    private VoiceCapture mVoiceCapture;
    private YuvConverter mYuvConverter;

    public CameraRecorder(CameraGLSurfaceView cameraGLSurfaceView) {
        super();
        this.mCameraGLSurfaceView = cameraGLSurfaceView;
        mVoiceCapture = new VoiceCapture(44100, 2);
        mVoiceCapture.setOnVoiceCaptureListener(this);
    }

    public void presetCamera(boolean canUseForward){
        if(mCameraGLSurfaceView == null){
            return;
        }
        mCameraGLSurfaceView.presetCameraForward(canUseForward);
    }

    public void presetCameraFilter(int filterType){
        if(mCameraGLSurfaceView == null){
            return;
        }
        mCameraGLSurfaceView.setFilterId(filterType);
    }

    public void startCameraPreview(){
        if(mCameraGLSurfaceView == null){
            return;
        }

        // The preferred size is read only once. Its height is passed as the first argument and its
        // width as the second.
        if(mCameraPreviewSize == null){
            mCameraPreviewSize = CameraManager.getPreferPreviewSize();
            mCameraGLSurfaceView.setPreviewSize(mCameraPreviewSize.getHeight(), mCameraPreviewSize.getWidth());
            LogUtil.e(TAG, "mCameraPreviewSize:%s" , mCameraPreviewSize.toString());
        }

        mCameraGLSurfaceView.enableView();
    }

    public void stopCameraPreview(){
        if(mCameraGLSurfaceView == null){
            return;
        }
        mCameraGLSurfaceView.disableView();
    }

    public void switchCamera(){
        if(mCameraGLSurfaceView == null){
            return;
        }
        mCameraGLSurfaceView.switchCamera();
    }

    public void startRecording(String path, String postUrl, OnRecordEventListener listener) {
        // Records at a fixed 360 × 640 size.
        this.startRecording(360, 640, path, postUrl, listener);
    }

    @Override
    protected void onAddAudioTrack(Mp4Builder mp4Builder) {
        // Sample rate and channel count match the VoiceCapture made in the constructor, and the
        // last argument is its buffer size.
        mp4Builder.addAudioTrack(44100, 4, 64000,2, mVoiceCapture.getBufferSize());
    }

    @Override
    protected void onRecordingStart() {
        mVoiceCapture.startCapture();
        mCameraGLSurfaceView.startCapture(this);
    }

    @Override
    protected void onRecordingStop() {
        mVoiceCapture.pauseCapture();
        mCameraGLSurfaceView.stopCapture();
    }

    @Override
    protected void onRelease() {
        if(mCameraGLSurfaceView != null) {
            mCameraGLSurfaceView.stopCapture();
            mCameraGLSurfaceView = null;
        }
        // mVoiceCapture is released but not nulled.
        if (mVoiceCapture != null) {
            mVoiceCapture.stopCapture();
            mVoiceCapture.release();
        }
        if (mYuvConverter != null) {
            mYuvConverter.release();
            mYuvConverter = null;
        }
    }

    /**
     * Converts an I420 frame to an ARGB_8888 bitmap, four bytes per pixel, with a converter made
     * on first use and kept until onRelease.
     */
    @Override
    protected Bitmap onCreateCoverBitmap(byte[] data, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        byte[] buffer = new byte[width * height * 4];

        if (mYuvConverter == null) {
            mYuvConverter = new YuvConverter();
        }
        mYuvConverter.convertI420ToAbgr(data, buffer, width, height, false, false);
        ByteBuffer mByteBuffer = ByteBuffer.allocate(width * height * 4);
        mByteBuffer.put(buffer);
        ((Buffer) mByteBuffer).flip();
        bitmap.copyPixelsFromBuffer(mByteBuffer);

        return bitmap;
    }

    /**
     * The readiness flags are inherited from the base class. Each audio state change clears them.
     */
    @Override
    public void onCaptureStarted(VoiceCapture voiceCapture) {
        d("onEncode audio onCaptureStarted");
        isAudioReady = false;
        isVideoReady = false;
    }

    @Override
    public void onCapturePaused(VoiceCapture voiceCapture) {
        d("onEncode audio onCapturePaused");
        isAudioReady = false;
        isVideoReady = false;
    }

    @Override
    public void onCaptureStopped(VoiceCapture voiceCapture) {
        d("onEncode audio onCaptureStopped");
        isAudioReady = false;
        isVideoReady = false;

        // Stopping audio also stops camera capture.
        if (mCameraGLSurfaceView != null) {
            mCameraGLSurfaceView.stopCapture();
        }
    }

    @Override
    public void onCaptureData(VoiceCapture voiceCapture, byte[] data, int length) {
        supplyAudioData(data, length);
    }

    @Override
    public void captureCallback(byte[] data) {
        supplyVideoData(data);
    }

    private void d(String msg) {
        Log.e(TAG, msg);
    }
}
