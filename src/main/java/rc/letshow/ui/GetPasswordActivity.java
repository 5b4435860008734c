/*
 * The password reset screen: the form of
 * view_bind_phone with the password field, run through ResetPasswordController: a verify code for
 * the phone (resent after 60 s at the soonest), then the new password with the code. A reset
 * phone and password become the last phone login, for LoginActivity to fill in after RESULT_OK.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import rc.letshow.Configure;
import rc.letshow.controller.ResetPasswordController;
import rc.letshow.ui.fragments.PhoneRegionFragment;
import rc.letshow.ui.listeners.BaseTextWatcher;
import rc.letshow.ui.model.PhoneRegion;

public class GetPasswordActivity extends ParentActivity implements View.OnClickListener,
        ResetPasswordController.ResetPasswordCallback, PhoneRegionFragment.OnPhoneRegionChangeListener {
    /**
     * Seconds that the send button stays disabled after a verify code is requested.
     */
    private static final int CAPTCHA_INTERVAL = 60;

    private ResetPasswordController controller;
    private EditText phone;
    private EditText captcha;
    private EditText password;
    private TextView sendCaptcha;
    private TextView next;
    private PhoneRegion region;
    private PhoneRegionFragment regionFragment;
    /**
     * Above zero while a countdown runs; updateButtons disables sending and shows the remaining
     * seconds during that time.
     */
    private int secondsLeft;
    private final Handler handler = new Handler();
    /**
     * Runs once a second, decrementing and redrawing until zero. From 60 it runs 60 times, and the
     * last run, at 0, re-enables the send button and stops rescheduling itself.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            updateButtons();
            if (secondsLeft > 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // The shared phone-binding layout is reused here: its password field is made visible and
        // the next button is relabelled as confirm.
        setContentView(R.layout.view_bind_phone);
        setTitle(R.string.title_reset_password);
        controller = new ResetPasswordController(this);
        phone = $(R.id.phone_num);
        captcha = $(R.id.captcha);
        password = $(R.id.edt_password);
        password.setVisibility(View.VISIBLE);
        sendCaptcha = $(R.id.btn_send_captcha, this);
        next = $(R.id.next_step, this);
        next.setText(R.string.confirm);
        $(R.id.region_layout, this);
        // One watcher serves all three fields, so any edit re-evaluates both buttons together.
        BaseTextWatcher watcher = new BaseTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
            }
        };
        phone.addTextChangedListener(watcher);
        captcha.addTextChangedListener(watcher);
        password.addTextChangedListener(watcher);
        // Restores the last chosen region; this also sets the region label and hides the region
        // list, which does nothing yet because the list is still null.
        onPhoneRegionChange(Configure.ins().getLastPhoneRegion());
    }

    private void updateButtons() {
        // Sending is enabled only with a non-empty phone and no countdown running.
        sendCaptcha.setEnabled(phone.length() > 0 && secondsLeft <= 0);
        if (secondsLeft > 0) {
            sendCaptcha.setText(getString(R.string.resend_captcha, secondsLeft));
        } else {
            sendCaptcha.setText(R.string.send_captcha);
        }
        // Confirm needs a phone, a code of exactly six characters and a password of at least six;
        // a five-digit code keeps it disabled.
        next.setEnabled(phone.length() > 0 && captcha.length() == 6 && password.length() >= 6);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.region_layout:
                hideInputPanel(phone);
                // The region list fragment is created and added over R.id.content only once; later
                // taps show the same instance again after handing it the current region.
                if (regionFragment == null) {
                    regionFragment = PhoneRegionFragment.newInstance(region);
                    getSupportFragmentManager().beginTransaction().add(R.id.content, regionFragment).commitAllowingStateLoss();
                } else {
                    regionFragment.setCurRegion(region);
                    getSupportFragmentManager().beginTransaction().show(regionFragment).commitAllowingStateLoss();
                }
                setTitle(R.string.region_select);
                break;
            case R.id.btn_send_captcha:
                // The countdown starts before the request is sent, so repeated taps cannot request
                // again; onGetVerifyCode cancels it when the request fails.
                secondsLeft = CAPTCHA_INTERVAL;
                handler.postDelayed(tick, 1000);
                updateButtons();
                controller.getPasswordVerifyCode(phone.getText().toString().trim(), region.areaNumber);
                break;
            case R.id.next_step:
                // Disabled to stop a second submit; onResetPassword calls updateButtons, which
                // enables it again from the field contents.
                next.setEnabled(false);
                controller.resetPassword(phone.getText().toString().trim(), password.getText().toString(),
                        captcha.getText().toString(), region.areaNumber);
                break;
        }
    }

    @Override
    public void onGetVerifyCode(int result, String code) {
        // A non-zero result stops the countdown so the user can ask again at once; on success a
        // code sent back in the response fills the captcha field.
        if (result != 0) {
            handler.removeCallbacks(tick);
            secondsLeft = 0;
            updateButtons();
        } else if (code != null && !code.isEmpty()) {
            captcha.setText(code);
        }
    }

    @Override
    public void onResetPassword(int result) {
        updateButtons();
        if (result == 0) {
            // Saved before setResult and finish, so the caller can read them from Configure as
            // soon as the result arrives.
            Configure.ins().saveLastPhoneRegion(region);
            Configure.ins().saveLastLoginType(2);
            Configure.ins().saveLastAccount(phone.getText().toString().trim(), password.getText().toString());
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onPhoneRegionChange(PhoneRegion newRegion) {
        region = newRegion;
        ((TextView) $(R.id.login_region)).setText(String.format("+%s %s", region.areaNumber, region.areaName));
        // A region chosen from the list also closes the list and restores the title.
        hideRegions();
    }

    /**
     * Returns whether the list was visible and got hidden, so onBackPressed closes the list first
     * and only leaves the screen on the next press.
     */
    private boolean hideRegions() {
        if (regionFragment == null || !regionFragment.isVisible()) {
            return false;
        }
        getSupportFragmentManager().beginTransaction().hide(regionFragment).commitAllowingStateLoss();
        setTitle(R.string.title_reset_password);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!hideRegions()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityDestroy() {
        // Removes a pending tick so the countdown never runs after the screen is gone; the
        // controller is released with it.
        handler.removeCallbacks(tick);
        controller.gc();
        super.onActivityDestroy();
    }
}
