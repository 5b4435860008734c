/*
 * Wraps a native AAC encoder reached through JNI; its handle lives in the context field, which no
 * Java code here touches. The constructor creates and configures the encoder, callers then encode
 * PCM and flush, and finalize() closes it.
 */
package com.obtalin.video;

public class AacEncoder {
    static {
        System.loadLibrary("riraj");
    }
    private long context;

    public AacEncoder(int sampleRate, int bitrate, int channelCount) {
        // The native encoder must exist before the sample rate and bitrate setters run, so create
        // comes first.
        create(channelCount);

        setInputSamplerate(sampleRate);
        setBitrate(bitrate);
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public static int getAudioSpecificConfigSize() {
        return 64;
    }

    public native int encode(byte[] inputAudio, byte[] outputStream, int inputLen, byte[] bytesUsed);

    public native int encodeInterleaved(byte[] inputAudio, int frameCount, byte[] bytesUsed);

    public native int flush(byte[] bytesUsed);

    public native int getAudioSpecificConfig(byte[] audioSpecificConfig);

    public native int close();

    public native int create(int channelCount);

    public native int setInputSamplerate(int sampleRate);

    public native int setBitrate(int arg);

    /**
     * Enables the spectral band replication extension.
     */
    public native int setSBR(boolean useSBR);

    public native int setAudioObjectType(int type);
}
