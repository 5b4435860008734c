/*
 * The TextUnit: a text piece of a
 * SimplifySpanBuilder line.
 */
package rc.letshow.ui.component.simplifyspan.unit;

/**
 * Text span unit: the text, its colour (0 keeps the TextView's colour) and an optional
 * {@link ClickableUnit} that makes it clickable.
 */
public class TextUnit extends BaseSpecialUnit {

    /**
     * Zero leaves the text in the TextView's own colour; any other value is used as the colour of
     * this piece, as set by setSpecialTextColor.
     */
    private int specialTextColor;
    private ClickableUnit clickableUnit;

    public TextUnit(String text) {
        super(text);
    }

    /**
     * Each setter returns this, so a unit can be built in one chained expression, e.g. new
     * TextUnit(s).setSpecialTextColor(c).setClickableUnit(u).
     */
    public TextUnit setSpecialTextColor(int color) {
        this.specialTextColor = color;
        return this;
    }

    public TextUnit setGravity(int gravity) {
        // gravity is a field of BaseSpecialUnit; this override only narrows the return type to
        // TextUnit so chaining keeps working.
        this.gravity = gravity;
        return this;
    }

    /**
     * Passing null makes the piece unclickable again.
     */
    public TextUnit setClickableUnit(ClickableUnit clickableUnit) {
        this.clickableUnit = clickableUnit;
        return this;
    }

    public int getSpecialTextColor() {
        return specialTextColor;
    }

    public ClickableUnit getClickableUnit() {
        return clickableUnit;
    }
}
