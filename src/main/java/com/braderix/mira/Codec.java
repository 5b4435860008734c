/*
 * Converts values to and from buffer bytes; read is also given a type byte.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

interface Codec {

    void write(Object value, IoBuffer buf) throws Exception;

    Object read(byte type, IoBuffer buf) throws Exception;
}
