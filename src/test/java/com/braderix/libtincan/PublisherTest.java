/*
 * Publishes one stream, sends audio before anyone plays it, then starts a Player on the same url
 * and name and checks, from one shared event list, the order in which both listeners fire and
 * which frames the late player receives. ServiceLooper is set up before the publisher starts and
 * destroyed after the last pulse. pulse() drains its pending work so callbacks land in the list on
 * the test thread. The expected string shows the earlier AAC sequence header reaching the player
 * at timestamp 0, while the raw frame sent at 23 never does.
 */
package com.braderix.libtincan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.http.HttpStandIn;
import stub.rcshow.Server;

/** A publisher and a player of one stream, their states reported through their listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PublisherTest {

    /**
     * Both listeners append here in the order their callbacks run, and the final assertion
     * compares its toString.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Keeps calling ServiceLooper.Pulse until it returns false, so everything already queued has
     * run before the test goes on.
     */
    private void pulse() {
        while (ServiceLooper.Pulse()) {
            continue;
        }
    }

    @Test
    public void aLatePlayerGetsTheStreamUntilThePublisherCloses() throws Exception {
        // the live-stream server the url names takes a show's stream under the token it was issued
        HttpStandIn.start();
        byte[] url = "rtmp://127.0.0.1/live".getBytes();
        // The stream name is the token of the server's first show, or the fixed default when that
        // show has none.
        byte[] name = Server.data().getJSONArray("shows").getJSONObject(0).optString("token", "20001:30001").getBytes();
        ServiceLooper.Init();
        Publisher publisher = new Publisher();
        publisher.setListener(new Publisher.Listener() {
            @Override public void onStart(Publisher p) { events.add("publishing"); }
            @Override public void onClose(Publisher p) { events.add("published"); }
        });
        assertTrue(publisher.Start(url, url.length, name, name.length));
        // A second publisher on the same url and name is refused while the first still holds it.
        assertFalse(new Publisher().Start(url, url.length, name, name.length));
        // an AAC sequence header, kept for players that join later, and a frame before any player
        assertEquals(4, publisher.SendAudio(new byte[] {(byte) 0xaf, 0, 0x12, 0x10}, 4, 0));
        publisher.SendAudio(new byte[] {(byte) 0xaf, 1, 7}, 3, 23);
        // The looper is drained before any player exists, so the raw frame at 23 has no player to
        // reach.
        pulse();

        Player player = new Player();
        player.setListener(new Player.Listener() {
            @Override public void onStart(Player p) { events.add("playing"); }
            @Override public void onClose(Player p) { events.add("stopped"); }

            @Override
            public void onAudio(int timestamp, byte[] payload, int payloadLen, Player p) {
                events.add("audio " + timestamp + ":" + payloadLen + ":" + payload[1]);
            }

            @Override
            public void onVideo(int timestamp, byte[] payload, int payloadLen, Player p) {
                events.add("video " + timestamp + ":" + payloadLen + ":" + payload[1]);
            }
        });
        assertTrue(player.Start(url, url.length, name, name.length));
        // Its second byte, 1, is what the expected "video 40:6:1" records as payload[1].
        publisher.SendVideo(new byte[] {0x17, 1, 0, 0, 0, 9}, 6, 40);
        // Close is queued before the pulse, and after it the player reports stopped before the
        // publisher reports published.
        publisher.Close();
        pulse();
        ServiceLooper.Destroy();

        assertEquals("[publishing, playing, audio 0:4:0, video 40:6:1, stopped, published]", events.toString());
    }
}
