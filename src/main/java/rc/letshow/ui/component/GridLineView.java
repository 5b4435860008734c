/*
 * Draws grid lines over a GridView's content: vertical lines at equal column widths and horizontal
 * lines at equal row heights, shifted by the first child's top so the rows follow scrolling.
 * Column count, row count, line width and color come from XML attributes, defaulting to 5, 2, 2 px
 * and white, and setGridLine replaces them and redraws.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.GridView;

import rc.letshow.ui.R;

public class GridLineView extends GridView {
    private int mRow;
    private int mColumn;

    private int mColor;
    private float mSize;

    private Paint mPaint;

    public GridLineView(Context context) {
        this(context, null);
    }

    public GridLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray mArray = context.obtainStyledAttributes(attrs, R.styleable.GridLineView);
        mColumn = mArray.getInt(R.styleable.GridLineView_gridColumn, 5);
        mRow = mArray.getInt(R.styleable.GridLineView_gridRow, 2);
        mSize = mArray.getDimension(R.styleable.GridLineView_gridSize, 2);
        mColor = mArray.getColor(R.styleable.GridLineView_gridLineColor, Color.WHITE);
        mArray.recycle();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(mSize);
    }

    /**
     *
     * @param color 线的颜色
     * @param column 列
     * @param row 行
     * @param size 线的宽度
     */
    public void setGridLine(int color, int column, int row, int size) {
        this.mColumn = column;
        this.mRow = row;
        this.mColor = color;
        this.mSize = size;
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(mSize);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int mWidth = getMeasuredWidth();
        int mHeight = getMeasuredHeight();

        // Integer division happens before the conversion to float, so a width of 1003 with 5
        // columns gives 200, and a column or row count of zero throws ArithmeticException.
        float avgWidth = mWidth / mColumn;
        float avgHeight = mHeight / mRow;

        // Starts at the first column boundary, so the last of the mColumn lines falls at the right
        // edge or just short of it.
        float startX = avgWidth, startY = 0;
        for (int i = 0; i < mColumn; i++) {
            canvas.drawLine(startX, startY, startX, mHeight, mPaint);
            startX += avgWidth;
        }
        // The first child's top goes negative as the grid scrolls, which shifts the horizontal
        // lines with it.
        int t = getChildAt(0) != null ? getChildAt(0).getTop() : 0;
        startX = 0;
        startY = t + avgHeight;
        // Unscrolled, only the interior lines are drawn: a height of 400 with 2 rows gives one
        // line at 200. With a top of -50 it draws two lines, at 150 and 350.
        int row = t == 0 ? mRow - 1 : mRow;
        for (int i = 0; i < row; i++) {
            canvas.drawLine(startX, startY, mWidth, startY, mPaint);
            startY += avgHeight;
        }
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }
}
