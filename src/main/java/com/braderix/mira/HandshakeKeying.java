/*
 * Builds and parses a 1536-byte handshake block: a big-endian uptime and version in the first
 * eight bytes, plus a 128-byte certificate and a 32-byte digest at positions derived from bytes
 * inside the block. pack places the certificate, then hashes the block minus the digest area under
 * Rtmp.CLIENT_SIGNATURE and writes that digest in. unpack reads the same layout and sets isValid
 * by comparing the stored digest with one recomputed under Rtmp.SERVER_SIGNATURE. Both work in the
 * per-instance bytes array, so pack takes its offsets from whatever that array holds, which is all
 * zeros on a fresh instance.
 */
package com.braderix.mira;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

class HandshakeKeying implements Packet {
    private static final int PACKET_LENGTH = 1536;

    /**
     * Scratch buffer owned by this instance, used for packing and unpacking.
     */
    private byte[] bytes = new byte[PACKET_LENGTH];

    private boolean _validate;
    private int _uptime;
    private int _version;
    private byte[] _certificate;
    private byte[] _digest;


    public HandshakeKeying() {
        _validate = false;
        _uptime = 0;
        _version = 0;
    }

    public HandshakeKeying(final int uptime, final int version, final byte[] certificate) {
        _version = version;
        _certificate = certificate;
    }


    public boolean isValid() {
        return _validate;
    }


    public int getUptime() {
        return _uptime;
    }

    public void setUptime(final int uptime) {
        _uptime = uptime;
    }


    public int getVersion() {
        return _version;
    }

    public void setVersion(final int version) {
        _version = version;
    }


    public byte[] getCertificate() {
        return _certificate;
    }

    public void setCertificate(final byte[] certificate) {
        _certificate = certificate;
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
        ByteBuffer b = ByteBuffer.wrap(bytes);

        b.order(ByteOrder.BIG_ENDIAN);
        b.putInt(_uptime).putInt(_version);

        ((Buffer) b).position(getCertificateOffset());
        // The certificate goes in before hashing because the digest covers it. It never overlaps
        // the four bytes either offset is derived from, so both offsets stay the same after this
        // write.
        b.put(_certificate);

        _digest = computeDigest(Rtmp.CLIENT_SIGNATURE);

        ((Buffer) b).position(getDigestOffset());
        b.put(_digest);

        buf.put(bytes);

        return true;
    }

    /**
     * 解包
     * @param buf
     * @throws Exception
     */
    public boolean unpack(final IoBuffer buf) throws Exception {
        // Too little data returns false without consuming anything, so the read can be retried
        // once the whole block has arrived.
        if (buf.remaining() < PACKET_LENGTH) {
            return false;
        }

        _certificate = new byte[128];
        _digest = new byte[32];

        buf.get(bytes);

        ByteBuffer b = ByteBuffer.wrap(bytes);

        b.order(ByteOrder.BIG_ENDIAN);
        _uptime = b.getInt();
        _version = b.getInt();

        ((Buffer) b).position(getCertificateOffset());
        b.get(_certificate);

        byte[] computedDigest = computeDigest(Rtmp.SERVER_SIGNATURE);

        ((Buffer) b).position(getDigestOffset());
        b.get(_digest);

        _validate = Arrays.equals(_digest, computedDigest);

        return true;
    }


    // The digest and certificate positions are derived from four bytes of the packet, depending on the version scheme
    private int getDigestOffset() {
        // Java bytes are signed, so each of the four bytes is read as unsigned to keep the sum and
        // the remainder non-negative.
        byte[] b = bytes;

        // Version 0 sums bytes 8–11: e.g. 1, 2, 3, 4 gives 10 % 728 + 12 = 22. The range is
        // 12..739, so the 32-byte digest ends by 770, before 772 where the certificate can first
        // start.
        if (_version == 0) {
            return ((b[8] & 0xff) + (b[9] & 0xff) + (b[10] & 0xff) + (b[11] & 0xff)) % 728 + 12;
        }
        else {
            return ((b[772] & 0xff) + (b[773] & 0xff) + (b[774] & 0xff) + (b[775] & 0xff)) % 728 + 776;
        }
    }

    private int getCertificateOffset() {
        byte[] b = bytes;

        if (_version == 0) {
            // Version 0 yields 772..1403, so the certificate ends by 1531, short of bytes
            // 1532–1535; otherwise it yields 8..639 and ends by 767, before bytes 768–775.
            return ((b[1532] & 0xff) + (b[1533] & 0xff) + (b[1534] & 0xff) + (b[1535] & 0xff)) % 632 + 772;
        }
        else {
            return ((b[768] & 0xff) + (b[769] & 0xff) + (b[770] & 0xff) + (b[771] & 0xff)) % 632 + 8;
        }
    }

    private byte[] computeDigest(final byte[] key) throws Exception {
        // The 1504 bytes are the block with its 32 digest bytes cut out; e.g. offset 22 copies
        // bytes 0–21, then bytes 54–1535 into positions 22–1503.
        byte[] buf = new byte[PACKET_LENGTH - 32];
        int offset = getDigestOffset();

        System.arraycopy(bytes, 0, buf, 0, offset);
        System.arraycopy(bytes, offset + 32, buf, offset, buf.length - offset);

        return Rtmp.computeHash(key, buf);
    }
}
