/*
 * Extends PopupWindow to show below or above an anchor, depending on whether the popup fits in the
 * space on the preferred side. The chosen side also picks which of two optional background
 * drawables the content gets.
 */
package rc.letshow.ui.component;

import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import rc.letshow.util.AppUtils;

public class BasePopupWindow extends PopupWindow {
    private int dropUpDrawableRes;
    private int dropDownDrawableRes;

    public BasePopupWindow() {
    }

    public BasePopupWindow(View contentView) {
        super(contentView);
    }

    public BasePopupWindow(int width, int height) {
        super(width, height);
    }

    public BasePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public BasePopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }

    /**
     * A resource id of 0, the default, leaves the content background unchanged, since only ids
     * above 0 are applied. Returns this so calls can be chained.
     */
    public BasePopupWindow setDropDrawableRes(int dropDownRes, int dropUpRes) {
        this.dropDownDrawableRes = dropDownRes;
        this.dropUpDrawableRes = dropUpRes;
        return this;
    }

    public void showAsDrop(View anchor, boolean preferDropDown) {
        // Defaults to no horizontal offset and a 10 px vertical gap.
        showAsDrop(anchor, preferDropDown, 0, 10);
    }

    public void showAsDrop(View anchor, boolean preferDropDown, int xOff, int yOff) {
        int screenHeight = AppUtils.getWidthAndHeight(anchor.getContext()).heightPixels;
        View contentView = getContentView();
        int contentHeight = getHeight();
        // When no positive height is set, it measures the content to estimate the popup's height.
        if (contentHeight <= 0) {
            contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            contentHeight = contentView.getMeasuredHeight();
        }
        int[] anchorLocInWindow = new int[2];
        anchor.getLocationInWindow(anchorLocInWindow);
        int anchorBottom = anchorLocInWindow[1] + anchor.getMeasuredHeight();
        int marginBottom = 50;
        int visibleAnchorBottom = anchorBottom;
        int[] anchorLocInScreen = new int[2];
        anchor.getLocationOnScreen(anchorLocInScreen);
        if (preferDropDown) {
            // Drops down only when the space below, with a 50 px margin, fits the popup. For
            // example, with screen 1920, anchor bottom 1500, content 300 and yOff 10, 420 > 360
            // shows it below; with anchor bottom 1600, 320 fails and it shows above.
            if (screenHeight - visibleAnchorBottom > contentHeight + yOff + marginBottom) {
                if (dropDownDrawableRes > 0) {
                    contentView.setBackgroundResource(dropDownDrawableRes);
                }
                showAsDropDown(anchor, xOff, yOff);
            } else {
                if (dropUpDrawableRes > 0) {
                    contentView.setBackgroundResource(dropUpDrawableRes);
                }
                // Bottom gravity measures y up from the screen bottom, so screenHeight minus the
                // anchor's top puts the popup's bottom at the anchor's top, raised by yOff.
                showAtLocation(anchor, Gravity.BOTTOM|Gravity.LEFT, anchorLocInScreen[0] + xOff,
                        screenHeight - anchorLocInScreen[1] + yOff);
            }
        } else if (anchorLocInWindow[1] >= contentHeight + yOff + marginBottom) {    //Prefer drop up,
            if (dropUpDrawableRes > 0) {
                contentView.setBackgroundResource(dropUpDrawableRes);
            }
            showAtLocation(anchor, Gravity.BOTTOM|Gravity.LEFT, anchorLocInScreen[0] + xOff,
                    screenHeight - anchorLocInScreen[1] + yOff);
        } else {
            if (dropDownDrawableRes > 0) {
                contentView.setBackgroundResource(dropDownDrawableRes);
            }
            showAsDropDown(anchor, xOff, yOff);
        }
    }
}
