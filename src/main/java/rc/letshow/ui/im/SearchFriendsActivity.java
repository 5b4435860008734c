/*
 * Friend-search screen that passes an optional prefilled query from the SEARCH_CONTENT extra to a
 * SearchFriendsController, which drives the layout. Back presses go to the controller first. A
 * successful return from the validate screen (IntentHelper.REQUEST_VALIDATE) resets the controller
 * through changeToInit.
 */
package rc.letshow.ui.im;

import android.content.Intent;
import android.os.Bundle;

import rc.letshow.ui.BaseActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.im.controller.SearchFriendsController;
import rc.letshow.ui.im.utils.IntentHelper;

public class SearchFriendsActivity extends BaseActivity {
    /**
     * Intent extra key for an initial search string; when it is absent the controller receives
     * null.
     */
    public static final String SEARCH_CONTENT = "SEARCH_CONTENT";

    private SearchFriendsController mController;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        String searchContent = null;
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(SEARCH_CONTENT)) {
                searchContent = intent.getStringExtra(SEARCH_CONTENT);
            }
        }

        setContentView(R.layout.im_search_layout);

        mController = new SearchFriendsController(this, searchContent);
    }

    @Override
    public void onBackPressed() {
        // A true result means the controller handled the back press itself, so the activity stays
        // open.
        if (mController.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        mController.gc();
        mController = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the validate request resets the search; a cancelled return leaves
        // the current state as it is.
        if (resultCode == RESULT_OK && requestCode == IntentHelper.REQUEST_VALIDATE) {
            mController.changeToInit();
        }
    }
}
