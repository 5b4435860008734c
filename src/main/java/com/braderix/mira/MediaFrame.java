/*
 * Holds one audio or video frame: its timestamp, which can be changed, its payload and its
 * codec-specific bytes. The arrays are stored as given, not copied.
 */
package com.braderix.mira;

class MediaFrame {
	private boolean _isVideo;
	private long _timestamp;
	private byte[] _payload;
	private byte[] _specific;
	private boolean _isKeyFrame;

	/**
	 * The key-frame flag stays false until setKeyFrame is called.
	 */
	public MediaFrame(boolean isVideo, long timestamp, byte[] payload, byte[] specific) {
		_isVideo = isVideo;
		_timestamp = timestamp;
		_payload = payload;
		_specific = specific;
	}

	public boolean isVideo() {
		return _isVideo;
	}

	public long getTimestamp() {
		return _timestamp;
	}

	public void setTimestamp(long timestamp) {
		_timestamp = timestamp;
	}

	public byte[] getPayload() {
		return _payload;
	}

	public byte[] getSpecific() {
		return _specific;
	}
	
	public void setKeyFrame(boolean isKeyFrame) {
		_isKeyFrame = isKeyFrame;
	}
	
	public boolean isKeyFrame() {
		return _isKeyFrame;
	}
}
