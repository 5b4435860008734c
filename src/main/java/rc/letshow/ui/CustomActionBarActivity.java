/*
 * The base of the screens with the custom action bar (not in the first
 * commit). The screen's layout carries the bar (actionbar_return, actionbar_title); this class sets
 * the content through onSetContentView, makes the return view go back, reports a quick run of taps
 * on the title to onTitleMutilClick, then calls onAfterSetContentView.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

public abstract class CustomActionBarActivity extends BaseActivity {

    /**
     * A run of five taps fires onTitleMutilClick; each tap must come within 500 ms of the one
     * before, measured on elapsedRealtime so changes to the wall clock do not break a run.
     */
    private static final int TITLE_CLICK_COUNT = 5;
    private static final long TITLE_CLICK_INTERVAL = 500;

    private TextView mTitleView;
    private View mReturnView;
    /**
     * The length of the current run and the time of its last tap, kept for the screen's life.
     */
    private int mTitleClicks;
    private long mLastTitleClick;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // The layout goes in first, since the $ lookups below find the return and title views in
        // it.
        onSetContentView(savedInstanceState);
        mReturnView = $(R.id.actionbar_return, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTitleView = $(R.id.actionbar_title, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps count as one run while each follows the last within the interval.
                long now = SystemClock.elapsedRealtime();
                // Taps at 0, 400, 800, 1200 and 1600 ms count 1 to 5 and fire; a 600 ms gap starts
                // the count again at 1.
                mTitleClicks = now - mLastTitleClick <= TITLE_CLICK_INTERVAL ? mTitleClicks + 1 : 1;
                mLastTitleClick = now;
                if (mTitleClicks >= TITLE_CLICK_COUNT) {
                    // The count is reset so a sixth quick tap starts a new run instead of firing
                    // again.
                    mTitleClicks = 0;
                    onTitleMutilClick(mTitleView);
                }
            }
        });
        onAfterSetContentView(savedInstanceState);
    }

    /**
     * Sets the screen's layout, which must hold the action bar views.
     */
    protected abstract void onSetContentView(Bundle savedInstanceState);

    protected void onAfterSetContentView(Bundle savedInstanceState) {
    }

    /**
     * Called after five quick taps on the title.
     */
    protected void onTitleMutilClick(TextView titleView) {
    }

    public TextView getCustomActionBarTitleView() {
        return mTitleView;
    }

    public View getCustomActionBarReturnView() {
        return mReturnView;
    }
}
