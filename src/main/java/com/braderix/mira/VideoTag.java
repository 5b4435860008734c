/*
 * Reads and writes the body of an FLV video tag. The body is one byte holding the frame type in
 * the high nibble and the codec id in the low nibble. For AVC only, a packet type byte and a
 * 24-bit big-endian composition time follow. The raw payload comes last. unpack and pack use the
 * same layout, and the fields start as an AVC key-frame sequence header with composition time 0.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class VideoTag
{
    public static final byte CODEC_ID_SORENSON_H263 = 2;
    public static final byte CODEC_ID_SCREEN_VIDEO = 3;
    public static final byte CODEC_ID_ON2_VP6 = 4;
    public static final byte CODEC_ID_ON2_VP6_ALPHA = 5;
    public static final byte CODEC_ID_SCREEN_VIDEO_V2 = 6;
    public static final byte CODEC_ID_AVC = 7;
    public static final byte AVC_SEQUENCE_HEADER = 0;
    public static final byte AVC_NALU = 1;
    public static final byte AVC_END_OF_SEQUENCE = 2;
    public static final byte AVC_KEY_FRAME = 1;
    public static final byte AVC_INTER_FRAME = 2;
    public static final byte GENERATED_KEY_FRAME = 4;
    public static final byte H263_DISPOSABLE_INTER_FRAME = 3;
    public static final byte VIDEO_INFO = 5;

    private byte _frameType = AVC_KEY_FRAME;
    private byte _codecId = CODEC_ID_AVC;
    private byte _packetType = AVC_SEQUENCE_HEADER;
    private int _compositionTime = 0;
    private byte[] _body;

    public VideoTag()
    {

    }

    public byte getFrameType()
    {
        return _frameType;
    }

    public void setFrameType(byte frameType)
    {
        _frameType = frameType;
    }

    public byte getCodecId()
    {
        return _codecId;
    }

    public void setCodecId(byte codecId)
    {
        _codecId = codecId;
    }

    public byte getPacketType()
    {
        return _packetType;
    }

    public void setPacketType(byte packetType)
    {
        _packetType = packetType;
    }

    public int getCompositionTime()
    {
        return _compositionTime;
    }

    public void setCompositionTime(int compositionTime)
    {
        _compositionTime = compositionTime;
    }

    public byte[] getBody()
    {
        return _body;
    }

    public void setBody(byte[] body)
    {
        _body = body;
    }

    public void unpack(IoBuffer stream) throws Exception
    {
        _frameType = stream.get();
        // The low nibble is the codec id. For example, 0x17 gives codec 7 (AVC) and frame type 1
        // (key frame).
        _codecId = (byte)(_frameType & 0x0F);
        // Masking with 0xFF before the shift stops sign extension. 0x97 read as a byte is
        // negative, so without the mask the shift would give a negative frame type instead of 9.
        _frameType = (byte)((_frameType & 0xFF) >> 4);
        if (_codecId == CODEC_ID_AVC)
        {
            _packetType = stream.get();
            if (_packetType == AVC_NALU)
            {
                byte[] buff = new byte[3];
                stream.get(buff);
                // Assembles the three bytes big-endian: 0x00 0x01 0x2C gives 300.
                int i = (buff[0] & 0xFF) << 16;
                i |= (buff[1] & 0xFF) << 8;
                _compositionTime = i | (buff[2] & 0xFF);
            }
            else
            {
                // AVC packets that are not NALUs still carry the three composition-time bytes, so
                // they are skipped and the time is reset to 0.
                stream.skip(3);
                _compositionTime = 0;
            }
        }
        // The body takes every remaining byte, so the buffer's limit must end at this tag.
        _body = new byte[stream.remaining()];
        stream.get(_body);
    }

    public void pack(IoBuffer stream) throws Exception
    {
        // Each field is masked to four bits, so a value above 15 loses its high bits.
        stream.put((byte)(((_frameType & 0x0F) << 4) | (_codecId & 0x0F)));
        if (_codecId == CODEC_ID_AVC)
        {
            stream.put(_packetType);
            if (_packetType == AVC_NALU)
            {
                stream.put((byte)((_compositionTime >> 16) & 0xFF));
                stream.put((byte)((_compositionTime >> 8) & 0xFF));
                stream.put((byte)(_compositionTime & 0xFF));
            }
            else
            {
                // Non-NALU AVC packets always get a zero composition time, whatever the field
                // holds.
                stream.put((byte)0);
                stream.put((byte)0);
                stream.put((byte)0);
            }
        }
        stream.put(_body);
    }
}
