/*
 * Serializes one outgoing message as chunks on a single flow. It remembers the last timestamp,
 * type, length and stream id, so each new message can use the shortest header format. write picks
 * the format, updates that remembered state, then emits the basic header, message header, optional
 * extended timestamp and payload in that order.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class OutputFlow {
	private int _flowId;
	private int _timestamp;
	private byte _messageType;
	private int _messageLength;
	private int _streamId;

	public OutputFlow(int flowId) {
		_flowId = flowId;
		_timestamp = 0;
		_messageType = 0;
		_messageLength = 0;
		_streamId = 0;
	}

	/**
	 * Format 0 sends the full header. It is used for the first message, whenever the timestamp
	 * goes backwards and whenever the stream id changes. Otherwise a delta timestamp is sent with format 1, or with format 2 when the
	 * type and length also repeat.
	 */
	public void write(RtmpMessage message, int chunkSize, IoBuffer buffer) {
		byte format = 0;
		int timestamp = message.getTimestamp();

		if (_messageLength == 0 || _timestamp > timestamp || _streamId != message.getStreamId()) {
			format = 0;
		} else {
			// Formats 1 and 2 carry the difference from the previous timestamp instead of the
			// absolute value.
			timestamp -= _timestamp;
			if (_messageType == message.getType() && _messageLength == message.getPayload().length) {
				format = 2;
			} else {
				format = 1;
			}
		}

		int extTimestamp = 0;
		// Values of 0xffffff or more are sent as 0xffffff in the header and in full as four
		// trailing bytes. A zero extTimestamp means no extended timestamp is written.
		if (timestamp >= 0xffffff) {
			extTimestamp = timestamp;
			timestamp = 0xffffff;
		}

		// State is updated before the headers are written because writeMessageHeader reads the
		// length, type and stream id from these fields.
		_timestamp = message.getTimestamp();
		_messageType = message.getType();
		_messageLength = message.getPayload().length;
		_streamId = message.getStreamId();

		writeBasicHeader(format, buffer);
		writeMessageHeader(format, timestamp, buffer);
		writeExtendedTimestamp(extTimestamp, buffer);
		writeMessagePayload(message, chunkSize, buffer);
	}

	private void writeBasicHeader(byte format, IoBuffer buffer) {
		// Example: flow 8 with format 0 is the single byte 0x08, and flow 100 is 0x00 followed by
		// 36. Ids from 320 to 65599 use marker 1 and a 16-bit value of the id minus 64.
		if (_flowId < 64) {
			buffer.put((byte) ((format << 6) | _flowId));
		} else if (_flowId < 320) {
			buffer.put((byte) (format << 6));
			buffer.put((byte) (_flowId - 64));
		} else if (_flowId < 65600) {
			buffer.put((byte) ((format << 6) | 1));
			buffer.putShort((short) (_flowId - 64));
		}
	}

	private void writeMessageHeader(byte format, int timestamp, IoBuffer buffer) {
		if (format < 3) {
			// The three-byte timestamp is written as its high 16 bits via putShort, then the low
			// byte. The length uses the same layout, and the stream id is written low byte first.
			buffer.putShort((short) (timestamp >> 8));
			buffer.put((byte) (timestamp & 0xff));
		}

		if (format < 2) {
			buffer.putShort((short) (_messageLength >> 8));
			buffer.put((byte) _messageLength);
			buffer.put(_messageType);
		}

		if (format < 1) {
			buffer.put((byte) (_streamId & 0xff));
			buffer.put((byte) ((_streamId >> 8) & 0xff));
			buffer.put((byte) ((_streamId >> 16) & 0xff));
			buffer.put((byte) (_streamId >> 24));
		}
	}

	private void writeExtendedTimestamp(int timestamp, IoBuffer buffer) {
		if (timestamp != 0) {
			buffer.putInt(timestamp);
		}
	}

	private void writeMessagePayload(RtmpMessage message, int chunkSize, IoBuffer buffer) {
		// Example: a 300-byte payload with chunk size 128 goes out as 128 bytes, a header, 128
		// bytes, a header, then 44 bytes, since every continuation chunk gets a format-3 header.
		// An empty payload writes no bytes.
		for (int i = 0; i != message.getPayload().length;) {
			if (i != 0) {
				writeBasicHeader((byte) 3, buffer);
			}

			int writeSize = chunkSize < (message.getPayload().length - i) ? chunkSize : (message.getPayload().length - i);
			buffer.put(message.getPayload(), i, writeSize);
			i += writeSize;
		}
	}
}
