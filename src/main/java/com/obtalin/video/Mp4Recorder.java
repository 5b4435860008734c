/*
 * Abstract base that drives one Mp4Builder through a recording session. startRecording builds it
 * through a factory hook, adds tracks through subclass hooks, and only then sets isRecording and
 * notifies the listener. Subclasses push frames through supplyVideoData and supplyAudioData; in
 * sync mode each stream waits until the other has delivered once, and the first written video
 * frame becomes a JPEG cover. stopRecording closes the builder with this as finish listener so
 * onFinish can report the file path, while release closes it with no listener.
 */
package com.obtalin.video;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;

public abstract class Mp4Recorder implements Mp4Builder.OnFinishListener {
    private final static String TAG = "Mp4Recorder";
    protected Mp4Builder mMp4Builder;
    private OnRecordEventListener mRecordEventListener;
    private int mRecordWidth;
    private int mRecordHeight;
    private boolean isCoverCreated = false;
    private String coverFileName;
    protected boolean isRecording;
    /**
     * When true, neither stream reaches the builder until both have produced data at least once.
     */
    private boolean isSyncRecord = true;
    private Mp4Builder.IEndingFramesSupplier mEndingFramesSupplier;

    public interface IMediaDataProvider {

    }

    public void setSyncRecord(boolean syncRecord) {
        isSyncRecord = syncRecord;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public int getTotalTimeMs() {
        if (mMp4Builder == null) return 0;
        return mMp4Builder.getTotalTimeMs();
    }

    /**
     * Stored so that a builder created later by startRecording gets it too; it is applied at once
     * if a builder already exists.
     */
    public void setEndingFramesSupplier(Mp4Builder.IEndingFramesSupplier endingFramesSupplier) {
        mEndingFramesSupplier = endingFramesSupplier;
        if (mMp4Builder != null) {
            mMp4Builder.setEndingFramesSupplier(mEndingFramesSupplier);
        }
    }

    public Mp4Recorder() {

    }

    /**
     * isRecording is set only after the tracks and onRecordingStart are done, so frames that
     * arrive while those hooks run are dropped by the supply methods.
     */
    public void startRecording(int width, int height, String fileName, String coverFileName, OnRecordEventListener mRecordEventListener) {
        this.log("startRecording,file:"+fileName);
        this.isAudioReady = false;
        this.isVideoReady = false;
        this.isCoverCreated = false;
        this.coverFileName = coverFileName;
        this.mRecordEventListener = mRecordEventListener;
        this.mRecordWidth = width;
        this.mRecordHeight = height;

        this.mMp4Builder = onCreateMp4Builder(fileName);
        this.onAddVideoTrack(this.mMp4Builder, width, height);
        this.onAddAudioTrack(this.mMp4Builder);
        this.mMp4Builder.setEndingFramesSupplier(mEndingFramesSupplier);
        this.onRecordingStart();
        this.isRecording = true;
        if (this.mRecordEventListener != null) {
            this.mRecordEventListener.onRecorderStarted();
        }
    }

    protected Mp4Builder onCreateMp4Builder(String file) {
        return new Mp4Builder(file);
    }

    protected void onAddVideoTrack(Mp4Builder builder, int width, int height) {
        builder.addVideoTrack(0, width, height);
    }

    /**
     * Passes twice bytesPerSample and a fixed 64000 on to the builder; before startRecording has
     * made a builder this does nothing.
     */
    public void addAudioTrack(int sampleRate, int bytesPerSample, int channelCount, int samplesPerFrame) {
        if (this.mMp4Builder != null) {
            this.mMp4Builder.addAudioTrack(sampleRate, bytesPerSample * 2, 64000, channelCount, samplesPerFrame);
        }
    }

    protected abstract void onAddAudioTrack(Mp4Builder builder);

    /**
     * isRecording is cleared first so that late frames are ignored, and repeated calls do nothing.
     * Passing this to close makes the builder call onFinish.
     */
    public void stopRecording() {
        if (this.isRecording) {
            this.isRecording = false;
            this.onRecordingStop();
            if (this.mMp4Builder != null) {
                this.mMp4Builder.close(this);
            }
        }
    }

    protected abstract void onRecordingStart();
    protected abstract void onRecordingStop();
    protected abstract void onRelease();
    @Override
    public void onFinish(Mp4Builder muxer, String filePath) {
        if (this.mMp4Builder != muxer) return;
        if (this.mRecordEventListener != null) {
            this.mRecordEventListener.onRecorderStopped(filePath);
            this.mRecordEventListener = null;
        }
    }

    /**
     * The listener is dropped and close gets null, so releasing never triggers onRecorderStopped.
     */
    public void release() {
        mRecordEventListener = null;
        this.onRelease();
        if (this.mMp4Builder != null) {
            this.mMp4Builder.close(null);
            this.mMp4Builder = null;
        }
    }

    protected abstract Bitmap onCreateCoverBitmap(byte[] keyFrame, int width, int height);
    protected boolean isAudioReady = false;
    protected boolean isVideoReady = false;

    protected void supplyVideoData(byte[] data) {
        if (!this.isRecording) return;
        // Video is marked ready even when this frame is then discarded by the sync gate below.
        if (!this.isVideoReady) {
            this.isVideoReady = true;
        }

        if (isSyncRecord && !this.isAudioReady) return;

        if (this.mMp4Builder != null) {
            // The flag is set before the attempt, so the cover is tried only once per recording; a
            // failure is printed and recording goes on.
            if (!isCoverCreated) {
                isCoverCreated = true;
                try {
                    Bitmap bitmap = this.onCreateCoverBitmap(data, mRecordWidth, mRecordHeight);
                    if (bitmap != null) {
                        FileOutputStream out = new FileOutputStream(coverFileName);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.mMp4Builder.supplyVideoData(data);
        }
    }

    protected void supplyAudioData(byte[] data, int length) {
        if (!this.isRecording) return;

        // In sync mode, audio that arrives first marks itself ready but is discarded until video
        // has arrived.
        if (!this.isAudioReady) {
            this.isAudioReady = true;
        }

        if (isSyncRecord && !this.isVideoReady) return;

        if (this.mMp4Builder != null) {
            this.mMp4Builder.supplyAudioData(data, length);
        }
    }

    private void log(String string) {
        Log.e(TAG, string);
    }

    public interface OnRecordEventListener {
        void onRecorderStarted();
        void onRecorderStopped(String mp4File);
    }
}
