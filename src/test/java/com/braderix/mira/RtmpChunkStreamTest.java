/*
 * Checks the RTMP client's encoding layers end to end. Messages written by MessageWriter are read
 * back by MessageReader, and AMF0 values go through AMFObjectEncoding. The tests pin the exact
 * wire bytes where they matter: chunk headers, the flow ids the writer picks, and the split of
 * long payloads into 128-byte chunks. They also pin how the reader resumes after a short buffer
 * and which inputs each side refuses.
 */
package com.braderix.mira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import android.app.Application;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The RTMP client's wire rules: AMF0 values and the chunk stream that carries its messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the wire rules need none of the app's start
public class RtmpChunkStreamTest {

    /**
     * One writer handles every message in turn, so header state from earlier messages on a flow
     * shapes the later headers. The buffer is flipped so the reader starts at its first byte.
     */
    private static IoBuffer written(MessageWriter writer, RtmpMessage... messages) throws Exception {
        IoBuffer buf = IoBuffer.allocate(64).setAutoExpand(true);
        for (RtmpMessage m : messages) {
            writer.write(m, buf);
        }
        return buf.flip();
    }

    /**
     * Fills the buffer with i * 7 truncated to a byte (index 40 gives 280, stored as 24), so bytes
     * out of place across a chunk boundary fail assertArrayEquals.
     */
    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    @Test
    public void connectCommandCrossesTheChunkStream() throws Exception {
        // A TreeMap gives a fixed key order on the wire; comparing it with a HashMap later still
        // works because Map.equals ignores order.
        Map<String, Object> info = new TreeMap<String, Object>();
        info.put("app", "live");
        info.put("tcUrl", "rtmp://127.0.0.1/live");
        info.put("fpad", Boolean.FALSE);
        info.put("capabilities", 15);
        Command connect = new Command();
        connect.setName("connect");
        connect.setTransactionId(1);
        connect.setCommandInfo(info);
        // The trailing null must come back as a null element, not be dropped.
        connect.setArguments(new Object[] {"room-7", null});

        IoBuffer wire = written(new MessageWriter(),
                new RtmpMessage(Rtmp.MESSAGE_TYPE_COMMAND, 0, 0, connect));
        RtmpMessage received = new MessageReader().read(wire);

        assertEquals(Rtmp.MESSAGE_TYPE_COMMAND, received.getType());
        Command got = new Command();
        received.read(got);
        assertEquals("connect", got.getName());
        assertEquals(1, got.getTransactionId());
        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("app", "live");
        expected.put("tcUrl", "rtmp://127.0.0.1/live");
        expected.put("fpad", Boolean.FALSE);
        // The int 15 comes back as the Double 15.0 because every AMF0 number is read as a double.
        expected.put("capabilities", 15.0);
        assertEquals(expected, got.getCommandInfo());
        assertEquals(Arrays.asList("room-7", null), got.getArguments());
    }

    @Test
    public void amf0RejectsWhatItCannotEncodeOrDecode() throws Exception {
        AMFObjectEncoding amf0 = AMFObjectEncoding.get(ObjectEncoding.AMF0);
        IoBuffer buf = IoBuffer.allocate(16).setAutoExpand(true);
        try {
            amf0.write(Long.valueOf(3), buf);
            fail("Long has no codec");
        } catch (Exception expected) {
            // Position 0 after the failed write shows that no marker or partial value was left in
            // the buffer.
            assertEquals(0, buf.position());
        }
        try {
            amf0.read(IoBuffer.wrap(new byte[] {AMF0Type.DATE, 0, 0}));
            fail("DATE has no codec");
        } catch (Exception expected) {
        }
        try {
            // The string claims 5 bytes but only 2 follow.
            amf0.read(IoBuffer.wrap(new byte[] {AMF0Type.STRING, 0, 5, 'a', 'b'}));
            fail("truncated string");
        } catch (Exception expected) {
        }
        // 70000 characters is more than the 65535 a two-byte AMF0 string length can hold, so the
        // encoder has to switch to LONG_STRING.
        char[] big = new char[70000];
        Arrays.fill(big, 'x');
        amf0.write(new String(big), buf);
        buf.flip();
        assertEquals(AMF0Type.LONG_STRING, buf.get(0));
        assertEquals(new String(big), amf0.read(buf));
        // Only AMF0 has an encoding here, and AMF3 yields null.
        assertNull(AMFObjectEncoding.get(ObjectEncoding.AMF3));
    }

    @Test
    public void longPayloadIsChunkedAndReassembledAcrossReads() throws Exception {
        byte[] payload = bytes(300);
        IoBuffer wire = written(new MessageWriter(), new RtmpMessage(Rtmp.MESSAGE_TYPE_VIDEO, 40, 1, payload));
        // 12-byte header, 128 bytes, 1-byte header, 128 bytes, 1-byte header, 44 bytes
        assertEquals(12 + 128 + 1 + 128 + 1 + 44, wire.remaining());
        // The first byte is a full header (top bits 00) on the flow the writer picks for video on
        // stream 1: 1 * 3 + 5 = 8.
        assertEquals(1 * 3 + 5, wire.get(0));
        // After the first 128 payload bytes comes a one-byte continuation header, 0xc0 | 8 = 0xc8.
        assertEquals((byte) (0xc0 | 8), wire.get(12 + 128));

        MessageReader reader = new MessageReader();
        byte[] all = new byte[wire.remaining()];
        wire.get(all);
        // 150 bytes hold the 12-byte header, the first chunk and part of the second, so the read
        // returns null.
        IoBuffer first = IoBuffer.wrap(Arrays.copyOfRange(all, 0, 150));
        assertNull(reader.read(first));
        IoBuffer rest = IoBuffer.allocate(all.length).setAutoExpand(true);
        // Whatever the failed read left in first is put back ahead of the remaining bytes, so the
        // test holds whether the reader keeps partial chunks or leaves them unconsumed.
        rest.put(first).put(all, 150, all.length - 150).flip();
        RtmpMessage m = reader.read(rest);
        assertEquals(Rtmp.MESSAGE_TYPE_VIDEO, m.getType());
        assertEquals(40, m.getTimestamp());
        assertEquals(1, m.getStreamId());
        assertArrayEquals(payload, m.getPayload());
        // The reader counts every byte across both reads: 12 + 128 + 1 + 128 + 1 + 44 = 314.
        assertEquals(all.length, reader.getTotalBytes());
    }

    @Test
    public void laterMessagesOnAFlowCarryTimestampDeltas() throws Exception {
        MessageWriter writer = new MessageWriter();
        IoBuffer wire = written(writer,
                new RtmpMessage(Rtmp.MESSAGE_TYPE_AUDIO, 1000, 2, bytes(10)),
                new RtmpMessage(Rtmp.MESSAGE_TYPE_AUDIO, 1023, 2, bytes(10)),
                new RtmpMessage(Rtmp.MESSAGE_TYPE_AUDIO, 1050, 2, bytes(20)),
                new RtmpMessage(Rtmp.MESSAGE_TYPE_AUDIO, 0x1000000, 2, bytes(4)));
        // Audio on stream 2 goes on flow 2 * 3 + 4 = 10.
        int flow = 2 * 3 + 4;
        assertEquals(flow, wire.get(0));
        // The second message has the same length and type, so its header is type 2 (0x80), one
        // byte plus a 3-byte delta of 23. That puts the third header at 12 + 10 + 4 + 10.
        assertEquals((byte) (0x80 | flow), wire.get(12 + 10));
        // The third message's length changes to 20, so its header is type 1 (0x40), carrying a
        // delta of 27 and the new length.
        assertEquals((byte) (0x40 | flow), wire.get(12 + 10 + 4 + 10));

        MessageReader reader = new MessageReader();
        // 0x1000000 does not fit the 24-bit timestamp field, yet the reader must still return it
        // exactly.
        int[] expected = {1000, 1023, 1050, 0x1000000};
        for (int t : expected) {
            RtmpMessage m = reader.read(wire);
            assertEquals(t, m.getTimestamp());
            assertEquals(2, m.getStreamId());
        }
        assertTrue(!wire.hasRemaining());
    }

    @Test
    public void flowIdsBeyondTheReadersTableAreRefused() throws Exception {
        // two-byte basic header: id = 64 + second byte
        IoBuffer twoByte = IoBuffer.wrap(new byte[] {0, 3, 0, 0, 0, 0, 0, 1, 20, 0, 0, 0, 0, 9});
        try {
            new MessageReader().read(twoByte);
            fail("flow 67 is past the reader's table");
        } catch (Exception e) {
            assertEquals("Flow id too big", e.getMessage());
        }
        try {
            // 0xc5 is a continuation chunk on flow 5, which this reader has never seen a header
            // for; the expected message below is the one it throws.
            new MessageReader().read(IoBuffer.wrap(new byte[] {(byte) 0xc5}));
            fail("a continuation chunk without a header before it");
        } catch (Exception e) {
            assertEquals("Message length too large", e.getMessage());
        }
    }
}
