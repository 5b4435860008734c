/*
 * Shows the camera preview through an OpenGL ES 2 surface and runs each preview frame through a
 * native Filters chain. The converted I420 frame goes to an optional capture callback. A two-state
 * machine opens the camera only while the view is enabled, its GL surface exists and it is
 * visible, and checkCurrentState re-evaluates this whenever the enable or surface flag changes.
 * onPreviewFrame stores the newest frame and requests a render, and onDrawFrame filters it on the
 * GL thread before giving its buffer back through releaseCameraBuffer. mSyncObject guards the
 * pending frame, the callback and the enable and surface flags, and GL work is posted to the GL
 * thread with queueEvent.
 */
package com.obtalin.mopi;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer,  Camera.PreviewCallback {
    private static final String LOG_TAG = CameraGLSurfaceView.class.getSimpleName();
    private static final int MAGIC_TEXTURE_ID = 10;

    private CameraManager mCameraManager;

    /**
     * Pairs of transform lists for Filters input and output. The values match
     * Filters.FLIP_UPSIDE_DOWN (1) and FLIP_MIRROR (2).
     */
    private static class Transforms{
        public int[] inputTransforms;
        public int[] outputTransforms;

        public Transforms(int[] in, int[] out) {
            inputTransforms = in;
            outputTransforms = out;
        }
    }

    /**
     * The mirrored front setup flips the input upside down and the output both upside down and
     * mirrored. The back camera has no input transform and only flips the output.
     */
    private static final Transforms FRONT_TRANSFORM_MIRROR = new Transforms(new int[]{1}, new int[]{1, 2});
    private static final Transforms FRONT_TRANSFORM_NORMAL = new Transforms(new int[]{1}, new int[]{1});
    private static final Transforms BACK_TRANSFORMS = new Transforms(new int[]{}, new int[]{1});

    /**
     * Single-entry filter chains: 0 is Filters.NO_FILTER and 14 is Filters.BEAUTIFYFIVE_FILTER.
     * setFilterId compares against these exact arrays by reference.
     */
    private static final int[] FILTER_NONE = new int[] {0};
    private static final int[] FILTER_BEAUTY = new int[] {14};

    private int mCameraWidth = 640;
    private int mCameraHeight = 480;
    /**
     * Portrait output size given to Filters. setFilterParams passes the landscape camera size to
     * the input with width and height swapped.
     */
    private int mCaptureWidth = 360;
    private int mCaptureHeight = 640;
    private Filters filters_ = null;
    private byte[] outputData_ = null;
    private int viewWidth = 0;
    private int viewHeight = 0;

    private boolean mIsCameraBackForward = true;
    private boolean mEnabled = false;
    private boolean mSurfaceExist = false;

    private int mState = STOPPED;
    private static final int STOPPED = 0;
    private static final int STARTED = 1;

    private Object mSyncObject = new Object();

    private SurfaceTexture mSurfaceTexture = null;
    private int[] mCurFilter = FILTER_BEAUTY;
    
    private boolean isOutputMirror = true;
    
    /**
     * Chosen in the constructor from isOutputMirror alone. onSwitchCamera recomputes it once a
     * camera opens, and only then do the facing and presetCameraOutputMirror take effect.
     */
    private Transforms mCurTransforms;

    public CameraGLSurfaceView(Context context) {
        this(context, null);
    }

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // An I420 frame needs width*height*3/2 bytes: 360*640*3/2 = 345600.
        outputData_ = new byte[mCaptureWidth * mCaptureHeight * 3 / 2];

        mCurTransforms = isOutputMirror? FRONT_TRANSFORM_MIRROR : FRONT_TRANSFORM_NORMAL;
    }
    
    public void presetCameraOutputMirror(boolean isMirror) {
    	isOutputMirror = isMirror;
    }

    /**
     * true selects camera 0 and false selects camera 1. The flag is read only when a camera is
     * next opened.
     */
    public void presetCameraForward(boolean forward) {
        mIsCameraBackForward = forward;
    }

    public boolean isCameraBackForward() {
        return mIsCameraBackForward;
    }

    public synchronized void switchCamera() {
        // The flag flips at once even while stopped, so the next start opens the other camera.
        mIsCameraBackForward = !mIsCameraBackForward;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Runs on the GL thread. When stopped there is no open camera to replace.
                if (mState != STARTED) {
                    return;
                }
                if (mCameraManager == null) {
                    mCameraManager = new CameraManager();
                } else {
                    // An existing manager is stopped and then reused for the new camera id.
                    mCameraManager.stopCamera();
                }
                //根据后置prefer前置1
                int cameraId = (mIsCameraBackForward)?0:1;
                mCameraManager.tryOpenCamera(new CameraManager.CameraOpenCallback() {
                    @Override
                    public void cameraReady() {
                        // Preview starts only if the reopened camera is not already previewing.
                        // onSwitchCamera first updates the transforms for the new facing.
                        if (mCameraManager != null && !mCameraManager.isPreviewing()){
                            Log.e(LOG_TAG, "## switch camera -- start preview...");
                            onSwitchCamera();
                            mCameraManager.startPreview(mSurfaceTexture, CameraGLSurfaceView.this);
                        }
                    }
                }, cameraId);
            }
        });
    }

    public void enableView() {
        Log.e(LOG_TAG, "enableView 0");
        queueEvent(new Runnable() {
            public void run() {
                synchronized (mSyncObject) {
                    mEnabled = true;
                    checkCurrentState();
                }
            }
        });
    }

    public void disableView() {
        Log.e(LOG_TAG, "disableView 0");
        queueEvent(new Runnable() {
            public void run() {
                Log.e(LOG_TAG, "disableView 1");
                synchronized (mSyncObject) {
                    mEnabled = false;
                    checkCurrentState();
                }
            }
        });
    }

    /**
     * Every caller holds mSyncObject. STARTED needs all three conditions, and visibility is read
     * only at this moment. On a change, the old state's exit handler runs before the new state's
     * enter handler, and an unchanged target does nothing.
     */
    private void checkCurrentState() {

        Log.d(LOG_TAG, "call checkCurrentState");

        int targetState;

        int getVisibility = this.getVisibility();
        Log.d(LOG_TAG, "checkCurrentState,mEnabled:" + mEnabled
                + ", mSurfaceExist:" + mSurfaceExist
                + ", getVisibility:" + getVisibility);

        if ( mEnabled && mSurfaceExist && getVisibility == VISIBLE ) {
            targetState = STARTED;
        } else
            targetState = STOPPED;

        if (targetState != mState) {
            processExitState(mState);
            mState = targetState;
            processEnterState(mState);
        }
    }

    private void processExitState(int state) {
        Log.d(LOG_TAG, "call processExitState: " + state);
        switch(state) {
            case STARTED:
                onExitStartedState();
                break;
            case STOPPED:
                onExitStoppedState();
                break;
        }
    }

    private void processEnterState(int state) {
        Log.d(LOG_TAG, "call processEnterState: " + state);
        switch(state) {
            case STARTED:
                onEnterStartedState();
                break;
            case STOPPED:
                onEnterStoppedState();
                break;
        }
    }

    private void onEnterStartedState() {

        Log.d(LOG_TAG, "call onEnterStartedState");

        // Each start gets a fresh manager that prefers the size from setPreviewSize, 640x480 by
        // default.
        mCameraManager = new CameraManager();
        mCameraManager.setPreferPreviewSize(mCameraWidth, mCameraHeight);

        //根据后置prefer前置1
        int cameraId = (mIsCameraBackForward)?0:1;
        mCameraManager.tryOpenCamera(new CameraManager.CameraOpenCallback() {
            @Override
            public void cameraReady() {
                // Transforms are updated for the current facing before preview starts into the
                // SurfaceTexture made in createSurfaceTexture.
                onSwitchCamera();
                mCameraManager.startPreview(mSurfaceTexture, CameraGLSurfaceView.this);
            }
        }, cameraId);
    }

    private void onExitStartedState() {
        if (mCameraManager != null) {
            // With the manager gone, onPreviewFrame and onDrawFrame stop releasing buffers until
            // the next start.
            mCameraManager.stopCamera();
            mCameraManager = null;
        }
    }

    private void onEnterStoppedState() {
    }

    private void onExitStoppedState() {
    }

    private byte[] mCameraBuffer = null;

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (mSyncObject) {
            // Only the latest frame is kept; a frame arriving before the previous draw returns
            // that earlier buffer to the camera.
            if (mCameraBuffer != null && mCameraBuffer != data && mCameraManager != null)
                mCameraManager.releaseCameraBuffer(mCameraBuffer);
            mCameraBuffer = data;
            // The render mode is RENDERMODE_WHEN_DIRTY, so a frame is drawn only after this
            // request.
            if (mCameraBuffer != null)
                requestRender();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (mSyncObject) {
            // Each frame is used once. After filtering it goes back to the camera and is cleared,
            // so extra redraws do nothing. The callback gets the same outputData_ array on every
            // frame.
            if (mCameraBuffer != null) {
                if (filters_ != null) {
                    // The order matters: upload the NV21 frame, run the chain, draw to the view,
                    // then read the I420 output.
                    filters_.write(mCameraBuffer);
                    filters_.process();
                    filters_.render();
                    filters_.read(outputData_);
                    if (mCaptureCallback != null)
                        mCaptureCallback.captureCallback(outputData_);
                }
                if (mCameraManager != null) {
                    mCameraManager.releaseCameraBuffer(mCameraBuffer);
                }
                mCameraBuffer = null;
            }
        }
    }

    public void onSwitchCamera() {
        // The back camera always uses BACK_TRANSFORMS. For the front camera, isOutputMirror picks
        // the transform set.
        mCurTransforms = mIsCameraBackForward ? BACK_TRANSFORMS : (isOutputMirror ? FRONT_TRANSFORM_MIRROR : FRONT_TRANSFORM_NORMAL);
        queueEvent(new Runnable() {
            @Override
            public void run(){
                // setFilterParams drives Filters, so it is queued to the GL thread, as is every
                // other Filters call here.
                setFilterParams();
            }
        });
    }

    public interface CaptureCallback {
        void captureCallback(byte[] yuv);
    }
    
    private CaptureCallback mCaptureCallback;

    /**
     * The callback runs from onDrawFrame on the GL thread, and passing null acts like stopCapture.
     */
    public void startCapture(CaptureCallback callback) {
        synchronized (mSyncObject) {
            mCaptureCallback = callback;
        }
    }

    public void stopCapture() {
        synchronized (mSyncObject) {
            mCaptureCallback = null;
        }
    }

    /**
     * The first call builds the filter chain and SurfaceTexture and may start the camera. Later
     * calls tear both down, which stops a running camera through checkCurrentState, then rebuild
     * them so the camera restarts with the new texture and view size.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        synchronized (mSyncObject) {
        	if(!mSurfaceExist) {
	            Log.e(LOG_TAG, "surfaceChanged 1");
	            createSurfaceTexture();
	            mSurfaceExist = true;
	            checkCurrentState();
	        } else {
	        	Log.e(LOG_TAG, "surfaceChanged 2");
	            destroySurfaceTexture();
	            mSurfaceExist = false;
	            checkCurrentState();
	
	            Log.e(LOG_TAG, "surfaceChanged 3");
	            createSurfaceTexture();
	            mSurfaceExist = true;
	            checkCurrentState();
	        }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(LOG_TAG, "surfaceDestroyed 0");
        // filters_ disposal and the SurfaceTexture release run on the GL thread, as their creation
        // does.
        queueEvent(new Runnable() {
            public void run() {
                synchronized (mSyncObject) {
                    Log.e(LOG_TAG, "surfaceDestroyed 1");
                	mSurfaceExist = false;
                    checkCurrentState();

                    // Stops any camera still held after the state check.
                    if (mCameraManager != null) {
                        mCameraManager.stopCamera();
                        mCameraManager = null;
                    }
                    destroySurfaceTexture();
                }
            }
        });
        super.surfaceDestroyed(holder);
    }

    /**
     * Input is given as height by width, so the default 640x480 camera becomes a 480x640 NV21
     * input. The view draws it with ROTATE_90_CLOCKWISE, and the output is 360x640 I420 with the
     * current transforms.
     */
    public void setFilterParams() {
        if (filters_ != null) {
            filters_.setInputParams(mCameraHeight, mCameraWidth, Filters.NV21, mCurTransforms.inputTransforms);
            filters_.setRenderParams(viewWidth, viewHeight, Filters.ROTATE_90_CLOCKWISE);
            filters_.setOutputParams(mCaptureWidth, mCaptureHeight, Filters.I420, mCurTransforms.outputTransforms);
        }
    }

    public void setFilterId(int filterId) {
    	int[] realFilterId;
    	// Any nonzero id selects the beauty chain.
    	if (filterId == 0) {
    		realFilterId = FILTER_NONE;
    	} else {
    		realFilterId = FILTER_BEAUTY;
    	}

        // Comparing by reference is enough, because only the two constant arrays are ever
        // assigned.
        if (mCurFilter != realFilterId) {
            mCurFilter = realFilterId;
            // Without a surface the choice is only stored, and createSurfaceTexture later builds
            // the chain with it.
            if (mSurfaceExist) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (filters_ != null)
                            filters_.dispose();
                        filters_ = new Filters(mCaptureWidth, mCaptureHeight, mCurFilter);

                        setFilterParams();

                        // Rebinds the default framebuffer (0) after the new chain is set up.
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                    }
                });
            }

        }
    }

    /**
     * Used only when a camera is next opened and when the filter params are next set.
     */
    public void setPreviewSize(int width, int height) {
        mCameraHeight = height;
        mCameraWidth = width;
    }

    private void createSurfaceTexture() {
        Log.e(LOG_TAG, "createSurfaceTexture");
        filters_ = new Filters(mCaptureWidth, mCaptureHeight, mCurFilter);

        setFilterParams();

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        mSurfaceTexture = new SurfaceTexture(MAGIC_TEXTURE_ID);
    }

    /**
     * Must follow createSurfaceTexture, since filters_ and mSurfaceTexture are used without null
     * checks.
     */
    private void destroySurfaceTexture() {
        Log.e(LOG_TAG, "destroySurfaceTexture");
        filters_.dispose();
        filters_ = null;
        mSurfaceTexture.release();
        mSurfaceTexture = null;
        // Clears mSurfaceExist too; onSurfaceChanged sets it again after rebuilding.
        mSurfaceExist = false;
    }
}
