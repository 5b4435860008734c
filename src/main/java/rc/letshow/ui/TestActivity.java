/*
 * Runs only the base class's create step and sets no layout of its own.
 */
package rc.letshow.ui;

import android.os.Bundle;

public class TestActivity extends BaseActivity {
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
    }
}
