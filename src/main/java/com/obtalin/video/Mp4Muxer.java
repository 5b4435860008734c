/*
 * Wraps a native MP4 writer. The constructor sets up native state, then creates or opens the
 * output file through a NUL-terminated byte path and records whether that succeeded. Tracks, codec
 * configuration and samples go straight to the native methods, and writeAudio can first strip a
 * 7-byte ADTS header from a sample.
 */
package com.obtalin.video;

public class Mp4Muxer {
    static {
        System.loadLibrary("viraj");
    }

    public Mp4Muxer(String path, boolean fileWriteMode) {
        create();
        // The appended NUL gives the native side a C-style terminated string; getBytes encodes it
        // with the platform default charset.
        path += '\0';
        int ret;
        if(fileWriteMode) {
            ret = createFileHandler(path.getBytes());
        } else {
            ret = openFileHandler(path.getBytes());
        }

        // Any non-negative native return counts as success, so callers should check isValid before
        // writing.
        mIsValid =  ret >= 0 ;
    }

    public native int create();
    public native int addVideoTrack(int timescaleIn, int width, int height);
    public native int addAudioTrack(int timescaleIn, int channelCount);
    public native int addAudioSpecificConfig(int track, byte[] config);
    public native int writeTrackSample(int track, byte[] data, int size, boolean isVideo);
    public native int writeTrackSampleWithTimestamp(int track, byte[] data, int size, boolean isVideo, int duration);
    public native int createFileHandler(byte[] path);
    public native int openFileHandler(byte[] path);
    public native int addVideoH264SequenceParameterSet(int track, byte[] buf);
    public native int addVideoH264PictureParameterSet(int track, byte[] buf);
    public native int close();
    public native int closeFile();

    public boolean isValid() {
        return mIsValid;
    }

    /**
     * With adts set, the first 7 bytes are dropped: for size 100, bytes 7..99 (93 bytes) are
     * copied into the shared buffer and written. The stripped payload must fit in the 4096-byte
     * buffer or arraycopy throws, and each call overwrites that buffer.
     */
    public int writeAudio(int track, byte[] data, int size, boolean adts) {
        int ret = 0;
        if(adts) {
            int newsz = size-7;
            System.arraycopy(data, 7, buffer, 0, newsz);
            ret = writeTrackSample(track, buffer, newsz, true);
        } else {
            ret = writeTrackSample(track, data, size, true);
        }
		return ret;
    }

    private boolean mIsValid = false;
    private byte[] buffer = new byte[4096];

    private long context;
}
