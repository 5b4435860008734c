/*
 * Writes and reads AMF0 strings: write emits a type marker, a length and the bytes, using marker 2
 * with a 16-bit length up to 65535 bytes and marker 12 with a 32-bit length beyond that. read gets
 * the marker already taken by the caller. writeString and readString use the bare 16-bit length
 * form with no marker.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class StringCodec implements Codec {

	private static final int MAX_STRING_SIZE = 65535;

	private static Codec INSTANCE = new StringCodec();

	public static Codec instance() {
		return INSTANCE;
	}

	@Override
	public void write(Object data, IoBuffer dst) throws Exception {
		// Length counts encoded bytes in the platform default charset, not characters.
		byte[] bytes = ((String) data).getBytes();
		if (bytes.length <= MAX_STRING_SIZE) {
			dst.put((byte) 2).putShort((short) bytes.length)
					.put(bytes);
		} else {
			dst.put((byte) 12).putInt(bytes.length)
					.put(bytes);
		}
	}

	@Override
	public Object read(byte type, IoBuffer src) throws Exception {
		int length = 0;
		if (type == 2) {
			length = src.getUnsignedShort();
		} else {
			// Any type other than 2 is read with a 32-bit length.
			length = src.getInt();
		}
		if(src.remaining() < length){
			throw new Exception("Remaining less than needed");
		}
		byte[] str = new byte[length];
		src.get(str);
		return new String(str);
	}

	public static void writeString(String text, IoBuffer dst) throws Exception {
		byte[] bytes = text.getBytes();
		dst.putShort((short) bytes.length).put(bytes);
	}

	public static String readString(IoBuffer src) throws Exception {
		int length = src.getUnsignedShort();
		if(src.remaining() < length){
			throw new Exception("Remaining less than needed");
		}
		byte[] str = new byte[length];
		src.get(str);
		return new String(str);
	}
}
