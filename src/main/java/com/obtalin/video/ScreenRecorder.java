/*
 * Records the screen through Mp4Recorder. A MediaProjection mirrors the screen into a
 * VirtualDisplay backed by an RGBA_8888 ImageReader. Each frame arrives on a dedicated
 * HandlerThread, is cropped to the record rectangle into mImageBytes and supplied as video. Audio
 * arrives separately through supplyVoice. Stopping posts teardown to that thread, and the builder
 * is closed only from the virtual display's onStopped callback. Ending-frame suppliers are wrapped
 * so that an ILastFrameEndingSupplier first receives the last captured frame.
 */
package com.obtalin.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 录屏
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenRecorder extends Mp4Recorder implements ImageReader.OnImageAvailableListener {
    private final static String TAG = "ScreenRecorder";
    /**
     * A reused crop buffer of recordWidth*recordHeight*4 bytes that holds the latest frame; the
     * cover hook and LastFrameEndingSupplierWrapper also read it.
     */
    private byte[] mImageBytes;
    private MediaProjection mMediaProjection;
    private ImageReader mImageReader;
    private int mScreenWidth;
    private int mScreenHeight;
    private Rect mRecordRect;
    /**
     * These are separate from the base class's private fields of the same name; both are set from
     * the same rectangle.
     */
    private int mRecordWidth;
    private int mRecordHeight;
    private VirtualDisplay mVirtualDisplay;
    private HandlerThread mHandlerThread;
    private Handler mScreenImageHandler;
    private int mSampleRate;
    private int mBytesPerSample;
    private int mChannelCount;
    /**
     * Set by stopRecording(boolean) and read in onStopped; it stays false if stopRecording was
     * never called.
     */
    private boolean isAppendingEndFrames;

    /**
     * @param screenWidth 屏幕宽度
     * @param screenHeight 屏幕高度
     */
    public ScreenRecorder(MediaProjection mediaProjection, int screenWidth, int screenHeight) {
        super();
        this.mMediaProjection = mediaProjection;
        this.mScreenWidth = screenWidth;
        this.mScreenHeight = screenHeight;
        // Turns off the wait-for-both-streams gate, so video is written even if supplyVoice is
        // never called.
        this.setSyncRecord(false);
        // Frame callbacks and teardown run on this thread. releaseInternal quits it, and after
        // that nothing posted to mScreenImageHandler runs.
        this.mHandlerThread = new HandlerThread(TAG);
        this.mHandlerThread.start();
        this.mScreenImageHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    protected Mp4Builder onCreateMp4Builder(String file) {
        return new Mp4Builder(file, 2);
    }

    public void startRecording(Rect recordRect, String file, String coverFile, OnRecordEventListener recordEventListener){
        this.mRecordRect = recordRect;
        this.mRecordWidth = this.mRecordRect.width();
        this.mRecordHeight = this.mRecordRect.height();
        // Four bytes per pixel match RGBA_8888: 720x1280 gives 3,686,400 bytes. The array is
        // reallocated only when the size changes, and the rectangle must lie inside the screen
        // because transformToBytes reads its rows at those offsets.
        int size = this.mRecordWidth * this.mRecordHeight * 4;
        if (this.mImageBytes==null || this.mImageBytes.length != size) {
            this.mImageBytes = new byte[size];
        }
        this.startRecording(mRecordWidth, mRecordHeight, file, coverFile, recordEventListener);
    }

    public void startRecording(String file, String coverFile, OnRecordEventListener recordEventListener){
        this.startRecording(new Rect(0, 0, this.mScreenWidth, this.mScreenHeight), file, coverFile, recordEventListener);
    }

    @Override
    public void stopRecording() {
        stopRecording(true);
    }

    /**
     * This does not close the builder: clearing isRecording stops frame intake, and the posted
     * releaseInternal queues behind image callbacks already waiting on the handler thread.
     */
    public void stopRecording(boolean endingFrame) {
        if (this.isRecording) {
            this.isAppendingEndFrames = endingFrame;
            this.isRecording = false;
            this.mScreenImageHandler.post(new Runnable() {
                @Override
                public void run() {
                    releaseInternal();
                }
            });
        }
    }

    @Override
    public void setEndingFramesSupplier(Mp4Builder.IEndingFramesSupplier endingFramesSupplier) {
        super.setEndingFramesSupplier(new LastFrameEndingSupplierWrapper(endingFramesSupplier));
    }

    /**
     * Runs on the handler thread, so it never overlaps onImageAvailable. Each step checks for
     * null, so running it a second time does nothing more. quitSafely lets messages that are
     * already due finish first.
     */
    private void releaseInternal() {
        if (mImageReader!=null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mVirtualDisplay!=null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        mMediaProjection = null;
        if (this.mHandlerThread!=null) {
            this.mHandlerThread.quitSafely();
            this.mHandlerThread = null;
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // acquireLatestImage skips older queued frames. The image is closed even when not
        // recording or when copying fails, which frees one of the reader's 3 buffers.
        final Image image = reader.acquireLatestImage();
        if (image != null) {
            if (isRecording) {
                try {
                    this.transformToBytes(image);
                    this.supplyVideoData(this.mImageBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            image.close();
        }
    }

    /**
     * Copies the crop row by row from plane 0, skipping row padding. With left=10, top=20, width
     * 100, pixelStride 4 and rowStride 2944, the first read starts at 2944*20+40 = 58,920 and
     * takes 400 bytes into offset 0.
     */
    private void transformToBytes(Image image) {
        if (image==null) return;
        int mPosition;
        int mSkip;
        Image.Plane[] planes =  image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();//间距，字节数
        int rowStride = planes[0].getRowStride();//每行字节数
        mPosition = 0;
        mSkip = mRecordRect.left * pixelStride;
        int readSize = mRecordWidth*pixelStride;
        for (int i = mRecordRect.top; i < mRecordRect.bottom; i++) {
            buffer.position(rowStride * i + mSkip);
            buffer.get(this.mImageBytes, mPosition, readSize);
            mPosition+=readSize;
        }
    }

    /**
     * Must be called before startRecording, because onAddAudioTrack reads these values while
     * recording starts.
     */
    public void setVoiceConfig(int sampleRate, int bytesPerSample, int channelCount) {
        mSampleRate = sampleRate;
        mBytesPerSample = bytesPerSample;
        mChannelCount = channelCount;
    }

    public void supplyVoice(byte[] data, int length) {
        this.supplyAudioData(data, length);
    }

    @Override
    protected void onAddAudioTrack(Mp4Builder builder) {
        // If any value is not positive, no audio track is added.
        if (mSampleRate > 0 && mBytesPerSample > 0 && mChannelCount > 0) {
            builder.addAudioTrack(mSampleRate, mBytesPerSample * 2, 64000, mChannelCount, 8192);
        }
    }

    @Override
    protected void onRecordingStart() {
        // The reader is full screen with 3 buffers and cropping happens later; frames are
        // delivered on mScreenImageHandler.
        this.mImageReader = ImageReader.newInstance(this.mScreenWidth, this.mScreenHeight, PixelFormat.RGBA_8888, 3);
        this.mImageReader.setOnImageAvailableListener(ScreenRecorder.this, this.mScreenImageHandler);
        this.mVirtualDisplay = this.mMediaProjection.createVirtualDisplay(TAG,
                this.mScreenWidth, this.mScreenHeight, 1,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, this.mImageReader.getSurface(), mVirtualDisplayCallback, null);
    }

    private VirtualDisplay.Callback mVirtualDisplayCallback = new VirtualDisplay.Callback(){
        @Override
        public void onStopped() {
            onRecordingStop();
            if (mMp4Builder != null) {
                mMp4Builder.close(ScreenRecorder.this, isAppendingEndFrames);
            }
        }
        @Override
        public void onPaused() {}
        @Override
        public void onResumed() {}
    };

    @Override
    protected void onRelease() {
        // The release is posted to the handler thread, so it runs after image callbacks already
        // queued there.
        this.mScreenImageHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseInternal();
            }
        });
    }

    @Override
    protected Bitmap onCreateCoverBitmap(byte[] keyFrame, int width, int height) {
        // keyFrame must hold no more than width*height*4 bytes or put throws; flip limits the
        // buffer to the bytes written before they are copied into the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
        buffer.put(keyFrame);
        buffer.flip();
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }

    @Override
    protected void onRecordingStop() {
    }

    /**
     * Implement this instead of the plain interface to receive the last captured frame before the
     * first ending frame is requested.
     */
    public interface ILastFrameEndingSupplier extends Mp4Builder.IEndingFramesSupplier {
        void onInit(byte[] data, int width, int height);
    }

    /**
     * On the first onSupplyVideoFrame call it passes mImageBytes itself (not a copy) and the
     * record size to onInit, once for each wrapper, and then delegates every call.
     */
    private class LastFrameEndingSupplierWrapper implements Mp4Builder.IEndingFramesSupplier {
        private boolean isInit = false;

        private Mp4Builder.IEndingFramesSupplier supplier;
        public LastFrameEndingSupplierWrapper(Mp4Builder.IEndingFramesSupplier supplier) {
            this.supplier = supplier;
            this.isInit = false;
        }

        @Override
        public boolean onSupplyVideoFrame(Mp4Builder.MediaData<byte[]> data) {
            if (!this.isInit) {
                this.isInit = true;
                if (this.supplier!=null && this.supplier instanceof ILastFrameEndingSupplier) {
                    ((ILastFrameEndingSupplier)this.supplier).onInit(mImageBytes, mRecordWidth, mRecordHeight);
                }
            }
            if (this.supplier!=null) {
                return this.supplier.onSupplyVideoFrame(data);
            }
            return false;
        }
    }
}
