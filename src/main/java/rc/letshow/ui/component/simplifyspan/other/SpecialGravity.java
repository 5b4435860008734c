/*
 * Vertical alignment choices for units of unequal size; the values 1 to 3 are single choices and
 * cannot be combined as flags, since BOTTOM equals TOP | CENTER.
 */
package rc.letshow.ui.component.simplifyspan.other;

public class SpecialGravity {

    /**
     * 当{@link SpecialUnit}大小不一致时：顶部对齐
     */
    public static final int TOP = 0x0001;

    /**
     * 当{@link SpecialUnit}大小不一致时：居中对齐
     */
    public static final int CENTER = 0x0002;

    /**
     * 当{@link SpecialUnit}大小不一致时：底部对齐
     */
    public static final int BOTTOM = 0x0003;
}
