/*
 * Appends log messages to one file. open replaces any current writer with one on the given path,
 * log formats a message, stamps it with the time and flushes it at once, and close drops the
 * writer. All three methods are synchronized on the instance, so lines from different threads
 * never interleave or race with open or close. That same lock also guards the shared
 * SimpleDateFormat.
 */
package rc.letshow.common.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * LogUtil's file sink: appends one time-stamped line per message to the file that open names.
 */
class LogFile {
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private Writer mWriter;

    synchronized boolean open(String path) {
        close();
        try {
            // Opening in append mode keeps the lines already in the file.
            mWriter = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
            return true;
        } catch (IOException e) {
            LogUtil.e("LogFile", "open " + path, e);
            return false;
        }
    }

    synchronized void log(String tag, String format, Object... args) {
        if (mWriter == null) {
            return;
        }
        String msg;
        try {
            // A format that does not match its arguments, such as "%d" given a String, throws an
            // IllegalFormatException; the raw format is written instead.
            msg = String.format(format, args);
        } catch (RuntimeException e) {
            msg = format;
        }
        try {
            mWriter.write(mTimeFormat.format(new Date()) + " " + tag + ": " + msg + "\n");
            // Each line is flushed at once, so it is on disk before log returns.
            mWriter.flush();
        } catch (IOException e) {
            LogUtil.e("LogFile", "write", e);
        }
    }

    synchronized void close() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                // the file is given up either way
            }
            // The writer is cleared even when close failed, so log does nothing until the next
            // successful open.
            mWriter = null;
        }
    }
}
