/*
 * Stand-in for the live-stream (RTMP) server that the plugin stand-in's "rtmpUrl" names, which
 * can't be had. It listens on that URL's host and port and speaks RTMP as the app's clients do,
 * with the client's own chunking and AMF0 (MessageReader, MessageWriter, Command): the handshake,
 * "connect" to the URL's app with a stream token that the plugin stand-in issued (a show's
 * "token", or its "sid:cid" stream name while it has none), "createStream", "play" of a show's
 * stream (NetStream.Play.Start while the show is online in the shared state, StreamNotFound
 * otherwise) and "publish" under a show's token. What a publisher sends goes to the players of
 * that show's stream; the last AVC and AAC sequence headers are kept for players that join later.
 * A seeded online show that nobody publishes plays the recording kept beside the seed (live.flv),
 * from its start and over again.
 */
package com.braderix.mira;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

import stub.rcshow.Server;

public final class RtmpStandIn {
    /** The shows' streams by name ("sid:cid"): who publishes, who plays, the kept headers. */
    private static final Map<String, Stream> STREAMS = new HashMap<String, Stream>();
    private static String app;
    private static boolean started;

    private RtmpStandIn() {
    }

    private static final class Stream {
        Session publisher;
        final List<Session> players = new ArrayList<Session>();
        final RtmpMessage[] headers = new RtmpMessage[2]; // AAC, AVC
    }

    /** Starts the server once per JVM, on the host and port of the seed's rtmpUrl. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            URI uri = new URI(Server.data().getJSONObject("plugins").getString("rtmpUrl"));
            app = uri.getPath().split("/")[1];
            ServerSocket server = new ServerSocket(uri.getPort() < 0 ? 1935 : uri.getPort(), 50,
                    InetAddress.getByName(uri.getHost()));
            daemon(() -> {
                while (true) {
                    Socket s = server.accept();
                    daemon(new Session(s)::run);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException("RTMP stand-in", e);
        }
        started = true;
    }

    interface Job {
        void run() throws Exception;
    }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // the peer went away
            }
        }, "RtmpStandIn");
        t.setDaemon(true);
        t.start();
    }

    /** The show whose stream name or token this is ("stream" or "token"), or null. */
    private static JSONObject show(String key, String value) {
        synchronized (Server.data()) {
            JSONArray shows = Server.data().optJSONArray("shows");
            for (int i = 0; shows != null && i < shows.length(); i++) {
                JSONObject s = shows.optJSONObject(i);
                String stream = s.optLong("sid") + ":" + s.optLong("cid");
                if (value.equals("token".equals(key) ? s.optString("token", stream) : stream)) {
                    return s;
                }
            }
            return null;
        }
    }

    private static Map<String, Object> status(String level, String code) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("level", level);
        info.put("code", code);
        info.put("description", code);
        return info;
    }

    private static boolean isHeader(RtmpMessage m) {
        byte[] p = m.getPayload();
        return p.length > 1 && p[1] == 0 && (m.getType() == 9 ? (p[0] & 15) == 7 : (p[0] >> 4 & 15) == 10);
    }

    /** One client's connection, read on its own thread. */
    private static final class Session {
        private final Socket socket;
        private final OutputStream out;
        private final MessageWriter writer = new MessageWriter();
        private int nextStreamId = 1;
        private String publishing;
        private final Map<String, Integer> playing = new HashMap<String, Integer>();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void run() throws Exception {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                handshake(in);
                MessageReader reader = new MessageReader();
                IoBuffer buf = IoBuffer.allocate(4096).setAutoExpand(true);
                buf.flip();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0;) {
                    buf.compact().put(chunk, 0, n).flip();
                    for (RtmpMessage m; (m = reader.read(buf)) != null;) {
                        onMessage(m);
                    }
                }
            } finally {
                close();
            }
        }

        /**
         * C0 and C1 in, S0, S1 and S2 out, C2 in. S1 carries the server's digest; S2 answers a
         * client digest in C1 (found as the app's client places it), or echoes C1 when it has none.
         */
        private void handshake(DataInputStream in) throws Exception {
            in.readFully(new byte[1]);
            byte[] s1 = new byte[1536];
            System.arraycopy(sign(Rtmp.SERVER_SIGNATURE, s1, 12), 0, s1, 12, 32);
            write(new byte[] {3});
            write(s1);
            byte[] c1 = new byte[1536];
            in.readFully(c1);
            int at = (c1[4] | c1[5] | c1[6] | c1[7]) == 0 ? ((c1[8] & 0xff) + (c1[9] & 0xff) + (c1[10] & 0xff) + (c1[11] & 0xff)) % 728 + 12
                    : ((c1[772] & 0xff) + (c1[773] & 0xff) + (c1[774] & 0xff) + (c1[775] & 0xff)) % 728 + 776;
            byte[] digest = Arrays.copyOfRange(c1, at, at + 32);
            byte[] s2 = c1.clone();
            if (Arrays.equals(digest, sign(Rtmp.CLIENT_SIGNATURE, c1, at))) {
                byte[] key = Rtmp.computeHash(Rtmp.SERVER_HANDSHAKE_KEY, digest);
                System.arraycopy(Rtmp.computeHash(key, s2, 1504), 0, s2, 1504, 32);
            }
            write(s2);
            in.readFully(new byte[1536]);
        }

        /** The HMAC of the packet less the 32 bytes at the digest's place. */
        private static byte[] sign(byte[] key, byte[] packet, int at) {
            byte[] rest = new byte[1504];
            System.arraycopy(packet, 0, rest, 0, at);
            System.arraycopy(packet, at + 32, rest, at, 1504 - at);
            return Rtmp.computeHash(key, rest);
        }

        private synchronized void write(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }

        synchronized void send(RtmpMessage m) {
            try {
                IoBuffer b = IoBuffer.allocate(m.getPayload().length + 128).setAutoExpand(true);
                writer.write(m, b);
                b.flip();
                out.write(b.array(), 0, b.limit());
                out.flush();
            } catch (Exception e) {
                quietly(socket);
            }
        }

        private void command(int streamId, String name, int transactionId, Object info, Object... args) {
            Command c = new Command();
            c.setName(name);
            c.setTransactionId(transactionId);
            c.setCommandInfo(info);
            c.setArguments(args);
            try {
                send(new RtmpMessage(Rtmp.MESSAGE_TYPE_COMMAND, 0, streamId, c));
            } catch (Exception e) {
                quietly(socket);
            }
        }

        private void onMessage(RtmpMessage m) throws Exception {
            if (m.getType() == Rtmp.MESSAGE_TYPE_AUDIO || m.getType() == Rtmp.MESSAGE_TYPE_VIDEO) {
                relay(m);
            } else if (m.getType() == Rtmp.MESSAGE_TYPE_COMMAND) {
                Command c = new Command();
                m.read(c);
                Object[] args = c.getArguments().toArray();
                String arg = args.length > 0 && args[0] instanceof String ? (String) args[0] : "";
                if ("connect".equals(c.getName())) {
                    Object asked = c.getCommandInfo() instanceof Map ? ((Map<?, ?>) c.getCommandInfo()).get("app") : null;
                    if (app.equals(asked) && show("token", arg) != null) {
                        // Answers with _result alone. The RTMP specification has the server first
                        // send Window Acknowledgement Size and Set Peer Bandwidth.
                        command(0, "_result", c.getTransactionId(), null, status("status", "NetConnection.Connect.Success"));
                    } else {
                        command(0, "_error", c.getTransactionId(), null, status("error", "NetConnection.Connect.Rejected"));
                        quietly(socket);
                    }
                } else if ("createStream".equals(c.getName())) {
                    command(0, "_result", c.getTransactionId(), null, nextStreamId++);
                } else if ("play".equals(c.getName())) {
                    play(m.getStreamId(), arg);
                } else if ("publish".equals(c.getName())) {
                    publish(m.getStreamId(), arg);
                } else if ("deleteStream".equals(c.getName())) {
                    // Drops every stream of this connection, whereas RTMP's deleteStream names one
                    // stream ID and closes only that one.
                    leave();
                }
            }
        }

        private void play(int streamId, String name) {
            JSONObject show = show("stream", name);
            if (show == null || !show.optBoolean("online")) {
                command(streamId, "onStatus", 0, null, status("error", "NetStream.Play.StreamNotFound"));
                return;
            }
            // Sends Play.Start alone. The RTMP specification has the server first send a Stream
            // Begin user control message.
            command(streamId, "onStatus", 0, null, status("status", "NetStream.Play.Start"));
            Stream s;
            synchronized (STREAMS) {
                s = STREAMS.computeIfAbsent(name, k -> new Stream());
                playing.put(name, streamId);
                s.players.add(this);
                for (RtmpMessage h : s.headers) {
                    if (h != null && s.publisher != null) {
                        send(new RtmpMessage(h.getType(), h.getTimestamp(), streamId, h.getPayload()));
                    }
                }
                if (s.publisher != null) {
                    return;
                }
            }
            daemon(() -> playRecording(s, name, streamId));
        }

        /** The recording's tags, at their times, while this player plays and nobody publishes. */
        private void playRecording(Stream s, String name, int streamId) throws Exception {
            File seed = new File(System.getProperty(Server.SEED_PROPERTY, "stubs/server/seed.json"));
            IoBuffer flv = IoBuffer.wrap(Files.readAllBytes(new File(seed.getAbsoluteFile().getParentFile(), "live.flv").toPath()));
            long begin = System.currentTimeMillis();
            int offset = 0;
            int last = 0;
            for (boolean first = true;; first = false) {
                flv.position(13);
                while (flv.remaining() > 11) {
                    byte type = flv.get();
                    int size = flv.getUnsignedMediumInt();
                    int ts = flv.getUnsignedMediumInt() | (flv.get() & 0xff) << 24;
                    flv.skip(3);
                    byte[] body = new byte[size];
                    flv.get(body);
                    flv.skip(4);
                    RtmpMessage m = new RtmpMessage(type, offset + ts, streamId, body);
                    if (!first && isHeader(m)) {
                        continue;
                    }
                    last = offset + ts;
                    Thread.sleep(Math.max(0, begin + last - System.currentTimeMillis()));
                    synchronized (STREAMS) {
                        if (s.publisher != null || playing.get(name) == null || socket.isClosed()) {
                            return;
                        }
                        send(m);
                    }
                }
                offset = last + 40;
            }
        }

        private void publish(int streamId, String token) {
            JSONObject show = show("token", token);
            synchronized (STREAMS) {
                String name = show == null ? null : show.optLong("sid") + ":" + show.optLong("cid");
                Stream s = name == null ? null : STREAMS.computeIfAbsent(name, k -> new Stream());
                if (s == null || s.publisher != null || !show.optBoolean("online")) {
                    command(streamId, "onStatus", 0, null, status("error", "NetStream.Publish.BadName"));
                    return;
                }
                s.publisher = this;
                Arrays.fill(s.headers, null);
                publishing = name;
            }
            command(streamId, "onStatus", 0, null, status("status", "NetStream.Publish.Start"));
        }

        private void relay(RtmpMessage m) {
            synchronized (STREAMS) {
                Stream s = publishing == null ? null : STREAMS.get(publishing);
                if (s == null) {
                    return;
                }
                if (isHeader(m)) {
                    s.headers[m.getType() == Rtmp.MESSAGE_TYPE_VIDEO ? 1 : 0] = m;
                }
                for (Session p : s.players) {
                    p.send(new RtmpMessage(m.getType(), m.getTimestamp(), p.playing.get(publishing), m.getPayload()));
                }
            }
        }

        /** Stops publishing and playing (deleteStream, or the connection's end). */
        private void leave() {
            synchronized (STREAMS) {
                for (Stream s : STREAMS.values()) {
                    s.players.remove(this);
                    if (s.publisher == this) {
                        s.publisher = null;
                    }
                }
                playing.clear();
                publishing = null;
            }
        }

        private void close() {
            leave();
            quietly(socket);
        }

        private static void quietly(Socket socket) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
