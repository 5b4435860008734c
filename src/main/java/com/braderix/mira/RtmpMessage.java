/*
 * Holds one RTMP message: type, timestamp, stream id and raw payload bytes. A Packet is turned
 * into payload bytes by write and parsed back from them by read, so RtmpConnector can move between
 * typed packets and the bytes that the chunk reader and writer handle.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class RtmpMessage {

	private byte _type = 0;
	private int _timestamp = 0;
	private int _streamId = 0;
	private byte[] _payload;

	public RtmpMessage() {

	}

	public RtmpMessage(byte type, int timestamp, int streamId, byte[] payload) {
		_type = type;
		_timestamp = timestamp;
		_streamId = streamId;
		_payload = payload;
	}

	public RtmpMessage(byte type, int timestamp, int streamId, Packet payload)
			throws Exception {
		_type = type;
		_timestamp = timestamp;
		_streamId = streamId;
		write(payload);
	}

	public byte getType() {
		return _type;
	}

	public void setType(byte type) {
		this._type = type;
	}

	public int getTimestamp() {
		return _timestamp;
	}

	public void setTimestamp(int timestamp) {
		this._timestamp = timestamp;
	}

	public int getStreamId() {
		return _streamId;
	}

	public void setStreamId(int streamId) {
		this._streamId = streamId;
	}

	public byte[] getPayload() {
		return _payload;
	}

	public void setPayload(byte[] payload) {
		this._payload = payload;
	}

	public void write(Packet payload) throws Exception {
		IoBuffer dst = IoBuffer.allocate(1024);
		dst.setAutoExpand(true);
		Rtmp.write(payload, dst);
		// Only the bytes written are copied; the backing array can be longer than position.
		this._payload = new byte[dst.position()];
		System.arraycopy(dst.array(), 0, this._payload, 0, dst.position());
	}

	public void read(Packet payload) throws Exception {
		// A packet whose unpack returns false, such as a UserControl with an unhandled event,
		// makes this throw.
		if(!payload.unpack(IoBuffer.wrap(_payload))){
			throw new Exception("Read packet error");
		}
	}
	
}
