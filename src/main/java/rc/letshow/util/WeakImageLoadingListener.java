/*
 * Gives image-load callbacks a weakly held owner and a fixed tag. A subclass must treat
 * mWeakRef.get() as possibly null, since the owner may be collected before the load ends.
 */
package rc.letshow.util;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;

/**
 * An image loading listener that holds its owner weakly, so a pending load does not keep the
 * owner alive, and carries a tag for the item the image is loaded for.
 */
public abstract class WeakImageLoadingListener<R> extends SimpleImageLoadingListener {
    protected final WeakReference<R> mWeakRef;
    protected final Object mTag;

    public WeakImageLoadingListener(R ref, Object tag) {
        mWeakRef = new WeakReference<>(ref);
        mTag = tag;
    }
}
