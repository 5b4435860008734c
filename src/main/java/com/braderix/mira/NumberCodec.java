/*
 * Writes any Number as marker 0 followed by an eight-byte double, so integers read back as Double.
 * read expects the marker to be consumed already and takes the next eight bytes.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class NumberCodec implements Codec {
	public static Codec instance() {
		return _instance;
	}

	public void write(Object obj, IoBuffer buffer) throws Exception {
		Number number = (Number) obj;
		buffer.put(VALUE_TYPE_NUMBER);
		buffer.putDouble(number.doubleValue());
	}

	public Object read(byte marker, IoBuffer buffer) throws Exception {
		return buffer.getDouble();
	}

	private static Codec _instance = new NumberCodec();
	private static final byte VALUE_TYPE_NUMBER = 0;
}
