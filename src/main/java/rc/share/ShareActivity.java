/*
 * The share host: a see-through
 * activity that runs the share started last (RcShare) with itself as the activity, so the social
 * apps' activity results come back here, and closes when the share ends. A share handed to an app
 * by intent ends when the app comes back (RESULT_OK: shared, else canceled), or, when no result
 * comes (WeChat answers through WXEntryActivity before this), when the host shows again; the
 * Facebook SDK reports its own results. Closing the host before the end cancels the share.
 */
package rc.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import rc.share.internal.BaseShare;
import rc.share.internal.impl.FacebookShareImpl;

public class ShareActivity extends Activity {
    private RcShare mRequest;
    private BaseShare mShare;
    /**
     * Set on the first pause, so the resume that follows creation does nothing. Any later resume
     * means the user came back from the target app.
     */
    private boolean mPaused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRequest = RcShare.takeStarted();
        // Null when no share is waiting, for example when the host was recreated after the share
        // had been taken.
        if (mRequest == null) {
            finish();
            return;
        }
        mShare = mRequest.start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mShare != null) {
            // The target sees the result first, so the Facebook SDK can deliver its own outcome.
            // The request code is not checked.
            mShare.onActivityResult(requestCode, resultCode, data);
            if (!(mShare instanceof FacebookShareImpl)) {
                mRequest.onHostResult(this, resultCode == RESULT_OK);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPaused && mShare != null && !(mShare instanceof FacebookShareImpl)) {
            mRequest.onHostDone(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Always told, even after the share has ended. RcShare ignores the call once it has
        // cleared its host.
        if (mRequest != null) {
            mRequest.onHostDone(this);
        }
        super.onDestroy();
    }
}
