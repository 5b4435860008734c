/*
 * Models the header that wraps an encoded audio frame. One byte packs the format, sample rate,
 * sample size and channel type; an extra packet-type byte follows only for AAC, and the rest is
 * the frame body. unpack splits a buffer into these fields and pack writes them back in the same
 * order, so the two stay symmetric. A fresh instance describes raw AAC, stereo, rate code 3, 8-bit
 * samples.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class AudioTag {

    /** 5.5 kHz */
    public static final byte RATE_5500HZ = 0;

    /** 22 kHz */
    public static final byte RATE_22000HZ = 2;

    /** 11 kHz */
    public static final byte RATE_11000HZ = 1;

    /** 44 kHz */
    public static final byte RATE_44000HZ = 3;


    /** 8-bit sample */
    public static final byte SIZE_8BIT_SAMPLES = 0;

    /** 16-bit sample */
    public static final byte SIZE_16BIT_SAMPLES = 1;

    /** Mono sound */
    public static final byte TYPE_MONO_SOUND = 0;

    /** Stereo sound */
    public static final byte TYPE_STEREO_SOUND = 1;


    /**
     * Format codes fill the high four bits of the header byte; unpack stores whatever 4-bit value
     * it reads, including values with no constant here.
     */
    public static final byte FORMAT_LINEAR_PCM_PE = 0;
    public static final byte FORMAT_ADPCM = 1;
    public static final byte FORMAT_MP3 = 2;
    public static final byte FORMAT_LINEAR_PCM_LE = 3;
    public static final byte FORMAT_NELLYMOSER_16K = 4;
    public static final byte FORMAT_NELLYMOSER_8K = 5;
    public static final byte FORMAT_NELLYMOSER = 6;
    public static final byte FORMAT_G711_A_LAW_PCM = 7;
    public static final byte FORMAT_G711_MU_LAW_PCM = 8;
    public static final byte FORMAT_AAC = 10;
    public static final byte FORMAT_SPEEX = 11;
    public static final byte FORMAT_MP3_8K = 14;
    public static final byte FORMAT_DEVICE_SPECIFIC = 15;

    /**
     * Packet-type values, read and written only when the format is FORMAT_AAC.
     */
    public static final byte AAC_SEQUENCE_HEADER = 0;
    public static final byte AAC_RAW = 1;


    private byte _soundFormat;
    private byte _soundRate;
    private byte _soundSize;
    private byte _soundType;
    private byte _packetType;
    private byte[] _body;


    /**
     * These defaults pack to the header byte 0xAD: (10 << 4) | (3 << 2) | (0 << 1) | 1 = 160 + 12
     * + 0 + 1 = 173.
     */
    public AudioTag() {
        _soundFormat = FORMAT_AAC;
        _soundSize = SIZE_8BIT_SAMPLES;
        _soundType = TYPE_STEREO_SOUND;
        _soundRate = RATE_44000HZ;
        _packetType = AAC_RAW;
    }


    /**
     * 格式
     * @return
     */
    public byte getSoundFormat() {
        return _soundFormat;
    }

    /**
     * 格式
     * @param soundFormat
     */
    public void setSoundFormat(final byte soundFormat) {
        _soundFormat = soundFormat;
    }


    /**
     * 采样率
     * @return
     */
    public byte getSoundRate() {
        return _soundRate;
    }

    /**
     * 采样率
     * @param soundRate
     */
    public void setSoundRate(final byte soundRate) {
        _soundRate = soundRate;
    }


    /**
     * 类型
     * @return
     */
    public byte getSoundType() {
        return _soundType;
    }

    /**
     * 类型
     * @param soundType
     */
    public void setSoundType(final byte soundType) {
        _soundType = soundType;
    }


    /**
     * 包类型
     * @return
     */
    public byte getPacketType() {
        return _packetType;
    }

    /**
     * 包类型
     * @param packetType
     */
    public void setPacketType(final byte packetType) {
        _packetType = packetType;
    }


    /**
     * 正文
     * @return
     */
    public byte[] getBody() {
        return _body;
    }

    /**
     * 正文
     * @param body
     */
    public void setBody(final byte[] body) {
        _body = body;
    }


    /**
     * 解包
     * @param buf
     * @throws Exception
     */
    public void unpack(final IoBuffer buf) throws Exception {
        // Masking with 0xFF makes the byte unsigned, so the shift below yields a format in 0..15;
        // e.g. 0xAF gives format 10, rate 3, size 1, type 1.
        int v = 0xFF & buf.get();

        _soundFormat = (byte) (v >> 4);
        _soundRate = (byte) ((v >> 2) & 0x03);
        _soundSize = (byte) ((v >> 1) & 0x01);
        _soundType = (byte) (v & 0x01);

        if (_soundFormat == FORMAT_AAC) {
            _packetType = buf.get();
        }

        // The body takes every remaining byte, so the buffer's limit must end at this tag.
        _body = new byte[buf.remaining()];

        buf.get(_body);
    }

    /**
     * 封包
     * @param buf
     * @throws Exception
     */
    public void pack(final IoBuffer buf) throws Exception {
        // Each field is masked to its bit width before shifting, so a stray high bit in rate, size
        // or type cannot spill into a neighbouring field.
        buf.put((byte) (((_soundFormat & 0xFF) << 4) | ((_soundRate & 0x03) << 2) | ((_soundSize & 0x01) << 1) | (_soundType & 0x01)));


        if (_soundFormat == FORMAT_AAC) {
            buf.put(_packetType);
        }

        buf.put(_body);
    }
}
