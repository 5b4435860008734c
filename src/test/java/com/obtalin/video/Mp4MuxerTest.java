/*
 * Records three H.264 frames and the AAC frames of four PCM slices into a temporary MP4 file
 * through Mp4Muxer, then reads the file back and walks its box tree. It checks the mdat size, that
 * there are two tracks, the avcC record's SPS length, the sample counts, the key-frame table, and
 * that the first audio sample is the encoder's frame without its ADTS header. boxes() and box() do
 * the walking; each box starts with a 4-byte big-endian size covering its 8-byte header and a
 * 4-character type. A second test covers a path that cannot be created.
 */
package com.obtalin.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The recorder's path: encoder output written to an MP4 file through Mp4Muxer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Mp4MuxerTest {

    /** Offsets of the payloads of the boxes of a type in buf[from, to). */
    private static List<Integer> boxes(ByteBuffer buf, int from, int to, String type) {
        List<Integer> found = new ArrayList<Integer>();
        // Adding a box's size to its start reaches the next sibling; the loop stops once fewer
        // than 8 bytes, a full header, remain before to.
        for (int at = from; at + 8 <= to; at += buf.getInt(at)) {
            if (new String(buf.array(), at + 4, 4).equals(type)) {
                found.add(at + 8);
            }
        }
        return found;
    }

    /**
     * Descends one level per type in path, taking the first match each time. payload - 8 is the
     * parent's header, and its size minus 8 bounds the children, e.g. trak, then mdia, minf, stbl.
     */
    private static int box(ByteBuffer buf, int payload, String... path) {
        for (String type : path) {
            payload = boxes(buf, payload, payload + buf.getInt(payload - 8) - 8, type).get(0);
        }
        return payload;
    }

    @Test
    public void recordsH264AndAacIntoAnMp4File() throws Exception {
        File file = File.createTempFile("record", ".mp4");
        H264Encoder h264 = new H264Encoder(64, 48);
        h264.setBitrate(1920 * 1000);
        h264.setFramePerSecond(30, 1);
        byte[] sps = new byte[h264.getSequenceParameterSetSize()];
        byte[] pps = new byte[h264.getPictureParameterSetSize()];
        h264.getSequenceParameterSet(sps);
        h264.getPictureParameterSet(pps);
        AacEncoder aac = new AacEncoder(44100, 64000, 2);

        Mp4Muxer mp4 = new Mp4Muxer(file.getPath(), true);
        assertTrue(mp4.isValid());
        int video = mp4.addVideoTrack(0, 64, 48);
        mp4.addVideoH264SequenceParameterSet(video, sps);
        mp4.addVideoH264PictureParameterSet(video, pps);
        int audio = mp4.addAudioTrack(44100, 2);
        byte[] config = new byte[10];
        aac.getAudioSpecificConfig(config);
        mp4.addAudioSpecificConfig(audio, config);

        byte[] yuv = new byte[64 * 48 * 3 / 2];
        byte[] h264Data = new byte[yuv.length];
        int videoBytes = 0;
        for (int i = 0; i < 3; i++) {
            H264Encoder.EncodeResult r = h264.encodeInterleaved(yuv, h264Data);
            // Video samples are stamped 0, 40 and 80.
            mp4.writeTrackSampleWithTimestamp(video, h264Data, r.length, r.syncSample, i * 40);
            videoBytes += r.length;
        }
        // 16-bit stereo in 2048-byte slices; the encoder's ADTS frames go in without their header
        byte[] pcm = new byte[2048];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 5);
        }
        byte[] aacData = new byte[2048];
        byte[] firstFrame = null;
        int audioFrames = 0;
        for (int i = 0; i < 4; i++) {
            // 2048 bytes of 16-bit stereo is 2048 / 4 = 512 samples; len stays 0 until the encoder
            // has a frame to give.
            int len = aac.encodeInterleaved(pcm, pcm.length / 4, aacData);
            if (len > 0) {
                assertEquals(0, mp4.writeAudio(audio, aacData, len, true));
                if (firstFrame == null) {
                    // Skips the 7-byte ADTS header, which the muxer is expected to drop as well.
                    firstFrame = Arrays.copyOfRange(aacData, 7, len);
                }
                audioFrames++;
            }
        }
        mp4.closeFile();
        mp4.close();

        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        file.delete();
        int size = buf.capacity();
        int mdat = boxes(buf, 0, size, "mdat").get(0);
        // 64000 * 1024 / 8 / 44100 = 185 bytes in integer division, the frame size this check
        // assumes for every frame.
        int aacFrame = 64000 * 1024 / 8 / 44100;
        assertEquals(1, boxes(buf, 0, size, "ftyp").size());
        // The mdat size covers its 8-byte header, every video byte, and 185 bytes per audio frame.
        assertEquals(8 + videoBytes + audioFrames * aacFrame, buf.getInt(mdat - 8));
        List<Integer> traks = boxes(buf, boxes(buf, 0, size, "moov").get(0), size, "trak");
        assertEquals(2, traks.size());

        int videoStbl = box(buf, traks.get(0), "mdia", "minf", "stbl");
        // 16 skips the stsd version, flags and entry count plus the avc1 header. The avc1 fixed
        // fields take 78 bytes, then come avcC's size and type.
        int avc1 = box(buf, videoStbl, "stsd") + 16;
        assertEquals("avcC", new String(buf.array(), avc1 + 78 + 4, 4));
        // After avcC's 8-byte header, five one-byte fields and the SPS count come before the
        // 2-byte SPS length.
        assertEquals(sps.length, buf.getShort(avc1 + 78 + 8 + 6));
        // In stsz, the sample count follows version, flags and the fixed sample size.
        assertEquals(3, buf.getInt(box(buf, videoStbl, "stsz") + 8));
        // one key frame, the first: stss lists sample 1
        int stss = box(buf, videoStbl, "stss");
        // stss holds one entry, the first sample.
        assertEquals(1, buf.getInt(stss + 4));
        assertEquals(1, buf.getInt(stss + 8));

        int audioStbl = box(buf, traks.get(1), "mdia", "minf", "stbl");
        int stsz = box(buf, audioStbl, "stsz");
        assertEquals(audioFrames, buf.getInt(stsz + 8));
        // The first per-sample size is at +12, after the count.
        assertEquals(aacFrame, buf.getInt(stsz + 12));
        // the first sample is the frame as encoded, past its 7-byte ADTS header
        int first = buf.getInt(box(buf, audioStbl, "stco") + 8);
        assertArrayEquals(firstFrame, Arrays.copyOfRange(buf.array(), first, first + aacFrame));
    }

    @Test
    public void aFileThatCannotBeCreatedLeavesTheMuxerInvalid() {
        // The directory does not exist, so the file cannot be created; close is still called on
        // the invalid muxer.
        Mp4Muxer mp4 = new Mp4Muxer("/nonexistent-dir/record.mp4", true);
        assertFalse(mp4.isValid());
        mp4.close();
    }
}
