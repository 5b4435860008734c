package rc.letshow.ui.component.simplifyspan.other;

/**
 * Called on each press-state change; position is the unit's index within its SpecialTextUnit.
 */
public interface OnClickStateChangeListener {

    /**
     * 一般情况下，你可以根据不同的状态改变文本颜色，或者文本图片显示效果
     *
     * @param pressed  是否处于按下状态
     * @param position 单元在{@link SpecialTextUnit}中的位置
     */
    void onStateChange(boolean pressed, int position);

}
