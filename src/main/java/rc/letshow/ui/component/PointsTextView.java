/*
 * A TextView that draws a blue dashed rectangle around its text. The dash size is 3dp converted to
 * pixels; onLayout rebuilds the outline path for the current size and onDraw strokes it after the
 * text.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.widget.TextView;

import rc.letshow.util.Util;

public class PointsTextView extends TextView
{
	private float mPointSize = 4 ;
	private PathEffect mPathEffect ;
	private Paint mPaint ;
	private Path mPath ;
	public PointsTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPointSize = Util.dip2px(context, 3.0f) ;
		// Each dash is one point long with a gap of half a point.
		mPathEffect = new DashPathEffect(new float[]{mPointSize,mPointSize / 2}, 0) ;
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG) ;
		mPaint.setStyle(Paint.Style.STROKE) ;
		mPaint.setStrokeWidth(mPointSize);
		mPaint.setColor(Color.BLUE) ;
		mPath = new Path() ;
		
		mPaint.setPathEffect(mPathEffect) ;
	}

	public PointsTextView(Context context) 
	{
		// Every constructor ends in the three-argument one, which builds the paint and path.
		this(context,null) ;
	}

	public PointsTextView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		super.onLayout(changed, left, top, right, bottom);
		// The outline is inset by half the stroke so the whole stroke lies inside the view.
		// Example: points of 6 px on a 100x40 view trace (3,3) to (97,37).
		float halfPointSize = mPointSize / 2 ;
		mPath.reset() ;
		mPath.moveTo(halfPointSize,halfPointSize) ;
		// left, right, top and bottom are in parent coordinates, so right - left and bottom - top
		// are the view's own width and height.
		mPath.lineTo(right - left - halfPointSize,halfPointSize) ;
		mPath.lineTo(right - left - halfPointSize,bottom - top - halfPointSize) ;
		mPath.lineTo(halfPointSize,bottom - top - halfPointSize) ;
		mPath.close() ;
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		canvas.drawPath(mPath, mPaint);
	}
}
