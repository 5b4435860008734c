/*
 * The SimplifySpanBuilder: builds the
 * chat, gift and name lines (badges, coloured and clickable names).
 */
package rc.letshow.ui.component.simplifyspan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.ui.component.simplifyspan.other.OnClickStateChangeListener;
import rc.letshow.ui.component.simplifyspan.other.SpecialGravity;
import rc.letshow.ui.component.simplifyspan.unit.BaseSpecialUnit;
import rc.letshow.ui.component.simplifyspan.unit.ClickableUnit;
import rc.letshow.ui.component.simplifyspan.unit.ImageUnit;
import rc.letshow.ui.component.simplifyspan.unit.TextUnit;

/**
 * Builds one span line from text and image units, in the order they are appended: coloured text,
 * clickable text (its listener gets the TextView) and images aligned to the text by their gravity.
 * When a clickable unit is present the TextView gets a movement method that reports taps and
 * pressed state; its own click, long-click and focus settings are kept, so touches outside the
 * clickable text still reach its parent.
 */
public class SimplifySpanBuilder {

    /**
     * May be null; build then still returns the text but sets no movement method.
     */
    private final TextView textView;
    /**
     * Units are kept in append order and never cleared, so every build call rebuilds the whole
     * line with new span objects.
     */
    private final List<BaseSpecialUnit> units = new ArrayList<>();

    public SimplifySpanBuilder(Context context, TextView textView) {
        this.textView = textView;
    }

    public SimplifySpanBuilder append(TextUnit unit) {
        units.add(unit);
        return this;
    }

    public SimplifySpanBuilder append(ImageUnit unit) {
        units.add(unit);
        return this;
    }

    /**
     * Concatenates every unit's text and puts one span over exactly that unit's characters. The
     * spans are EXCLUSIVE_EXCLUSIVE, so text appended after them does not take on their style.
     */
    public SpannableStringBuilder build() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        boolean clickable = false;
        for (int i = 0; i < units.size(); i++) {
            BaseSpecialUnit unit = units.get(i);
            Object span;
            if (unit instanceof ImageUnit) {
                ImageUnit img = (ImageUnit) unit;
                // An image whose resource could not be decoded is left out with its placeholder.
                if (img.getBitmap() == null) {
                    continue;
                }
                span = new BitmapSpan(img);
            } else {
                TextUnit text = (TextUnit) unit;
                // A clickable unit gets a UnitClickSpan and no separate colour span; that span
                // draws the unit's colour itself.
                if (text.getClickableUnit() != null) {
                    // i is the unit's index in units, with skipped images still counted. It is the
                    // position passed to the state listener.
                    span = new UnitClickSpan(text, i);
                    clickable = true;
                } else if (text.getSpecialTextColor() != 0) {
                    span = new ForegroundColorSpan(text.getSpecialTextColor());
                } else {
                    span = null;
                }
            }
            int start = sb.length();
            sb.append(unit.getText());
            // A unit with empty text gets no span, since a zero-length EXCLUSIVE_EXCLUSIVE span is
            // rejected. An image with an empty placeholder is therefore never drawn.
            if (span != null && sb.length() > start) {
                sb.setSpan(span, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // The instanceof check keeps repeated builds on the same TextView from resetting its
        // movement method.
        if (clickable && textView != null && !(textView.getMovementMethod() instanceof ClickMethod)) {
            // The flags are saved first and restored afterwards, because setting a movement method
            // switches clickable, long-clickable and focusable on.
            boolean c = textView.isClickable(), lc = textView.isLongClickable(), f = textView.isFocusable();
            // One shared instance serves every TextView, so its pressed span is shared too.
            textView.setMovementMethod(ClickMethod.INSTANCE);
            textView.setClickable(c);
            textView.setLongClickable(lc);
            textView.setFocusable(f);
        }
        return sb;
    }

    /**
     * Draws an ImageUnit's bitmap at its size (width/height, else the bitmap's, times its scale)
     * with its left/right padding and background, aligned top, center or bottom to the text.
     */
    private static final class BitmapSpan extends ReplacementSpan {
        private final Bitmap bitmap;
        private final int width, height, paddingLeft, paddingRight, gravity, bgColor;
        private final Rect dst = new Rect();

        BitmapSpan(ImageUnit unit) {
            bitmap = unit.getBitmap();
            // A fixed size needs both width and height above 0. A width of 40 with a height of 0
            // falls back to the bitmap's own size. A 48x48 bitmap at scale 0.5 becomes 24x24.
            boolean fixed = unit.getWidth() > 0 && unit.getHeight() > 0;
            width = Math.round((fixed ? unit.getWidth() : bitmap.getWidth()) * unit.getScale());
            height = Math.round((fixed ? unit.getHeight() : bitmap.getHeight()) * unit.getScale());
            paddingLeft = unit.getPaddingLeft();
            paddingRight = unit.getPaddingRight();
            gravity = unit.getGravity();
            bgColor = unit.getBgColor();
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
                // The offset is measured from the baseline, as the font's ascent (negative) and
                // descent are.
                int top = imageTop(pfm.ascent, pfm.descent);
                // The line grows to hold an image taller than the text.
                fm.ascent = Math.min(pfm.ascent, top);
                // With ascent -30, descent 8, a 60px image and CENTER, the top is (-30+8-60)/2 =
                // -41. The line's ascent becomes -41 and its descent 19.
                fm.descent = Math.max(pfm.descent, top + height);
                fm.top = Math.min(pfm.top, fm.ascent);
                fm.bottom = Math.max(pfm.bottom, fm.descent);
            }
            // The advance is the image width plus both paddings.
            return paddingLeft + width + paddingRight;
        }

        /**
         * Returns the image's top relative to the baseline. TOP aligns it with the ascent, CENTER
         * centres it on the text's ascent-to-descent span, and any other gravity puts its bottom
         * on the descent.
         */
        private int imageTop(int ascent, int descent) {
            if (gravity == SpecialGravity.TOP) {
                return ascent;
            }
            if (gravity == SpecialGravity.CENTER) {
                return (ascent + descent - height) / 2;
            }
            return descent - height;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            // The background covers the whole line height, paddings included. The paint's colour
            // is restored so that text drawn afterwards keeps its own colour.
            if (bgColor != 0) {
                int color = paint.getColor();
                paint.setColor(bgColor);
                canvas.drawRect(x, top, x + paddingLeft + width + paddingRight, bottom, paint);
                paint.setColor(color);
            }
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            int left = Math.round(x) + paddingLeft;
            // y is the baseline, so the same offset as in getSize puts the image where the line
            // was sized for it.
            int imgTop = y + imageTop(pfm.ascent, pfm.descent);
            dst.set(left, imgTop, left + width, imgTop + height);
            // A null source rectangle scales the whole bitmap into dst.
            canvas.drawBitmap(bitmap, null, dst, null);
        }
    }

    /**
     * Clickable text: the unit's colour, no underline, the pressed colours while pressed.
     */
    private static final class UnitClickSpan extends ClickableSpan {
        private final TextUnit unit;
        private final ClickableUnit clickable;
        private final int position;
        /**
         * The pressed state lives on each span object, so it is lost when the line is rebuilt.
         */
        private boolean pressed;

        UnitClickSpan(TextUnit unit, int position) {
            this.unit = unit;
            this.clickable = unit.getClickableUnit();
            this.position = position;
        }

        void setPressed(boolean pressed, View widget) {
            // Returning on no change means the listener hears each press and each release only
            // once.
            if (this.pressed == pressed) {
                return;
            }
            this.pressed = pressed;
            OnClickStateChangeListener l = clickable.getOnClickStateChangeListener();
            if (l != null) {
                l.onStateChange(pressed, position);
            }
            // Redraws the text so updateDrawState can apply or drop the pressed colours.
            widget.invalidate();
        }

        @Override
        public void onClick(View widget) {
            if (clickable.getOnClickListener() != null) {
                // The cast holds because ClickMethod passes the TextView it was called for.
                clickable.getOnClickListener().onClick((TextView) widget, unit.getText());
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The pressed text colour applies only while pressed and only when non-zero; otherwise
            // the unit's colour is used if set. There is no super call, so without either colour
            // the text keeps the TextView's colour instead of the link colour.
            if (pressed && clickable.getPressTextColor() != 0) {
                ds.setColor(clickable.getPressTextColor());
            } else if (unit.getSpecialTextColor() != 0) {
                ds.setColor(unit.getSpecialTextColor());
            }
            if (pressed && clickable.getPressBgColor() != 0) {
                ds.bgColor = clickable.getPressBgColor();
            }
            ds.setUnderlineText(false);
        }
    }

    /**
     * Tracks the clickable span under the finger: pressed on down, clicked on up over the same span,
     * released when the finger leaves it or the gesture is cancelled. Other touches are not
     * consumed.
     */
    private static final class ClickMethod extends LinkMovementMethod {
        static final ClickMethod INSTANCE = new ClickMethod();
        /**
         * The span currently pressed, or null. It is shared by every TextView using INSTANCE.
         */
        private UnitClickSpan pressedSpan;

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            UnitClickSpan span = spanAt(widget, buffer, event);
            switch (event.getActionMasked()) {
                // Any press left over from an earlier gesture is released before a new one starts.
                case MotionEvent.ACTION_DOWN:
                    release(widget);
                    if (span != null) {
                        pressedSpan = span;
                        span.setPressed(true, widget);
                        return true;
                    }
                    // A down event outside clickable text is not consumed, so the TextView and its
                    // parent handle it.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (pressedSpan != null && span != pressedSpan) {
                        release(widget);
                    }
                    // Once the finger leaves the span, the rest of the gesture is no longer
                    // consumed and the span is never clicked.
                    return pressedSpan != null;
                case MotionEvent.ACTION_UP:
                    if (pressedSpan != null) {
                        // The span is released before onClick, so the listener sees the pressed
                        // state already false and the colours redraw first.
                        UnitClickSpan clicked = pressedSpan;
                        release(widget);
                        clicked.onClick(widget);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    release(widget);
                    return false;
            }
            return false;
        }

        private void release(TextView widget) {
            if (pressedSpan != null) {
                pressedSpan.setPressed(false, widget);
                pressedSpan = null;
            }
        }

        private static UnitClickSpan spanAt(TextView widget, Spannable buffer, MotionEvent event) {
            Layout layout = widget.getLayout();
            if (layout == null) {
                return null;
            }
            // Turns view coordinates into layout coordinates by removing the padding and adding
            // the scroll.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = layout.getLineForVertical(y);
            // Without this check, a tap past the end of a short line would map to that line's last
            // character.
            if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
                return null;
            }
            int off = layout.getOffsetForHorizontal(line, x);
            // Spans touching the offset are returned. At a boundary between two adjacent clickable
            // units, the first one returned wins.
            UnitClickSpan[] spans = buffer.getSpans(off, off, UnitClickSpan.class);
            return spans.length > 0 ? spans[0] : null;
        }
    }
}
