/*
 * Each layout pass of the popup's view compares the display height with the bottom of the popup's
 * visible frame, and passes a changed height, with the orientation at that moment, to the
 * observer. start() must run once the activity's window has a token. close() clears the observer
 * and detaches the listener before dismissing, so no report follows it.
 */
package rc.letshow.util;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard's height with an invisible, full-height popup window that the
 * keyboard resizes, without touching the activity's own layout.
 */
public class KeyboardHeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardHeightObserver {
        /**
         * @param height      the keyboard's height in pixels, 0 when it is hidden
         * @param orientation Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE
         */
        void onKeyboardHeightChanged(int height, int orientation);
    }

    private final Activity mActivity;
    private final View mPopupView;
    private KeyboardHeightObserver mObserver;
    private int mKeyboardHeight;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        mActivity = activity;
        mPopupView = new View(activity);
        setContentView(mPopupView);
        // ADJUST_RESIZE lets the keyboard shrink this popup's window, and that shrinking is what
        // onGlobalLayout measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0));
        mPopupView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Shows the popup once the activity's window can hold it.
     */
    public void start() {
        View parent = mActivity.findViewById(android.R.id.content);
        // Before the activity is attached, the content view has no window token and showing the
        // popup would fail. An early call therefore does nothing and must be repeated later, for
        // example from a posted runnable.
        if (!isShowing() && parent != null && parent.getWindowToken() != null) {
            showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void close() {
        mObserver = null;
        mPopupView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        dismiss();
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        mObserver = observer;
    }

    @Override
    public void onGlobalLayout() {
        Point screen = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(screen);
        Rect visible = new Rect();
        mPopupView.getWindowVisibleDisplayFrame(visible);
        // For example, display height 1920 and visible bottom 1100 give 820. A visible bottom past
        // the display height is clamped to 0.
        int height = Math.max(0, screen.y - visible.bottom);
        // Only changes are reported. The field starts at 0, so a keyboard that is hidden at start
        // produces no call.
        if (height != mKeyboardHeight) {
            mKeyboardHeight = height;
            if (mObserver != null) {
                mObserver.onKeyboardHeightChanged(height, mActivity.getResources().getConfiguration().orientation);
            }
        }
    }
}
