/*
 * A Button that draws progress in one of three modes chosen by the fillType attribute: an arc
 * around a circle, a filled circle growing from the center, or a cover image whose second bitmap
 * is revealed from the bottom up. init reads attributes and sets the paint style for the mode, and
 * onMeasure uses the cover bitmap's size only in cover mode. onDraw paints the progress and then
 * calls the Button's own drawing, so text appears on top. setProgress and setMax store values and
 * request a redraw, and cover bitmaps are recycled on detach and decoded again on attach.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Button;

import rc.letshow.ui.R;

public class ProgressPieView extends Button {

    public static final int FILL_TYPE_RADIAL = 0;
    public static final int FILL_TYPE_CENTER = 1;
    public static final int FILL_TYPE_COVER = 2;

    private static final int DEFAULT_PROGRESS = 0;
    private static final int DEFAULT_MAX = 100;
    private static final int DEFAULT_START_ANGLE = -90;
    private static final float DEFAULT_STROKE_WIDTH = 3.0f;
    private static final float DEFAULT_TEXT_SIZE = 14.0f;

    // default progress color
    private int progressColor;
    /**
     * Fill color drawn behind the arc in radial mode; 0 means none is drawn.
     */
    private int radialCoverColor;
    /**
     * Color of the full circle drawn under the arc in radial mode; 0 means none is drawn.
     */
    private int ringColor;
    private int mMax = DEFAULT_MAX;
    private int mProgress = DEFAULT_PROGRESS;
    /**
     * Angle where the arc begins, in Canvas degrees where 0 is three o'clock; the default -90
     * starts at twelve o'clock.
     */
    private int mStartAngle = DEFAULT_START_ANGLE;

    private int mProgressFillType = FILL_TYPE_RADIAL;

    private RectF mInnerRectF;
    private Paint mProgressPaint;
    private OnProgressListener mListener;
    private Drawable mImage;
    private Rect mImageRect;
    /**
     * In radial mode, when true and an image is set, only the image is drawn and the progress
     * shapes are skipped.
     */
    private boolean justShowImg = false;

    // bm for cover
    private Bitmap bitmapDefault;
    private Bitmap bitmapProgress;
    private int coverImageRes;
    private int progressCoverImageRes;

    private static LruCache<String, Typeface> sTypefaceCache =
            new LruCache<String, Typeface>(8);

    public interface OnProgressListener {
        void onProgressChanged(int progress, int maxProgress);

        void onProgressCompleted();
    }

    public ProgressPieView(Context context) {
        this(context, null);
    }

    public ProgressPieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressPieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressPieView);
        Resources resources = getResources();

        float strokeWidth;
        mMax = a.getInteger(R.styleable.ProgressPieView_max, mMax);
        mProgress = a.getInteger(R.styleable.ProgressPieView_progress, mProgress);
        mStartAngle = a.getInt(R.styleable.ProgressPieView_pp_startAngle, mStartAngle);
        // 0 when the attribute is missing, which radial mode replaces with a density-based default
        // below.
        strokeWidth = a.getDimension(R.styleable.ProgressPieView_pp_strokeWidth, 0);
        mImage = a.getDrawable(R.styleable.ProgressPieView_pp_image);
        progressColor = resources.getColor(R.color.default_progress_color);
        progressColor = a.getColor(R.styleable.ProgressPieView_pp_progressColor, progressColor);
        ringColor = a.getColor(R.styleable.ProgressPieView_pp_ring_color, 0);
        radialCoverColor = a.getColor(R.styleable.ProgressPieView_pp_cover_color, 0);
        mProgressFillType =
                a.getInteger(R.styleable.ProgressPieView_pp_fillType, mProgressFillType);

        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setColor(progressColor);

        // The literal cases match the FILL_TYPE constants: 0 radial, 1 center, 2 cover.
        switch (mProgressFillType) {
            case 0:
                mProgressPaint.setStyle(Paint.Style.STROKE);
                if (strokeWidth == 0) {
                    // Default radial stroke is 3dp in pixels. Example: density 2 gives 6 px.
                    strokeWidth = DEFAULT_STROKE_WIDTH * dm.density;
                }
                mProgressPaint.setStrokeWidth(strokeWidth);
                break;
            case 1:
                mProgressPaint.setStyle(Paint.Style.FILL);
                break;
            case 2:
                mProgressPaint.setStyle(Paint.Style.FILL);
                // Missing image attributes fall back to the translate_drawable resource.
                coverImageRes = a.getResourceId(
                        R.styleable.ProgressPieView_pp_cover_image,
                        R.drawable.translate_drawable);
                progressCoverImageRes = a.getResourceId(
                        R.styleable.ProgressPieView_pp_progress_cover_image,
                        R.drawable.translate_drawable);
                bitmapDefault = BitmapFactory.decodeResource(getResources(), coverImageRes);
                bitmapProgress = BitmapFactory.decodeResource(getResources(), progressCoverImageRes);
                break;
        }


        // The typed array is released only after every attribute, including the cover resource
        // IDs, has been read.
        a.recycle();

        mInnerRectF = new RectF();
        mImageRect = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Other modes use the Button's normal measurement.
        if (mProgressFillType != 2) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int width = 0;
        int height = 0;

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        switch (widthSpecMode) {
            case MeasureSpec.EXACTLY:
                width = widthSpecSize;
                break;
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
                // Without an exact width, the cover bitmap width plus horizontal padding is used.
                // Example: 80 px bitmap with 10 px padding on each side gives 100.
                width = bitmapDefault.getWidth() + getPaddingLeft() + getPaddingRight();
                break;
        }

        switch (heightSpecMode) {
            case MeasureSpec.EXACTLY:
                height = heightSpecSize;
                break;
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
                height = bitmapDefault.getHeight() + getPaddingTop() + getPaddingBottom();
                break;
        }

        setMeasuredDimension(width, height);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        mInnerRectF.set(0, 0, canvas.getWidth(), canvas.getHeight());

        // Half the stroke width, rounded, so a stroked arc stays inside the canvas. Example:
        // stroke 6 gives (int)(3 + 0.5) = 3. Fill modes keep the paint's default stroke width.
        int offset = (int) (mProgressPaint.getStrokeWidth() / 2 + 0.5f);
        if (offset != 0) {
            mInnerRectF.inset(offset, offset);
        }

        switch (mProgressFillType) {
            case FILL_TYPE_RADIAL:
                if (mImage != null) {
                    // The image fills the area inside the padding.
                    mImageRect.set(0, 0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                            getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
                    mImageRect.offset(getPaddingLeft(), getPaddingTop());
                    mImage.setBounds(mImageRect);
                    mImage.draw(canvas);
                    if (justShowImg)
                        break;
                }
                //优先填充背景色
                if (radialCoverColor != 0) {
                    // The paint is switched to fill for the background circle, then set back to
                    // stroke and the progress color so the arc below draws correctly.
                    mProgressPaint.setStyle(Paint.Style.FILL);
                    mProgressPaint.setColor(radialCoverColor);
                    canvas.drawCircle(mInnerRectF.centerX(), mInnerRectF.centerY(),
                            mInnerRectF.width() / 2f, mProgressPaint);
                    mProgressPaint.setStyle(Paint.Style.STROKE);
                    mProgressPaint.setColor(progressColor);
                }
                //再绘制进度圆环
                if (ringColor != 0) {
                    mProgressPaint.setColor(ringColor);
                    canvas.drawCircle(mInnerRectF.centerX(), mInnerRectF.centerY(),
                            mInnerRectF.width() / 2f, mProgressPaint);
                    mProgressPaint.setColor(progressColor);
                }
                // Integer arithmetic is used before the float conversion. Example: progress 25 of
                // 100 gives 90 degrees, and 1 of 3 gives 120.
                float sweepAngle = 360 * mProgress / mMax;
                canvas.drawArc(mInnerRectF, mStartAngle, sweepAngle, false, mProgressPaint);
                break;
            case FILL_TYPE_CENTER:
                // Radius grows with progress from the center. Example: width 100, progress 50 of
                // 100 and default stroke 0 give 50 * 0.5 + 0.5 = 25.5.
                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
                        canvas.getWidth() / 2 * ((float) mProgress / mMax) + 0.5f
                                - mProgressPaint.getStrokeWidth(), mProgressPaint);
                break;
            case FILL_TYPE_COVER:
                float progress = (float) mProgress / mMax;
                if (bitmapDefault != null && bitmapProgress != null) {
                    int bmpWidth = bitmapDefault.getWidth();
                    int bmpHeight = bitmapDefault.getHeight();
                    // Moves the origin so the bitmap is centered in the view; later drawing,
                    // including the Button's own, uses this shifted origin.
                    canvas.translate((getWidth() - bmpWidth) / 2, (getHeight() - bmpHeight) / 2);
                    mInnerRectF.set(0, 0, bmpWidth, bmpHeight);
                    canvas.drawBitmap(bitmapDefault, null, mInnerRectF, mProgressPaint);

                    // Takes the bottom share of the bitmap matching the progress. Example: height
                    // 100 and progress 0.3 select rows 70 to 100, and the same rectangle is used
                    // as source and destination, so that strip of the progress bitmap covers the
                    // default one in place.
                    mImageRect.set(0, (int) (bmpHeight - bmpHeight * progress), bmpWidth, bmpHeight);
                    canvas.drawBitmap(bitmapProgress, mImageRect, mImageRect, mProgressPaint);
                }
                break;
        }

        super.onDraw(canvas);
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * The listener receives exactly one callback per call: completion when progress equals max,
     * otherwise the changed values.
     */
    public void setProgress(int progress) {
        mProgress = progress;

        if (mListener != null) {
            if (mProgress == mMax) {
                mListener.onProgressCompleted();
            } else {
                mListener.onProgressChanged(mProgress, mMax);
            }
        }

        invalidate();
    }

    /**
     * Updates both the stored color, which radial drawing restores after using the cover or ring
     * colors, and the paint itself.
     */
    public void setProgressColor(int color) {
        progressColor = color;
        mProgressPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only recycled bitmaps are decoded again, so a view that was never detached keeps the
        // ones from init.
        if (null != bitmapDefault && bitmapDefault.isRecycled())
            bitmapDefault = BitmapFactory.decodeResource(getResources(), coverImageRes);
        if (null != bitmapProgress && bitmapProgress.isRecycled())
            bitmapProgress = BitmapFactory.decodeResource(getResources(), progressCoverImageRes);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The cover bitmaps are released on detach. They are decoded in init and again on attach.
        if (null != bitmapDefault && !bitmapDefault.isRecycled())
            bitmapDefault.recycle();
        if (null != bitmapProgress && !bitmapProgress.isRecycled())
            bitmapProgress.recycle();
    }

    /**
     * Returns this for chaining; the flag is read on the next draw, as no redraw is requested
     * here.
     */
    public ProgressPieView setJustShowImg(boolean status) {
        this.justShowImg = status;
        return this;
    }
}
