/*
 * The log: debug lines under the
 * caller's tag, a message, a format with its arguments, or a message with an error.
 */
package rc.share;

import android.util.Log;

public final class RcLog {
    private RcLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String format, Object... args) {
        // The text is formatted even when debug logging is off, and a format that doesn't match
        // args throws before anything is logged.
        Log.d(tag, String.format(format, args));
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }
}
