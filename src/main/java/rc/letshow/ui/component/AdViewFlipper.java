/*
 * Implements a swipeable, self-advancing banner on top of ViewFlipper, but it lays the children
 * side by side and moves between them by scrolling rather than by flipping. Touches pass through
 * onInterceptTouchEvent and onTouchEvent: a mostly horizontal move past the touch slop starts a
 * drag, the drag scrolls the content with the finger, and on release determineTargetPage picks a
 * page. snapToPage then starts a Scroller animation that computeScroll plays out frame by frame.
 * mCurPage is the page state they all share, and each change of it is reported to the listener.
 * Auto-advance is a posted Runnable whose delay comes from the BannerInfo tag of the current
 * child; a touch cancels it and lifting the finger schedules it again.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.Scroller;
import android.widget.ViewFlipper;

import rc.letshow.api.model.SingerSummary;

public class AdViewFlipper extends ViewFlipper {

	private static final String TAG = "AdViewFlipper";

	private static final int INVALID_POINTER = -1;

	private int mActivePointerId = INVALID_POINTER;

	protected boolean mIsBeingDragged;

	/**
	 * Upper bound in milliseconds on any snap animation, applied in smoothScrollTo.
	 */
	protected static final int MAX_SETTLE_DURATION = 600;
	private static final int DEFAULT_GUTTER_SIZE = 16;

	/**
	 * Density-independent units; initParams turns these into pixels.
	 */
	private static final int MIN_DISTANCE_FOR_FLING = 25;

	private static final int CLOSE_ENOUGH = 2;

	private Scroller mScroller;

	private float mLastMotionX;

	private float mLastMotionY;

	private boolean mIsUnableToDrag;

	private int mTouchSlop;

	private boolean mScrolling;

	private VelocityTracker mVelocityTracker;

	private OnPageChangeListener mListener;

	private int mFlingDistance;

	private int mCloseEnough;

	private int mMinimumVelocity;

	private int mMaximumVelocity;

	private float mInitialMotionX;
	private float mInitialMotionY;

	/**
	 * Index of the page that is shown or being snapped to; snapToPage updates it through
	 * changePage before the animation starts.
	 */
	private int mCurPage = 0;

	public AdViewFlipper(Context context) {
		this(context, null);
	}

	public AdViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParams();
	}

	@Override
	public void setAutoStart(boolean autoStart) {
		// Only records the flag; it neither posts nor removes the auto-advance runnable.
		isStop = !autoStart;
	}

	@Override
	public void stopFlipping() {
		// Drops the pending advance but leaves isStop unchanged, so a later restartAnim or
		// startFlipping resumes it.
		removeCallbacks(mRunnable);
	}

	@Override
	public void startFlipping() {
		removeCallbacks(mRunnable);
		isStop = false;
		// Posting with no delay makes the first run advance one page right away.
		post(mRunnable);
	}

	@SuppressWarnings("ResourceType")
	private void initParams() {
		setWillNotDraw(false);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setFocusable(true);
		final Context context = getContext();

		mScroller = new Scroller(context, sInterpolator);
		final ViewConfiguration configuration = ViewConfiguration
				.get(context);
		final float density = context.getResources().getDisplayMetrics().density;

		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

		// At density 2.0 a fling must cover more than 50 px and a settle counts as done within 4
		// px.
		mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
		mCloseEnough = (int) (CLOSE_ENOUGH * density);

	}

	/**
	 * Returns true to take the gesture from the children. Up and cancel, or any later event once a
	 * drag was refused, reset the drag state and pass the event on.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP
				|| (action != MotionEvent.ACTION_DOWN && mIsUnableToDrag)) {
			endDrag();
			return false;
		}
		boolean interceptForDrag = mIsBeingDragged;
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE: {
			final int activePointerId = mActivePointerId;
			if (activePointerId == INVALID_POINTER) {
				break;
			}
			final int pointerIndex = MotionEventCompat.findPointerIndex(ev,
					activePointerId);
			if (pointerIndex == -1) {
				break;
			}
			final float x = MotionEventCompat.getX(ev, pointerIndex);
			final float dx = x - mLastMotionX;
			final float xDiff = Math.abs(dx);
			final float y = MotionEventCompat.getY(ev, pointerIndex);
			final float yDiff = Math.abs(y - mLastMotionY);
			// A move is claimed only when it is past the slop and more horizontal than vertical.
			// The last X is set to the start point plus or minus the slop, so the drag begins from
			// the slop edge rather than jumping to the finger.
			if (xDiff > mTouchSlop && xDiff > yDiff) {
				if (dx > 0) {
					mLastMotionX = mInitialMotionX + mTouchSlop;
				} else { 
					mLastMotionX = mInitialMotionX - mTouchSlop;
				}
				mLastMotionY = y;
				interceptForDrag = true;
			}
			break;
		}

		case MotionEvent.ACTION_DOWN: {
			final float x = ev.getX();
			mInitialMotionX = mLastMotionX = x;
			final float y = ev.getY();
			mInitialMotionY = mLastMotionY = y;
			mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
			mIsUnableToDrag = false;

			// A touch that lands while a snap is still more than mCloseEnough from its end stops
			// the animation. On a middle page the view takes over the drag at once; on the first
			// or last page it jumps to the snap target and lets the children have the touch.
			mScroller.computeScrollOffset();
			if (Math.abs(mScroller.getFinalX() - mScroller.getCurrX()) > mCloseEnough) { 
				mScroller.abortAnimation();
				if (mCurPage == 0
						|| mCurPage == (getChildCount() - 1)) {
					interceptForDrag = false;
					completeScroll();
				} else {
					interceptForDrag = true;
				}
			} else { 
				completeScroll();
				interceptForDrag = false;
			}
			break;
		}

		case MotionEventCompat.ACTION_POINTER_UP:
			break;
		case MotionEventCompat.ACTION_POINTER_DOWN: {
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			interceptForDrag = false;
			mActivePointerId = INVALID_POINTER;
			break;
		}
		mIsBeingDragged = interceptForDrag;
		return interceptForDrag;

	}

	public interface OnPageChangeListener {
		
		void onPageSelected(int position);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Any touch here pauses auto-advance. Down events that carry edge flags are refused.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();

		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& event.getEdgeFlags() != 0) {
			return false; 
		}

		isStop = true;
		removeCallbacks(mRunnable);

		// The tracker is obtained lazily and released in endDrag, so each gesture starts with
		// fresh velocity data.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		boolean handle = true;
		switch (action & MotionEventCompat.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			mInitialMotionX = mLastMotionX = event.getX();
			mInitialMotionY = mLastMotionY = event.getY();
			mActivePointerId = MotionEventCompat.getPointerId(event, 0);
			break;
		}
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) { 
				final int pointerIndex = getPointerIndex(event, mActivePointerId);
				if(pointerIndex == -1){
					break;
				}
				final float x = MotionEventCompat.getX(event, pointerIndex);
				final float xDiff = Math.abs(x - mInitialMotionX);

				final float y = MotionEventCompat.getY(event, pointerIndex);
				final float yDiff = Math.abs(y - mInitialMotionY);
				// Here the distance is measured from the initial touch point, and a tie between
				// horizontal and vertical movement still counts as a drag.
				if (xDiff > mTouchSlop && xDiff >= yDiff) {
					mIsBeingDragged = true;
				}
			}

			if (mIsBeingDragged) {
				final int activePointerIndex = MotionEventCompat.findPointerIndex(event,
						mActivePointerId);
				if(activePointerIndex == -1){
					break;
				}
				handle = move(MotionEventCompat.getX(event, activePointerIndex));
			}
			break;

		case MotionEventCompat.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Settles the page first, then restarts the timer, so the delay is taken from the page
			// being snapped to.
			endActionUp(event);
			restartAnim();
			break;

		}

		return handle;
	}

	public boolean isBeingDragged() {
		return mIsBeingDragged;

	}

	/**
	 * Puts every child that is not GONE in a row, each one view-width wide. For example, with a
	 * width of 1080 and three visible children they start at 0, 1080 and 2160, and page n sits at
	 * scrollX n*width.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		final int childCount = getChildCount();
		if (childCount == 0) {
			return;
		}
		final int width = getMeasuredWidth();

		final int count = getChildCount();
		if (count <= 0) {
			return;
		}
		int offset = 0;
		for (int j = 0; j != count; j++) {
			final View child = getChildAt(j);
			if (child.getVisibility() != GONE) {
				child.layout(offset, 0, offset + width, getMeasuredHeight());
				offset += width;
			}
		}
	}

	/**
	 * Scrolls by the finger's movement and carries the fraction lost to the int cast into
	 * mLastMotionX. For example, with scrollX 100, last X 50 and new X 47.4, the target is 102.6
	 * and the view scrolls to 102. The last X becomes 48.0, so the next delta makes up the lost
	 * 0.6 px.
	 */
	private boolean move(float x) {
		float delX = mLastMotionX - x;
		mLastMotionX = x;
		float fScrollX = getScrollX() + delX;
		mLastMotionX = mLastMotionX + (fScrollX - (int) fScrollX);
		scrollTo((int) fScrollX, getScrollY());
		return true;
	}

	private void endActionUp(MotionEvent event) {
		if (mIsBeingDragged) {
			final VelocityTracker velocityTracker = mVelocityTracker;
			// Velocity is taken in pixels per second and capped at the platform maximum.
			velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
			int initialVelocity = (int) VelocityTrackerCompat.getXVelocity(velocityTracker,
					mActivePointerId);
			// Fraction of a page the content is dragged past the current page. For example,
			// scrollX 1620 with width 1080 on page 1 gives 0.5.
			final float offsetX = (float) getScrollX() / getWidth()
					- mCurPage;
			if(mActivePointerId == INVALID_POINTER){ // 若没有触碰过，直接复原
				snapToDestination();
				endDrag();
				return;
			}
			final int activePointerIndex = getPointerIndex(event, mActivePointerId);
			if(activePointerIndex != -1){
				final int totalDelta = (int) (MotionEventCompat.getX(event, activePointerIndex) - mInitialMotionX);
				int nextPage = determineTargetPage(offsetX, initialVelocity,
						totalDelta);
				snapToPage(nextPage < 0 ? 0 : nextPage, initialVelocity);
				
			}else{
				snapToDestination();
			}
			mActivePointerId = INVALID_POINTER;
			endDrag();
			
		}
	}

	/**
	 * A fast, long swipe moves one page in the direction of the swipe, and only when velocity and
	 * distance agree in sign; positive means the finger moved right, so the result is the previous
	 * page. Otherwise the nearest page wins: on page 1 with offset 0.6, round(1.6) gives page 2.
	 * The result is clamped to the range of child indexes.
	 */
	private int determineTargetPage(float pageOffset, int velocity,
			int deltaX) {
		int targetPage = mCurPage;
		if (Math.abs(deltaX) > mFlingDistance
				&& Math.abs(velocity) > mMinimumVelocity) {
			if(velocity > 0 && deltaX > 0){
				targetPage --;
			}else if(velocity < 0 && deltaX < 0){
				targetPage ++;
			}
		} else { 
			targetPage = Math.round(mCurPage + pageOffset);
		}

		final int childCount = getChildCount();
		if (targetPage >= childCount) {
			targetPage = childCount - 1;
		} else if (targetPage < 0) {
			targetPage = 0;
		}

		return targetPage;
	}

	protected void snapToDestination() {
		// The offset is measured from the current page, and zero velocity and delta force the
		// rounding branch.
		final int scrollX = getScrollX() - mCurPage * getMeasuredWidth();
		final int width = getMeasuredWidth();
		final int whichPage = determineTargetPage(
				(float) (scrollX) / width, 0, 0);
		snapToPage(whichPage);
	}

	void snapToPage(int whichPage) {
		snapToPage(whichPage, 0);
	}

	/**
	 * @param whichPage
	 * @param velocity
	 *            --速度大于0，表示向右快速滑动，负数表示向左快速滑动
	 */
	private void snapToPage(int whichPage, int velocity) {
		snapToPage(whichPage, true, velocity);
	}

	/**
	 * Indexes outside the children are ignored. Without animation, snapping to the current page
	 * does nothing. The listener is told of the new page before the scroll begins.
	 */
	private void snapToPage(int whichPage, boolean animate,
			int velocity) {
		if (whichPage >= getChildCount() || whichPage < 0) {
			return;
		}
		boolean changePage = mCurPage != whichPage;
		if (!animate && !changePage) {
			return;
		}
		changePage(whichPage, false);
		final int destX = whichPage * getMeasuredWidth();
		smoothScrollTo(destX, 0, velocity);
	}

	private void changePage(int newCurrentPage, boolean always) {
		// Passing true for always reports the page even when it has not changed.
		if (mCurPage != newCurrentPage || always) {
			mCurPage = newCurrentPage;
			if (mListener != null) {
				mListener.onPageSelected(mCurPage);
			}
		}
	}
	
	/**
	 * Wraps from the last page back to the first.
	 */
	public void snapToNext() {
		final int pageCount= getChildCount();
		if (mCurPage < pageCount-1) {
			snapToPage(mCurPage + 1);
		} else {
			snapToPage(0);
		}
	}

	/**
	 * Jumps straight to the point the Scroller had reached, so an aborted snap does not leave the
	 * content between positions.
	 */
	private void completeScroll() {
		if (mScrolling) {
			mScroller.abortAnimation();
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
			if (oldX != x || oldY != y) {
				scrollTo(x, y);
			}
		}
		mScrolling = false;
	}

	private void endDrag() {
		mIsBeingDragged = false;
		mIsUnableToDrag = false;
		mActivePointerId = INVALID_POINTER;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * Duration depends on distance and velocity and is capped at 600 ms. With width 1080 and dx
	 * 540, the ratio is 0.5, the sine term is 0 and the distance is 540. With no velocity that
	 * gives (0.5+1)*330 = 495 ms; at 2000 px/s it gives 4*270 = 1080, which is capped to 600.
	 */
	void smoothScrollTo(int x, int y, int velocity) {
		if (getChildCount() == 0) {
			return;
		}
		int sx = getScrollX();
		int sy = getScrollY();
		int dx = x - sx;
		int dy = y - sy;
		if (dx == 0 && dy == 0) {
			completeScroll();
			return;
		}

		mScrolling = true;

		final int width = getMeasuredWidth();
		final int halfWidth = width / 2;
		final float distanceRatio = Math.min(
				1f, 1.0f * Math.abs(dx) / width);
		final float distance = halfWidth + halfWidth
				* distanceInfluenceForSnapDuration(distanceRatio);

		int duration = 0;
		velocity = Math.abs(velocity);
		if (velocity > 0) {
			duration = 4 * Math.round(1000 * Math.abs(distance / velocity));
		} else {
			final float pageDelta = (float) Math.abs(dx) / width;
			duration = (int) ((pageDelta + 1) * 330);
		}
		duration = Math.min(duration, MAX_SETTLE_DURATION);
		mScroller.startScroll(sx, sy, dx, dy, duration);
		invalidate();
	}

	/**
	 * Quintic ease-out, (t-1)^5+1, which maps 0 to 0, 1 to 1 and 0.5 to about 0.97, so a snap
	 * slows sharply near its end.
	 */
	private static final Interpolator sInterpolator = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	/**
	 * When the tracked finger lifts, this switches tracking to the other pointer, which is index 1
	 * if the lifted one was 0 and index 0 otherwise, and clears the velocity history.
	 */
	private void onSecondaryPointerUp(MotionEvent ev) {
		final int actionIndex = MotionEventCompat.getActionIndex(ev);
		if(actionIndex == -1){
			return;
		}
		final int pointerId = MotionEventCompat.getPointerId(ev, actionIndex);
		if (pointerId == mActivePointerId) {
			final int newPointerIndex = actionIndex == 0 ? 1 : 0;
			mLastMotionX = MotionEventCompat.getX(ev, newPointerIndex);
			mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
			if (mVelocityTracker != null) {
				mVelocityTracker.clear();
			}
		}
	}

	@Override
	public void computeScroll() {
		// The view draws again after each step, which keeps the framework calling this until the
		// Scroller finishes.
		if (!mScroller.isFinished()) {
			if (mScroller.computeScrollOffset()) {
				int oldX = getScrollX();
				int oldY = getScrollY();
				int x = mScroller.getCurrX();
				int y = mScroller.getCurrY();

				if (oldX != x || oldY != y) {
					scrollTo(x, y);
				}

				invalidate();
				return;
			}
		} else {
			// Done with scroll, clean up state.
			completeScroll();
		}
	}

	/**
	 * Inputs from 0 to 1 are shifted to -0.5 to 0.5 and scaled by 0.15π, so the result stays
	 * within about ±0.23. That term adds at most about a quarter of half the width to the distance
	 * used for timing.
	 */
	float distanceInfluenceForSnapDuration(float f) {
		f -= 0.5f; // center the values about 0.
		f *= 0.3f * Math.PI / 2.0f;
		return (float) Math.sin(f);
	}
	
	/**
	 * Besides looking up the index, it clears the active pointer when the id is no longer in the
	 * event, so later steps fall back to snapToDestination.
	 */
	private int getPointerIndex(MotionEvent ev, int id) {
		int activePointerIndex = MotionEventCompat.findPointerIndex(ev, id);
		if (activePointerIndex == -1){
			mActivePointerId = INVALID_POINTER;
		}
		return activePointerIndex;
	}

	/**
	 * Per-banner data expected as each child's tag; duration is the auto-advance delay in
	 * milliseconds for that page.
	 */
	public static class BannerInfo{
		public int id;
		public String title;
		public String img;
		public String url;
		public boolean isNeedToken;
		public int duration;
		public SingerSummary singerInfo;
	}
	
	/**
	 * Set by a touch, setAutoStart(false) and release; while it is true the runnable returns
	 * without advancing.
	 */
	private boolean isStop = false;
	
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// With one child or none there is nothing to rotate, so the chain stops and is not
			// posted again.
			if (getChildCount() <= 1) {
				return;
			}
			if (isStop) {
				return;
			}
			snapToNext();
			// Schedules the next run using the duration of the page just snapped to.
			postDelayed();

		}
	};
	
	@Override
	public void setFlipInterval(int milliseconds) {
		// Auto-advance here uses each BannerInfo's duration, not this interval.
		super.setFlipInterval(milliseconds);
	}
	
	private void restartAnim() {
		removeCallbacks(mRunnable);
		postDelayed();
		isStop = false;
	}

	/**
	 * Schedules nothing when mCurPage is out of range or there are fewer than two children. The
	 * current child's tag must be a BannerInfo.
	 */
	private void postDelayed() {
		final int pageCount;
		pageCount = getChildCount();

		if (mCurPage >= 0 && mCurPage < pageCount && pageCount > 1) {
			View curView = getChildAt(mCurPage);
			BannerInfo bannerInfo = (BannerInfo) curView.getTag();
			postDelayed(mRunnable, bannerInfo.duration);
		}
	}

	/**
	 * Stops auto-advance and drops the listener so it gets no more callbacks.
	 */
	public void release(){
		removeCallbacks(mRunnable);
		isStop = true;
		mListener = null;
	}
}
