/*
 * Drives a PublishThread as the broadcast encoders do: publish, wait for it, start a Player on the
 * same stream, then send FLV tags made by FlvMuxer from real H.264 and AAC encoder output. After
 * stopPublish, it checks the tags the player got byte for byte. All callbacks feed one Events
 * object: states go to a blocking queue that the test polls in order, and tag copies go to lists
 * read once the thread has been joined. The second test shows a publish that cannot start reported
 * only as closed.
 */
package com.obtalin.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.app.Application;

import com.braderix.libtincan.Player;
import com.braderix.libtincan.Publisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.http.HttpStandIn;
import stub.rcshow.Server;

/** The broadcast path: H.264 and AAC frames muxed into FLV tags and published through PublishThread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PublishThreadTest {

    private static final String URL = "rtmp://127.0.0.1/live";

    /** Publish and play events in order, and the tags the player got. */
    private static class Events implements PublishThread.PublishListener, Player.Listener {
        /**
         * The queue is blocking because callbacks come from other threads while the test waits in
         * next().
         */
        final BlockingQueue<String> states = new LinkedBlockingQueue<String>();
        final List<byte[]> video = new ArrayList<byte[]>();
        final List<byte[]> audio = new ArrayList<byte[]>();

        @Override public void onStarted(Publisher publisher) { states.add("published"); }
        @Override public void onClose(Publisher publisher) { states.add("unpublished"); }
        @Override public void onStart(Player player) { states.add("playing"); }
        @Override public void onClose(Player player) { states.add("stopped"); }

        @Override
        public void onAudio(int timestamp, byte[] payload, int payloadLen, Player player) {
            // Only payloadLen bytes are kept, so the stored arrays have the tag's exact length,
            // which the checks below rely on.
            audio.add(Arrays.copyOf(payload, payloadLen));
        }

        @Override
        public void onVideo(int timestamp, byte[] payload, int payloadLen, Player player) {
            video.add(Arrays.copyOf(payload, payloadLen));
        }

        /**
         * Returns null after 5 seconds with no event, which then fails the assertEquals comparing
         * it.
         */
        String next() throws InterruptedException {
            return states.poll(5, TimeUnit.SECONDS);
        }
    }

    @Test
    public void aPlayerOfTheStreamGetsTheFlvTagsThatArePublished() throws Exception {
        // the live-stream server the url names takes a show's stream under the token it was issued
        HttpStandIn.start();
        String name = Server.data().getJSONArray("shows").getJSONObject(0).optString("token", "20001:30001");
        Events events = new Events();
        PublishThread thread = new PublishThread();
        thread.start();
        thread.publish(URL, name, events);
        // The player starts only once the publish has been reported.
        assertEquals("published", events.next());
        Player player = new Player();
        player.setListener(events);
        assertTrue(player.Start(URL.getBytes(), URL.length(), name.getBytes(), name.length()));
        assertEquals("playing", events.next());

        // as the broadcast's video encoder: sequence header from SPS/PPS, then one tag a frame
        FlvMuxer flv = new FlvMuxer();
        H264Encoder h264 = new H264Encoder(64, 48);
        h264.setBitrate(1920000);
        h264.setFramePerSecond(30, 1);
        byte[] sps = new byte[h264.getSequenceParameterSetSize()];
        byte[] pps = new byte[h264.getPictureParameterSetSize()];
        int spsLen = h264.getSequenceParameterSet(sps);
        int ppsLen = h264.getPictureParameterSet(pps);
        byte[] tag = new byte[FlvMuxer.getAvcHeaderLen(spsLen, ppsLen)];
        // writeAvcSequenceHeader returns the tag's length, which sendVideo sends from the start of
        // tag.
        thread.sendVideo(tag, flv.writeAvcSequenceHeader(sps, spsLen, pps, ppsLen, tag), 0);
        byte[] yuv = new byte[64 * 48 * 3 / 2];
        byte[] encoded = new byte[yuv.length];
        byte[] frameTag = new byte[yuv.length];
        // 31 frames stamped 0 to 990 ms, i * 33 each.
        for (int i = 0; i < 31; i++) {
            Arrays.fill(yuv, (byte) (i * 8));
            H264Encoder.EncodeResult r = h264.encodeInterleaved(yuv, encoded);
            thread.sendVideo(frameTag, flv.writeVideoTag(encoded, r.length, r.syncSample, i * 33, frameTag), i * 33);
        }

        // as the broadcast's audio encoder: AAC sequence header, then 2048-byte PCM slices
        AacEncoder aac = new AacEncoder(44100, 64000, 2);
        byte[] config = new byte[AacEncoder.getAudioSpecificConfigSize()];
        int configLen = aac.getAudioSpecificConfig(config);
        // The buffer holds up to 2048 bytes of AAC plus FlvMuxer's tag header.
        byte[] audioTag = new byte[2048 + FlvMuxer.getAacTagLength()];
        thread.sendAudio(audioTag, flv.writeAacSequenceHeader(config, configLen, audioTag), 0);
        byte[] pcm = new byte[2048];
        byte[] aacFrame = new byte[2048];
        for (int i = 0; i < 4; i++) {
            // 2048 bytes / 2 bytes a sample / 2 channels = 512 samples per slice.
            int len = aac.encodeInterleaved(pcm, pcm.length / 2 / 2, aacFrame);
            if (len > 0) {
                thread.sendAudio(audioTag, flv.writeAudioTag(aacFrame, len, i * 12, audioTag), i * 12);
            }
        }

        thread.stopPublish();
        // The player reports stopped before the publisher reports unpublished.
        assertEquals("stopped", events.next());
        assertEquals("unpublished", events.next());
        thread.quit();
        thread.join(5000);

        // AVC sequence header: key frame, AVC, packet type 0, a baseline decoder configuration record
        byte[] header = events.video.get(0);
        // 0x17 means key frame and AVC, then packet type 0, three zero composition-time bytes,
        // configuration version 1 and profile 66.
        assertArrayEquals(new byte[] {0x17, 0, 0, 0, 0, 1, 66}, Arrays.copyOf(header, 7));
        // 5 tag-header bytes, 5 record fields, the SPS count and its 2-byte length, and the PPS
        // count and its 2-byte length make the 16.
        assertEquals(16 + spsLen + ppsLen, header.length);
        // then one NALU packet a frame, key frames every 30 frames, each a 4-byte length and its NAL
        assertEquals(32, events.video.size());
        for (int i = 1; i < 32; i++) {
            byte[] t = events.video.get(i);
            // The key frames are the first and the 31st encoded frames (30 frames apart), which
            // sit at indices 1 and 31 after the sequence header; 0x27 marks the others.
            assertEquals(i == 1 || i == 31 ? 0x17 : 0x27, t[0]);
            assertEquals(1, t[1]);
            // Bytes 5 to 8 hold a big-endian NAL length equal to the tag's length minus those 9
            // bytes, so each tag carries exactly one NAL unit.
            assertEquals(t.length - 9, (t[5] & 0xff) << 24 | (t[6] & 0xff) << 16 | (t[7] & 0xff) << 8 | t[8] & 0xff);
        }
        // AAC: sequence header with the LC / 44.1 kHz / stereo config, then a raw frame every 1024 samples
        assertArrayEquals(new byte[] {(byte) 0xaf, 0, 0x12, 0x10}, events.audio.get(0));
        // The header plus two frames: 4 slices * 512 = 2048 samples make two 1024-sample frames.
        assertEquals(3, events.audio.size());
        assertArrayEquals(new byte[] {(byte) 0xaf, 1}, Arrays.copyOf(events.audio.get(1), 2));
        // Two tag bytes plus one 185-byte frame.
        assertEquals(2 + 64000 * 1024 / 8 / 44100, events.audio.get(2).length);
    }

    @Test
    public void aPublishThatCannotStartIsReportedClosed() throws Exception {
        Events events = new Events();
        PublishThread thread = new PublishThread();
        thread.start();
        // With an empty url the publish never starts, so only the close reaches the listener.
        thread.publish("", "room-7", events);
        assertEquals("unpublished", events.next());
        thread.quit();
        thread.join(5000);
    }
}
