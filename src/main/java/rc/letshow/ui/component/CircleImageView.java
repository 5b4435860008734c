/*
 * The CircleImageView: the round image that
 * avatars (AvatarView) and room icons are shown in.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView cut to the largest circle that fits in it. Unless another scale type is given, the
 * image is center-cropped so that it fills the circle.
 */
public class CircleImageView extends ImageView {
    /**
     * Reused on every draw and reset first, so onDraw allocates no path.
     */
    private final Path mMask = new Path();
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // DST_OUT erases the already-drawn pixels wherever the mask is painted.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // FIT_CENTER is ImageView's default, so it stands for "not given".
        if (getScaleType() == ScaleType.FIT_CENTER) {
            setScaleType(ScaleType.CENTER_CROP);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // An offscreen layer confines the erasing to this view's own pixels; without it the mask
        // would also cut through whatever was drawn beneath.
        int layer = canvas.saveLayer(0, 0, w, h, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        // Everything outside the circle is erased from the layer.
        mMask.reset();
        // The radius is half the shorter side: a 200 x 100 view gets a circle of radius 50 centred
        // at (100, 50).
        mMask.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // The inverse fill covers everything outside the circle, which is the part to erase.
        mMask.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(mMask, mMaskPaint);
        // Restoring merges the masked layer back onto the canvas.
        canvas.restoreToCount(layer);
    }
}
