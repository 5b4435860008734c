/*
 * Base fragment that gives subclasses helpers for view lookup with optional click binding, soft
 * keyboard control, an orientation check and posting to the UI thread. It also provides default
 * back-press and on-show hooks. On destroy it passes itself to the application's ref watcher.
 */
package rc.letshow.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import rc.letshow.AppApplication;
import rc.letshow.util.AppUtils;

public class BaseFragment extends Fragment {
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppApplication.getContext().getRefWatcher().watch(this);
    }

    /**
     * Looks inside getView(), so it only finds views once the fragment's view has been created.
     */
    public <T extends View> T $(int id) {
        return AppUtils.findById(getView(), id);
    }

    public <T extends View> T $(int id, View.OnClickListener listener) {
        // If the lookup returns null, no listener is set and null is returned.
        View view = AppUtils.findById(getView(), id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return (T) view;
    }

    protected void bind(int viewId, Object value) {
        AppUtils.bindView($(viewId), value);
    }

    protected void hideInputPanel(EditText et) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    protected void showInputPanel(EditText et) {
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_FORCED);
    }

    protected boolean isLand() {
        Activity activity = getActivity();
        if (activity != null) {
            // Checks the requested orientation, not the current one. Only
            // SCREEN_ORIENTATION_LANDSCAPE counts, and a detached fragment gives false.
            return activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        return false;
    }

    protected void runOnMainThread(Runnable r) {
        Activity activity = getActivity();
        // Skipped when the fragment is detached or the activity is finishing, so the runnable may
        // never run.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(r);
        }
    }

    /**
     * Hook for subclasses. The default false reports the back press as not handled.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onShowed() {
    }
}
