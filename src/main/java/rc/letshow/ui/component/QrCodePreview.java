/*
 * Places the barcode scanner's framing rectangle centred horizontally and a third of the way down
 * the spare vertical space. Its size is the configured framing size, or else a square derived from
 * the container.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.Size;

public class QrCodePreview extends BarcodeView {

    public QrCodePreview(Context context) {
        super(context);
    }

    public QrCodePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QrCodePreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected Rect calculateFramingRect(Rect container, Rect surface) {
        Size previewSize = getFramingRectSize();
        if (previewSize == null) {
            double marginFraction = getMarginFraction();
            // Without a set size, the frame is a square of the shorter container side after the
            // margin. A 1080x1920 container with marginFraction 0.1 gives min(972, 1728) = 972,
            // then left 54 and top (1920-972)/3 = 316.
            int smallestDimension = (int)(Math.min(container.width() * (1 - marginFraction), container.height() * (1 - marginFraction)));
            previewSize = new Size(smallestDimension, smallestDimension);
        }
        int leftOffset = container.left + (container.width() - previewSize.width) / 2;
        //水平居中，垂直方向位于剩余空间的 1/3 处
        int topOffset = container.top + (container.height() - previewSize.height) / 3;
        Rect previewRect = new Rect(leftOffset, topOffset, leftOffset + previewSize.width, topOffset + previewSize.height);
        return previewRect;
    }
}
