/*
 * Implements IBroadcaster by forwarding camera calls to CameraGLSurfaceView and streaming calls to
 * a BroadcastHelper built on that same view. Each method first checks that its target is not null,
 * and then does nothing or returns 0 or false. Because release() clears both references, any call
 * after release is ignored.
 */
package com.obtalin.video.broadcast;

import com.obtalin.mopi.CameraGLSurfaceView;
import com.obtalin.mopi.CameraManager;
import com.obtalin.mopi.Size;

import rc.letshow.common.utils.LogUtil;

public class VideoBroadcaster implements IBroadcaster{

    private static final String TAG = "VideoBroadcaster";

	private CameraGLSurfaceView mCameraGLSurfaceView;

	private BroadcastHelper mBroadcastHelper;
	private Size mCameraPreviewSize;

	/**
	 * The view is shared: this class drives preview and camera switching on it, while
	 * BroadcastHelper uses it for streaming and pictures.
	 */
	public VideoBroadcaster(CameraGLSurfaceView cameraGLSurfaceView) {
		mCameraGLSurfaceView = cameraGLSurfaceView;

		mBroadcastHelper = new BroadcastHelper(mCameraGLSurfaceView);
	}

	@Override
	public void presetCamera(boolean isForward) {
		if(mCameraGLSurfaceView == null){
			return;
		}
		mCameraGLSurfaceView.presetCameraForward(isForward);
	}

    @Override
    public void presetCameraFilter(int filterId) {
        if(mCameraGLSurfaceView == null){
            return;
        }
        mCameraGLSurfaceView.setFilterId(filterId);
    }

    @Override
	public void startBroadcast(String url, String streamName, BroadcastEventListener listener) {
		if(mBroadcastHelper == null){
			return;
		}
		mBroadcastHelper.startBroadcast(url, streamName, listener);
	}

	@Override
	public void startCameraPreview() {
		if(mCameraGLSurfaceView == null){
			return;
		}
		// The preferred preview size is read once and cached, so later restarts of the preview
		// call only enableView.
		if(mCameraPreviewSize == null) {
			mCameraPreviewSize = CameraManager.getPreferPreviewSize();
			// 宽高互换后传给CameraGLSurfaceView
            mCameraGLSurfaceView.setPreviewSize(mCameraPreviewSize.getHeight(),mCameraPreviewSize.getWidth());
            LogUtil.e(TAG, "mCameraPreviewSize:%s", mCameraPreviewSize.toString());
        }
        mCameraGLSurfaceView.enableView();
	}

	@Override
	public void setVideoMaskRes(int resId) {
		if(mBroadcastHelper == null){
			return;
		}
		mBroadcastHelper.setVideoMaskRes(resId);
	}

	@Override
	public void setVideoEnable(boolean isVideoEnable) {
		if(mBroadcastHelper == null){
			return;
		}
		mBroadcastHelper.setVideoEnable(isVideoEnable);

	}

	@Override
	public void setAudioEnable(boolean isAudioEnable) {
		if(mBroadcastHelper == null){
			return;
		}
		mBroadcastHelper.setAudioEnable(isAudioEnable);
	}

	@Override
	public void stopBroadcast() {
		if(mBroadcastHelper == null){
			return;
		}
		mBroadcastHelper.stopBroadcast();
	}

	@Override
	public int getTotalBroadcastTime() {
		if(mBroadcastHelper == null){
			return 0;
		}
		return mBroadcastHelper.getTotalBroadcastTime();
	}

	@Override
	public boolean isBroadcasting() {
		if(mBroadcastHelper == null){
			return false;
		}
		return mBroadcastHelper.isBroadcasting();
	}

	@Override
	public void stopCameraPreview() {
		if(mCameraGLSurfaceView == null){
			return;
		}
		mCameraGLSurfaceView.disableView();

	}

	@Override
	public void switchCamera() {
		if(mCameraGLSurfaceView == null){
			return;
		}
		mCameraGLSurfaceView.switchCamera();
	}

	@Override
	public void takePicture(OnTakePictureCallback onTakePictureCallback) {
		// Both references are checked even though only the helper is called, so a picture is never
		// requested once either reference is cleared.
		if(mCameraGLSurfaceView == null || mBroadcastHelper == null){
			return;
		}
		mBroadcastHelper.takePicture(onTakePictureCallback);
	}

	@Override
	public void release(){
		// The null check on the helper makes a second release a no-op.
		if(mBroadcastHelper == null){
			return;
		}
        // The helper is released before the references are dropped. Clearing both references means
        // every later call returns early.
        mBroadcastHelper.release();
        mBroadcastHelper = null;
		mCameraGLSurfaceView = null;
	}

}
