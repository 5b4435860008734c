/*
 * The BaseSpecialUnit: the base of the
 * SimplifySpanBuilder units.
 */
package rc.letshow.ui.component.simplifyspan.unit;

import rc.letshow.ui.component.simplifyspan.other.SpecialConvertMode;
import rc.letshow.ui.component.simplifyspan.other.SpecialGravity;

/**
 * One piece of a span line built by SimplifySpanBuilder: its text (or image placeholder), its
 * vertical alignment against the line ({@link SpecialGravity}) and its convert mode
 * ({@link SpecialConvertMode}).
 */
public abstract class BaseSpecialUnit {

    /**
     * Never null: null becomes an empty string, so the builder can always append it and measure
     * its length.
     */
    private final String text;
    /**
     * By default an image's bottom sits on the text's descent.
     */
    protected int gravity = SpecialGravity.BOTTOM;
    /**
     * Defaults to ONLY_FIRST.
     */
    protected int convertMode = SpecialConvertMode.ONLY_FIRST;

    public BaseSpecialUnit(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    public int getGravity() {
        return gravity;
    }

    public int getConvertMode() {
        return convertMode;
    }
}
