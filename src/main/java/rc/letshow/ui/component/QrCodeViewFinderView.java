/*
 * Draws the scanner overlay on top of the camera preview: a mask over everything outside the
 * framing rectangle, a stroked border around it, four L-shaped corner marks and an optional
 * caption centred below. Colours, widths and the caption come from styled attributes read once in
 * the constructor. Drawing uses the framing rectangle that the base class supplies.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

import rc.letshow.ui.R;

public class QrCodeViewFinderView extends ViewfinderView {

    private float lineWidth;
    private int lineColor;

    private int mFocusColor;
    private float mFocusWidth;

    private String text;
    private int textColor;
    private float textSize;
    private float textMargin;

    public QrCodeViewFinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The fallback dimensions given to getDimension are used as raw pixels, not scaled by
        // density.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.QrCodeViewFinderView);
        //扫码框边框配置
        lineWidth = ta.getDimension(R.styleable.QrCodeViewFinderView_frameLineWidth, 2);
        lineColor = ta.getColor(R.styleable.QrCodeViewFinderView_frameLineColor, Color.parseColor("#ffffff"));
        //扫码框四角配置
        mFocusWidth = ta.getDimension(R.styleable.QrCodeViewFinderView_cornerWidth, 16);
        mFocusColor = ta.getColor(R.styleable.QrCodeViewFinderView_cornerColor, Color.parseColor("#16AFF7"));
        //扫码框下文字配置
        text = ta.getString(R.styleable.QrCodeViewFinderView_captionTitle);
        // Caption styling is read only when a caption exists, so without one textColor, textSize
        // and textMargin stay 0.
        if (!TextUtils.isEmpty(text)) {
            textColor = ta.getColor(R.styleable.QrCodeViewFinderView_captionTextColor, Color.parseColor("#000000"));
            textSize = ta.getDimension(R.styleable.QrCodeViewFinderView_captionSize, 16);
            textMargin = ta.getDimension(R.styleable.QrCodeViewFinderView_gapAboveCaption, 40);
        }
        ta.recycle();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Updates the framing rectangles from the camera preview. Until both exist nothing is
        // drawn, not even the mask.
        refreshSizes();
        if (framingRect == null || previewFramingRect == null) {
            return;
        }
        Rect frame = framingRect;
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        paint.setColor(maskColor);
        paint.setStyle(Paint.Style.FILL);
        // Four mask bands cover the areas above, left of, right of and below the frame. The +1
        // keeps the frame's right and bottom edge pixels out of the mask.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        paint.setColor(lineColor);
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(frame, paint);

        paint.setColor(mFocusColor);
        paint.setStyle(Paint.Style.FILL);
        // Corner arms are mFocusWidth thick and 3 * mFocusWidth long, starting mFocusWidth outside
        // the border's inner edge. With frame.left 100, lineWidth 2 and mFocusWidth 16, left is 86
        // and the top-left horizontal arm spans x 86 to 134.
        float left = frame.left + lineWidth - mFocusWidth;
        // right is placed so that right + 3 * mFocusWidth ends at frame.right - lineWidth +
        // mFocusWidth, mirroring the left side. bottom likewise makes the lower arms end
        // mFocusWidth below frame.bottom - lineWidth.
        float right = frame.right - lineWidth - 2 * mFocusWidth;
        float top = frame.top + lineWidth - mFocusWidth;
        float bottom = frame.bottom - lineWidth - 2 * mFocusWidth;
        // 左上角
        canvas.drawRect(left, top, left + 3 * mFocusWidth, top + mFocusWidth, paint);
        canvas.drawRect(left, top + mFocusWidth, left + mFocusWidth, top + 3 * mFocusWidth, paint);
        // 左下角
        canvas.drawRect(left, bottom, left + mFocusWidth, frame.bottom - lineWidth, paint);
        canvas.drawRect(left, frame.bottom - lineWidth, left + 3 * mFocusWidth, frame.bottom - lineWidth + mFocusWidth, paint);
        // 右上角
        canvas.drawRect(right, top, right + 3 * mFocusWidth, top + mFocusWidth, paint);
        canvas.drawRect(frame.right - lineWidth, top + mFocusWidth, frame.right - lineWidth + mFocusWidth, top + 3 * mFocusWidth, paint);
        // 右下角
        canvas.drawRect(frame.right - lineWidth, bottom, frame.right - lineWidth + mFocusWidth, frame.bottom - lineWidth, paint);
        canvas.drawRect(right, frame.bottom - lineWidth, right + 3 * mFocusWidth, frame.bottom - lineWidth + mFocusWidth, paint);

        //绘制文字
        if (text != null && text.length() > 0) {
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline sits textMargin plus half the text size below the frame: frame.bottom
            // 1200, margin 40 and size 16 give y 1248.
            canvas.drawText(text, width / 2, frame.bottom + textMargin + textSize / 2, paint);
        }
    }
}
