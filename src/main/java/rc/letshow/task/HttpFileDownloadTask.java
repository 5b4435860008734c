/*
 * Fetches one file over HttpURLConnection when run, with a bounded number of retries on I/O
 * failure. run decides whether to download at all. It then calls download until an HTTP answer
 * arrives or the retries run out, and reports once through onFileDownloadFinish. download streams
 * the body to a temporary file, reports each chunk through onFileDownLoading, then renames the
 * file into place. The handler must be set before the task starts to receive any callback.
 */
package rc.letshow.task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rc.letshow.common.utils.LogUtil;

/**
 * Downloads one URL to a file on the thread that runs it, reporting progress and the end to its
 * handler on that thread. The body goes to "savePath.tmp" first and is renamed only when complete,
 * so savePath never holds a partial file.
 */
public class HttpFileDownloadTask implements Runnable {
    public static final String TAG = "HttpFileDownloadTask";
    /** Error id when no HTTP answer could be had (connection or I/O failure). */
    public static final int ERROR_IO = -1;

    private final String mUrl;
    private final String mSavePath;
    private final boolean mOverwrite;
    private final int mRetryCount;
    private HttpDownloadHandler mHandler;
    /**
     * volatile, so that isRunning, called from another thread, sees the value that run sets and
     * clears.
     */
    private volatile boolean mRunning;

    /**
     * @param overwrite  true downloads even if savePath exists; false keeps an existing file and
     *                   finishes at once with status 200
     * @param retryCount extra attempts after a connection or I/O failure
     */
    public HttpFileDownloadTask(String url, String savePath, boolean overwrite, int retryCount) {
        mUrl = url;
        mSavePath = savePath;
        mOverwrite = overwrite;
        mRetryCount = retryCount;
    }

    public void setHandler(HttpDownloadHandler handler) {
        mHandler = handler;
    }

    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void run() {
        mRunning = true;
        File file = new File(mSavePath);
        // Starts as a failure so the loop runs at least once. A kept existing file sets error to 0
        // and skips the loop entirely.
        int error = ERROR_IO;
        int status = 0;
        if (!mOverwrite && file.exists()) {
            error = 0;
            status = 200;
        }
        // Total attempts are mRetryCount + 1: with retryCount 2, there are up to three tries. Any
        // HTTP answer, even 404, sets error to 0 and ends the loop without a retry.
        for (int i = 0; error != 0 && i <= mRetryCount; i++) {
            try {
                status = download(file);
                error = 0;
            } catch (IOException e) {
                LogUtil.e(TAG, e);
            }
        }
        LogUtil.d(TAG, "download %s, error:%d, status:%d", mUrl, error, status);
        // Cleared before the finish callback, so a handler that checks isRunning sees the task as
        // done.
        mRunning = false;
        if (mHandler != null) {
            mHandler.onFileDownloadFinish(error, status, mUrl, mSavePath);
        }
    }

    /** The HTTP status; the file is written only for 200. */
    private int download(File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        // The connect timeout is 10 s and the read timeout 30 s; hitting either throws an
        // IOException, which counts as a failed attempt.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        try {
            int status = conn.getResponseCode();
            if (status != 200) {
                return status;
            }
            long length = conn.getContentLength();
            File tmp = new File(mSavePath + ".tmp");
            File dir = file.getParentFile();
            // getParentFile is null for a bare file name, which needs no directory to be created.
            if (dir != null) {
                dir.mkdirs();
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // read returns -1 at the end of the stream, which ends the loop. Each chunk
                // reports the running total, e.g. 8192, then 16384, and so on.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (mHandler != null) {
                        mHandler.onFileDownLoading(0, length, done);
                    }
                }
            }
            // The existing target is deleted first so that renameTo is not refused because the
            // name is taken. A failed rename throws, which run treats like any other I/O failure.
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("can't rename " + tmp);
            }
            return status;
        } finally {
            // Runs on every path, including the early non-200 return and any exception.
            conn.disconnect();
        }
    }

    /** Called on the downloading thread. */
    public interface HttpDownloadHandler {
        /** fileLength is -1 when the server does not tell it. */
        void onFileDownLoading(int errorId, long fileLength, long downLoaded);

        /**
         * errorId is 0 when an HTTP answer came (statusCode tells which; 200 means localFile is
         * complete), else ERROR_IO.
         */
        void onFileDownloadFinish(int errorId, int statusCode, String url, String localFile);
    }
}
