/*
 * Downloads a URL into a local file, resuming from the bytes already on disk. A first connection
 * only reads the server's content length, which is compared with the local file size to pick a
 * start offset. A second connection then fetches from that offset and writes through a
 * RandomAccessFile placed there. The shared instance holds a volatile flag that cancel() sets and
 * the read loop checks.
 */
package rc.letshow.http;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import rc.letshow.util.AppUtils;

public class UpdateApkDownloader {

    private volatile static UpdateApkDownloader ins;
    /**
     * Reset when each download starts, so calling cancel before download begins has no effect.
     */
    private volatile boolean isCancel = false;

    public static UpdateApkDownloader ins() {
        if (ins == null) {
            synchronized (UpdateApkDownloader.class) {
                if (ins == null) {
                    ins = new UpdateApkDownloader();
                }
            }
        }
        return ins;
    }

    public void cancel() {
        this.isCancel = true;
    }

    /** Whether the whole file is on disk: false after an error or a cancel. */
    public boolean download(String strUrl, String path) {
        isCancel = false;
        HttpURLConnection conn;
        URL url;
        long length;
        InputStream in = null;
        RandomAccessFile raf = null;
        try {
            url = new URL(strUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            length = conn.getContentLength();

            File file = new File(path);
            if (file.exists()) { //已经存在文件
                // An unknown length comes back as -1, so any existing file counts as larger and is
                // recreated.
                if (file.length() > length) { //本地大小大于网络大小, 删掉重新下载
                    file.delete();
                    file.createNewFile();
                    length = 0;
                } else if (file.length() < length) { //本地大小小于网络大小, 断点续传
                    // Example: remote 1000 bytes and local 400 give length 400, so the request
                    // asks for bytes=400- and writing starts at offset 400.
                    length = file.length();
                } else { //相等, 下载成功
                    onSuccess();
                    length = 0;
                }
            } else { //不存在
                file.getParentFile().mkdirs();
                length = 0;
            }

            // Reading the length already connected the first connection, and a Range header can't
            // be added after connecting, so a fresh one is opened.
            conn.disconnect();
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            conn.setChunkedStreamingMode(8192);

            if (length > 0) {
                conn.setRequestProperty("Range", "bytes=" + length + "-");
            }

            raf = new RandomAccessFile(path, "rwd");
            raf.seek(length);

            in = conn.getInputStream();
            byte[] buf = new byte[1024 * 4];
            int len;
            while ((len = in.read(buf)) != -1) {
                // The flag is checked only after a read returns, and the partial file stays on
                // disk for a later resume.
                if (isCancel) {
                    break;
                }
                raf.write(buf, 0, len);
            }
            return !isCancel;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            AppUtils.close(in);
            AppUtils.close(raf);
        }
    }

    private void onSuccess() {

    }
}
