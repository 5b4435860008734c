/*
 * The PhotoView: the zoomable picture
 * in the chat image preview pager.
 */
package rc.letshow.ui.component.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view for a full-screen picture: the picture is fitted to the view, then pinch zooms it
 * (1x to 3x), a two-finger twist rotates it, a drag pans it, and a double tap zooms to 2x at the
 * tapped point or back to fit. The picture is kept centered when smaller than the view and its
 * edges stay on the view's edges when larger. A single tap and a long press go to the view's
 * OnClickListener and OnLongClickListener. Inside a ViewPager, a drag that pushes against a
 * horizontal edge of the picture is left to the pager, so pages still swipe.
 */
public class PhotoView extends ImageView implements OnRotateListener {

    private static final float MIN_SCALE = 1f;
    private static final float DOUBLE_TAP_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    private static final int EDGE_NONE = 0;
    private static final int EDGE_LEFT = 1;
    private static final int EDGE_RIGHT = 2;
    private static final int EDGE_BOTH = 3;

    /** Fits the drawable into the view; the user's zoom, pan and rotation go on top of it. */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private int scrollEdge = EDGE_BOTH;
    private float lastAngle = Float.NaN;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > MIN_SCALE + 0.01f) {
                    suppMatrix.reset();
                } else {
                    suppMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress() || e2.getPointerCount() > 1) {
                    return false;
                }
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                // Dragging towards an edge that is already reached hands the gesture to the parent.
                ViewParent parent = getParent();
                if (parent != null && (scrollEdge == EDGE_BOTH
                        || (scrollEdge == EDGE_LEFT && distanceX <= -1f)
                        || (scrollEdge == EDGE_RIGHT && distanceX >= 1f))) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                suppMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Zoom works through the image matrix only.
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /**
     * Current zoom, 1 when the picture is fitted; rotation does not change it.
     */
    public float getScale() {
        suppMatrix.getValues(values);
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    @Override
    public void onRotate(float degrees, float focusX, float focusY) {
        suppMatrix.postRotate(degrees, focusX, focusY);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getDrawable() == null) {
            return super.onTouchEvent(ev);
        }
        ViewParent parent = getParent();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Zoom, rotation and pan get the gesture until a drag reaches an edge.
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                lastAngle = Float.NaN;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastAngle = Float.NaN;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() == 2) {
                    float angle = (float) Math.toDegrees(Math.atan2(ev.getY(1) - ev.getY(0), ev.getX(1) - ev.getX(0)));
                    if (!Float.isNaN(lastAngle)) {
                        onRotate(angle - lastAngle, (ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2);
                    }
                    lastAngle = angle;
                }
                break;
        }
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        return true;
    }

    private void resetMatrix() {
        // setImageDrawable runs from ImageView's constructor, before the fields exist.
        if (suppMatrix == null) {
            return;
        }
        Drawable d = getDrawable();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        suppMatrix.reset();
        baseMatrix.reset();
        if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps the picture in bounds, records which horizontal edges it touches, and shows it.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
            displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(displayRect);
            int w = getWidth() - getPaddingLeft() - getPaddingRight();
            int h = getHeight() - getPaddingTop() - getPaddingBottom();
            float dy = fit(displayRect.top, displayRect.bottom, h);
            float dx = fit(displayRect.left, displayRect.right, w);
            if (displayRect.width() <= w) {
                scrollEdge = EDGE_BOTH;
            } else if (displayRect.left + dx >= 0) {
                scrollEdge = EDGE_LEFT;
            } else if (displayRect.right + dx <= w) {
                scrollEdge = EDGE_RIGHT;
            } else {
                scrollEdge = EDGE_NONE;
            }
            suppMatrix.postTranslate(dx, dy);
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }

    /**
     * Shift that centers a span shorter than size, or pulls a longer one back to both edges.
     */
    private static float fit(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
