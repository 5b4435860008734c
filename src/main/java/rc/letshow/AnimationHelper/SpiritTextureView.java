/*
 * Runs sprite animation on a TextureView from a dedicated worker thread. start spawns the thread,
 * which waits for the surface and then loops over four steps: it merges sprites queued by
 * addSpirit, advances each one by the measured frame time, drops the finished ones, and redraws
 * the canvas. It then sleeps to hold roughly DEFAULT_RENDER_FRAME_SPEED frames per second. The
 * loop ends when no sprites remain, when stop is called or when the surface goes away. A normal
 * end posts onStop to the UI thread, while a stop clears all sprites and calls onStopUnExpect on
 * the worker thread. monitorList_ guards the sprite lists, and monitor_ guards the state at the
 * end of a run.
 */
package rc.letshow.AnimationHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;

// 这是一个精灵对象渲染的组件，通过ISpirit可以实现一个自己的精灵效果
public class SpiritTextureView extends TextureView implements Runnable,
		View.OnTouchListener, TextureView.SurfaceTextureListener {
	public final static String TAG = "SpiritView";

	// 默认帧率
	public static int DEFAULT_RENDER_FRAME_SPEED = 30;
	/**
	 * When true, touches are reported as consumed whether or not a sprite was hit.
	 */
	private boolean _muteAllEvent;
	protected boolean _surfaceCreated;

	/**
	 * Spirit监听接口，用于反馈精灵效果的动画状态
	 */
	public interface SpiritListener {
		void onStart(SpiritTextureView view);

		void onStop(SpiritTextureView view);

		// 这个回调会在精灵View的线程里执行
		void onStopUnExpect(SpiritTextureView view);
	}

	protected SpiritListener _SpiritListener;
	/**
	 * Goes IDLE to WAITTING in start, WAITTING to WORKING when the worker runs, and back to IDLE
	 * at a normal end; stop sets STOP, which every loop step checks.
	 */
	protected int _state = STATE_IDLE;
	protected List<ISpirit> _Spirites; // 正在绘制的精灵列表
	protected List<ISpirit> _SpiritesTmp; // 待加入绘制的精灵列表
	/**
	 * Set under monitorList_ by addSpirit, so swap can skip taking the lock on frames with nothing
	 * new.
	 */
	protected boolean _swapList;
	protected int _sleep; // 每帧间隔（毫秒）
	protected Thread _thread;
	private Object monitor_ = new Object();
	private Object monitorList_ = new Object();
	private int mClearColor = Color.TRANSPARENT;

	public SpiritTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
		init(context);
	}

	public SpiritTextureView(Context context) {
		this(context, null);
	}

	protected void init(Context context) {
		// Example: at 30 fps the target frame time is 1000 / 30 = 33 ms in integer division.
		_sleep = 1000 / DEFAULT_RENDER_FRAME_SPEED;
		_swapList = false;

		_Spirites = new LinkedList<>();
		_SpiritesTmp = new ArrayList<>();

		setSurfaceTextureListener(this);
		setOpaque(false);
	}

	private int mMathBottom = 0;

	public void layout(int l, int t, int r, int b) {
		// The bottom edge never shrinks: once laid out with a larger bottom, later layouts keep
		// it.
		mMathBottom = Math.max(b, mMathBottom);
		super.layout(l, t, r, mMathBottom);
	}

	public void setClearColor(int col) {
		mClearColor = col;
	}

	public final static int STATE_IDLE = 0;
	public final static int STATE_WAITTING = 1;
	public final static int STATE_WORKING = 2;
	public final static int STATE_STOP = 3;

	public boolean isAnimationRunning() {
		return _state == STATE_WORKING;
	}

	public void requireSmoothRenderFrame() {
	}

	public void setSpiritListener(SpiritListener listener) {
		_SpiritListener = listener;
	}

	/**
	 * 将精灵加入待绘制列表，下一帧绘制前并入
	 */
	public boolean addSpirit(ISpirit spirit) {
		// Started on the caller's thread before it is queued, so its timeline begins counting at
		// its first computed frame.
		spirit.start();
		synchronized (monitorList_) {
			_swapList = true;
			_SpiritesTmp.add(spirit);
		}
		return true;
	}

	// 这是绘图时候的列表，未绘图之前，由用户加入的精灵放在SpiritTmp里，绘图之前加入
	// 保证变量写入的多线程安全
	protected void swap() {
		if (_swapList) {
			synchronized (monitorList_) {
				for (int i = 0; i < _SpiritesTmp.size(); ++i) {
					ISpirit sp = _SpiritesTmp.get(i);
					_Spirites.add(sp);
				}
				_SpiritesTmp.clear();
				_swapList = false;
				LogUtil.d(TAG,"swap,obj count:%d",_Spirites.size());
			}
		}
	}

	protected Runnable _stopNotifyRuannable = new Runnable() {
		public void run() {
			if (_SpiritListener != null) {
				_SpiritListener.onStop(SpiritTextureView.this);
			}
		}
	};

	public void start() {
		// A second start while a run is pending or active is refused.
		if (_state == STATE_WORKING || _state == STATE_WAITTING) {
			LogUtil.e(TAG, "start,but state is %d", _state);
			return;
		}

		// Waits for the previous worker to exit so that two render threads never share the lists;
		// this is skipped on the worker thread itself, where join would never return.
		if (_thread != null && _thread != Thread.currentThread() && _thread.isAlive()) {
			try {
				_thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		LogUtil.d(TAG, "start");
		if (getVisibility() != VISIBLE) {
			setVisibility(View.VISIBLE);
		}

		_state = STATE_WAITTING;
		_thread = new Thread(this);
		_thread.start();

		if (_SpiritListener != null) {
			_SpiritListener.onStart(this);
		}
	}

	@Override
	public void setClickable(boolean clickable) {
		setClickable(clickable, false);
	}

	public void setClickable(boolean clickable, boolean muteAllEvent) {
		// Touch handling is attached only when the view is clickable.
		View.OnTouchListener listener = clickable ? this : null;
		setOnTouchListener(listener);
		_muteAllEvent = muteAllEvent;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN is tested against the sprites; every other action just returns the mute
		// flag.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			LogUtil.d(TAG, "onTouch ACTION_DOWN");
			if (_state != STATE_STOP && _surfaceCreated) {
				boolean result = handleTouchEvent(event.getX(), event.getY());
				if (!_muteAllEvent) {
					return result;
				}
			}
		}
		return _muteAllEvent;
	}

	private boolean handleTouchEvent(float x, float y) {
		boolean result;
		synchronized (monitorList_) {
			// Sprites are asked in list order, and the first one that accepts the hit ends the
			// search.
			for (ISpirit spirit : _Spirites) {
				if (_state == STATE_STOP) {
					return false;
				}

				if (!_surfaceCreated) {
					return false;
				}

				result = spirit.onTouch(x, y);
				if (result) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 停止动画
	 */
	public void stop() {
		LogUtil.d(TAG, "stop...");
		synchronized (monitor_) {
			// The worker polls this state and leaves its loop at the next check, then clears the
			// sprites itself.
			_state = STATE_STOP;
		}

		if (getVisibility() == VISIBLE) {
			setVisibility(View.INVISIBLE);
		}

		// Clearing the flag stops swap from merging sprites that were added after the stop.
		_swapList = false;
		// 删除工作消息队列
		removeCallbacks(_stopNotifyRuannable);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		_surfaceCreated = true;
		LogUtil.d(TAG, "onSurfaceTextureAvailable,type:%d", getLayerType());
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		LogUtil.d(TAG, "onSurfaceTextureSizeChanged,width:%d,height:%d", width,
				height);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		_surfaceCreated = false;
		LogUtil.d(TAG, "onSurfaceTextureDestroyed");
		// Returning true lets the TextureView release the SurfaceTexture, and the render loop
		// exits once it sees _surfaceCreated is false.
		return true;
	}

	@Override
	public void run() {
		LogUtil.d(TAG, "animation begin,obj:(%d,%d)",
				_Spirites.size(), _SpiritesTmp.size());

		synchronized (monitor_) {
			// A stop issued before the thread reached this point keeps STOP instead of being
			// overwritten.
			if (_state != STATE_STOP) {
				_state = STATE_WORKING;
			}

		}

		// 如果surface还没创建的话，等一下
		while (true) {
			if (_surfaceCreated) {
				break;
			}

			try {
				if (_state == STATE_STOP) {
					break;
				}
				// Polls every 10 ms until the surface is available or stop is called.
				Thread.sleep(10);
			} catch (Exception ex) {
			}
			if (_state == STATE_STOP) {
				break;
			}
		}

		LogUtil.d(TAG, "beign animation loop");

		// 1. 循环
		loop();
		// 恢复帧率
		_sleep = 1000 / DEFAULT_RENDER_FRAME_SPEED;

		synchronized (monitor_) {
			// An explicit stop clears both lists under the list lock and reports on this worker
			// thread; a normal end hides the view and delivers onStop on the UI thread through
			// post.
			if (_state == STATE_STOP) {
				synchronized (monitorList_) {
					_Spirites.clear();
					_SpiritesTmp.clear();
				}

				if (_SpiritListener != null) {
					_SpiritListener.onStopUnExpect(this);
				}
			} else {
				// A stopped run was already hidden by stop().
				post(new Runnable() {
					@Override
					public void run() {
						setVisibility(INVISIBLE);
					}
				});
				// Set before the posted onStop runs, so a start from that callback passes the
				// state check, and its join then waits for this thread to finish.
				_state = STATE_IDLE;
				if (_SpiritListener != null) {
					post(_stopNotifyRuannable);
				}
			}
		}
		LogUtil.d(TAG, "animation end...");
	}

	protected boolean calcFrame(int elapsedTime, Rect clipRange) {
		synchronized (monitorList_) {
			Iterator<ISpirit> iterator = _Spirites.iterator();
			while (iterator.hasNext()) {
				if (_state == STATE_STOP) {
					return false;
				}

				if (!_surfaceCreated) {
					return false;
				}

				ISpirit spirit = iterator.next();
				boolean result = spirit.onCalcFrame(elapsedTime, clipRange);
				if (!result) { // 完结的效果将被移除
					spirit.destroy();
					iterator.remove();
				}
			}
		}

		// An empty list ends the loop, so a run whose list is empty after the first merge stops
		// after one frame.
		return !_Spirites.isEmpty();
	}

	/**
	 * 绘制
	 */
	protected void render(Rect refreshRegion) {
		// 绘屏
		Canvas canvas = SpiritTextureView.this.lockCanvas();

		try {

			if (canvas != null) {
				// CLEAR mode wipes the previous frame's pixels first, because drawColor's default
				// blending would otherwise mix a translucent clear colour with them.
				canvas.drawColor(mClearColor, PorterDuff.Mode.CLEAR);
				canvas.drawColor(mClearColor);

				synchronized (monitorList_) {
					for (ISpirit spirit : _Spirites) {
						if (_state == STATE_STOP) {
							return;
						}

						if (!_surfaceCreated) {
							return;
						}

						spirit.onRender(canvas);
					}
				}
			} else {
				LogUtil.e(TAG, "lockCanvas failed!");
			}
		} catch (Exception e) {
			ExceptionLogUtil.logException(e);
		} finally {
			// The canvas is posted even after an exception so that the surface is not left locked.
			if (canvas != null) {
				try {
					SpiritTextureView.this.unlockCanvasAndPost(canvas);
				} catch (Exception ex) {
					ExceptionLogUtil.logException(ex);
				}
			}
		}
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	/**
	 * 循环
	 */
	protected void loop() {
		final Rect viewRange = new Rect();
		final Rect refreshRegion = new Rect();
		final Rect lastRefreshRegion = new Rect();

		long nFrameBegin = System.currentTimeMillis(), nFrameEnd;
		int deltaTime;
		boolean result;
		// Starts as an inverted empty rectangle (left = width, right = 0) so that the first
		// min/max merge takes the current frame's range unchanged.
		lastRefreshRegion.set(getWidth(), getHeight(), 0, 0);
		while (true) {
			if (_state == STATE_STOP) {
				break;
			}

			nFrameEnd = System.currentTimeMillis();
			// Measured since the previous frame's end time, so the first frame receives only the
			// few milliseconds since the loop began.
			deltaTime = (int) (nFrameEnd - nFrameBegin);

			swap();
			if (_state == STATE_STOP) {
				break;
			}

			// Reset to inverted on each frame so that each sprite's calculateRange can only widen
			// it.
			viewRange.set(getWidth(), getHeight(), 0, 0);

			// 1. 计算此次刷新所有特效的绘制矩形，作为clip
			result = calcFrame(deltaTime, viewRange);
			if (!result) {
				LogUtil.d(TAG, "calcFrame:false,break");
				break;
			}

			if (_state == STATE_STOP) {
				break;
			}

			// The union of this frame's and last frame's sprite areas, which covers both where the
			// sprites are now and where they were.
			refreshRegion.left = (viewRange.left < lastRefreshRegion.left ? viewRange.left
					: lastRefreshRegion.left);
			refreshRegion.top = (viewRange.top < lastRefreshRegion.top ? viewRange.top
					: lastRefreshRegion.top);
			refreshRegion.right = (viewRange.right > lastRefreshRegion.right ? viewRange.right
					: lastRefreshRegion.right);
			refreshRegion.bottom = (viewRange.bottom > lastRefreshRegion.bottom ? viewRange.bottom
					: lastRefreshRegion.bottom);
			lastRefreshRegion.set(viewRange);

			if (!_surfaceCreated)
				break;

			// 2. 渲染
			render(refreshRegion);

			if (_surfaceCreated) {
				if (_state == STATE_STOP)
					break;
			} else
				break;

			try {
				// Sleeps only for the rest of the target frame time; for example, with _sleep at
				// 33 and 20 ms of work it sleeps 13 ms, and work longer than 33 ms skips the
				// sleep.
				deltaTime = (int) (System.currentTimeMillis() - nFrameEnd);
				deltaTime = _sleep - deltaTime;
				if (deltaTime > 0) {
					Thread.sleep(deltaTime);
				}
			} catch (InterruptedException e) {
				LogUtil.d(TAG, "render thread,InterruptedException");
			}
			nFrameBegin = nFrameEnd;
		}
	}
}
