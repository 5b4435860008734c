/*
 * One-byte handshake packet carrying the connection type, which is 3 unless another value is
 * given.
 */
package com.braderix.mira;

import java.security.InvalidParameterException;

import org.apache.mina.core.buffer.IoBuffer;

class HandshakeHello implements Packet {

    private byte _connectionType;

    public HandshakeHello() {
        _connectionType = 3;
    }

    public HandshakeHello(final byte connectionType) throws InvalidParameterException {
        setConnectionType(connectionType);
    }


    /**
     * 连接类型
     * @return
     */
    public byte getConnectionType() {
        return _connectionType;
    }

    /**
     * 连接类型
     * @param connectionType
     * @throws InvalidParameterException
     */
    public void setConnectionType(final byte connectionType) throws InvalidParameterException {
        // Stores any byte value without checking it.
        _connectionType = connectionType;
    }


    /**
     * 封包
     * @param buf
     * @throws Exception
     */
    public boolean pack(final IoBuffer buf) throws Exception {
        buf.put(_connectionType);

        return true;
    }

    /**
     * 解包
     * @param buf
     * @throws Exception
     */
    public boolean unpack(final IoBuffer buf) throws Exception {
        // With nothing left to read, returns false and keeps the current type, so the caller can
        // try again after more bytes arrive.
        if (buf.hasRemaining()) {
            _connectionType = buf.get();

            return true;
        }

        return false;
    }
}
