/*
 * The ClickableUnit: the click part of
 * a SimplifySpanBuilder text unit.
 */
package rc.letshow.ui.component.simplifyspan.unit;

import rc.letshow.ui.component.simplifyspan.other.OnClickStateChangeListener;
import rc.letshow.ui.component.simplifyspan.other.OnClickableSpanListener;

/**
 * Click behaviour of a {@link TextUnit}: the listener told on a tap, and the text and background
 * colours shown while the unit is pressed (0 = unchanged).
 */
public class ClickableUnit {

    /**
     * May be null. UnitClickSpan checks it before each tap, so a unit without it only shows
     * pressed colours.
     */
    private final OnClickableSpanListener onClickListener;
    private OnClickStateChangeListener onClickStateChangeListener;
    /**
     * 0 leaves the unit's normal text colour while pressed. Spans read these values on every draw,
     * so a change made after build appears at the next redraw.
     */
    private int pressTextColor;
    /**
     * 0 leaves the background unchanged while pressed.
     */
    private int pressBgColor;

    public ClickableUnit(OnClickableSpanListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public ClickableUnit setPressTextColor(int pressTextColor) {
        this.pressTextColor = pressTextColor;
        return this;
    }

    public ClickableUnit setPressBgColor(int pressBgColor) {
        this.pressBgColor = pressBgColor;
        return this;
    }

    /**
     * The listener is told true on press and false on release, together with the unit's index in
     * its builder.
     */
    public ClickableUnit setOnClickStateChangeListener(OnClickStateChangeListener listener) {
        this.onClickStateChangeListener = listener;
        return this;
    }

    public OnClickableSpanListener getOnClickListener() {
        return onClickListener;
    }

    public OnClickStateChangeListener getOnClickStateChangeListener() {
        return onClickStateChangeListener;
    }

    public int getPressTextColor() {
        return pressTextColor;
    }

    public int getPressBgColor() {
        return pressBgColor;
    }
}
