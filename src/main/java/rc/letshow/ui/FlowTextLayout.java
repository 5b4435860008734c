/*
 * The FlowTextLayout: the video page's
 * description box, folded to two lines and unfolded on a tap.
 */
package rc.letshow.ui;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text box that shows at most getMaxLines() lines (two unless the layout says otherwise), while
 * {@link #getLineCount()} always tells how many lines the whole text takes, even right after
 * setText and before the first layout pass, so a caller can decide at once whether a "more"
 * marker is needed.
 */
public class FlowTextLayout extends TextView {

    public FlowTextLayout(Context context) {
        this(context, null);
    }

    public FlowTextLayout(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FlowTextLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // An unset limit reads as Integer.MAX_VALUE, so only then is it set to two; a maxLines
        // from XML or a style stays.
        if (getMaxLines() == Integer.MAX_VALUE) {
            setMaxLines(2);
        }
    }

    /**
     * The number of lines of the whole text at the view's width; before the view has been laid
     * out, at the width of the screen.
     */
    @Override
    public int getLineCount() {
        // Before layout the width is 0, so the screen's is used: 1080 px less 16 px padding each
        // side gives 1048 px for the text.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        width -= getCompoundPaddingLeft() + getCompoundPaddingRight();
        // No text, or paddings that leave no room, count as zero lines.
        if (width <= 0 || getText().length() == 0) {
            return 0;
        }
        // A fresh StaticLayout of the whole text ignores maxLines, so the count can pass the two
        // lines shown; one is built on every call.
        return new StaticLayout(getText(), getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding()).getLineCount();
    }
}
