/*
 * Lets the image loader read images from bare absolute file paths, as well as from the uri schemes
 * the library already handles.
 */
package rc.letshow.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The image loader's downloader: the library's own one, which also takes a plain local file path
 * (as chat messages keep it) for a file uri.
 */
public class RCImageDownloader extends BaseImageDownloader {

    public RCImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        // A path such as "/sdcard/x.jpg" has no scheme, so the library routes it here. A file that
        // isn't there throws FileNotFoundException, which reaches the loader as an IOException.
        if (imageUri != null && imageUri.startsWith("/")) {
            return new FileInputStream(imageUri);
        }
        return super.getStreamFromOtherSource(imageUri, extra);
    }
}
