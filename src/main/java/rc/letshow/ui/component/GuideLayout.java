/*
 * Draws a dimming overlay with a see-through hole over a target area and places its single child
 * next to that hole. The target comes either from a view passed to setGuideView, whose window
 * position calculate re-reads on every layout and draw, or from a fixed rect passed to
 * setGuideRect, which is kept only while no view is set. Both paths end in mGuideRect, in window
 * coordinates moved up by mStatusBarHeight. onLayout positions the child from that rect,
 * dispatchDraw cuts the hole and ring from it, and onTouch tests taps against it.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;

/**
 * 新手指导布局
 * 自动测量子view大小，并相对于GuideView的位置布局。
 */
public class GuideLayout extends ViewGroup implements View.OnTouchListener, View.OnLayoutChangeListener {
    private static final String TAG = "GuideView";
    private static final String STATUS_BAR_HEIGHT_RES_NAME = "status_bar_height";

    /**
     * 左方
     */
    public static final int GUIDE_POSITION_LEFT = 1;
    /**
     * 上方
     */
    public static final int GUIDE_POSITION_TOP = 1 << 1;
    /**
     * 右方
     */
    public static final int GUIDE_POSITION_RIGHT = 1 << 2;
    /**
     * 下方
     */
    public static final int GUIDE_POSITION_BOTTOM = 1 << 3;

    /**
     * 圆形
     */
    public static final int GUIDE_SHAPE_CIRCLE = 0;

    /**
     * 矩形
     */
    public static final int GUIDE_SHAPE_RECTANGLE = 1;

    private static final int GUIDE_BASE = 1;

    private View mGuideView;
    private int mWidth, mHeight;
    /**
     * Color painted everywhere outside the hole; a background that is a ColorDrawable replaces it.
     */
    private int mHoleColor = Color.parseColor("#80000000");
    /**
     * Subtracted from window y values so the rect matches a layout that starts below the status
     * bar. It stays 0 until a setter is called with isAboveStatusView false.
     */
    private int mStatusBarHeight;
    private int mGuidePosition = GUIDE_POSITION_TOP; // 默认为TOP
    private int mGuideShape = GUIDE_SHAPE_CIRCLE; // 默认为圆形
    private Path mPath;
    /**
     * Reused buffer for getLocationInWindow, so a draw does not allocate.
     */
    private int[] mLocation;

    /**
     * Hole bounds shared by layout, draw and touch. A width of 0 means there is no target yet,
     * which turns off child placement, clicks, and the overlay and hole drawing.
     */
    private Rect mGuideRect;
    private Context mContext;
    private Paint mPaint;

    /**
     * Padding insets the hole inside the target's bounds, and positive values shrink it; for
     * example, guidePaddingLeft 8 moves the left edge 8 px to the right.
     */
    private int guidePaddingLeft;
    private int guidePaddingTop;
    private int guidePaddingRight;
    private int guidePaddingBottom;
    /**
     * Margins are the gap between the hole and the child, on the side where the child sits.
     */
    private int guideMarginLeft;
    private int guideMarginTop;
    private int guideMarginRight;
    private int guideMarginBottom;

    /**
     * Fill color of the ring drawn around the hole when mStroke is above 0.
     */
    private int mGuideColor;

    /**
     * Ring width in pixels; the hole is shrunk by this amount and the ring fills the space
     * between.
     */
    private int mStroke;

    /**
     * Held here and not passed to super, so the listener fires only from onTouch, for taps inside
     * the hole.
     */
    private OnClickListener mOnClickListener;

    /**
     * constructor
     *
     * @param context context
     */
    public GuideLayout(Context context) {
        this(context, null);
    }

    /**
     * constructor
     *
     * @param context context
     * @param attrs   attr
     */
    public GuideLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * constructor
     *
     * @param context      context
     * @param attrs        attr
     * @param defStyleAttr defStyleAttr
     */
    public GuideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mPath = new Path();
        mLocation = new int[2];
        mGuideRect = new Rect();
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GuideLayout);
        mGuidePosition = array.getInt(R.styleable.GuideLayout_guidePosition, GUIDE_POSITION_TOP);
        mGuideShape = array.getInt(R.styleable.GuideLayout_guideShape, GUIDE_SHAPE_CIRCLE);
        mGuideColor = array.getColor(R.styleable.GuideLayout_guideShapeColor, Color.WHITE);
        mStroke = array.getDimensionPixelSize(R.styleable.GuideLayout_guideStroke, 0);
        guidePaddingLeft = array.getDimensionPixelSize(R.styleable.GuideLayout_guidePaddingLeft, 0);
        guidePaddingTop = array.getDimensionPixelSize(R.styleable.GuideLayout_guidePaddingTop, 0);
        guidePaddingRight = array.getDimensionPixelSize(R.styleable.GuideLayout_guidePaddingRight, 0);
        guidePaddingBottom = array.getDimensionPixelSize(R.styleable.GuideLayout_guidePaddingBottom, 0);

        guideMarginLeft = array.getDimensionPixelSize(R.styleable.GuideLayout_guideMarginLeft, 0);
        guideMarginTop = array.getDimensionPixelSize(R.styleable.GuideLayout_guideMarginTop, 0);
        guideMarginRight = array.getDimensionPixelSize(R.styleable.GuideLayout_guideMarginRight, 0);
        guideMarginBottom = array.getDimensionPixelSize(R.styleable.GuideLayout_guideMarginBottom, 0);
        array.recycle();

        // Field initializers run only after the super constructor returns, so a color that
        // setBackgroundDrawable captured during that constructor is overwritten by the default.
        // Reading the background attribute again here restores it, while a non-color background
        // leaves the default.
        TypedArray bgArray = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.background}, defStyleAttr, 0);
        Drawable bg = bgArray.getDrawable(0);
        if (bg instanceof ColorDrawable) {
            mHoleColor = ((ColorDrawable) bg).getColor();
        }
        bgArray.recycle();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        // Touches go through onTouch, which acts only on taps inside the hole.
        setOnTouchListener(this);
    }

    /**
     * Fires the click on ACTION_DOWN, not on release, and only when the down point, in this view's
     * coordinates, falls inside mGuideRect. Any other event returns false, so normal touch
     * handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 是否点了guide
        if (event.getAction() == MotionEvent.ACTION_DOWN && mGuideRect.width() > 0 && mOnClickListener != null) {
            if (mGuideRect.contains((int)event.getX(), (int)event.getY())) {
                mOnClickListener.onClick(this);
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the listener only; the base class never receives it, so this call does not mark the
     * view clickable.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
    }

    /**
     * When both specs are EXACTLY, the given sizes are used and the child loop is skipped.
     * Otherwise width is the sum of all child widths plus horizontal padding, and height is the
     * tallest child plus vertical padding; either value is used only on an axis whose mode is not
     * EXACTLY. Example: children of 100x40 and 60x80 with 10 px padding on each side give 180x100.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // 测量子view的高度
        int childMeasureHeight = 0;
        int childMeasureWidth = 0;
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            for (int i = 0; i < getChildCount(); i++) {
                View childAt = getChildAt(i);
                if (childAt.getMeasuredHeight() > childMeasureHeight) {
                    childMeasureHeight = childAt.getMeasuredHeight();
                }
                childMeasureWidth += childAt.getMeasuredWidth();
            }
        }

        widthSize = (widthMode == MeasureSpec.EXACTLY) ? widthSize : (childMeasureWidth + getPaddingLeft() + getPaddingRight());

        heightSize = (heightMode == MeasureSpec.EXACTLY) ? heightSize : (childMeasureHeight + getPaddingTop() + getPaddingBottom());

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Refreshes mGuideRect through calculate before placing the child, so the child follows the
     * target's current position. More than one child throws an error. With no child or an empty
     * rect, the child is not laid out in this pass.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        LogUtil.e(TAG, "onLayout");
        int tarWidth = r - l;
        int tarHeight = b - t;
        if (mWidth != tarWidth || mHeight != tarHeight) {
            mWidth = tarWidth;
            mHeight = tarHeight;
        }

        calculate();

        int childCount = getChildCount();
        if (childCount > 1) {
            throw new RuntimeException("GuideLayout can only have one child view!");
        }

        if (childCount != 1 || mGuideRect.width() <= 0) {
            return;
        }

        int guideWidth = mGuideRect.width();
        int guideHeight = mGuideRect.height();

        View childView = getChildAt(0);
        int childWidth = childView.getMeasuredWidth();
        int childHeight = childView.getMeasuredHeight();
        // 计算子view左坐标
        int childLeft;
        // On the horizontal axis, LEFT puts the child's right edge guideMarginRight px to the left
        // of the hole, and RIGHT puts its left edge guideMarginLeft px to the right of it; both
        // flags or neither centres it. With the default TOP-only value, the child is centred
        // horizontally and sits above the hole.
        if ((mGuidePosition & GUIDE_POSITION_LEFT) != 0 && (mGuidePosition & GUIDE_POSITION_RIGHT) != 0) {
            // 放左又放右，居中对齐
            childLeft = calcCenterPosLeft(mGuideRect.left, guideWidth, childWidth);

        } else if ((mGuidePosition & GUIDE_POSITION_LEFT) != 0) {
            // 放左
            childLeft = mGuideRect.left - childWidth - guideMarginRight;
        } else if ((mGuidePosition & GUIDE_POSITION_RIGHT) != 0) {
            // 放右
            childLeft = mGuideRect.left + guideWidth + guideMarginLeft;
        } else {
            // 默认居中
            childLeft = calcCenterPosLeft(mGuideRect.left, guideWidth, childWidth);
        }

        // 计算子view上坐标
        int childTop;
        // The vertical axis follows the same rule: TOP leaves guideMarginBottom between the
        // child's bottom and the hole's top, and BOTTOM leaves guideMarginTop below the hole.
        // Example: with hole top 300, hole height 100 and child height 50, TOP gives
        // 300-50-margin, and centring gives 300-(50-100)/2 = 325.
        if ((mGuidePosition & GUIDE_POSITION_TOP) != 0 && (mGuidePosition & GUIDE_POSITION_BOTTOM) != 0) {
            // 放上又放下，居中对齐
            childTop = mGuideRect.top - (childHeight - guideHeight) / 2;
        } else if ((mGuidePosition & GUIDE_POSITION_TOP) != 0) {
            // 放上
            childTop = mGuideRect.top - childHeight - guideMarginBottom;
        } else if ((mGuidePosition & GUIDE_POSITION_BOTTOM) != 0) {
            // 放下
            childTop = mGuideRect.top + guideHeight + guideMarginTop;
        } else {
            // 默认居中
            childTop = mGuideRect.top - (childHeight - guideHeight) / 2;
        }

        int childRight = childLeft + childWidth;
        int childBottom = childTop + childHeight;
        childView.layout(childLeft, childTop, childRight, childBottom);
    }

    /**
     * Aligns the two centres; when the child is wider than the hole, the result lies left of
     * guideLeft. Example: guideLeft 100, guideWidth 200 and childWidth 80 give 100-(-120)/2 = 160.
     * Java division truncates toward zero, so an odd difference is off by at most one pixel.
     */
    private int calcCenterPosLeft(int guideLeft, int guideWidth, int childWidth) {
        return guideLeft - (childWidth - guideWidth) / 2;
    }

    /**
     * 设置指引view
     *
     * @param view               the guide view
     * @param isAboveStatusView  the guide view is above status bar
     */
    public void setGuideView(View view, boolean isAboveStatusView) {
        // The status bar height is looked up only when the target is not above the status bar;
        // otherwise the earlier value, 0 at first, is kept.
        if (!isAboveStatusView) {
            mStatusBarHeight = getInternalDimensionSize(mContext.getResources(), STATUS_BAR_HEIGHT_RES_NAME);
        }
        mGuideView = view;
        // Any move or resize of the target requests a new layout, which re-reads its position; the
        // listener is removed in onDetachedFromWindow.
        mGuideView.addOnLayoutChangeListener(this);
        // 触发重新布局
        requestLayout();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mGuideView != null) {
            mGuideView.removeOnLayoutChangeListener(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * 设置指引区域
     *
     * @param rect              the guide view rect
     * @param isAboveStatusView isAboveStatusView
     */
    public void setGuideRect(Rect rect, boolean isAboveStatusView) {
        // The rect is taken in window coordinates and shifted up by the status bar height. It
        // stays only while mGuideView is null, because calculate replaces it whenever a guide view
        // is set.
        mGuideRect.set(rect);
        if (!isAboveStatusView) {
            mStatusBarHeight = getInternalDimensionSize(mContext.getResources(), STATUS_BAR_HEIGHT_RES_NAME);
        }
        mGuideRect.top = mGuideRect.top - mStatusBarHeight;
        mGuideRect.bottom = mGuideRect.bottom - mStatusBarHeight;

        // 触发重新布局
        requestLayout();
    }

    /**
     * Reads a framework dimension by resource name and returns 0 when the name is not found.
     */
    private int getInternalDimensionSize(Resources res, String key) {
        int result = 0;
        int resourceId = res.getIdentifier(key, "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * 计算指引区域
     */
    private boolean calculate() {
        // Returns false and leaves mGuideRect unchanged when there is no guide view, or when the
        // view still has no size after measuring.
        if (mGuideView == null) {
            return false;
        }
        int w = mGuideView.getMeasuredWidth();
        int h = mGuideView.getMeasuredHeight();
        if (w == 0 || h == 0) {
            // A spec of 0 is UNSPECIFIED with size 0, which lets the view report its wanted size
            // when it has not been laid out yet.
            mGuideView.measure(0, 0);
            w = mGuideView.getMeasuredWidth();
            h = mGuideView.getMeasuredHeight();
            if (w == 0 || h == 0) {
                LogUtil.e(TAG, "calculate W & H NONE");
                return false;
            }
        }
        LogUtil.e(TAG, "calculate W & H");
        mGuideView.getLocationInWindow(mLocation);
        // The rect is the window position plus the padding insets, moved up by mStatusBarHeight.
        // Example: location (50,300), size 120x60, a 72 px status bar and no padding give
        // (50,228)-(170,288).
        mGuideRect.set(mLocation[0] + guidePaddingLeft, mLocation[1] - mStatusBarHeight + guidePaddingTop, mLocation[0] + w - guidePaddingRight, mLocation[1] - mStatusBarHeight + h - guidePaddingBottom);
        return true;
    }

    /**
     * Only the color is kept, as the overlay color, and super is not called, so no background
     * drawable is set; other drawable types are ignored.
     */
    @Override
    public void setBackgroundDrawable(Drawable d) {
        if (d instanceof ColorDrawable) {
            mHoleColor = ((ColorDrawable)d).getColor();
        }
    }

    /**
     * Drawing happens here rather than in onDraw, which a ViewGroup without a background normally
     * skips.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        calculate();
        if (mGuideRect.width() != 0) {
            int w = mGuideRect.width();
            int h = mGuideRect.height();
            // The circle uses the shorter side, so a 200x100 rect gets a radius of 50 centred
            // inside it.
            int radius = Math.min(w, h) / 2;

            mPath.reset();
            if (mGuideShape == GUIDE_SHAPE_CIRCLE) {
                // The hole is shrunk by mStroke; for example, radius 50 with stroke 4 leaves a 46
                // px hole.
                mPath.addCircle(mGuideRect.left + w / 2, mGuideRect.top + h / 2, radius - mStroke, Path.Direction.CW);
            } else {
                mPath.addRoundRect(
                        new RectF(mGuideRect.left + mStroke, mGuideRect.top + mStroke,
                                mGuideRect.right - mStroke, mGuideRect.bottom - mStroke),
                        5f, 5f, Path.Direction.CW);
            }
            // The DIFFERENCE clip excludes the hole from everything drawn after it in this pass,
            // including the ring and the children, because the canvas is not saved or restored.
            canvas.clipPath(mPath, Region.Op.DIFFERENCE);
            canvas.drawColor(mHoleColor);

            if (mStroke > 0) {
                mPaint.setColor(mGuideColor);
                if (mGuideShape == GUIDE_SHAPE_CIRCLE) {
                    // Filling the full shape while the hole is clipped out leaves only a ring of
                    // width mStroke, for example from radius 46 to 50.
                    canvas.drawCircle(mGuideRect.left + w / 2, mGuideRect.top + h / 2, radius, mPaint);
                } else {
                    canvas.drawRoundRect(new RectF(mGuideRect), 5f, 5f, mPaint);
                }
            }
        }

        // Children are drawn last, on top of the overlay but clipped out of the hole.
        super.dispatchDraw(canvas);
    }
}
