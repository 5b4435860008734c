/*
 * Wraps a native FLV tag writer through JNI. The constructor creates the native muxer, the write
 * methods fill caller-supplied byte arrays with AVC and AAC sequence headers and media tags, and
 * close() releases it.
 */
package com.obtalin.video;

public class FlvMuxer {
	static {
		System.loadLibrary("riraj");
	}
	private long context;

	public FlvMuxer() {
		create();
	}

	public native int create();

	public static int getAvcEncapFrameLen() {
		return 50;
	};

	/**
	 * Adds the SPS and PPS lengths to the fixed header size, e.g. 20 and 4 give 74 bytes.
	 */
	public static int getAvcHeaderLen(int sps_len, int pps_len) {
		return getAvcEncapFrameLen() + sps_len + pps_len;
	};

	public static int getAacTagLength() {
		return 8;
	}

	public native int writeAvcSequenceHeader(byte[] flvtag, int nVideoCodecId, byte[] sps, int sps_len, byte[] pps);

	public native int writeVideoTag(byte[] flv_tag, int timestamp, boolean iskeyframe, int nVideoCodecId, byte[] frame);

	public native int writeAacSequenceHeader(byte[] flv_tag, int nAudioCodecId, byte[] decinfo);

	public native int writeAudioTag(byte[] flvtag, int timestamp, int nAudioCodecId, byte[] frame);

	public native int close();
};
