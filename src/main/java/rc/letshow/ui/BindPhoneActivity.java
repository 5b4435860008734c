/*
 * The phone binding screen: the form of
 * view_bind_phone run by BindPhoneController, to bind a phone or, with "isChangeMode", to change the
 * bound one (with the password). A successful bind ends with RESULT_OK.
 */
package rc.letshow.ui;

import android.os.Bundle;

import rc.letshow.controller.BindPhoneController;

public class BindPhoneActivity extends ParentActivity implements BindPhoneController.OnBindFinished {
    private BindPhoneController controller;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.view_bind_phone);
        setTitle(R.string.title_bind_phone);
        controller = new BindPhoneController(this);
        controller.setTitleId(R.string.title_bind_phone);
        // A missing extra means bind mode; true switches the form to changing the bound phone.
        controller.init(getIntent().getBooleanExtra("isChangeMode", false));
        // Set after init; the controller reports the end of a bind through this activity's
        // onBindFinished.
        controller.setListener(this);
    }

    @Override
    public void onBindFinished(int ret, String mobile, String password) {
        // Only ret 0 ends the screen with RESULT_OK. Any other result leaves the form open.
        if (ret == 0) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The controller gets the back press first; the activity closes only when the controller
        // returns false.
        if (!controller.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityDestroy() {
        // The controller's gc runs before the base hook.
        controller.gc();
        super.onActivityDestroy();
    }
}
