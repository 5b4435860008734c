/*
 * Encodes null as the single marker byte 5. Reading consumes nothing more, because the caller has
 * already read the marker, and always yields null.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class NullCodec implements Codec {
	public static Codec instance() {
		return _instance;
	}

	public void write(Object obj, IoBuffer buffer) throws Exception {
		buffer.put(MARKER_NULL);
	}

	public Object read(byte marker, IoBuffer buffer) throws Exception {
		return null;
	}

	private static Codec _instance = new NullCodec();
	private static final byte MARKER_NULL = 5;
}
