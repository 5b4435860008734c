/*
 * Relative layout that forces an aspect ratio the same way, reading the same RectLayout
 * attributes. Here fixedSide falls back to the width, and there is neither an automatic side
 * choice nor a zero-height special case.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import rc.letshow.ui.R;

public class RectRelativeLayout extends RelativeLayout {

    private static final String TAG = "RectRelativeLayout";

    private static final int FIXED_SIDE_WIDTH = 0;
    private static final int FIXED_SIDE_HEIGHT = 1;
    private static final float RATIO_WIDTH_HEIGHT_3X4 = 4.f / 3.f;
    private static final float RATIO_WIDTH_HEIGHT_4X3 = 3.f / 4.f;
    private static final float RATIO_HEIGHT_WIDTH_1X1 = 1.f / 1.f;

    private float ratio = RATIO_WIDTH_HEIGHT_3X4;
    private int fixedSide = FIXED_SIDE_WIDTH;

    public RectRelativeLayout(Context context) {
        this(context, null);
    }

    public RectRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public RectRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RectLayout);

        fixedSide = ta.getInt(R.styleable.RectLayout_fixedSide, FIXED_SIDE_WIDTH);
        ratio = ta.getFloat(R.styleable.RectLayout_ratio, RATIO_HEIGHT_WIDTH_1X1);

        ta.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int wSpec = widthMeasureSpec;
        int hSpec = heightMeasureSpec;

        // A fixedSide other than 0 or 1 takes the size from the height spec, but neither spec is
        // replaced below, so the layout measures as a plain RelativeLayout.
        int specSize = MeasureSpec.getSize(getFixedSide() == FIXED_SIDE_WIDTH ? wSpec : hSpec);
        int specMode = MeasureSpec.getMode(getFixedSide() == FIXED_SIDE_WIDTH ? wSpec : hSpec);

        // 根据比例，计算另一个维度的大小
        int subSpecSize = (int)(specSize * getRatio());

        int lastSpec = MeasureSpec.makeMeasureSpec(subSpecSize, specMode);
        // With the height fixed at 600 AT_MOST and ratio 1.5, the width spec becomes 900 AT_MOST;
        // the mode of the fixed side carries over to the derived side.
        wSpec = (getFixedSide() == FIXED_SIDE_HEIGHT) ? lastSpec : wSpec;
        hSpec = (getFixedSide() == FIXED_SIDE_WIDTH) ? lastSpec : hSpec;

        super.onMeasure(wSpec, hSpec);
    }

    public int getFixedSide() {
        return fixedSide;
    }

    public void setFixedSide(int fixedSide) {
        // Requests no layout; the change applies on the next measure pass.
        this.fixedSide = fixedSide;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }
}
