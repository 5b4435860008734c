/*
 * The camera control: opens the
 * device camera facing the wanted way (android.hardware.Camera) at the supported NV21 preview size
 * nearest the one asked for, and previews into a SurfaceTexture, handing each frame to a callback
 * in buffers that the receiver gives back when done with them.
 */
package com.obtalin.mopi;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class CameraManager {
    private static final String TAG = "CameraManager";
    private static final int BUFFER_COUNT = 3;

    public interface CameraOpenCallback {
        void cameraReady();
    }

    /**
     * The preview size the last opened camera gave, upright (width the shorter side); 480x640
     * before any camera was opened.
     */
    private static Size sPreferPreviewSize = new Size(480, 640);

    private Camera mCamera;
    private int mPreferWidth = 640;
    private int mPreferHeight = 480;
    private boolean mPreviewing;

    public static synchronized Size getPreferPreviewSize() {
        return sPreferPreviewSize;
    }

    /**
     * The preview size, as the camera reports sizes (width the longer side), to ask for when the
     * camera opens.
     */
    public void setPreferPreviewSize(int width, int height) {
        mPreferWidth = width;
        mPreferHeight = height;
    }

    /**
     * Opens the first camera facing back (0) or front (1), or the first camera when none faces that
     * way, and calls back once it is set up; false when no camera could be opened.
     */
    public boolean tryOpenCamera(CameraOpenCallback callback, int facing) {
        stopCamera();
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            return false;
        }
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = count - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
            }
        }
        try {
            mCamera = Camera.open(id);
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size size = nearest(params.getSupportedPreviewSizes());
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
            }
            params.setPreviewFormat(ImageFormat.NV21);
            if (params.getSupportedFocusModes() != null
                    && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            mCamera.setParameters(params);
            Camera.Size used = mCamera.getParameters().getPreviewSize();
            synchronized (CameraManager.class) {
                sPreferPreviewSize = new Size(Math.min(used.width, used.height), Math.max(used.width, used.height));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera " + id + " failed", e);
            stopCamera();
            return false;
        }
        if (callback != null) {
            callback.cameraReady();
        }
        return true;
    }

    /**
     * Starts the preview into texture; frames come to callback in the camera's buffers, which go
     * back to the camera through releaseCameraBuffer.
     */
    public void startPreview(SurfaceTexture texture, Camera.PreviewCallback callback) {
        if (mCamera == null || mPreviewing) {
            return;
        }
        try {
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            for (int i = 0; i < BUFFER_COUNT; i++) {
                mCamera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
            }
            mCamera.setPreviewCallbackWithBuffer(callback);
            mCamera.setPreviewTexture(texture);
            mCamera.startPreview();
            mPreviewing = true;
        } catch (Exception e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    public boolean isPreviewing() {
        return mPreviewing;
    }

    public void releaseCameraBuffer(byte[] buffer) {
        if (mCamera != null && buffer != null) {
            mCamera.addCallbackBuffer(buffer);
        }
    }

    public void stopCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mPreviewing = false;
    }

    private Camera.Size nearest(List<Camera.Size> sizes) {
        Camera.Size best = null;
        for (int i = 0; sizes != null && i < sizes.size(); i++) {
            Camera.Size s = sizes.get(i);
            if (best == null || distance(s) < distance(best)) {
                best = s;
            }
        }
        return best;
    }

    private int distance(Camera.Size s) {
        return Math.abs(s.width - mPreferWidth) + Math.abs(s.height - mPreferHeight);
    }
}
