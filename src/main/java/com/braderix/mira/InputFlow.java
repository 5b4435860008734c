/*
 * Reassembles one incoming message from its chunks in three steps: message header, optional
 * extended timestamp, then up to chunkSize payload bytes. Each read call handles one chunk, given
 * the chunk format the caller has already parsed. When bytes run short it returns false and keeps
 * its state, so the next call, with the same format, resumes at the unfinished step. Formats 1–3
 * reuse fields left by earlier headers. getMessage hands out a finished payload and clears it,
 * which must happen before the next format 0–2 header.
 */
package com.braderix.mira;

import org.apache.mina.core.buffer.IoBuffer;

class InputFlow {
    private static final byte STATE_NONE = 0;
    private static final byte STATE_MESSAGE_HEADER_READED = 1;
    private static final byte STATE_EXTENDED_TIMESTAMP_READED = 2;
    private static final int MAX_MESSAGE_LENGTH = 4 * 1024 * 1024;

    private int _messageLength;
    private byte _messageType;
    private int _timestampRead;
    private int _timestampDelta;

    private byte[] _payload;
    private int _offset;
    private byte _state;

    private int _timestamp;
    private int _streamId;


    public InputFlow() {
        // Starting at the maximum length means a format 2 or 3 chunk that arrives before any
        // format 0 or 1 header throws "Message length too large".
        _messageLength = MAX_MESSAGE_LENGTH;
        _offset = 0;
        _state = STATE_NONE;
    }


    public RtmpMessage getMessage() {
        // Only a whole message is returned; clearing _payload lets the next format 0–2 header
        // proceed, since those throw while it is non-null.
        if (_state != STATE_NONE || _payload == null || _offset != _messageLength) {
            return null;
        }

        RtmpMessage m = new RtmpMessage(_messageType, _timestamp, _streamId, _payload);

        _payload = null;

        return m;
    }


    public boolean read(final byte format, final int chunkSize, final IoBuffer buf) throws Exception {
        if (_state == STATE_NONE) {
            readMessageHeader(format, buf);
        }

        if (_state == STATE_MESSAGE_HEADER_READED) {
            readExtendedTimestamp(format, buf);
        }

        if (_state == STATE_EXTENDED_TIMESTAMP_READED) {
            return readMessagePayload(chunkSize, buf);
        }

        return false;
    }


    private boolean readMessageHeader(final byte format, final IoBuffer buf) throws Exception {
        if (buf.remaining() < Rtmp.getMessageHeaderLength(format)) {
            return false;
        }

        switch (format) {
            case 0:
                return readMessageHeaderFull(format, buf);
            case 1:
                return readMessageHeaderSameStream(format, buf);
            case 2:
                return readMessageHeaderSameLength(format, buf);
            case 3:
                return readMessageHeaderContinuous(format, buf);
        }

        throw new Exception("Chunk format not valid");
    }

    private boolean readExtendedTimestamp(final byte format, final IoBuffer buf) throws Exception {
        // 0xFFFFFF in the header means a 4-byte extended timestamp follows
        if (_timestampRead == 0xFFFFFF) {
            // If the four bytes are missing, returns false in the header-read state so that only
            // this step is retried.
            if (buf.remaining() < 4) {
                return false;
            }

            _timestampRead = buf.getInt();
        }

        // Format 0 sets an absolute time and formats 1 and 2 add a delta: e.g. 1000 followed by a
        // format 1 delta of 40 gives 1040, and a later new message sent as format 3 gives 1080.
        if (format == 0) {
            _timestamp = _timestampRead;
        }
        else if (format == 1 || format == 2) {
            _timestamp += _timestampRead;
        }

        if (format == 1 || format == 2) {
            // Formats 1 and 2 record the delta that format 3 continuations reuse.
            _timestampDelta = _timestampRead;
        }

        _state = STATE_EXTENDED_TIMESTAMP_READED;

        return true;
    }

    private boolean readMessagePayload(final int chunkSize, final IoBuffer buf) throws Exception {
        // Reads what is left of the message, capped at chunkSize: a 300-byte message with chunk
        // size 128 arrives as 128, 128 and 44 bytes over three calls.
        int c = _messageLength - _offset;

        if (c > chunkSize) {
            c = chunkSize;
        }

        // The whole chunk must be present; otherwise nothing is consumed and the state stays ready
        // for the payload.
        if (buf.remaining() < c) {
            return false;
        }

        buf.get(_payload, _offset, c);

        _offset += c;

        _state = STATE_NONE;

        return true;
    }


    private boolean readMessageHeaderFull(final byte format, final IoBuffer buf) throws Exception {
        byte[] header = new byte[Rtmp.getMessageHeaderLength(format)];

        buf.get(header);

        // Timestamp and length are 3-byte big-endian, e.g. 00 01 00 is 256; the stream id is
        // 4-byte little-endian, so 01 00 00 00 is 1.
        _timestampRead = ((header[0] & 0xFF) << 16) + ((header[1] & 0xFF) << 8) + (header[2] & 0xFF);
        _messageLength = ((header[3] & 0xFF) << 16) + ((header[4] & 0xFF) << 8) + (header[5] & 0xFF);
        _messageType = header[6];
        _streamId = (header[7] & 0xFF) + ((header[8] & 0xFF) << 8) + ((header[9] & 0xFF) << 16) + ((header[10] & 0xFF) << 24);

        // The 3-byte field can reach 16777215, so lengths of 4194304 and above are rejected before
        // allocating.
        if (_messageLength >= MAX_MESSAGE_LENGTH) {
            throw new Exception("Message length too large");
        }

        // A new header while the previous message is unfinished, or not yet taken by getMessage,
        // is an error.
        if (_payload != null) {
            throw new Exception("Message payload not null");
        }

        _payload = new byte[_messageLength];
        _offset = 0;

        _state = STATE_MESSAGE_HEADER_READED;

        return true;
    }

    private boolean readMessageHeaderSameStream(final byte format, final IoBuffer buf) throws Exception {
        byte[] header = new byte[Rtmp.getMessageHeaderLength(format)];

        buf.get(header);

        _timestampRead = ((header[0] & 0xFF) << 16) + ((header[1] & 0xFF) << 8) + (header[2] & 0xFF);
        _messageLength = ((header[3] & 0xFF) << 16) + ((header[4] & 0xFF) << 8) + (header[5] & 0xFF);
        _messageType = header[6];

        if (_messageLength >= MAX_MESSAGE_LENGTH) {
            throw new Exception("Message length too large");
        }

        if (_payload != null) {
            throw new Exception("Message payload not null");
        }

        _payload = new byte[_messageLength];
        _offset = 0;

        _state = STATE_MESSAGE_HEADER_READED;

        return true;
    }

    private boolean readMessageHeaderSameLength(final byte format, final IoBuffer buf) throws Exception {
        byte[] header = new byte[Rtmp.getMessageHeaderLength(format)];

        buf.get(header);

        // Format 2 carries only the timestamp and reuses the previous length and type.
        _timestampRead = ((header[0] & 0xFF) << 16) + ((header[1] & 0xFF) << 8) + (header[2] & 0xFF);

        if (_messageLength >= MAX_MESSAGE_LENGTH) {
            throw new Exception("Message length too large");
        }

        if (_payload != null) {
            throw new Exception("Message payload not null");
        }

        _payload = new byte[_messageLength];
        _offset = 0;

        _state = STATE_MESSAGE_HEADER_READED;

        return true;
    }

    private boolean readMessageHeaderContinuous(final byte format, final IoBuffer buf) throws Exception {
        if (_messageLength >= MAX_MESSAGE_LENGTH) {
            throw new Exception("Message length too large");
        }

        // A null payload means this chunk starts a new message, which reuses the stored length and
        // advances the timestamp by the last delta; otherwise the chunk continues the current
        // message.
        if (_payload == null) {
            _timestamp += _timestampDelta;

            _payload = new byte[_messageLength];
            _offset = 0;
        }

        _state = STATE_MESSAGE_HEADER_READED;

        return true;
    }
}
