/*
 * The LinkClickMethod: the movement method that
 * makes the links in chat texts clickable.
 */
package rc.letshow.ui.component;

import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Like LinkMovementMethod, but it takes only the touches that land on a clickable span: a tap on
 * a link clicks it, other touches (scrolling, long presses on the text, taps on the message)
 * are left to the text view and its parents.
 */
public class LinkClickMethod extends LinkMovementMethod {
    private static LinkClickMethod sInstance;

    /**
     * One shared instance serves every text view, because the method keeps no state of its own;
     * the selection lives in each view's buffer.
     */
    public static LinkClickMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LinkClickMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        // Moves and cancels are refused so that the view and its parents can scroll; only down and
        // up decide a click.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            return false;
        }
        ClickableSpan span = findSpan(widget, buffer, event);
        if (span == null) {
            // Clearing any highlight left by an earlier down and returning false lets a touch that
            // misses the links reach the message's own handlers.
            Selection.removeSelection(buffer);
            return false;
        }
        // A down on a link only highlights it as the selection; an up on a link clears the
        // highlight and clicks.
        if (action == MotionEvent.ACTION_UP) {
            Selection.removeSelection(buffer);
            span.onClick(widget);
        } else {
            Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span));
        }
        return true;
    }

    private static ClickableSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {
        if (widget.getLayout() == null) {
            return null;
        }
        // The touch is turned into text coordinates: total padding includes compound drawables,
        // and the scroll offset is added for scrolled text.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = widget.getLayout().getLineForVertical(y);
        // A touch right of the line's end is not on its last character.
        if (x < widget.getLayout().getLineLeft(line) || x > widget.getLayout().getLineRight(line)) {
            return null;
        }
        int offset = widget.getLayout().getOffsetForHorizontal(line, x);
        // A zero-length range returns the spans covering that offset; where links overlap, the
        // first one returned wins.
        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
