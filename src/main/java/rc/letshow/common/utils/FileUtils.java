/*
 * Wraps java.io and Android storage calls in static helpers that report failure through their
 * return value or a log line instead of an exception. The helpers cover directory creation,
 * recursive delete and size, size formatting, file copy, whole-file read and write as UTF-8, and
 * mapping a picked content Uri to a file path. getPath tries the file scheme, then document uris,
 * then the content scheme, and hands the ContentResolver lookup to queryData. Every stream helper
 * closes through close, which swallows close errors.
 */
package rc.letshow.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * File and directory helpers for the app's cache and storage paths.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The external storage root, ending with '/'.
     */
    public static String getSDCardDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    /**
     * The app's internal cache dir, ending with '/'.
     */
    public static String getAppCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/";
    }

    public static void makeDir(String path) {
        File dir = new File(path);
        // exists is checked first because mkdirs returns false for a directory that is already
        // there, which would otherwise be logged as a failure.
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtil.w(TAG, "makeDir failed: %s", path);
        }
    }

    public static boolean isFileExists(String path) {
        // A null path counts as missing instead of throwing.
        return path != null && new File(path).exists();
    }

    /**
     * Deletes the file, or the directory with all it holds.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            delete(new File(path));
        }
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or an unlistable directory, which ends the
        // recursion. Children are removed first because File.delete removes only empty
        // directories; failed deletes are ignored and leave those entries behind.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Total bytes of the files under dir (or of dir itself when it is a file).
     */
    public static long getDirSize(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            // A path that is neither a listable directory nor a file counts as 0 bytes.
            return dir.isFile() ? dir.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += getDirSize(child);
        }
        return size;
    }

    /**
     * The size in megabytes with two decimals ("0.00M" for nothing), or in gigabytes from 1G up.
     */
    public static String formatDirUnitSize(long size) {
        // For example, 1,572,864 bytes is 1.5 MB and prints "1.50M", while 1,610,612,736 bytes is
        // 1536 MB and prints "1.50G". Locale.US keeps '.' as the decimal mark on any device.
        double mb = size / (1024.0 * 1024.0);
        if (mb >= 1024) {
            return String.format(Locale.US, "%.2fG", mb / 1024);
        }
        return String.format(Locale.US, "%.2fM", mb);
    }

    /**
     * Copies src to dst, creating dst's directory; an existing dst is kept unless overwrite.
     */
    public static boolean copyfile(File src, File dst, boolean overwrite) {
        // && binds tighter than ||, so overwrite matters only when dst already exists; a src that
        // is not a regular file always fails.
        if (!src.isFile() || dst.exists() && !overwrite) {
            return false;
        }
        File parent = dst.getParentFile();
        if (parent != null) {
            // The mkdirs result is not checked; a directory that could not be made surfaces as the
            // FileOutputStream IOException below.
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "copyfile " + src + " -> " + dst, e);
            return false;
        } finally {
            // Both streams are closed on every path, including the return true inside the try.
            close(in);
            close(out);
        }
    }

    /**
     * The file's text (UTF-8), or null when it can't be read.
     */
    public static String read(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from length() at open time. The loop stops when the buffer is
            // full or the stream ends, and only the off bytes actually read are decoded, so a file
            // that shrank meanwhile yields its shorter content.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
                off += n;
            }
            return new String(data, 0, off, UTF8);
        } catch (IOException e) {
            // A missing file also lands here, because FileNotFoundException is an IOException.
            LogUtil.e(TAG, "read " + file, e);
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Replaces the file's content with the text (UTF-8).
     */
    public static boolean write(File file, String text) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing file before the write. A null text throws
            // NullPointerException, which this catch does not handle.
            out = new FileOutputStream(file);
            out.write(text.getBytes(UTF8));
            return true;
        } catch (IOException e) {
            LogUtil.e(TAG, "write " + file, e);
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * The file path behind a picked content: a file uri, a media or external storage document, or
     * a content uri with a data column; null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Document uris exist from KitKat on. Their document id has the form type:rest, so
        // anything without a ':' gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if (split.length < 2) {
                return null;
            }
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume maps to a path; for example, id "primary:DCIM/a.jpg"
                // becomes getSDCardDir() + "DCIM/a.jpg". Other volumes give null.
                return "primary".equalsIgnoreCase(split[0]) ? getSDCardDir() + split[1] : null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // The id's type picks the media table, with anything other than video or audio
                // treated as images. The rest of the id is the row _ID, so "image:42" queries row
                // 42 of the images table.
                Uri contentUri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                return queryData(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            // Document uris from other providers are not resolved.
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryData(context, uri, null, null);
        }
        return null;
    }

    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        // Only the DATA column, MediaStore's file path, is requested, so column 0 of the first row
        // is the answer.
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getPath " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }
}
