/*
 * Holds one animated bitmap that moves in a straight line from a source point to a destination
 * point, and can also scale between two factors, over a timed window. Callers configure it with
 * setDuration, translate, scale, setSize and setBitmap. They then call start, which needs a bitmap
 * and derives the base scale from the requested size. On each frame the owner calls onCalcFrame
 * with the elapsed milliseconds; it advances the timeline, rebuilds the draw matrix and widens the
 * caller's repaint rectangle, and onRender then draws with that matrix. The effect ends when stop
 * is called or when the timeline passes in-delay plus duration plus out-delay.
 */
package rc.letshow.AnimationHelper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 一个精灵对象的辅助类，主要是帮助过度绘制公用部分代码到此，不建议继承此类去实现新的精灵功能。
 * 如果要增加新精灵类型，请实现interface ISpirit，然后加到SpiritView里去即可。
 */
public class Spirit implements ISpirit {
	protected final static String TAG = "Spirit";

	protected Bitmap mCurBitmap;		// 当前等会绘制的bitmap
	protected PointF mCurPosition;		//	当前的位置
	protected PointF mCurScale;			//	当前的大小;

	/**
	 * Timeline phases in milliseconds: nothing is drawn before mInDelay, motion runs for
	 * mDuration, and the sprite holds its end pose for mOutDelay before isFinish reports true.
	 */
	protected int mInDelay;
	protected int mDuration;
	protected int mOutDelay;

	/**
	 * Zero until start fills it from the bitmap; onTouch uses it as the hit-box size.
	 */
	protected int mWidth, mHeight;		// size of bitmap

	protected Paint mPaint;
	/**
	 * Rebuilt each frame as a scale followed by a translation, so the bitmap is scaled about its
	 * top-left corner and then moved to mCurPosition.
	 */
	protected Matrix mMatrix = new Matrix();

	// 用于Path移动
	protected PointF mPtSrc;
	protected PointF mPtDst;
	/**
	 * These stay null unless scale was called, and in that case calculateScale leaves mCurScale at
	 * the value start derived from the size.
	 */
	protected PointF mFromScale, mToScale;

	/**
	 * Milliseconds accumulated since start, counted from zero and including the in-delay.
	 */
	protected int mTimeLine;			// 计时

	protected boolean isFinish;			// 是否已经完成，该特效将被移除
	protected boolean isClickable;
	protected OnSpiritEventListener mOnSpiritEventListener;

	public Spirit()
	{
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);

		mCurPosition = new PointF();
		mCurScale = new PointF(1.0f, 1.0f);

		isClickable = false;
	}

	@Override
	public void reset()
	{
		// Blanks the sprite so SpiritRunnerManager's cache can hand it out again; mPtSrc and
		// mPtDst are only replaced by translate, and mCurScale and isFinish by start.
		mInDelay = 0;
		mDuration = 0;
		mOutDelay = 0;
		mCurBitmap = null;
		mWidth = 0;
		mHeight = 0;
		mTimeLine = 0;
		mCurPosition.set(0, 0);

		mOnSpiritEventListener = null;
		mFromScale = null;
		mToScale = null;

		isClickable = false;
	}

	@Override
	public void setClickable(boolean bClickable) { isClickable = bClickable; }

	@Override
	public void setDuration(int duration) { setDuration(0, duration, 0); }

	@Override
	public void setDuration(int duration, int outDelay) { setDuration(0, duration, outDelay); }

	@Override
	public void setDuration(int inDelay, int duration, int outDelay)
	{
		mInDelay = inDelay;
		mDuration = duration;
		mOutDelay = outDelay;
	}

	/**
	 * 设置精灵运动的path,整数或者浮点都可以传入
	 * @param pointSrc 开始位置
	 * @param pointDst 结束位置
	 */
	@Override
	public void translate(PointF pointSrc, PointF pointDst)
	{
		// Copies are kept so that later edits to the caller's points do not move the sprite, and
		// so onTouch can overwrite mPtDst in place.
		mPtSrc = new PointF(pointSrc.x, pointSrc.y);
		mPtDst = new PointF(pointDst.x, pointDst.y);
	}

	@Override
	public void scale(float fromScale, float toScale)
	{
		mFromScale = new PointF(fromScale, fromScale);
		mToScale = new PointF(toScale, toScale);
	}

	public void setBitmap(Bitmap bitmap) { mCurBitmap = bitmap; }

	@Override
	public void setSize(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	@Override
	public void start()
	{
		// 初始化到第一帧
		mMatrix.reset();

		isFinish = false;
		mTimeLine = 0;

		int nBmpHeight = mCurBitmap.getHeight();
		int nBmpWidth = mCurBitmap.getWidth();

		// Example: mWidth 200 on a 100-pixel-wide bitmap gives an x scale of 2.0; with no size
		// set, the bitmap's own width is stored and the scale stays 1.0.
		if (mWidth > 0)
		{
			mCurScale.x = (float)mWidth / (float)nBmpWidth;
		}
		else
		{
			mWidth = nBmpWidth;
			mCurScale.x = 1.0f;
		}

		if (mHeight > 0)
		{
			mCurScale.y = (float)mHeight / (float)nBmpHeight;
		}
		else
		{
			mHeight = nBmpHeight;
			mCurScale.y = 1.0f;
		}
	}

	@Override
	public void stop() { isFinish = true; }

	@Override
	public boolean onCalcFrame(int elapsedTime, Rect clipRange)
	{
		mTimeLine += elapsedTime;

		if (mTimeLine >= mInDelay)
		{
			PointF pt1 = mPtSrc;
			PointF pt2 = mPtDst;
			// Time since the in-delay ended; both calculators clamp it to mDuration, so the sprite
			// rests at its end pose during the out-delay.
			int nTime = mTimeLine - mInDelay;
			calculatePath(pt1, pt2, nTime, mDuration, mCurPosition);
			calculateScale(mFromScale, mToScale, nTime, mDuration, mCurScale);

			// 更新规定范围
			mMatrix.setScale(mCurScale.x, mCurScale.y);
			mMatrix.postTranslate(mCurPosition.x, mCurPosition.y);

			calculateRange(clipRange);
		}
		// A false result makes SpiritTextureView destroy the sprite and drop it from its list.
		return !isFinish();
	}

	@Override
	public void onRender(Canvas canvas)
	{
		// Matches onCalcFrame, which builds no matrix until the in-delay has elapsed.
		if (mTimeLine < mInDelay) return;

		if (null != mCurBitmap)
		{
			canvas.drawBitmap(mCurBitmap, mMatrix, mPaint);
		}
	}

	// 点击事件：点中时停在当前位置，
	// mDuration = mTimeLine - mInDelay, mPtDst = mCurPosition
	@Override
	public boolean onTouch(float x, float y)
	{
		if (!isClickable) return false;
		if (mTimeLine <= mInDelay || isFinish()) return false;
		RectF rectF = new RectF(0,0, mWidth, mHeight);
		rectF.offsetTo(mCurPosition.x, mCurPosition.y);

		if (rectF.contains(x, y))
		{
			// Shrinking the duration to the motion time already spent and moving the destination
			// here makes later frames compute t = 1 at this exact point, so the sprite freezes,
			// waits out the out-delay, and then finishes.
			mDuration = mTimeLine - mInDelay;
			mPtDst.set(mCurPosition.x, mCurPosition.y);
			onSpiritClick();
			return true;
		}
		return false;
	}

	protected boolean isFinish()
	{ return isFinish || mTimeLine > (mInDelay + mDuration + mOutDelay); }

	// 动画执行到某一帧的时候计算重绘范围，用于提高效率（每次只重绘某个区域）
	protected void calculateRange(Rect range)
	{
		// Edges are only pushed outward, so calling this once per sprite on the same rectangle
		// yields an area that covers them all.
		if (range.left > mCurPosition.x) range.left = (int)(mCurPosition.x - 1.0f);
		if (range.top > mCurPosition.y) range.top = (int)(mCurPosition.y - 1.0f);
		if (range.right < mCurPosition.x + mWidth) range.right = (int)(mCurPosition.x + mWidth*2 + 1.0f);
		if (range.bottom < mCurPosition.y + mHeight) range.bottom = (int)(mCurPosition.y + mHeight*2 + 1.0f);
	}

	// 根据path和时间计算精灵对象的当前位置
	protected void calculatePath(PointF pt1, PointF pt2, float nTime, float duration, PointF result)
	{
		if (nTime > duration)
		{
			nTime = duration;
		}
		// Example: from (0,0) to (100,50) at 250 ms of a 1000 ms duration gives t = 0.25 and a
		// position of (25, 12.5).
		float t = nTime/duration;
		result.set(pt1.x+(pt2.x-pt1.x)*t,
				pt1.y+(pt2.y-pt1.y)*t);
	}

	// 根据缩放参数和时间计算精灵对象的当前缩放比例
	protected void calculateScale(PointF fromScale, PointF point, float nTime, float duration, PointF result)
	{
		if (null == fromScale || null == point) return;
		if (nTime > duration)
		{
			nTime = duration;
		}
		float t = nTime/duration;
		result.set(fromScale.x+(point.x-fromScale.x)*t,
				fromScale.y+(point.y-fromScale.y)*t);
	}

	@Override
	public void destroy()
	{
		if (null != mOnSpiritEventListener)
		{
			// The listener is notified before reset clears the reference to it.
			mOnSpiritEventListener.onDestroy(this);
		}
		reset();
	}

	protected void onSpiritClick()
	{
		if (null != mOnSpiritEventListener)
		{
			mOnSpiritEventListener.onClick(this);
		}
	}

	@Override
	public void setOnSpiritEventListener(OnSpiritEventListener listener)
	{
		mOnSpiritEventListener = listener;
	}
}
