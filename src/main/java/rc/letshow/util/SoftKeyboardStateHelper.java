/*
 * Watches the global layout of the activity's content view and turns each pass into an open or
 * closed state. The state depends on how far the visible frame's bottom sits above the root view's
 * bottom. Only a change of state reaches the listeners, so they see opened and closed alternate,
 * starting with an opening.
 */
package rc.letshow.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the soft keyboard opens (with its height) or closes, from the layout
 * changes of the activity's content view between start() and close().
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners, itself included, while it is being
     * notified.
     */
    private final List<SoftKeyboardStateListener> mListeners = new CopyOnWriteArrayList<>();
    private final Activity mActivity;
    private View mRootView;
    private boolean mOpened;

    public SoftKeyboardStateHelper(Activity activity) {
        mActivity = activity;
    }

    public void start() {
        // Attaches at most once. If the content view isn't there yet, nothing is kept, so a later
        // start() tries again.
        if (mRootView == null) {
            mRootView = mActivity.findViewById(android.R.id.content);
            if (mRootView != null) {
                mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }
    }

    public void close() {
        if (mRootView != null) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            mRootView = null;
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        // Duplicates are dropped by equals, so one listener is never told twice about one change.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onGlobalLayout() {
        View root = mRootView;
        if (root == null) {
            return;
        }
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int screenHeight = root.getRootView().getHeight();
        // For example, a root height of 1920 sets the threshold at 320. A visible bottom of 1100
        // gives 820, which counts as open; a bottom of 1800 gives 120, which does not.
        int keyboardHeight = screenHeight - visible.bottom;
        // Less than a sixth of the screen is taken to be the navigation bar, not a keyboard.
        boolean opened = keyboardHeight > screenHeight / 6;
        // A change of height while the keyboard stays open is not reported.
        if (opened == mOpened) {
            return;
        }
        mOpened = opened;
        for (SoftKeyboardStateListener listener : mListeners) {
            if (opened) {
                listener.onSoftKeyboardOpened(keyboardHeight);
            } else {
                listener.onSoftKeyboardClosed();
            }
        }
    }
}
