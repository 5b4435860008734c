/*
 * The full-screen fragment host. The
 * showFragment overloads start it with the fragment class and its arguments (callers that build the
 * intent themselves pass "FRAGMENT" and "ACTION_BAR_VISIBLE"); it shows the fragment under the
 * custom action bar, or alone, and hands key presses, back presses and the bar's right view on to
 * the fragment.
 */
package rc.letshow.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import rc.letshow.ui.fragments.BaseFragment;

public class FragmentHolderActivity extends CustomActionBarActivity {

    /**
     * Intent extra keys, written by the last showFragment overload and read back in
     * onAfterSetContentView.
     */
    private static final String ACTION_BAR_VISIBLE = "ACTION_BAR_VISIBLE";
    private static final String FRAGMENT = "FRAGMENT";
    private static final String TITLE = "TITLE";
    private static final String RIGHT_TEXT = "RIGHT_TEXT";
    private static final String ARGUMENTS = "ARGUMENTS";

    /**
     * Implemented by hosted fragments that want the host's key presses and clicks on the action
     * bar's right view.
     */
    public interface FragmentHolderEvent {
        /**
         * Returning true consumes the key; otherwise the activity handles it.
         */
        boolean onKeyDown(int keyCode, KeyEvent event);

        /**
         * Called with the right view when it is clicked, and only when the hosted fragment
         * implements this interface; the view is only wired up when a non-empty right text was
         * passed.
         */
        void onParentViewClick(View view);
    }

    /**
     * The title resource is resolved through the calling activity, and the bar is shown without a
     * right view.
     */
    public static void showFragment(Activity activity, int titleId, Class<? extends Fragment> fragment, Bundle args) {
        showFragment(activity, true, activity.getString(titleId), null, fragment, args);
    }

    public static void showFragment(Activity activity, int titleId, int rightTextId,
                                    Class<? extends Fragment> fragment, Bundle args) {
        showFragment(activity, true, activity.getString(titleId), activity.getString(rightTextId), fragment, args);
    }

    public static void showFragment(Activity activity, String title, Class<? extends Fragment> fragment, Bundle args) {
        showFragment(activity, true, title, null, fragment, args);
    }

    /**
     * A null or empty rightText leaves the bar's right view hidden.
     */
    public static void showFragment(Activity activity, boolean actionBarVisible, String title, String rightText,
                                    Class<? extends Fragment> fragment, Bundle args) {
        // A Class is Serializable, so the fragment class travels as a serializable extra and is
        // read back with getSerializableExtra.
        Intent intent = new Intent(activity, FragmentHolderActivity.class);
        intent.putExtra(ACTION_BAR_VISIBLE, actionBarVisible);
        intent.putExtra(TITLE, title);
        intent.putExtra(RIGHT_TEXT, rightText);
        intent.putExtra(FRAGMENT, fragment);
        intent.putExtra(ARGUMENTS, args);
        // Started from the caller, so the fragment's screen opens on top of it, and back returns
        // there once the fragment lets it.
        activity.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        // The layout must hold the custom_action_bar, actionbar_right and fragment_holder views
        // that onAfterSetContentView and getHostedFragment look up.
        setContentView(R.layout.act_fragment_holder);
    }

    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A missing extra defaults to true, so an intent built without ACTION_BAR_VISIBLE shows
        // the bar.
        $(R.id.custom_action_bar).setVisibility(intent.getBooleanExtra(ACTION_BAR_VISIBLE, true) ? View.VISIBLE : View.GONE);
        getCustomActionBarTitleView().setText(intent.getStringExtra(TITLE));
        String rightText = intent.getStringExtra(RIGHT_TEXT);
        if (!TextUtils.isEmpty(rightText)) {
            // The hosted fragment is looked up at click time, not captured here, so the click
            // reaches the fragment that the manager restored after a recreation.
            TextView right = $(R.id.actionbar_right, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = getHostedFragment();
                    if (fragment instanceof FragmentHolderEvent) {
                        ((FragmentHolderEvent) fragment).onParentViewClick(v);
                    }
                }
            });
            right.setText(rightText);
            right.setVisibility(View.VISIBLE);
        }
        // After a recreation the fragment manager has already put the fragment back.
        if (getHostedFragment() == null) {
            // Needs the FRAGMENT extra holding a Fragment subclass; its name is instantiated with
            // the ARGUMENTS bundle as the fragment's arguments.
            Class<?> cls = (Class<?>) intent.getSerializableExtra(FRAGMENT);
            Fragment fragment = Fragment.instantiate(this, cls.getName(), intent.getBundleExtra(ARGUMENTS));
            // Put into fragment_holder, the same container getHostedFragment searches, so the key,
            // back and right-view routing find this fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, fragment).commit();
        }
    }

    /**
     * The one lookup that key presses, back presses and right-view clicks all share; it is null
     * before the first commit has run.
     */
    private Fragment getHostedFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment fragment = getHostedFragment();
        // The fragment gets the key first; a fragment without the interface, or one returning
        // false, falls through to the activity's own handling.
        if (fragment instanceof FragmentHolderEvent && ((FragmentHolderEvent) fragment).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getHostedFragment();
        // A BaseFragment that returns true from onBackPressed keeps the screen open; otherwise the
        // superclass handles back.
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
