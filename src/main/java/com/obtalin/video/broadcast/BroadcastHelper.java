/*
 * Drives a live broadcast from camera frames and microphone PCM. startBroadcast only asks the
 * publish thread to connect. The onStarted callback then starts the encoder, audio capture and
 * camera capture, and sets isBroadcasting. Captured data goes to MediaEncoderWrapper, and its
 * encoded output goes back through onAudioOutput and onVideoOutput to the publish thread. onClose
 * and stopBroadcast pause every stage so a later start can reuse them. release tears everything
 * down, and isRelease then blocks any further start.
 */
package com.obtalin.video.broadcast;

import android.graphics.Bitmap;

import com.braderix.libtincan.Publisher;
import com.obtalin.mopi.CameraGLSurfaceView;
import com.obtalin.video.PublishThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.YuvConverter;

public class BroadcastHelper implements CameraGLSurfaceView.CaptureCallback,
        VoiceCapture.OnVoiceCaptureListener , PublishThread .PublishListener,
        MediaEncoderWrapper.OnEncoderListener{
    private static final String TAG = "BroadcastHelper";
    private int mWidth = 360, mHeight = 640;

    private PublishThread mPublishThread;
    private CameraGLSurfaceView mCameraGLSurfaceView;
    private VoiceCapture mVoiceCapture;
    private MediaEncoderWrapper mMediaEncoderWrapper;
    private YuvConverter mYuvConverter;
    private IBroadcaster.BroadcastEventListener mBroadcastEventListener;

    private IBroadcaster.OnTakePictureCallback mOnTakePictureCallback;

    private boolean isBroadcasting = false;
    private boolean isRelease = false;
    private boolean mAudioEnable = true;
    private TimeCalculator mTimeCalculator;

    /**
     * Neither stream reaches the encoder until each has delivered at least one buffer since the
     * last reset, unless audio is disabled. Capture callbacks, start, stop and release clear both
     * flags.
     */
    private boolean isAudioReady;
    private boolean isVideoReady;

    public BroadcastHelper(CameraGLSurfaceView cameraGLSurfaceView) {
        this.mCameraGLSurfaceView = cameraGLSurfaceView;
        mPublishThread = new PublishThread();
        mPublishThread.start();

        mVoiceCapture = new VoiceCapture(44100, 2);
        mVoiceCapture.setOnVoiceCaptureListener(this);

        mMediaEncoderWrapper = new MediaEncoderWrapper(mWidth, mHeight, mVoiceCapture.getBufferSize());
        mMediaEncoderWrapper.setOnEncoderListener(this);

        isAudioReady = false;
        isVideoReady = false;

        mTimeCalculator = new TimeCalculator();
    }

    public void startBroadcast(String hwUrl, String roomId, IBroadcaster.BroadcastEventListener broadcastEventListener){
        d("startBroadcast");
        isAudioReady = false;
        isVideoReady = false;

        // isBroadcasting becomes true only in onStarted, so it stays false from this call until
        // the publish thread reports success.
        if(isRelease || isBroadcasting ){
            return;
        }
        isBroadcasting = false;
        mBroadcastEventListener = broadcastEventListener;
        mPublishThread.publish(hwUrl, roomId, this);
    }

    public void stopBroadcast() {
        d("stopBroadcast");
        isAudioReady = false;
        isVideoReady = false;

        if(!isRelease && isBroadcasting ){
            isBroadcasting = false;

            if (mVoiceCapture != null) {
                mVoiceCapture.pauseCapture();
            }

            // Order is audio first, then encoder, then publisher, then camera.
            mMediaEncoderWrapper.pauseToReset();
            mPublishThread.stopPublish();
            mCameraGLSurfaceView.stopCapture();
        }

        // Cleared even when no broadcast was running, so a later onClose reports to no listener.
        mBroadcastEventListener = null;
    }

    public int getTotalBroadcastTime() {
        return mTimeCalculator.getTotalTime();
    }

    public boolean isBroadcasting(){
        return !isRelease && isBroadcasting;
    }

    public void setVideoMaskRes(int resId) {
        mMediaEncoderWrapper.setVideoMaskRes(resId);
    }

    public void setVideoEnable(boolean enable) {
        d("setVideoEnable:" + enable);
        mMediaEncoderWrapper.setVideoEnable(enable);
    }

    public void setAudioEnable(boolean enable) {
        d("setAudioEnable:" + enable);
        if(mAudioEnable != enable) {
            // When not broadcasting, only the flag and encoder setting change, and onStarted
            // starts capture later.
            if(isBroadcasting) {
                if(enable) {
                    mVoiceCapture.startCapture();
                } else {
                    mVoiceCapture.pauseCapture();
                }
            }
            mMediaEncoderWrapper.setAudioEnable(enable);
            mAudioEnable = enable;
        }
    }

    /**
     * Single-shot: the next captured frame is turned into a bitmap and the callback is cleared.
     */
    public void takePicture(IBroadcaster.OnTakePictureCallback callback){
        mOnTakePictureCallback = callback;
    }

    public void release() {
        isAudioReady = false;
        isVideoReady = false;

        if(!isRelease) {
            isRelease = true;
            isBroadcasting = false;
            if (mVoiceCapture != null) {
                mVoiceCapture.stopCapture();
                mVoiceCapture.release();
                mVoiceCapture = null;
            }

            mMediaEncoderWrapper.stopEncoder();
            mPublishThread.quit();
            mPublishThread = null;
            mMediaEncoderWrapper = null;

            if (mCameraGLSurfaceView != null) {
                mCameraGLSurfaceView.stopCapture();
            }
            mCameraGLSurfaceView = null;
        }

        // Outside the isRelease guard, but the null check makes repeat calls harmless.
        if (mYuvConverter != null) {
            mYuvConverter.release();
            mYuvConverter = null;
        }
    }

    long lastVideoLogTime;

    @Override
    public void captureCallback(byte[] data) {
        if(mOnTakePictureCallback != null){
            // Four bytes per pixel: 360 × 640 × 4 = 921600 bytes for the default size.
            Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            byte[] buffer = new byte[mWidth * mHeight * 4];

            if (mYuvConverter == null) {
                mYuvConverter = new YuvConverter();
            }
            mYuvConverter.convertI420ToAbgr(data, buffer, mWidth, mHeight, false, true);
            ByteBuffer mByteBuffer = ByteBuffer.allocate(mHeight * mWidth * 4);
            mByteBuffer.put(buffer);
            ((Buffer) mByteBuffer).flip();
            bitmap.copyPixelsFromBuffer(mByteBuffer);
            mOnTakePictureCallback.onTakePicture(bitmap);
            mOnTakePictureCallback = null;
        }

        if(isBroadcasting) {
            if(!isVideoReady) {
                isVideoReady = true;
            }
            // Video is held back until audio has arrived, except when audio is disabled and will
            // never arrive.
            if(isAudioReady || !mAudioEnable) {
                if(mMediaEncoderWrapper != null) {
                    mMediaEncoderWrapper.supplyVideoData(data);
                }
            }
        }
    }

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

        if (mCameraGLSurfaceView != null) {
            mCameraGLSurfaceView.stopCapture();
        }
    }

    long lastAudioLogTime = 0;
    @Override
    public void onCaptureData(VoiceCapture voiceCapture, byte[] data, int length) {
        if(isBroadcasting){
            // Buffers that arrive before the first video frame are dropped, so both streams begin
            // together.
            if(!isAudioReady) {
                isAudioReady = true;
            }
            if(!mAudioEnable) {
                return;
            }
            if(isVideoReady) {
                if(mMediaEncoderWrapper != null) {
                    mMediaEncoderWrapper.supplyAudioData(data, length);
                }
            }
        }
    }

    @Override
    public void onClose(Publisher publisher) {
        d("publish:onClose");
        mTimeCalculator.pause();
        // Pauses stages only if a broadcast was running. The flags and listener notification below
        // run in every case.
        if(isBroadcasting) {
            if(mVoiceCapture != null) {
                mVoiceCapture.pauseCapture();
            }
            if(mCameraGLSurfaceView != null) {
                mCameraGLSurfaceView.stopCapture();
            }
            if(mMediaEncoderWrapper != null) {
                mMediaEncoderWrapper.pauseToReset();
            }
        }

        isAudioReady = false;
        isVideoReady = false;
        isBroadcasting = false;
        if(mBroadcastEventListener != null) {
            mBroadcastEventListener.onBroadcastClosed();
        }
    }

    @Override
    public void onStarted(Publisher publisher) {
        d("publish:onStarted");
        mTimeCalculator.getCurrentTime();
        mTimeCalculator.resume();
        // The encoder starts before either capture so their first buffers find it running.
        if(mMediaEncoderWrapper != null) {
            mMediaEncoderWrapper.startEncoder();
        }
        if(mVoiceCapture != null) {
            mVoiceCapture.startCapture();
        }
        if(mCameraGLSurfaceView != null) {
            d("publish:mCameraGLSurfaceView.startCapture");
            mCameraGLSurfaceView.startCapture(this);
        }
        isBroadcasting = true;
        if(mBroadcastEventListener != null) {
            mBroadcastEventListener.onBroadcastStarted();
        }
    }

    @Override
    public void onAudioOutput(byte[] data, int length, int presentTime) {
        // Logs at most once every 10 seconds to keep per-frame logging cheap.
        if(System.currentTimeMillis() - lastAudioLogTime > 10000){
            d("audio--length:" + length + ",timestamp:" + presentTime);
            lastAudioLogTime = System.currentTimeMillis();
        }
        if(isBroadcasting) {
            if(mPublishThread != null) {
                mPublishThread.sendAudio(data, length, presentTime);
            }
        }
    }

    @Override
    public void onVideoOutput(byte[] data, int length, int timestamp) {

        if(System.currentTimeMillis() - lastVideoLogTime > 10000){
            d("video--length:" + length + ",timestamp:" + timestamp);
            lastVideoLogTime = System.currentTimeMillis();
        }

        if(isBroadcasting) {
            if(mPublishThread != null) {
                mPublishThread.sendVideo(data, length, timestamp);
            }
        }
    }

    private void d(String msg) {
        LogUtil.d(TAG, msg);
    }
}
