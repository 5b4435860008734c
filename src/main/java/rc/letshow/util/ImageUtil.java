/*
 * Static bitmap helpers with no shared state: decoding files and resources, grabbing a TextureView
 * frame, scaling, an approximate Gaussian blur built from box blurs, and writing PNG or JPEG
 * files. saveBitmapTo is the single writer that the gallery save and compressIfNeed build on. The
 * gallery and Movies helpers then broadcast a media scan so the new file appears in gallery apps.
 * compressIfNeed chains getImageSize, sampled decoding, getScaleBitmap and saveBitmapTo to produce
 * a bounded temp copy.
 */
package rc.letshow.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rc.letshow.common.utils.FileUtils;
import rc.letshow.common.utils.LogUtil;

/**
 * Bitmap helpers: decoding, scaling, blurring, and saving to files, the gallery and Movies.
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /**
     * The image file's {width, height}; {0, 0} when it can't be decoded.
     */
    public static int[] getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated; the decoder sets outWidth and
        // outHeight to -1 when it fails, hence the max with 0.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    public static Bitmap loadBitmap(String path, Bitmap.Config config, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The config is a preference the decoder may override; the method returns null when the
        // file can't be decoded.
        options.inPreferredConfig = config;
        options.inMutable = mutable;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The view's current frame at width x height; a height <= 0 keeps the view's aspect ratio.
     * Null while the view has no surface.
     */
    public static Bitmap loadBitmap(TextureView view, int width, int height) {
        // A width of 0 means the view is not laid out yet, and this check also protects the
        // division below.
        if (view == null || !view.isAvailable() || view.getWidth() == 0) {
            return null;
        }
        if (height <= 0) {
            // Integer arithmetic: a 720x1280 view asked for width 360 gives a height of
            // 360*1280/720 = 640.
            height = width * view.getHeight() / view.getWidth();
        }
        return view.getBitmap(width, height);
    }

    /**
     * Decodes a raw or drawable resource as it is stored, without density scaling.
     */
    public static Bitmap loadBitmapFromRaw(Context context, int resId, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(resId);
            // An input that is not an image gives null; a missing resource id throws
            // Resources.NotFoundException, a RuntimeException, which the catch turns into null.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "loadBitmapFromRaw", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // decoded already
                }
            }
        }
    }

    /**
     * A bitmap from tightly packed RGBA bytes.
     */
    public static Bitmap bytesToBitmap(byte[] rgba, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The array must hold at least width*height*4 bytes, and the wrap limits the buffer to
        // exactly that many, so a 2x2 bitmap takes 16 bytes.
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba, 0, width * height * 4));
        return bitmap;
    }

    public static Bitmap getScaleBitmap(Bitmap bitmap, int width, int height) {
        // At the same size the input object itself is returned, so a caller must not recycle the
        // input when it gets the same object back; compressIfNeed checks for this.
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        // The filter flag turns on bilinear filtering, which smooths the result.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Blurs with the given radius (two box passes each way, close to a Gaussian). With
     * canReuseInBitmap a mutable bitmap is blurred in place and returned; otherwise a blurred copy
     * is returned.
     */
    public static Bitmap blur(Bitmap bitmap, int radius, boolean canReuseInBitmap) {
        // A null bitmap or a radius under 1 returns the input object itself, even when a copy was
        // expected.
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        // Immutable input is copied even when canReuseInBitmap is set, because setPixels needs a
        // mutable bitmap.
        Bitmap out = canReuseInBitmap && bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = out.getWidth();
        int h = out.getHeight();
        // Two int buffers of w*h each: a 1000x1000 bitmap needs about 8 MB on top of the bitmap
        // itself.
        int[] pixels = new int[w * h];
        int[] transposed = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass blurs rows into the transposed buffer and then blurs its rows, which are the
        // original columns, back into pixels, so pixels ends in the original layout. Two box
        // passes come closer to a Gaussian than one.
        for (int pass = 0; pass < 2; pass++) {
            blurRowsTransposed(pixels, transposed, w, h, radius);
            blurRowsTransposed(transposed, pixels, h, w, radius);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Box-blurs each row of the w x h src and writes it as a column of the h x w dst.
     */
    private static void blurRowsTransposed(int[] src, int[] dst, int w, int h, int r) {
        // The window is 2r+1 wide: for r = 2, each output pixel averages 5 inputs.
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, red = 0, green = 0, blue = 0;
            // Seeds the sums for x = 0 with indices clamped to the row: for r = 2, pixel 0 is
            // counted three times (i = -2, -1, 0) plus pixels 1 and 2. The min also covers rows
            // shorter than r.
            for (int i = -r; i <= r; i++) {
                int p = src[row + Math.min(Math.max(i, 0), w - 1)];
                // The unsigned shift keeps alpha in 0..255; a signed shift would give negative
                // values for alpha above 127.
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Pixel x of row y lands at row x, column y of the h-wide output, which transposes
                // the image. Each channel average is at most 255, so the packed fields don't spill
                // into each other.
                dst[x * h + y] = (a / div) << 24 | (red / div) << 16 | (green / div) << 8 | blue / div;
                // Slides the window in constant time: the pixel entering at x+r+1 is added and the
                // one leaving at x-r is removed, both clamped to the row ends.
                int in = src[row + Math.min(x + r + 1, w - 1)];
                int out = src[row + Math.max(x - r, 0)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    /**
     * Writes the bitmap as PNG when the path ends with ".png", as JPEG otherwise.
     */
    public static boolean saveBitmapTo(Bitmap bitmap, String path, int quality) {
        if (bitmap == null) {
            return false;
        }
        // Compares in lower case, so "a.PNG" is written as PNG, while any other ending, such as
        // ".webp", gets JPEG.
        Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            // The mkdirs result is ignored; if the folder still doesn't exist, FileOutputStream
            // throws, which is logged and returns false.
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so quality only affects JPEG output.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            LogUtil.e(TAG, "saveBitmapTo " + path, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // written or failed already
                }
            }
        }
    }

    /**
     * Saves the bitmap as a JPEG in the shared Pictures folder and lets the gallery know; the
     * path, or null when it could not be saved.
     */
    public static String saveBitmapToGallery(Context context, Bitmap bitmap) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The name carries the time to the millisecond, so two saves in the same second get
        // different files.
        File file = new File(dir, "IMG_" + timestamp() + ".jpg");
        // A null bitmap or a failed write returns null and sends no scan broadcast.
        if (!saveBitmapTo(bitmap, file.getAbsolutePath(), 100)) {
            return null;
        }
        scanFile(context, file);
        return file.getAbsolutePath();
    }

    /**
     * Copies the video into the shared Movies folder and lets the gallery know; the new path, or
     * the original one when the copy failed.
     */
    public static String saveVideoToMovies(Context context, String path) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // The copy keeps the source's file name.
        File file = new File(dir, new File(path).getName());
        if (!FileUtils.copyfile(new File(path), file, true)) {
            // Callers get a usable path either way; a result equal to the input means the copy
            // failed.
            return path;
        }
        scanFile(context, file);
        return file.getAbsolutePath();
    }

    /**
     * When the image is larger than maxWidth x maxHeight, writes a scaled-down JPEG copy to the
     * temp (cache) dir and returns its path; null when no copy is needed or it failed.
     */
    public static String compressIfNeed(String path, int maxWidth, int maxHeight) {
        int[] size = getImageSize(path);
        // An image within both limits, or one that can't be read ({0, 0}), returns null: 800x600
        // against 1280x1280 keeps the original.
        if (size[0] <= maxWidth && size[1] <= maxHeight) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the halved size would still reach a limit: 4000x3000
        // against 1280x1280 stops at 2 (1000 and 750 are below 1280) and decodes to about
        // 2000x1500.
        while (size[0] / (options.inSampleSize * 2) >= maxWidth || size[1] / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // Continuing the example: min(1280/2000, 1280/1500) = 0.64 scales 2000x1500 to 1280x960,
        // which fits both limits.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale < 1) {
            Bitmap scaled = getScaleBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
            // getScaleBitmap may return the same object, and recycling it then would destroy the
            // bitmap about to be saved.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        try {
            // Without a directory, createTempFile uses java.io.tmpdir, which on Android is the
            // app's cache folder; the file is not deleted here, so the caller owns it.
            String out = File.createTempFile("upload_", ".jpg").getAbsolutePath();
            return saveBitmapTo(bitmap, out, 85) ? out : null;
        } catch (IOException e) {
            LogUtil.e(TAG, "compressIfNeed " + path, e);
            return null;
        } finally {
            // Recycled on every path once the JPEG is written, because only the file's path is
            // returned.
            bitmap.recycle();
        }
    }

    private static String timestamp() {
        // SimpleDateFormat keeps state while formatting, so a new one is made on each call;
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    private static void scanFile(Context context, File file) {
        // The broadcast asks the media scanner to index the new file so gallery apps list it.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }
}
