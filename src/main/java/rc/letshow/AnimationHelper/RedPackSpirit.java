/*
 * Red-packet sprite that falls with a random initial speed and constant acceleration until it
 * passes the canvas bottom or is clicked. After a click, setState swaps bitmaps through the
 * loading, reward and nothing states, and onRender draws by that state under mLock so the two
 * never interleave. Once the sprite stops, calculatePath spins the loading circle, and isFinish
 * lets an OnLoadingTimeoutListener decide whether a timed-out loading state ends.
 */
package rc.letshow.AnimationHelper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

public class RedPackSpirit extends Spirit {

	private int velocityInit; // 红包掉落的初始速度
	private int acceleration; // 重力加速度
	private boolean isClicked = false;
	private int mCanvasHeight;
	private int mCanvasWidth;
	private int mCurState = STATE_INIT;
	private Object mLock = new Object();
	public static final int STATE_INIT = 0;				// 初始状态：红包未领取
	public static final int STATE_LOADING = 1;			// 红包拆开状态
	public static final int STATE_REWARD_GIFT = 2;		// 拆开后红包里有奖励
	public static final int STATE_REWARD_NOTHING = 3;	// 拆开后红包里没有奖励
	public static final int STATE_FINISH = 4;
	
	public RedPackSpirit() {
		super();
		isClicked = false;
		mMatrixLoading = new Matrix();
	}

	@Override
	public void reset() {
		super.reset();
		isClicked = false;
		mCurState = STATE_INIT;
		mOnLoadingTimeoutListener = null;
	}
	
	public void setCanvasSize(int width, int height){
		mCanvasWidth = width;
		mCanvasHeight = height;
		
		// Both values scale with canvas height and get a random extra per sprite: height 1000
		// gives density 10, so velocityInit is 280 plus 0 to 100 and acceleration 160 plus 0 to
		// 100.
		float density = height/100.0f;
		velocityInit = (int)(28.0f*density) + (int)Math.round(Math.random()*10.0*density);
		acceleration = (int)(16.0f*density) + (int)Math.round(Math.random()*10.0*density);
	}
	
	protected void onSpiritClick(){
		isClicked = true;
		super.onSpiritClick();
	}
	
	private Bitmap mBitmapLoadingCircle;
	private int mLoadingDiffX = 0;
	private int mLoadingDiffY = 0;
	private int mRewardDiffX = 0;
	private int mRewardDiffY = 0;
	/**
	 * bitmaps needs two entries for STATE_LOADING (pack, then circle) and one for INIT,
	 * REWARD_GIFT and REWARD_NOTHING; FINISH reads none. The post-click states move duration into
	 * mOutDelay and set mDuration to the time already spent past mInDelay.
	 */
	public void setState(int state, int duration, Bitmap... bitmaps){
		synchronized(mLock){
			mCurState = state;
			switch(mCurState){
			case STATE_INIT:
				mCurBitmap = bitmaps[0];
				break;
			case STATE_LOADING:
				mCurBitmap = bitmaps[0];
				mBitmapLoadingCircle = bitmaps[1];
				// Centers the circle horizontally and sets it two thirds down the height
				// difference: a 120x150 pack with a 60x60 circle gives offsets 30 and 60.
				mLoadingDiffX = (mCurBitmap.getWidth()-mBitmapLoadingCircle.getWidth())/2;
				mLoadingDiffY = (mCurBitmap.getHeight()-mBitmapLoadingCircle.getHeight())*2/3;
				
				mOutDelay = duration;
				mDuration = mTimeLine-mInDelay;
				break;
			case STATE_REWARD_GIFT:
				// Offsets are taken before mCurBitmap is replaced because they compare the reward
				// with the pack it covers; onRender shifts by them to keep the reward centered.
				mRewardDiffX = (bitmaps[0].getWidth()-mCurBitmap.getWidth())/2;
				mRewardDiffY = (bitmaps[0].getHeight()-mCurBitmap.getHeight())/2;
				mCurBitmap = bitmaps[0];
				mOutDelay = duration;
				mDuration = mTimeLine-mInDelay;
				break;
			case STATE_REWARD_NOTHING:
				mCurBitmap = bitmaps[0];
				mOutDelay = duration;
				mDuration = mTimeLine-mInDelay;
				break;
			case STATE_FINISH:
				break;
			}
		}
	}
	
	@Override
	public void onRender(Canvas canvas) {
		// 红包未开始渲染
		if(mTimeLine < mInDelay || mCurState == STATE_FINISH){ return; }
		
		synchronized(mLock){
			switch(mCurState){
			case STATE_INIT:
			case STATE_REWARD_NOTHING:
				if(mCurBitmap != null){
					canvas.drawBitmap(mCurBitmap, mMatrix, mPaint);
				}
				break;
			case STATE_LOADING:
				canvas.drawBitmap(mCurBitmap, mMatrix, mPaint);
				canvas.drawBitmap(mBitmapLoadingCircle, mMatrixLoading, mPaint);
				break;
			case STATE_REWARD_GIFT:
				if(mCurBitmap != null){
					mMatrix.postTranslate(-mRewardDiffX, -mRewardDiffY);
					canvas.drawBitmap(mCurBitmap, mMatrix, mPaint);
				}
				break;
			case STATE_FINISH:
				break;
			}
		}
	}

	@Override
	public boolean isFinish() {
		// A clicked sprite follows the base timing, except that a finished loading state asks the
		// listener, which defaults to ending; an unclicked one ends only when flagged or once
		// below the canvas height.
		if (isClicked && !isFinish) {
			if(mCurState == STATE_LOADING && super.isFinish()){
				return onLoadingTimeout();
			}
			
			return super.isFinish();
		}

		if (isFinish || mCurPosition.y > mCanvasHeight) {
			return true;
		} else {
			return false;
		}
		
	}
	
	private  OnLoadingTimeoutListener mOnLoadingTimeoutListener;
	public void setOnLoadingTimeoutListener(OnLoadingTimeoutListener lsner) {
		mOnLoadingTimeoutListener = lsner;
	}
	
	private boolean onLoadingTimeout(){
		if(mOnLoadingTimeoutListener != null){
			return mOnLoadingTimeoutListener.onLoadingTimeout(this);
		}
		return true;
	}

	public interface OnLoadingTimeoutListener {
		/**
		 * @return true: 动画完成
		 * 		   false: 继续保持loading动画，再等一会儿
		 */
		boolean onLoadingTimeout(RedPackSpirit item);
	}
	
	private Matrix mMatrixLoading;
	
	@Override
	protected void calculateRange(Rect range) {
		if (range.left > mCurPosition.x) {
			range.left = (int) (mCurPosition.x - mWidth);
		}

		if (range.top > mCurPosition.y) {
			range.top = (int) (mCurPosition.y - mHeight);
		}

		if (range.right < mCurPosition.x + mWidth) {
			range.right = (int) (mCurPosition.x + mWidth * 2 + 1);
		}

		if (range.bottom < mCurPosition.y + mHeight) {
			range.bottom = (int) (mCurPosition.y + mHeight * 2 + 1);
		}
	}

	/**
	 * 按初速度与加速度计算匀加速位移
	 * 
	 * X 方向与 Y 方向独立
	 * 
	 */
	@Override
	protected void calculatePath(PointF from, PointF to,
			float current, float total, PointF pos) {
		
		// Reaching the target means the pack has stopped, so the position holds and the circle
		// turns current/2 degrees about its center (current 900 gives 90) before moving to its
		// offset on the pack.
		if (to.x == mCurPosition.x && to.y == mCurPosition.y) {
			pos.set(mCurPosition);
			
			if(mCurState == STATE_LOADING && mBitmapLoadingCircle != null){
				mMatrixLoading.reset();
				mMatrixLoading.preRotate((current/2.0f)%360, mBitmapLoadingCircle.getWidth()/2, mBitmapLoadingCircle.getHeight()/2);
				mMatrixLoading.postTranslate(pos.x+mLoadingDiffX, pos.y+mLoadingDiffY);
			}
			
			return;
		}

		float t = current / 1000;
		float diff_x = to.x - from.x;
		float diff_y = to.y - from.y;
		// With velocityInit 300, acceleration 200 and current 500, t is 0.5 and disp is 150 + 25 =
		// 175, applied equally to each axis with a nonzero difference.
		float disp = velocityInit * t + acceleration * t * t / 2;

		pos.set(doDirect(diff_x, from.x, disp), doDirect(diff_y, from.y, disp));

	}
	
	/**
	 * 按 num1 的符号方向，从 num2 移动 distance
	 */
    private float doDirect(float num1, float num2, float distance){
    	if(num1 == 0.0f){
    		return num2;
    	}else if(num1 > 0){
    		return num2+distance;
    	}else{
    		return num2-distance;
    	}
    }

}
