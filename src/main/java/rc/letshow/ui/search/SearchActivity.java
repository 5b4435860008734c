/*
 * Hosts the search screen: it sets the layout, creates a SearchController bound to this activity,
 * and wires the action bar return button to close the screen. The back key goes to the controller
 * first, and destroying the activity releases the controller through gc.
 */
package rc.letshow.ui.search;

import android.os.Bundle;
import android.view.View;

import rc.letshow.ui.BaseActivity;
import rc.letshow.ui.R;

/**
 * 搜索页面的主Activity
 */
public class SearchActivity extends BaseActivity {
    private SearchController mController;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        mController = new SearchController(this);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.actionbar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // The controller is released here and the field nulled, so it is not used after destroy.
        mController.gc();
        mController = null;
    }

    @Override
    public void onBackPressed() {
        // When handleBack returns true the controller has consumed the key; otherwise the default
        // back behavior closes the screen.
        if (!mController.handleBack()) {
            super.onBackPressed();
        }
    }
}
