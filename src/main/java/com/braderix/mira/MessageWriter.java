/*
 * Chooses a chunk flow for each outgoing message and delegates header compression and chunking to
 * one OutputFlow per flow id. Each OutputFlow is created on first use and kept, so later messages
 * on the same flow can reuse its previous header.
 */
package com.braderix.mira;

import android.util.SparseArray;

import org.apache.mina.core.buffer.IoBuffer;

class MessageWriter {
	public MessageWriter() {
		_chunksize = 128;
		_flows = new SparseArray<OutputFlow>();
	}

	public void write(RtmpMessage message, IoBuffer buffer) throws Exception {
		getFlow(getFlowId(message)).write(message, _chunksize, buffer);
	}

	/**
	 * Example: on stream 1, a video message goes to flow 8 and an audio message to flow 7.
	 * Unlisted types share flow 2.
	 */
	private int getFlowId(RtmpMessage message) {
		switch (message.getType()) {
		case 8: // audio
			return (message.getStreamId() * 3) + 4;
		case 9: // video
		case 22: // aggregate
			return (message.getStreamId() * 3) + 5;
		case 15: // data, shared object and command messages
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			return (message.getStreamId() * 3) + 3;
		default:
		}
		return 2;
	}

	private OutputFlow getFlow(int flowId) {
		OutputFlow flow = _flows.get(flowId);
		if (flow == null) {
			flow = new OutputFlow(flowId);
			_flows.put(flowId, flow);
		}
		return flow;
	}

	private int _chunksize;

	private SparseArray<OutputFlow> _flows;
}
