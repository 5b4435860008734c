/*
 * Stand-in for the app's own login/room/IM server, as seen through librcshow-jni (the server can't
 * be had). stubs/native/rcshow-jni.c hands each native method of rc.letshow.protocol.RCNative on to
 * the static method of the same name in Server, Login, Room, Im or Plugins. Requests are queued and
 * answered from the loop that start() runs on RCNative's loop thread, as the real library answers;
 * the answers are computed from the requests and from the state that stubs/server/seed.json seeds.
 */
package stub.rcshow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.protocol.ImListener;
import rc.letshow.protocol.LoginListener;
import rc.letshow.protocol.RoomListener;

public final class Server {
    /** Where the seed data is read from; -Drcshow.seed=... points elsewhere. */
    public static final String SEED_PROPERTY = "rcshow.seed";

    static final long LATENCY_MS = 30;
    /** Longest piece of a segmented JSON reply. */
    static final int SEGMENT = 1024;
    private static final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<Runnable>();
    private static volatile boolean running;
    private static JSONObject seed;

    static volatile LoginListener loginListener;
    static volatile RoomListener roomListener;
    static volatile ImListener imListener;
    /** The logged-in user's uid; 0 while nobody is logged in. */
    static volatile long uid;
    static volatile String lbsAddress;
    static volatile int framesPerPacket;
    static volatile int logLevel;

    private Server() {
    }

    /**
     * Runs the event loop until stop(); every listener call happens here. A loop started while
     * another runs (each RCShowService starts one) waits its turn, so the answers keep their order.
     */
    public static void start() {
        running = true;
        synchronized (events) {
            while (running) {
                Runnable event;
                try {
                    event = events.poll(50, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                if (event != null) {
                    try {
                        event.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void stop() {
        running = false;
    }

    public static void init(LoginListener l) {
        loginListener = l;
    }

    public static void unInit() {
        loginListener = null;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setLbsAddress(String address) {
        lbsAddress = address;
    }

    public static void setFramesPerPacket(int num) {
        framesPerPacket = num;
    }

    /**
     * Queues an answer for the loop thread, which runs it after a network's round trip
     * (LATENCY_MS), as the real server's answers come: the app sends a request, then finishes
     * its own part of that step before the answer can arrive.
     */
    static void post(Runnable event) {
        long due = System.currentTimeMillis() + LATENCY_MS;
        events.add(() -> {
            long wait = due - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            event.run();
        });
    }

    /** The server's state, read once from the seed file and changed by the requests. */
    public static synchronized JSONObject data() {
        if (seed == null) {
            File file = new File(System.getProperty(SEED_PROPERTY, "stubs/server/seed.json"));
            try {
                seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("seed data: " + file.getAbsolutePath(), e);
            }
        }
        return seed;
    }

    static JSONObject user(long id) {
        return find(data().optJSONArray("users"), "uid", id);
    }

    static JSONObject session(long sid) {
        return find(data().optJSONArray("sessions"), "sid", sid);
    }

    static JSONObject find(JSONArray list, String key, long value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.optLong(key) == value) {
                return o;
            }
        }
        return null;
    }

    static boolean contains(JSONArray list, long value) {
        return indexOf(list, value) >= 0;
    }

    static int indexOf(JSONArray list, long value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optLong(i) == value) {
                return i;
            }
        }
        return -1;
    }

    static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    interface Pieces {
        void send(int all, int index, String json);
    }

    /** Hands json on in pieces as SegmentedTypeParser joins them (0-based index of all). */
    static void sendInPieces(String json, Pieces to) {
        int all = (json.length() + SEGMENT - 1) / SEGMENT;
        for (int i = 0; i < all; i++) {
            to.send(all, i, json.substring(i * SEGMENT, Math.min(json.length(), (i + 1) * SEGMENT)));
        }
    }
}
