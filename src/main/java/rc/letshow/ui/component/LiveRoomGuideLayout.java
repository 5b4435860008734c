/*
 * Draws a half-transparent overlay with two circular holes, one around a gift view and one around
 * a screen view, and places two tip children beside those holes. setGuideView supplies the two
 * target views and the status bar offset. After that, each layout of this view and each layout
 * change of the gift view re-runs calculate, which turns each target's window position into a rect
 * in this view's coordinates. onLayout uses those rects to place the tips, and dispatchDraw uses
 * them to cut the holes, paint the scrim and outline each hole in white.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;

@SuppressWarnings("deprecation")
public class LiveRoomGuideLayout extends RelativeLayout implements View.OnLayoutChangeListener {

	private final static String TAG = "LiveRoomGuideLayout";
	private final static String STATUS_BAR_HEIGHT_RES_NAME = "status_bar_height"; // status_bar_height资源的名字

	private int mStatusBarHeight;
	private Context mContext;
	private View mScreenView;
	private View mGiftView;

	private int bgColor = Color.parseColor("#80000000");
	private Paint mPaint;
	private Path mPath;
	private Rect tmp = new Rect();
	/**
	 * Target rects are in window coordinates shifted up by mStatusBarHeight. They stay empty until
	 * calculate succeeds and keep their old value whenever it fails.
	 */
	Rect mGiftRect = new Rect();
	Rect mScreenRect = new Rect();

	public LiveRoomGuideLayout(Context context) {
		this(context, null);
	}

	public LiveRoomGuideLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LiveRoomGuideLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mPath = new Path();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		LogUtil.e(TAG, "onLayout");
		// Tip placement needs fresh rects, and both tip ids must resolve to views inside this
		// layout. Example: a gift rect with left 100, width 80 and top 500 and a 120x40 tip give
		// left 100+40-120 = 20 and top 500-60 = 440, so the tip's right edge sits on the gift's
		// center, 20 px above it.
		calculate();
		View giftTip = findViewById(R.id.guide_tips_liveroom_gifts);
		tmp.set(0, 0, giftTip.getMeasuredWidth(), giftTip.getMeasuredHeight());
		tmp.offsetTo(mGiftRect.left + mGiftRect.width() / 2 - giftTip.getMeasuredWidth() , mGiftRect.top - (giftTip.getMeasuredHeight() + 20));
		giftTip.layout(tmp.left, tmp.top, tmp.right, tmp.bottom);

		View fullscreenTip = findViewById(R.id.guide_tips_liveroom_fullscreen);
		tmp.set(0, 0, fullscreenTip.getMeasuredWidth(), fullscreenTip.getMeasuredHeight());
        // The fullscreen tip's bottom touches the screen rect's top, and its right edge reaches 30
        // px past the rect's left edge.
        tmp.offsetTo(mScreenRect.left - fullscreenTip.getMeasuredWidth() + 30, mScreenRect.top - fullscreenTip.getMeasuredHeight());
		fullscreenTip.layout(tmp.left, tmp.top, tmp.right, tmp.bottom);
	}

	private int calcCenterPosLeft(int a, int width, int bWidth) {
		int left = (int) (a - ((bWidth - width) / 2));
		return left;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {

	}

	public void setGuideView(View giftView, View screenView, boolean isFullScreen) {
		// In fullscreen mode the status bar height keeps its previous value, which is zero unless
		// set earlier, so the rects are not shifted.
		if (!isFullScreen) {
            mStatusBarHeight = getInternalDimensionSize(mContext.getResources(), STATUS_BAR_HEIGHT_RES_NAME);
		}
		mGiftView = giftView;
		mScreenView = screenView;
		mGiftView.addOnLayoutChangeListener(this);
		requestLayout();
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
		requestLayout();
	}

	@Override
	protected void onAttachedToWindow() {
		if (mGiftView != null) {
			mGiftView.removeOnLayoutChangeListener(this);
		}
		super.onAttachedToWindow();
	}

	/**
	 * 按名字获取系统内部尺寸，找不到该资源时返回0
	 * 
	 * @param name
	 *            获取资源的名字
	 * @return 尺寸的像素值
	 */
	private int getInternalDimensionSize(Resources res, String name) {
		int result = 0;
		int resourceId = res.getIdentifier(name, "dimen", "android");
		if (resourceId > 0) {
			result = res.getDimensionPixelSize(resourceId);
		}
		return result;
	}

	private void calculate() {
		calculate(mGiftView, mGiftRect);
		calculate(mScreenView, mScreenRect);
	}

	private boolean calculate(View v, Rect rect) {
		if (v == null) {
			return false;
		}
		int w = v.getMeasuredWidth();
		int h = v.getMeasuredHeight();
		// A view never measured is measured with both specs 0, meaning UNSPECIFIED with size 0. If
		// it still has no size, the rect is left as it was.
		if (w == 0 || h == 0) {
			v.measure(0, 0);
			w = v.getMeasuredWidth();
			h = v.getMeasuredHeight();
			if (w == 0 || h == 0) {
				LogUtil.e(TAG, "calculate W & H NONE");
				return false;
			}

		}
		LogUtil.e(TAG, "calculate W & H");
		int[] loc = new int[2];
		v.getLocationInWindow(loc);
		// Subtracting the status bar height maps window coordinates into this layout when the
		// layout starts below the status bar.
		rect.set(loc[0], loc[1] - mStatusBarHeight, loc[0] + w, (loc[1] - mStatusBarHeight) + h);
		return true;
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
		// The color is kept for dispatchDraw instead of being passed to the superclass, so no
		// background is set. Other drawable types are ignored.
		if (d instanceof ColorDrawable) {
			bgColor = ((ColorDrawable) d).getColor();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		calculate();
		mPath.reset();
		if (mGiftRect.width() != 0) {
			int width = mGiftRect.width();
			int height = mGiftRect.height();
			int radius = Math.min(width, height) / 2;
			mPath.addCircle(mGiftRect.left + width / 2, mGiftRect.top + height / 2,
					radius - 4, Path.Direction.CW);
		}
		if (mScreenRect.width() != 0) {
			int width = mScreenRect.width();
			int height = mScreenRect.height();
			int radius = Math.min(width, height) / 2;
			mPath.addCircle(mScreenRect.left + width / 2, mScreenRect.top + height / 2, radius - 4, Path.Direction.CW);
		}
		// With the inner circles excluded, the scrim and the white circles below paint only
		// outside them. Each white circle's radius is 4 px larger than its hole's, which leaves a
		// 4 px white ring. Children are drawn under the same clip.
		canvas.clipPath(mPath, Region.Op.DIFFERENCE);
		canvas.drawColor(bgColor);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(mGiftRect.left + mGiftRect.width() / 2, mGiftRect.top + mGiftRect.height() / 2,
				Math.min(mGiftRect.width(), mGiftRect.height()) / 2, mPaint);
		canvas.drawCircle(mScreenRect.left + mScreenRect.width() / 2,
				mScreenRect.top + mScreenRect.height() / 2,
				Math.min(mScreenRect.width(), mScreenRect.height()) / 2, mPaint);
		super.dispatchDraw(canvas);
	}
}
