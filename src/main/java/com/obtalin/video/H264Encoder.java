/*
 * Wraps a native H.264 encoder through JNI. The constructor creates it for a frame size and
 * applies defaults, and callers may then adjust further settings. Frames go in through
 * encodeInterleaved and are drained with flush, each returning the bitstream length and whether
 * the output is a sync sample. finalize() closes the native encoder.
 */
package com.obtalin.video;

public class H264Encoder {
    static {
        System.loadLibrary("riraj");
    }
    private long context;
    
    public H264Encoder(int width, int height) {
        create(width, height);
        // Defaults applied right after creation: Annex B and header repetition off, preset 2, and
        // key-frame interval bounds of 20 and 30.
        setAnnexB(false);
        setRepeatHeaders(false);
        setPreset(2);

        setKeyFrameIntervalMin(20);
        setKeyFrameIntervalMax(30);
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Scratch array the native call fills; a first byte equal to 1 marks a sync sample.
     */
    private byte[] frameParam_ = new byte[1];
    /**
     * Reused for every call, so each returned EncodeResult is the same object and is overwritten
     * by the next encode or flush.
     */
    private EncodeResult result_ = new EncodeResult();

    public EncodeResult encodeInterleaved(byte[] inAbgr, byte[] outBitstream) {
        result_.length = encodeInterleaved(inAbgr, outBitstream, frameParam_);
        result_.syncSample = 1 == frameParam_[0];
        return result_;
    }

    public EncodeResult flush(byte[] outBitstream) {
        result_.length = flush(outBitstream, frameParam_);
        result_.syncSample = 1 == frameParam_[0];
        return result_;
    }

    private native int encodeInterleaved(byte[] inAbgr, byte[] outBitstream, byte[] frameParam);

    private native int flush(byte[] outBitstream, byte[] frameParam);

    public native int create(int width, int height);

    public native int setIdc(int idc);

    public native int setBitrate(int bitPerSecond);

    /**
     * @param framesToOneSecond
     * @param factor ratio to one second
     */
    public native int setFramePerSecond(int framesToOneSecond, int factor);

    public native int setPictureQuanlity(int quanlity);

    public native int setPreset(int preset);

    public native int setAnnexB(boolean annexB);

    public native int setRepeatHeaders(boolean repeatHeaders);

    public native int setInterFrameReference(int references);

    public native int setKeyFrameIntervalMin(int minInterval);
    public native int setKeyFrameIntervalMax(int maxInterval);
    public native int encode(byte[] inAbgr, byte[] outBitstream, byte[] intArgs, byte[] floatArgs, byte[] boolArgs);
    public native int close();
    public native int getSequenceParameterSet(byte[] sps);
    public native int getPictureParameterSet(byte[] pps);
    public native int getSequenceParameterSetSize();
    public native int getPictureParameterSetSize();
    public class EncodeResult {
        public int length;
        public boolean syncSample;
    }
}
