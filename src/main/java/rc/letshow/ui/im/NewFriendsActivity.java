/*
 * Add-friends screen that wires the action bar's back button and title, then hands the rest of the
 * screen to a NewFriendsController. It forwards resume and destroy to that controller.
 */
package rc.letshow.ui.im;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import rc.letshow.ui.BaseActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.im.controller.NewFriendsController;

public class NewFriendsActivity extends BaseActivity {
    private NewFriendsController mController;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setContentView(R.layout.activity_new_friends);

        findViewById(R.id.actionbar_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewFriendsActivity.this.finish();
            }
        });

        ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.add_friends);

        mController = new NewFriendsController(this);
    }

    @Override
    protected void onActivityResume() {
        super.onActivityResume();
        // The controller is set to null in onActivityDestroy, and this check keeps a late resume
        // from reaching it.
        if (mController != null) {
            mController.onResume();
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // This calls gc on the controller with no null check, so it relies on onActivityCreate
        // having created it.
        mController.gc();
        mController = null;
    }
}
