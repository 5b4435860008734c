/*
 * Reassembles messages from a chunked byte stream. read drives a resumable state machine: it first
 * decodes the basic header's format and chunk-flow id, then hands the chunk body to a per-flow
 * InputFlow that keeps partial state. The loop repeats until a flow yields a message or the buffer
 * runs dry. Header state survives between calls, so bytes split across network reads resume where
 * they stopped.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class MessageReader {
	private static final byte STATE_NONE = 0;
	private static final byte STATE_FORMAT_READED = 1;
	private static final byte STATE_FLOW_ID_READED = 2;
	/**
	 * Flow ids at or above this value are rejected, which bounds the _flows array.
	 */
	private static final byte FLOW_LIMIT = 50;

	public MessageReader() {
		_chunksize = 128;
		_flows = new InputFlow[FLOW_LIMIT];
	}

	public void setChunkSize(int chunkSize) {
		_chunksize = chunkSize;
	}

	public long getTotalBytes() {
		return _accumulator;
	}

	public RtmpMessage read(IoBuffer buffer) throws Exception {
		RtmpMessage message = null;
		int available = buffer.remaining();
		while (message == null) {
			if ((_state == STATE_NONE || _state == STATE_FORMAT_READED) && !readBasicHeader(buffer))
				break;
			if (_state != STATE_FLOW_ID_READED)
				continue;
			if (!readMessage(buffer))
				break;

			message = getMessage();
		}
		// Counts only the bytes actually consumed, including those of an incomplete header or
		// chunk.
		_accumulator += available - buffer.remaining();
		buffer.mark();
		return message;
	}

	private boolean readBasicHeader(IoBuffer buffer) throws Exception {
		if (_state == STATE_NONE) {
			if (!buffer.hasRemaining()) {
				return false;
			}
			// Example: 0x43 splits into format 1 (the top two bits) and flow id 3 (the low six
			// bits). Ids 0 and 1 signal a longer form.
			_format = buffer.get();
			_flowId = (_format & 0x3f);
			_format = (byte) ((_format & 0xff) >> 6);
			_state = STATE_FORMAT_READED;
		}

		if (_state == STATE_FORMAT_READED) {
			if (_flowId == 0) {
				if (!buffer.hasRemaining()) {
					return false;
				}
				// In the two-byte form, a following 0x0A gives flow id 74, which is at least
				// FLOW_LIMIT and therefore throws.
				_flowId = (buffer.get() & 0xff) + 64;
				_state = STATE_FLOW_ID_READED;
			} else {
				if (_flowId == 1) {
					if (buffer.remaining() < 2) {
						return false;
					}
					_flowId = buffer.getUnsignedShort() + 64;
					_state = STATE_FLOW_ID_READED;
				} else {
					_state = STATE_FLOW_ID_READED;
				}
			}
		}

		if (_state == STATE_FLOW_ID_READED && _flowId >= FLOW_LIMIT) {
			throw new Exception("Flow id too big");
		}
		return true;
	}

	private boolean readMessage(IoBuffer buffer) throws Exception {
		if (_flows[_flowId] == null)
			_flows[_flowId] = new InputFlow();

		if (_flows[_flowId].read(_format, _chunksize, buffer)) {
			_state = STATE_NONE;
			return true;
		}
		return false;
	}

	private RtmpMessage getMessage() {
		if (!(_flows[_flowId] != null))
			_flows[_flowId] = new InputFlow();
		return _flows[_flowId].getMessage();
	}

	private byte _state = STATE_NONE;
	private int _flowId;
	private byte _format;
	private long _accumulator = 0L;
	private int _chunksize = 128;
	private InputFlow[] _flows = new InputFlow[FLOW_LIMIT];
}
