/*
 * Contract for types that write themselves to, and parse themselves from, an IoBuffer.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

interface Packet {
	boolean pack(IoBuffer buffer) throws Exception;
	boolean unpack(IoBuffer buffer) throws Exception;
}
