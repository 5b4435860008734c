/*
 * The RImageView: the image with rounded
 * corners that chat messages show pictures in.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose corners are cut round, each with its own radius.
 */
public class RImageView extends ImageView {
    /**
     * Holds eight values, an x and a y radius per corner, in the order top left, top right, bottom
     * right, bottom left that Path.addRoundRect takes. They are all zero until set, which gives
     * square corners.
     */
    private final float[] mRadii = new float[8];
    private final Path mMask = new Path();
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RImageView(Context context) {
        this(context, null);
    }

    public RImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // DST_OUT clears the destination wherever the mask paints.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Corner radii in dp, clockwise from the top left.
     */
    public void setCornerRadiiDP(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        float density = getResources().getDisplayMetrics().density;
        int[] corners = {topLeft, topRight, bottomRight, bottomLeft};
        for (int i = 0; i < 4; i++) {
            // Each corner gets the same x and y radius in pixels; setCornerRadiiDP(8, 8, 0, 0) at
            // density 2 gives 16, 16, 16, 16, 0, 0, 0, 0.
            mRadii[i * 2] = mRadii[i * 2 + 1] = corners[i] * density;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Drawing into an offscreen layer makes the erase act only on the image just drawn;
        // without it, the mask would also clear whatever lies under the view.
        int layer = canvas.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        // Everything outside the rounded rectangle is erased from the layer.
        mMask.reset();
        mMask.addRoundRect(new RectF(0, 0, w, h), mRadii, Path.Direction.CW);
        mMask.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(mMask, mMaskPaint);
        // Restoring the layer composites the cut image back onto the view's canvas.
        canvas.restoreToCount(layer);
    }
}
