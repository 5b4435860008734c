/*
 * A touch-catching view that reports touches landing outside a set of monitored views and reports
 * changes to its own height. An OuterMonitor supplies the views to skip and, through onOuterClick,
 * decides whether monitoring stops. An IHeightChange listener hears how each new size compares
 * with the first height recorded in onMeasure.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import rc.letshow.common.utils.LogUtil;

public class OuterView extends View {

	private static final String TAG = "OuterView";

	public interface OuterMonitor {

		public boolean isNeed2Monitor();

		public boolean onOuterClick();

		public View[] getMonitorViews();
	}

	public interface IHeightChange {
		public void onHeightChange(int w, int h, int oldw, int oldh);

		public void onHeightReset();
	}

	public OuterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public OuterView(Context context) {
		this(context, null);
	}

	public OuterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private OuterMonitor mOuterMonitor;

	private int height = 0;

	public void setOuterMonitor(OuterMonitor monitor) {
		mOuterMonitor = monitor;
	}

	private IHeightChange sizeChange;

	public void setOnSizeChangeListener(IHeightChange sizeChange) {
		this.sizeChange = sizeChange;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch is left unconsumed, and so passes on, when there is no active monitor or no
		// view list, or when it lands inside a monitored view.
		if (mOuterMonitor == null || !mOuterMonitor.isNeed2Monitor()) {
			return false;
		}
		LogUtil.d(TAG, "OuterView onTouchEvent 33 :" + mOuterMonitor.isNeed2Monitor());
		View[] views = mOuterMonitor.getMonitorViews();
		if (views != null) {
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			for (View v : views) {
				if (v != null && inRegion(v, x, y)) {
					return false;
				}
			}
		} else {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A true result drops the monitor, so every later touch passes through until a new one
			// is set.
			if (mOuterMonitor.onOuterClick()) {
				mOuterMonitor = null;
			}
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChange != null) {
			// Nothing is reported until a baseline height exists. A height other than the baseline
			// counts as a change, and a return to it counts as a reset.
			if (height > 0) {
				if (height != h) {
					sizeChange.onHeightChange(w, h, oldw, oldh);
				} else {
					sizeChange.onHeightReset();
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (height == 0) {
			height = getMeasuredHeight();;
		}
	}

	private Rect mPosRect = new Rect();
	private int[] mTempLocs = new int[2];

	public boolean inRegion(View v, int x, int y) {
		if (v != null) {
			Rect r = mPosRect;
			v.getHitRect(r);
			// getParentTop also fills mTempLocs with the view's screen position, which the next
			// lines read for left. Example: hit rect (10,20,110,70) and screen position (30,200)
			// give (30,200,130,250).
			int parentTop = getParentTop(v);
			// Keeps the hit rect's size but moves it to the view's on-screen position, so it compares
			// with raw touch coordinates.
			r.bottom = r.bottom - r.top + parentTop;
			r.top = parentTop;
			r.right = r.right - r.left + mTempLocs[0];
			r.left = mTempLocs[0];
			LogUtil.d(TAG, "(%d,%d), t:%d, b: %d", x, y, r.top, r.bottom);
			if (r.contains(x, y)) {
				LogUtil.d(TAG, "contain");
				return true;
			}
		}
		return false;
	}

	private int getParentTop(View v) {
		v.getLocationOnScreen(mTempLocs);
		return mTempLocs[1];
	}
}
