/*
 * Builds and checks a 1536-byte handshake block whose last 32 bytes are a digest. A key is first
 * hashed from a handshake key and the stored _digest, then the block is hashed with that key,
 * passing PACKET_LENGTH - 32. pack writes the Rtmp.CLIENT_HANDSHAKE_KEY result into the tail and
 * sends the scratch array, whose other bytes are zeros on a fresh instance. unpack recomputes with
 * Rtmp.SERVER_HANDSHAKE_KEY and sets isValid. _digest must be set before either call.
 */
package com.braderix.mira;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

class HandshakeVerify implements Packet {
    private static final int PACKET_LENGTH = 1536;

    /**
     * Scratch buffer owned by this instance, used for packing and unpacking.
     */
    private byte[] _bytes = new byte[PACKET_LENGTH];

    private boolean _validate;
    private byte[] _digest;


    public HandshakeVerify() {
        _validate = false;
    }

    public HandshakeVerify(final byte[] digest) {
        _digest = digest;
    }


    public boolean isValid() {
        return _validate;
    }


    public byte[] getDigest() {
        return _digest;
    }

    public void setDigest(final byte[] digest) {
        _digest = digest;
    }


    /**
     * 封包
     * @param buf
     * @throws Exception
     */
    public boolean pack(final IoBuffer buf) throws Exception {
        byte[] computedDigest = computeHash(Rtmp.CLIENT_HANDSHAKE_KEY);

        System.arraycopy(computedDigest, 0, _bytes, (PACKET_LENGTH - 32), 32);

        buf.put(_bytes);

        return true;
    }

    /**
     * 解包
     * @param buf
     * @throws Exception
     */
    public boolean unpack(final IoBuffer buf) throws Exception {
        // Returns false without consuming when fewer than 1536 bytes are waiting, so the caller
        // can retry.
        if (buf.remaining() < PACKET_LENGTH) {
            return false;
        }

        buf.get(_bytes);

        byte[] computedDigest = computeHash(Rtmp.SERVER_HANDSHAKE_KEY);
        byte[] temp = new byte[32];

        System.arraycopy(_bytes, (PACKET_LENGTH - 32), temp, 0, 32);

        _validate = Arrays.equals(temp, computedDigest);

        return true;
    }


    private byte[] computeHash(final byte[] key) {
        byte[] s = Rtmp.computeHash(key, _digest);

        return Rtmp.computeHash(s, _bytes, PACKET_LENGTH - 32);
    }
}
