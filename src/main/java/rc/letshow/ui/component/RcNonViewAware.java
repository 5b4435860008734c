/*
 * The RcNonViewAware: the image loader target
 * used when a bitmap is wanted only through the loading listener, with no view to show it in.
 */
package rc.letshow.ui.component;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

/**
 * A view-less target of unknown size: without a target size the loader decodes up to its maximum
 * image size, keeping the whole image. It has no URI, so each instance has its own id and loads of
 * the same URL for several listeners do not cancel each other.
 */
public class RcNonViewAware extends NonViewAware {

    public RcNonViewAware() {
        // The zero size and FIT_INSIDE are what the loader receives as this target's size and
        // scale type. Make a new instance for each load, because the own-id rule holds per
        // instance.
        super(new ImageSize(0, 0), ViewScaleType.FIT_INSIDE);
    }
}
