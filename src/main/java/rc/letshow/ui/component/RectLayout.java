/*
 * Frame layout that forces an aspect ratio. One side keeps the parent's measure spec, and the
 * other gets that size times the ratio, in the same mode, before FrameLayout measures the
 * children. The fixed side comes from the fixedSide attribute. When that attribute is unset or is
 * neither 0 nor 1, the smaller spec size is fixed at each measure pass.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import rc.letshow.ui.R;

public class RectLayout extends FrameLayout {

    private static final String TAG = "RectLayout";

    private static final int FIXED_SIDE_WIDTH = 0;
    private static final int FIXED_SIDE_HEIGHT = 1;
    private static final float RATIO_WIDTH_HEIGHT_3X4 = 4.f / 3.f;
    private static final float RATIO_WIDTH_HEIGHT_4X3 = 3.f / 4.f;
    private static final float RATIO_HEIGHT_WIDTH_1X1 = 1.f / 1.f;

    /**
     * Both initial values are overwritten in the constructor by the attribute values or their
     * fallbacks.
     */
    private float ratio = RATIO_WIDTH_HEIGHT_3X4;
    private int fixedSide = FIXED_SIDE_WIDTH;


    public RectLayout(Context context) {
        this(context, null);
    }

    public RectLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RectLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // fixedSide falls back to -1, meaning the side is chosen at each measure pass. ratio falls
        // back to 1, which gives a square.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RectLayout);


        // 先获取是按照宽固定，还是按照高固定
        fixedSide = ta.getInt(R.styleable.RectLayout_fixedSide, -1);

        // 获取RectLayout的宽高比
        ratio = ta.getFloat(R.styleable.RectLayout_ratio,
                        RATIO_HEIGHT_WIDTH_1X1);


        ta.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        /////////////////////////////////////////////
        // 高度被精确指定为 0 时，直接使用原来的宽高测量规则
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        if (mode == MeasureSpec.EXACTLY && size == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return ;
        }
        /////////////////////////////////////////////


        // 按照预设的宽，还是高，来强制调整另一个维度
        // 未预设时，以较短的一边作为固定边
        int fixedSide = getFixedSide();
        if (fixedSide != FIXED_SIDE_WIDTH
                && fixedSide != FIXED_SIDE_HEIGHT)
        {

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // Ties fix the width. A spec of 1080 wide by 1920 high fixes the width; 1920 by 1080
            // fixes the height.
            if (widthSize > heightSize) {
                fixedSide = FIXED_SIDE_HEIGHT;
            } else {
                fixedSide = FIXED_SIDE_WIDTH;
            }

        }

        int wSpec = widthMeasureSpec;
        int hSpec = heightMeasureSpec;

        int specSize = MeasureSpec.getSize(fixedSide == FIXED_SIDE_WIDTH ? wSpec : hSpec);
        int specMode = MeasureSpec.getMode(fixedSide == FIXED_SIDE_WIDTH ? wSpec : hSpec);

        // 根据比例，计算另一个维度的宽度大小
        int subSpecSize = (int)(specSize * getRatio());

        // 通过下面2句，使上面的计算结果，有效
        int lastSpec = MeasureSpec.makeMeasureSpec(subSpecSize, specMode);
        // The ratio always multiplies the fixed side, so with the width fixed it is height over
        // width and with the height fixed it is width over height. Width 1080 EXACTLY with ratio
        // 0.75 gives a height spec of 810 EXACTLY.
        wSpec = (fixedSide == FIXED_SIDE_HEIGHT) ? lastSpec : wSpec;
        hSpec = (fixedSide == FIXED_SIDE_WIDTH) ? lastSpec : hSpec;

        super.onMeasure(wSpec, hSpec);
    }

    public int getFixedSide() {
        return fixedSide;
    }

    /**
     * Requests no layout; the change applies on the next measure pass.
     */
    public void setFixedSide(int fixedSide) {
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
