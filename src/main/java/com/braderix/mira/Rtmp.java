/*
 * Shared RTMP helpers built on Apache MINA: message type and chunk format constants, chunk header
 * sizes, packet reading and writing against an IoBuffer or IoSession, HMAC-SHA256 digests, and
 * fixed-width integer encoding. The read and write methods delegate the byte layout to
 * Packet.unpack and Packet.pack and add only buffer bookkeeping around them. The integer helpers
 * handle any byte count in either byte order.
 */
package com.braderix.mira;

import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

class Rtmp {
    public static final int    CERTIFICATE_LENGTH = 128;
    public static final int    DIGEST_LENGTH = 32;
    public static final byte[] CLIENT_HANDSHAKE_KEY = new byte[] { 71, 101, 110, 117, 105, 110, 101, 32, 65, 100, 111, 98, 101, 32, 70, 108, 97, 115, 104, 32, 80, 108, 97, 121, 101, 114, 32, 48, 48, 49, -16, -18, -62, 74, -128, 104, -66, -24, 46, 0, -48, -47, 2, -98, 126, 87, 110, -20, 93, 45, 41, -128, 111, -85, -109, -72, -26, 54, -49, -21, 49, -82 };
    public static final byte[] SERVER_HANDSHAKE_KEY = new byte[] { 71, 101, 110, 117, 105, 110, 101, 32, 65, 100, 111, 98, 101, 32, 70, 108, 97, 115, 104, 32, 77, 101, 100, 105, 97, 32, 83, 101, 114, 118, 101, 114, 32, 48, 48, 49, -16, -18, -62, 74, -128, 104, -66, -24, 46, 0, -48, -47, 2, -98, 126, 87, 110, -20, 93, 45, 41, -128, 111, -85, -109, -72, -26, 54, -49, -21, 49, -82 };
    public static final byte[] CLIENT_SIGNATURE = "Genuine Adobe Flash Player 001".getBytes();
    public static final byte[] SERVER_SIGNATURE = "Genuine Adobe Flash Media Server 001".getBytes();
    /**
     * Largest 3-byte value; per RTMP, a timestamp field holding it means a 4-byte extended
     * timestamp follows.
     */
    public static final int    EXTENDED_TIMESTAMP_MARKER = 16777215;
    public static final int    DEFAULT_CHUNK_SIZE = 128;
    public static final byte   CONNECTION_TYPE_PLAIN = (byte) 3;
    public static final byte   CONNECTION_TYPE_ENCRYPTED = (byte) 6;
    public static final byte   MESSAGE_TYPE_SET_CHUNK_SIZE = (byte) 1;
    public static final byte   MESSAGE_TYPE_ABORT_MESSAGE = (byte) 2;
    public static final byte   MESSAGE_TYPE_ACKNOWLEDGEMENT = (byte) 3;
    public static final byte   MESSAGE_TYPE_USER_CONTROL = (byte) 4;
    public static final byte   MESSAGE_TYPE_WINDOW_ACKNOWLEDGEMENT_SIZE = (byte) 5;
    public static final byte   MESSAGE_TYPE_SET_PEER_BANDWIDTH = (byte) 6;
    public static final byte   MESSAGE_TYPE_AUDIO = (byte) 8;
    public static final byte   MESSAGE_TYPE_VIDEO = (byte) 9;
    public static final byte   MESSAGE_TYPE_DATA = (byte) 18;
    public static final byte   MESSAGE_TYPE_DATA_EX = (byte) 15;
    public static final byte   MESSAGE_TYPE_SHARED_OBJECT = (byte) 19;
    public static final byte   MESSAGE_TYPE_SHARED_OBJECT_EX = (byte) 16;
    public static final byte   MESSAGE_TYPE_COMMAND = (byte) 20;
    public static final byte   MESSAGE_TYPE_COMMAND_EX = (byte) 17;
    public static final byte   MESSAGE_TYPE_AGGREGATE = (byte) 22;
    public static final byte   MESSAGE_TYPE_EDGE_MESSAGE = (byte)7;
    /**
     * Chunk header formats 0 to 3, each reusing more of the previous header on the same chunk
     * stream.
     */
    public static final byte   CHUNK_FORMAT_FULL = 0;
    public static final byte   CHUNK_FORMAT_SAME_STREAM = 1;
    public static final byte   CHUNK_FORMAT_SAME_LENGTH = 2;
    public static final byte   CHUNK_FORMAT_CONTINUOUS = 3;
    private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

    public static int getMessageHeaderLength(byte chunkFormat) throws Exception {
        switch (chunkFormat) {
            case CHUNK_FORMAT_FULL:
                // Full header: 3-byte timestamp, 3-byte length, 1-byte type and 4-byte stream id,
                // 11 bytes in all; format 1 drops the stream id, format 2 keeps only the 3-byte
                // timestamp, and format 3 has no message header.
                return 1 + 3 + 3 + 4;
            case CHUNK_FORMAT_SAME_STREAM:
                return 1 + 3 + 3;
            case CHUNK_FORMAT_SAME_LENGTH:
                return 3;
            case CHUNK_FORMAT_CONTINUOUS:
                return 0;
            default:
                throw new Exception("Message format invalid");
        }
    }

    public static final boolean read(Packet packet, IoBuffer buffer) throws Exception {
        // On success the mark moves past the consumed packet; on failure the buffer returns to the
        // last mark so a partly arrived packet is read again from its start when more bytes come
        // in.
        if(packet.unpack(buffer)) {
            buffer.mark();
            return true;
        }
        buffer.reset();
        return false;
    }
    public static final boolean write(Packet packet, IoBuffer buffer) throws Exception {
        if (packet.pack(buffer)) {
            return true;
        }
        return false;
    }

    public static final boolean write(Packet packet, IoSession session) throws Exception {
        // Starts at 1024 bytes and grows as pack writes; flip sets the limit to the written length
        // and the position to 0 before sending.
        IoBuffer out = IoBuffer.allocate(1024);
        out.setAutoExpand(true);
        if (write(packet, out)) {
            session.write(out.flip());
            return true;
        } else {
            return false;
        }
    }

    public static byte[] computeHash(byte[] key, byte[] message) {
        return computeHash(key, message, message.length);
    }

    /**
     * HMAC-SHA256 over the first length bytes of message, giving a 32-byte digest that matches
     * DIGEST_LENGTH, or null after printing the stack trace if the key or algorithm is rejected.
     */
    public static byte[] computeHash(byte[] key, byte[] message, int length) {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            mac.init(new SecretKeySpec(key, HMAC_SHA256_ALGORITHM));
            mac.update(message, 0, length);
            return mac.doFinal();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void writeInt(int value, IoBuffer buffer, int numBytes) throws Exception {
        writeInt(value, buffer, numBytes, ByteOrder.BIG_ENDIAN);
    }

    public static void writeInt(int value, IoBuffer buffer, int numBytes, ByteOrder endian) throws Exception {
        // Only the low numBytes bytes of value are written; higher bytes are dropped.
        byte[] valueBytes = new byte[numBytes];
        if (endian.equals(ByteOrder.BIG_ENDIAN)) {
            // Big endian puts the least significant byte last: 0x010203 in 3 bytes gives 01 02 03,
            // while little endian gives 03 02 01.
            for (int i = numBytes - 1; i >= 0; i--) {
                valueBytes[i] = (byte) ((value >> (8 * (numBytes - 1 - i))) & 0xFF);
            }
        } else {
            for (int i = 0; i < numBytes; i++) {
                valueBytes[i] = (byte) ((value >> (8 * i)) & 0xFF);
            }
        }

        buffer.put(valueBytes);
    }

    public static int readInt(IoBuffer buffer, int numBytes) throws Exception {
        return readInt(buffer, numBytes, ByteOrder.BIG_ENDIAN);
    }

    public static int readInt(IoBuffer buffer, int numBytes, ByteOrder endian) throws Exception {
        byte[] valueBytes = new byte[numBytes];
        // Consumes numBytes from the buffer's current position.
        buffer.get(valueBytes);

        int value = 0;
        if (endian.equals(ByteOrder.BIG_ENDIAN)) {
            // Example: bytes 01 02 03 give 0x010203, or 66051; read little endian they give
            // 0x030201. With 4 bytes and the top bit set, the result is negative.
            for (int i = 0; i < numBytes; i++) {
                value = (value << 8) | ((int) valueBytes[i] & 0xFF);
            }
        } else {
            for (int i = numBytes - 1; i >= 0; i--) {
                value = (value << 8) | ((int) valueBytes[i] & 0xFF);
            }
        }

        return value;
    }
}
