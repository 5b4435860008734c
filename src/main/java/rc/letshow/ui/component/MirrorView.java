/*
 * Plays an eight-frame loading animation from two bitmaps: four frames alternate them as drawn,
 * then four alternate them mirrored horizontally. A java.util.Timer ticks every 250 ms on its own
 * thread and posts an invalidate to the handler created in init. onDraw then picks the bitmap and
 * matrix for the current frame and advances the counter. start and stop create and tear down the
 * timer and follow visibility and window attachment, and bDraw gates both the invalidate and the
 * drawing.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import rc.letshow.ui.R;

public class MirrorView extends View {
	private Bitmap bitmap1;
	private Bitmap bitmap2;
	private Matrix matrix;
	private Matrix mirrorMatrix;
	private Paint paint;
	private Timer timer;
	private TimerTask task;
	private int delay = 250;
	private boolean bDraw;
	private Handler handler;

	int frame;

	public MirrorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MirrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MirrorView(Context context) {
		super(context);
		init();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			start();
		} else {
			stop();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (getVisibility() == View.VISIBLE) {
			start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int measuredHeight = 0;
		int measuredWidth = 0;
		// The measured size is the first bitmap's pixel size.
		measuredWidth = getSize(bitmap1.getWidth(), widthMeasureSpec);
		measuredHeight = getSize(bitmap1.getHeight(), heightMeasureSpec);

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	public static int getSize(int size, int measureSpec) {
		MeasureSpec.getMode(measureSpec);
		MeasureSpec.getSize(measureSpec);
		return size;

	}

	private void init() {
		handler = new Handler();
		paint = new Paint();
		bitmap1 = ((BitmapDrawable) getResources().getDrawable(R.drawable.live_loading1_1)).getBitmap();
		bitmap2 = ((BitmapDrawable) getResources().getDrawable(R.drawable.live_loading1_2)).getBitmap();
		matrix = new Matrix();
		mirrorMatrix = new Matrix();
		// Scaling x by -1 and then shifting by the bitmap width maps x to width - x, which flips
		// the image within its own bounds.
		mirrorMatrix.setScale(-1, 1);
		mirrorMatrix.postTranslate(bitmap1.getWidth(), 0);
        // The animation starts at construction, before the view is attached.
        start();
	}

	public void start() {
		// Calling start again while running does nothing. stop nulls both fields so that a later
		// start builds a new Timer, since a cancelled Timer cannot schedule again.
		if(timer == null && task == null){
			timer = new Timer();
			task = new TimerTask() {
	
				@Override
				public void run() {
					handler.post(new Runnable() {
	
						@Override
						public void run() {
							if (bDraw) {
								invalidate();
							}
						}
					});
				}
			};
			timer.schedule(task, delay, delay);
			bDraw = true;
		}
	}

	public void stop() {
		bDraw = false;
		if(timer != null){
			timer.cancel();
		}
		if(task != null){
			task.cancel();
		}
		timer = null;
		task = null;
	}

	/**
	 * Stops the animation, then drops the bitmap references 500 ms later through a handler on the
	 * calling thread's looper.
	 */
	public void gc() {
		stop();
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				bitmap1 = null;
				bitmap2 = null;
			}
		}, 500);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// While stopped, nothing is drawn and the frame counter does not advance, so a restart
		// resumes at the same frame.
		if (!bDraw) {
			return;
		}
		if (frame >= 8) {
			frame = 0;
		}

		Bitmap bitmap = null;
		Matrix mat = null;
		switch (frame) {
		case 0:
			bitmap = bitmap1;
			mat = matrix;
			break;
		case 1:
			bitmap = bitmap2;
			mat = matrix;
			break;
		case 2:
			bitmap = bitmap1;
			mat = matrix;
			break;
		case 3:
			bitmap = bitmap2;
			mat = matrix;
			break;
		case 4:
			bitmap = bitmap1;
			mat = mirrorMatrix;
			break;
		case 5:
			bitmap = bitmap2;
			mat = mirrorMatrix;
			break;
		case 6:
			bitmap = bitmap1;
			mat = mirrorMatrix;
			break;
		case 7:
			bitmap = bitmap2;
			mat = mirrorMatrix;
			break;
		default:
			bitmap = bitmap1;
			mat = matrix;
			break;
		}
		if (bitmap != null && mat != null) {
			canvas.drawBitmap(bitmap, mat, paint);
		}
		frame++;
	}
}
