/*
 * Writes a Boolean as a leading 0x01 byte followed by 1 or 0, and reads back only the value byte,
 * treating any nonzero byte as true; one shared instance serves every caller.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class BooleanCodec implements Codec {
    private static Codec _instance = new BooleanCodec();


    public static Codec instance() {
        return _instance;
    }


    @Override
    public void write(final Object value, final IoBuffer buf) throws Exception {
        Boolean val = (Boolean) value;

        buf.put((byte) 0x01);
        buf.put((byte) (val ? 0x01 : 0x00));
    }

    @Override
    public Object read(final byte type, final IoBuffer buf) throws Exception {
        return (buf.get() != 0x00);
    }
}
