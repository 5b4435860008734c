/*
 * Fills a rectangle in one paint color, with its left end, right end or both rounded into
 * half-circles and optional state-based tinting. The path is only built in onBoundsChange, so
 * nothing is drawn until bounds are set. draw applies the tint filter only while no explicit color
 * filter is on the paint.
 */
package rc.letshow.util;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundRectDrawable extends Drawable {

	public static final int MODE_BOTH = 0;
	public static final int MODE_LEFT = 1;
	public static final int MODE_RIGHT = 2;
		
	private int mMode = MODE_BOTH;
	
	private Path mPath;
	/**
	 * Holds eight values, an x and a y radius per corner, in the order top-left, top-right,
	 * bottom-right, bottom-left, as Path.addRoundRect expects.
	 */
	private float[] mRadii;
	
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private ColorStateList mTint;
    private PorterDuffColorFilter mTintFilter;
    private PorterDuff.Mode mTintMode;
    
	public RoundRectDrawable(int color , int mode) {
		super();
		mPaint.setColor(color);
		mPath = new Path();
        mRadii = new float[8];	
        mMode = mode;
	}

	@Override
	public void draw(Canvas canvas) {			
		final Paint paint = mPaint;
		boolean clearColorFilter;
        // A filter set through setColorFilter takes precedence. The tint is applied only for this
        // draw and removed afterwards, so it is never kept as if it were explicit.
        if (mTintFilter != null && paint.getColorFilter() == null) {
            paint.setColorFilter(mTintFilter);
            clearColorFilter = true;
        } else {
            clearColorFilter = false;
        }
        
		canvas.drawPath(mPath, paint);

        if (clearColorFilter) {
            paint.setColorFilter(null);
        }
	}
	
	 private void updateBounds(Rect bounds) {
		 if (bounds == null) bounds = getBounds();

		 // The division is done on integers before widening, so a height of 41 gives a radius of
		 // 20, making each rounded end a half-circle.
		 float radius  = bounds.height()  / 2;
		 
		 // MODE_LEFT rounds only top-left and bottom-left, and MODE_RIGHT only top-right and
		 // bottom-right. Any mode other than the three constants leaves all corners square.
		 if( MODE_BOTH == mMode || MODE_LEFT == mMode )
		 {
			 mRadii[0] = radius;
			 mRadii[1] = radius;
			 
			 mRadii[6] = radius;
			 mRadii[7] = radius;
		 }
		 else
		 {
			 mRadii[0] = 0;
			 mRadii[1] = 0;
			 
			 mRadii[6] = 0;
			 mRadii[7] = 0;
		 }
		 
		 if( MODE_BOTH == mMode || MODE_RIGHT == mMode )
		 {
			 mRadii[2] = radius;
			 mRadii[3] = radius;
			 
			 mRadii[4] = radius;
			 mRadii[5] = radius;
		 }
		 else
		 {
			 mRadii[2] = 0;
			 mRadii[3] = 0;
			 
			 mRadii[4] = 0;
			 mRadii[5] = 0;
		 }
		
		 mPath.reset();
		 mPath.addRoundRect(new RectF(bounds), mRadii, Path.Direction.CW);


	    }

	    @Override
	    protected void onBoundsChange(Rect bounds) {
	        super.onBoundsChange(bounds);
	        updateBounds(bounds);
	    }

	
	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	
	public void setColor(int color)
	{
		mPaint.setColor(color);
		invalidateSelf();
	}
	
    @Override
    public void setTintList(ColorStateList tint) {
        mTint = tint;
        mTintFilter = createTintFilter(mTint, mTintMode);
        invalidateSelf();
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        mTintMode = tintMode;
        mTintFilter = createTintFilter(mTint, mTintMode);
        invalidateSelf();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Recomputes the tint color for the new state; returning true asks the framework to
        // redraw.
        if (mTint != null && mTintMode != null) {
            mTintFilter = createTintFilter(mTint, mTintMode);
            return true;
        }
        return false;
    }

    @Override
    public boolean isStateful() {
        return (mTint != null && mTint.isStateful()) || super.isStateful();
    }
    
    private PorterDuffColorFilter createTintFilter(ColorStateList tint,
            PorterDuff.Mode tintMode) {
        if (tint == null || tintMode == null) {
            return null;
        }
        
        // A state with no matching color in the list falls back to transparent.
        final int color = tint.getColorForState(getState(), Color.TRANSPARENT);
        return new PorterDuffColorFilter(color, tintMode);
    }
	
	
	
}
