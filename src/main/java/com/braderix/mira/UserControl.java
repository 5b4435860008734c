/*
 * Packs and unpacks RTMP user control events: a 16-bit event code followed by the fields that
 * event needs. pack and unpack use the same layout for each event. Both return false for codes
 * with no case, and pack then writes nothing.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class UserControl implements Packet {

	/**
	 * Only the fields that belong to the current event are written or read; the others keep
	 * whatever they held.
	 */
	private short _event;
	private int _streamId;
	private int _timestamp;
	private int _bufferLength;

	public UserControl() {

	}

	public short getEvent() {
		return _event;
	}

	public void setEvent(short event) {
		this._event = event;
	}

	public int getStreamId() {
		return _streamId;
	}

	public void setStreamId(int streamId) {
		this._streamId = streamId;
	}

	public int getTimestamp() {
		return _timestamp;
	}

	public void setTimestamp(int timestamp) {
		this._timestamp = timestamp;
	}

	public int getBufferLength() {
		return _bufferLength;
	}

	public void setBufferLength(int bufferLength) {
		this._bufferLength = bufferLength;
	}

	@Override
	public boolean pack(IoBuffer dst) throws Exception {
		switch (_event) {
		case UserControlEvents.STREAM_BEGIN:
		case UserControlEvents.STREAM_EOF:
		case UserControlEvents.STREAM_DRY:
		case UserControlEvents.STREAM_IS_RECORDED:
			// Stream events take 6 bytes (2 for the code, 4 for the stream id), set buffer length
			// takes 10 and pings take 6.
			dst.putShort(_event).putInt(_streamId);
			break;

		case UserControlEvents.SET_BUFFER_LENGTH:
			dst.putShort(_event).putInt(_streamId).putInt(_bufferLength);
			break;

		case UserControlEvents.PING_REQUEST:
		case UserControlEvents.PING_RESPONSE:
			dst.putShort(_event).putInt( _timestamp);
			break;

		default:
			return false;
		}
		return true;
	}

	@Override
	public boolean unpack(IoBuffer src) throws Exception {
		// The event is stored before the switch, so after a false return getEvent still reports
		// the unknown code.
		_event = src.getShort();
		switch (_event) {
		case UserControlEvents.STREAM_BEGIN:
		case UserControlEvents.STREAM_EOF:
		case UserControlEvents.STREAM_DRY:
		case UserControlEvents.STREAM_IS_RECORDED:
			_streamId = src.getInt();
			break;

		case UserControlEvents.SET_BUFFER_LENGTH:
			_streamId = src.getInt();
			_bufferLength = src.getInt();
			break;

		case UserControlEvents.PING_REQUEST:
		case UserControlEvents.PING_RESPONSE:
			_timestamp = src.getInt();
			break;

		default:
			return false;
		}
		return true;
	}

}
