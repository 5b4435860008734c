/*
 * Abstract AMF value codec. get returns the shared AMF0 implementation for version 0 and null for
 * any other version, so callers must check the result.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

abstract class AMFObjectEncoding {

	public static AMFObjectEncoding get(int encodingVersion) {
		if (encodingVersion == 0) {
			return AMF0ObjectEncoding.instance();
		}
		
		return null;
	}
	
	public abstract void write(Object objectType, IoBuffer buffer) throws Exception;
	public abstract Object read(byte objectType, IoBuffer buffer) throws Exception;
	public abstract Object read(IoBuffer buffer) throws Exception;
	
}
