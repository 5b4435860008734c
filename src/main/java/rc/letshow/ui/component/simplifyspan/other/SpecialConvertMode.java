/*
 * Constants that choose which matches of a text or placeholder get replaced; the value of ALL,
 * 0x0003, equals ONLY_FIRST | ONLY_LAST.
 */
package rc.letshow.ui.component.simplifyspan.other;

public class SpecialConvertMode {

    /**
     * 替换第一个相同文本（或占位符）
     */
    public static final int ONLY_FIRST = 0x0001;

    /**
     * 替换最后一个相同文本（或占位符）
     */
    public static final int ONLY_LAST = 0x0002;

    /**
     * 替换所有相同文本（或占位符）
     */
    public static final int ALL = 0x0003;
}
