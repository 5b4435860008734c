/*
 * Binds one fixed item to an image load, so that callbacks overridden from the library's no-op
 * listener can tell which item the image is for.
 */
package rc.letshow.util;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * An image loading listener that carries the item the image is loaded for.
 */
public abstract class TagImageLoadingListener<T> extends SimpleImageLoadingListener {
    private final T mTag;

    public TagImageLoadingListener(T tag) {
        mTag = tag;
    }

    public T getTag() {
        return mTag;
    }
}
