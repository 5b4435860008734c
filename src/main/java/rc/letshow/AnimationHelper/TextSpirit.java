/*
 * A spirit that draws a single line of text pieces, each in its own colour, centred on the point
 * given to translate(), with an optional rounded background, outline and shadow, fading in over
 * the duration. start() shrinks the text size until the joined text fits the screen width and then
 * fixes the size, baseline and background rect; translate() must come before start(), which reads
 * the source point. onCalcFrame() advances the timeline, sets the alpha and widens the view's
 * dirty rect, and onRender() draws with that alpha. The spirit lives for inDelay + duration +
 * outDelay ms, after which onCalcFrame() returns false.
 */
package rc.letshow.AnimationHelper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.util.Util;

public class TextSpirit implements ISpirit {
    public final static String TAG = "TextSpirit";
    private int _width;
    private int _height;

    private Paint _Paint;
    private List<TextDesc> _textDescList;
    private PointF _ptSrc;
    private PointF _ptDst;

    /**
     * Length of the fade-in in ms, and the middle part of the lifetime.
     */
    private int mDuration;
    private int mInDelay;
    /**
     * Fade progress from 0 to 1, applied to the background, stroke and text alpha.
     */
    private float _alphaRatio;
    /**
     * Milliseconds accumulated by onCalcFrame(); only reset() sets it back to zero.
     */
    private int mTimeLine;

    private boolean _finished;
    /**
     * Built in start() only when a background colour or stroke is set, and only drawn in those
     * cases.
     */
    private RectF _bgRecfF;
    private int _bgColor;
    private int _bgPaddingLeft, _bgPaddingRight;
    private int _bgPaddingTop, _bgPaddingBottom;

    private int	   _strokeWidth;
    private int	   _strokeColor;

    private int    _bgCornerRx, _bgCornerRy;

    private int _shadowColor;
    private float _shadowRadius;
    private float _shadowDx, _shadowDy;

    private int _outDelay;
    /**
     * Baseline y for drawText, derived in start() from the vertical centre.
     */
    private float _baseY = 0;

    private static class TextDesc {
        public String text;
        public int color;
        public TextDesc(String s, int c) {
            text = s;
            color = c;
        }
    }

    /**
     * Restores the timings and empties the text; paint, colours, padding and position are kept.
     */
    @Override
    public void reset() {
        _width = 0;
        _height = 0;

        _outDelay = 0;
        mDuration = 1000;
        mTimeLine = 0;
        mInDelay = 0;
        _textDescList.clear();
    }

    @Override
    public void setDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public void setDuration(int indelay, int duration, int outdealy) {
        mInDelay = indelay;
        mDuration = duration;
        _outDelay = outdealy;
    }

    /**
     * The in-delay keeps its current value.
     */
    @Override
    public void setDuration(int duration, int outdealy) {
        mDuration = duration;
        _outDelay = outdealy;
    }

    /**
     * The next onCalcFrame() then returns false, whatever the timeline.
     */
    @Override
    public void stop() {
        _finished = true;
    }

    /**
     * Never consumes a touch, so touches pass on to other spirits.
     */
    @Override
    public boolean onTouch(float x, float y) {
            return false;
    }

    @Override
    public void scale(float ratioX, float ratioY) {

    }

    @Override
    public void translate(PointF ptSrc, PointF ptDst) {
            // Copies are kept, so later changes to the caller's points do not move the text.
            _ptSrc = new PointF(ptSrc.x, ptSrc.y);
            _ptDst = new PointF(ptDst.x, ptDst.y);
    }

    @Override
    public void setOnSpiritEventListener(OnSpiritEventListener listener) {

    }

    @Override
    public void setClickable(boolean clickable) {

    }


    public TextSpirit() {
        _Paint = new Paint();
        _Paint.setAntiAlias(true);
        _textDescList = new ArrayList<TextDesc>();
        reset();
    }

    /**
     * Pieces are drawn left to right in the order added; add them before start(), which measures
     * them.
     */
    public void addText(String s, int color) {

        _textDescList.add(new TextDesc(s, color));
    }

    public void setTextSize(float size) {
        _Paint.setTextSize(size);
    }

    public void setBackgroundColor(int color) {
        _bgColor = color;
    }

    public void setBackgroundStroke(int color, int width) {
            _strokeColor = color;
            _strokeWidth = width;
    }

    public void setBackgroundPadding(int left, int top, int right, int bottom) {
        _bgPaddingLeft = left ;
        _bgPaddingTop = top ;
        _bgPaddingRight = right;
        _bgPaddingBottom = bottom;
    }

    public void setBackgroundCorners(int rx, int ry) {
        _bgCornerRx = rx;
        _bgCornerRy = ry;
    }

    public void setShadowLayer(float radius, float dx, float dy, int color) {
        _shadowRadius = radius;
        _shadowDx = dx;
        _shadowDy = dy;
        _shadowColor = color;
    }


    @Override
    public void setSize(int width, int height) {
        _width = width;
        _height = height;
    }

    /**
     * Runs the same fitting loop as start() but restores the text size afterwards and changes
     * nothing else; e.g. text 1100 px wide with 20 px of padding on a 1080 px screen lowers the
     * size by 1 and measures again until the sum is below 1080. Padding counts only when a
     * background colour is set.
     */
    public int[] getMeasureSize() {
        StringBuilder sb = new StringBuilder(64);
        for (TextDesc entry : _textDescList) {
            sb.append(entry.text);
        }

        int nPadding = 0;

        float textSize = _Paint.getTextSize();
        float size = textSize;
        while (true) {
            Paint.FontMetrics fm = _Paint.getFontMetrics();


            // The + 1 makes up for the truncation of the measured float width.
            int textWidth = (int) _Paint.measureText(sb.toString()) + 1;

            if (_bgColor != 0) {
                nPadding = _bgPaddingLeft + _bgPaddingRight;

            }

            if ((textWidth + nPadding) < Util.screenWidth) {
                // fm.top is negative, so bottom - top is the full line height.
                int textHeight = (int) (fm.bottom - fm.top);

                if (_bgColor != 0) {
                    textWidth += _bgPaddingLeft + _bgPaddingRight;
                    textHeight += _bgPaddingTop + _bgPaddingBottom;
                }
                //测量完恢复原来的字号
                _Paint.setTextSize(textSize);
                return new int[]{textWidth, textHeight};
            }
            size--;
            _Paint.setTextSize(size);
        }
    }



    // 算好文字位置，初始化活动变量
    @Override
    public void start() {
        //拼接全部文字，缩小字号直到能在屏幕宽度内放下
        StringBuilder sb = new StringBuilder(64);
        // Unlike getMeasureSize(), the reduced text size stays on the paint for drawing.
        for (TextDesc entry : _textDescList) {
            sb.append(entry.text);
        }

        int nPadding = 0;
        float textSize = _Paint.getTextSize();
        while (true) {
            Paint.FontMetrics fm = _Paint.getFontMetrics();
            _width = (int) _Paint.measureText(sb.toString()) + 1;

            if (_bgColor != 0) {
                nPadding = _bgPaddingLeft + _bgPaddingRight;
            }

            if ((_width + nPadding) < Util.screenWidth) {
                _height = (int) (fm.bottom - fm.top);
                // Centre y plus half the height minus the descent; e.g. y 500, height 40 and
                // bottom 8 give a baseline of 512.
                _baseY = _ptSrc.y + _height / 2 - fm.bottom;

                break;
            } else {
                textSize--;
                _Paint.setTextSize(textSize);
            }
        }


        if (_bgColor != 0 || _strokeWidth > 0) {
            // The text is centred on the source point, with padding added around it for the
            // background rect.
            float left = _ptSrc.x - _width / 2;
            float top = _ptSrc.y - _height / 2;
            float right = left + _width;
            float bottom = _ptSrc.y + _height / 2;
            _bgRecfF = new RectF(left - _bgPaddingLeft, top - _bgPaddingTop,
                    right + _bgPaddingRight, bottom + _bgPaddingBottom);
        }
        _finished = false;
    }

    // tick, 进入动画, 完成退出刷新,
    @Override
    public boolean onCalcFrame(int dt, Rect dirty) {
        // Example with inDelay 200, duration 1000 and outDelay 500: at a timeline of 700 the local
        // time is 500 and alpha 0.5; the spirit ends once the timeline exceeds 1700.
        mTimeLine += dt;
        if (mTimeLine < mInDelay) {
            ///延时
            return !isFinish();
        }

        //延时过了，计算透明度和刷新区域
        int localTime = mTimeLine - mInDelay;
        // Clamped to the duration, so the alpha stays at 1 through the out-delay.
        int nDuration = localTime > mDuration ? mDuration : localTime;
        _alphaRatio = ((float)nDuration)/mDuration;

        //上下左右多留的边距，用来刷新

        float diffX = 1;
        // One pixel beyond the text and its padding on each side is added to the redraw area.
        float diffY = 1;


        float thisLeft = _ptSrc.x - _width/2;
        float thisTop = _ptSrc.y - _height/2;
        // Each edge is only ever pushed outward, so the rect grows to cover every spirit in the
        // frame.
        if (dirty.left > thisLeft) {
            dirty.left = (int)(thisLeft - diffX - _bgPaddingLeft);
        }
        if (dirty.top > thisTop) {
            dirty.top = (int)(thisTop - diffY - _bgPaddingTop);
        }

        if (dirty.right < (thisLeft + _width)) {
            dirty.right = (int)(thisLeft + _width + diffX + _bgPaddingRight) ;
        }
        if (dirty.bottom < (thisTop + _height)) {
            dirty.bottom = (int)(thisTop + _height + diffY + _bgPaddingBottom) ;
        }

        return !isFinish();
    }

    /**
     * Strictly greater, so the spirit is still alive at exactly the end of its lifetime.
     */
    protected boolean isFinish() {
        return _finished || (mTimeLine > (mInDelay + mDuration + _outDelay));
    }

    // 渲染线程绘制
    @Override
    public void onRender(Canvas canvas) {

        // Cleared first so that the background and stroke are never drawn with the shadow from the
        // text of a previous frame.
        _Paint.clearShadowLayer();

        float x = _ptSrc.x - _width / 2 ;
        if (_bgColor != 0) {
            //先画背景
            _Paint.setStyle(Paint.Style.FILL);
            _Paint.setColor(_bgColor);

            // >>> 24 takes the alpha byte of the ARGB colour without sign extension; setAlpha then
            // replaces the alpha that setColor applied with the scaled value.
            int nAlpha = (_bgColor >>> 24 );
            nAlpha = (int)(nAlpha * _alphaRatio);
            _Paint.setAlpha(nAlpha);
            canvas.drawRoundRect(_bgRecfF, _bgCornerRx, _bgCornerRy, _Paint);
        }

        if (_strokeWidth > 0) {
                int nAlpha = (_strokeColor >>> 24);
                nAlpha = (int)(nAlpha * _alphaRatio);
                _Paint.setColor(_strokeColor);
                _Paint.setAlpha(nAlpha);
                _Paint.setStyle(Paint.Style.STROKE);
                _Paint.setStrokeWidth(_strokeWidth);
                canvas.drawRoundRect(_bgRecfF, _bgCornerRx, _bgCornerRy, _Paint);
        }

        if (_shadowColor != 0) {
            _Paint.setShadowLayer(_shadowRadius, _shadowDx, _shadowDy, _shadowColor);
        }
        _Paint.setStyle(Paint.Style.FILL);
        for (TextDesc entry : _textDescList) {
            _Paint.setColor(entry.color);
            // Text alpha is scaled from 255, so any alpha in the piece colour is replaced.
            _Paint.setAlpha((int) (255 * _alphaRatio));
            ///这里用baseline来绘制文字
            canvas.drawText(entry.text, x, _baseY, _Paint);
            // Moves x by this piece's width at the current text size, so the next piece follows it
            // directly.
            x += _Paint.measureText(entry.text);
        }
    }

    @Override
    public void destroy() {

    }
}
