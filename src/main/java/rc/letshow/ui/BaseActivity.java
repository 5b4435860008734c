/*
 * The base activity: the lifecycle methods
 * record the activity state and hand on to the onActivity* hooks that the screens override, the
 * activity is kept on ActivityManager's stack while it lives, and a screen that needs RCShowService
 * restarts the app through the splash screen when the service is not bound (e.g. after the process
 * was killed and the system recreated the screen), as MainFrame does.
 */
package rc.letshow.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import rc.letshow.AppApplication;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.ActivityManager;
import rc.letshow.util.ActivityState;
import rc.letshow.util.AppUtils;

public class BaseActivity extends FragmentActivity {

    /**
     * Updated at the top of every lifecycle callback, even for an activity that was sent back to
     * the splash screen.
     */
    private ActivityState mActivityState = ActivityState.STATE_UNDEFINED;
    // False when onCreate sent the app back to the splash screen: the hooks then never run.
    private boolean mCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so a subclass can replace or drop the saved state before
        // the framework restores fragments from it.
        Bundle state = beforeActivityCreate(savedInstanceState);
        if (isNeedRcServiceStarted() && !AppApplication.getContext().isServiceStart()) {
            // super.onCreate must still be called or the framework throws. Passing null keeps it
            // from restoring fragments that would then run without the service. The activity is
            // finished without being pushed on ActivityManager's stack and without
            // onActivityCreate running.
            super.onCreate(null);
            mActivityState = ActivityState.STATE_CREATED;
            LogUtil.c(getClass().getSimpleName(), "onCreate restart : RCShowService do not start yet!");
            AppApplication.getContext().restart(this, null);
            finish();
            return;
        }
        super.onCreate(state);
        mActivityState = ActivityState.STATE_CREATED;
        mCreated = true;
        // The activity is pushed only on this path, and onDestroy pops only when mCreated is set,
        // so every push has a matching pop.
        ActivityManager.getInstance().pushActivity(this);
        onActivityCreate(state);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mActivityState = ActivityState.STATE_STARTED;
        if (mCreated) {
            onActivityStart();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mActivityState = ActivityState.STATE_RESTARTED;
        if (mCreated) {
            onActivityRestart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityState = ActivityState.STATE_RESUMED;
        if (mCreated) {
            onActivityResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityState = ActivityState.STATE_PAUSED;
        if (mCreated) {
            onActivityPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mActivityState = ActivityState.STATE_STOPPED;
        if (mCreated) {
            onActivityStop();
        }
    }

    @Override
    protected void onDestroy() {
        // The state becomes DESTROYED before the hook runs, so isActivityDestroyed is already true
        // inside onActivityDestroy. super.onDestroy comes last.
        mActivityState = ActivityState.STATE_DESTROYED;
        if (mCreated) {
            onActivityDestroy();
            ActivityManager.getInstance().popActivity(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCreated) {
            onActivitySaveInstanceState(outState);
        }
    }

    /**
     * Runs before anything else in onCreate; the bundle returned is the state the activity is
     * created from (null: created fresh, no fragments restored).
     */
    protected Bundle beforeActivityCreate(Bundle savedInstanceState) {
        return savedInstanceState;
    }

    /**
     * Screens that can work before RCShowService is bound (the splash screen waits for it itself)
     * return false.
     */
    protected boolean isNeedRcServiceStarted() {
        return true;
    }

    protected void onActivityCreate(Bundle savedInstanceState) {
    }

    protected void onActivityStart() {
    }

    protected void onActivityRestart() {
    }

    protected void onActivityResume() {
    }

    protected void onActivityPause() {
    }

    protected void onActivityStop() {
    }

    protected void onActivityDestroy() {
    }

    protected void onActivitySaveInstanceState(Bundle outState) {
    }

    public ActivityState getActivityState() {
        return mActivityState;
    }

    public boolean isActivityDestroyed() {
        return mActivityState == ActivityState.STATE_DESTROYED;
    }

    /**
     * Finds a view through AppUtils.findById, typed by the caller's assignment.
     */
    public <T extends View> T $(int id) {
        return AppUtils.findById(this, id);
    }

    /**
     * Attaches the listener only when the view is found; returns null otherwise.
     */
    public <T extends View> T $(int id, View.OnClickListener listener) {
        T view = AppUtils.findById(this, id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    public void hideInputPanel(EditText et) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the soft keyboard for the window that the given EditText is in.
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }
}
