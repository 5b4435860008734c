/*
 * Drives a screen that binds a phone number or, in change mode, changes the bound number with a
 * password. init() finds views in the activity, wires listeners and loads the last-used phone
 * region. Clicks then route to region picking, captcha sending or submitting through
 * RegisterController. Sending a captcha starts a 60-second countdown on a Handler. Results come
 * back through onGetCaptcha, setCaptcha and onBindFinished. On success the region is saved and the
 * profile or saved account is updated, then the OnBindFinished listener hears the result. init()
 * must run before anything that touches the views.
 */
package rc.letshow.controller;

import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.manager.AccountManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.ParentActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.PhoneRegionFragment;
import rc.letshow.ui.listeners.BaseTextWatcher;
import rc.letshow.ui.model.PhoneRegion;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;
import rc.letshow.util.StringUtils;

public class BindPhoneController implements View.OnClickListener, TextWatcher, PhoneRegionFragment.OnPhoneRegionChangeListener, RegisterController.RegisterCallback {
    private static final int CAPTCHA_INTERVAL = 60;

    private ParentActivity activity;
    private EditText phoneEdit_;
    private EditText captchaEdit_;
    private EditText edtPassword;
    private TextView sendCaptchaBtn_;
    private Button bindBtn_; // 提交
    /**
     * Seconds left on the captcha countdown; -1 means no countdown is running, and any value <= 0
     * lets the send button re-enable.
     */
    private int leftCaptchaTime = -1;
    private Handler handler_ = new Handler();
    private RegisterController controller_;
    /**
     * Ticks once per second: it decrements the counter and repaints the button, then reposts
     * itself until the counter reaches 0. Starting from 60, the button shows 59 after the first
     * second and the plain send label after sixty ticks, when the counter is set back to -1.
     */
    private Runnable runnable_ = new Runnable() {
        @Override
        public void run() {
            updateSendCaptchaBtn(--leftCaptchaTime);
            if (leftCaptchaTime <= 0)
                leftCaptchaTime = -1;
            else
                handler_.postDelayed(this, 1000);
        }
    };

    /**
     * 绑定手机后回调
     */
    public interface OnBindFinished {
        void onBindFinished(int ret, String mobile, String password);
    }

    private OnBindFinished listener;
    private TextView tvRegion;
    private PhoneRegion phoneRegion;
    private PhoneRegionFragment mPhoneRegionFragment;
    private int titleId;
    private boolean isChangeMode = false;


    /**
     * The RegisterController gets this object as its callback, so its results arrive on the
     * methods below.
     */
    public BindPhoneController(ParentActivity activity) {
        this.activity = activity;
        controller_ = new RegisterController(this);
    }

    public void setListener(OnBindFinished listener) {
        this.listener = listener;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    private <T extends View> T findView(int resId) {
        return AppUtils.findById(activity, resId);
    }


    /**
     * Expects the layout to contain the next_step, phone_num, captcha, btn_send_captcha,
     * login_region and region_layout views, plus edt_password in change mode. It returns without
     * wiring anything if the activity is null.
     */
    public void init(boolean isChangeMode) {
        if (activity == null || controller_ == null) return;
        this.isChangeMode = isChangeMode;

        bindBtn_ = findView(R.id.next_step);
        bindBtn_.setText(R.string.bind);
        bindBtn_.setOnClickListener(this);

        phoneEdit_ = findView(R.id.phone_num);
        captchaEdit_ = findView(R.id.captcha);
        sendCaptchaBtn_ = findView(R.id.btn_send_captcha);
        sendCaptchaBtn_.setOnClickListener(this);

        phoneEdit_.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateBindBtn();
                // Sending is allowed only with a non-empty phone number and no countdown in
                // progress.
                sendCaptchaBtn_.setEnabled(phoneEdit_.getText().length() > 0 && leftCaptchaTime <= 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        captchaEdit_.addTextChangedListener(this);
        updateBindBtn();
        // Starts disabled because the phone field is empty at this point.
        sendCaptchaBtn_.setEnabled(false);

        tvRegion = findView(R.id.login_region);
        findView(R.id.region_layout).setOnClickListener(this);
        phoneRegion = Configure.ins().getLastPhoneRegion();
        // Shows the region as "+<areaNumber> <areaName>", and onPhoneRegionChange uses the same
        // format.
        tvRegion.setText(String.format("+%s %s", phoneRegion.areaNumber, phoneRegion.areaName));

        // Change mode relabels the submit button and reveals the password field. Because the field
        // is visible, updateBindBtn also requires a password.
        if (isChangeMode) {
            bindBtn_.setText(R.string.confirm);
            edtPassword = findView(R.id.edt_password);
            edtPassword.setVisibility(View.VISIBLE);
            edtPassword.addTextChangedListener(new BaseTextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateBindBtn();
                }
            });
            phoneEdit_.setHint(R.string.hint_change_phone);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.region_layout:
                showRegionFragment();
                break;
            case R.id.next_step:
                if (isChangeMode)
                    changeBind();
                else
                    onBind(view);
                break;
            case R.id.btn_send_captcha:
                onSendCaptcha(view);
                break;
        }
    }

    //--- 地区选择
    private void showRegionFragment() {
        // Hides the keyboard first so it does not sit over the region list.
        activity.hideInputPanel(phoneEdit_);
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // The fragment is created and added to the content container only once. Later calls just
        // show it again, preselecting the current region or, if none is chosen, the saved one.
        if (mPhoneRegionFragment == null) {
            mPhoneRegionFragment = PhoneRegionFragment.newInstance(Configure.ins().getLastPhoneRegion());
            transaction.add(rc.share.R.id.content, mPhoneRegionFragment);
            mPhoneRegionFragment.setOnPhoneRegionChangeListener(this);
        } else {
            mPhoneRegionFragment.setCurRegion(phoneRegion == null ? Configure.ins().getLastPhoneRegion() : phoneRegion);
        }
        transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
        transaction.show(mPhoneRegionFragment);
        // Lets the commit go through even if the activity has already saved its state.
        transaction.commitAllowingStateLoss();
        activity.setTitle(R.string.region_select);
    }

    private void hideRegionFragment() {
        if (mPhoneRegionFragment != null) {
            FragmentManager manager = activity.getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
            transaction.hide(mPhoneRegionFragment);
            transaction.commitAllowingStateLoss();
            // Restores the title given through setTitleId, replacing the region-select title.
            activity.setTitle(titleId);
        }
    }

    @Override
    public void onPhoneRegionChange(PhoneRegion curRegion) {
        phoneRegion = curRegion;
        tvRegion.setText(String.format("+%s %s", curRegion.areaNumber, curRegion.areaName));
        hideRegionFragment();
    }

    //--- 点击绑定
    private void onBind(View view) {
        // Binding goes through a confirmation dialog. Only its right button locks the inputs and
        // sends the request, and onBindFinished unlocks them again.
        new Alert.Builder(activity).content(R.string.bind_phone_tip).rightListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneEdit_.setEnabled(false);
                captchaEdit_.setEnabled(false);
                sendCaptchaBtn_.setEnabled(false);
                controller_.bind(phoneEdit_.getText().toString(), captchaEdit_.getText().toString(), phoneRegion.areaNumber);
            }
        }).showDialog();
    }

    /**
     * Change mode sends the request at once, without the confirmation dialog or locking the
     * inputs.
     */
    private void changeBind() {
        controller_.changeBind(phoneEdit_.getText().toString(), edtPassword.getText().toString(), captchaEdit_.getText().toString(), phoneRegion.areaNumber);
    }

    //--- 点击发送验证码
    private void onSendCaptcha(View view) {
        // The phone field stays locked until onGetCaptcha reports back, so the number can't change
        // mid-request.
        phoneEdit_.setEnabled(false);
        // Passes type 2 in change mode and 1 otherwise through to getBindVerifyCode.
        sendCaptcha(sendCaptchaBtn_, phoneEdit_.getText().toString(), phoneRegion.areaNumber, isChangeMode ? 2 : 1);
    }

    /**
     * 发送验证码，第一个参数是点击的发送验证码按钮
     */
    public void sendCaptcha(TextView tv, String phone, String region, int type) {
        // Replaces the stored button, so countdown updates go to whichever view the caller passes.
        sendCaptchaBtn_ = tv;
        leftCaptchaTime = CAPTCHA_INTERVAL;
        updateSendCaptchaBtn(leftCaptchaTime);
        handler_.postDelayed(runnable_, 1000);
        controller_.getBindVerifyCode(phone, region, type);
    }

    /**
     * 提交按钮状态
     */
    private void updateBindBtn() {
        // In change mode the password must have at least 6 characters (length > 5), and in both
        // modes the captcha must have exactly 6.
        if (edtPassword != null && edtPassword.getVisibility() == View.VISIBLE) {
            bindBtn_.setEnabled(phoneEdit_.getText().length() > 0 && captchaEdit_.getText().length() == 6 && edtPassword.length() > 5);
        } else {
            bindBtn_.setEnabled(phoneEdit_.getText().length() > 0 && captchaEdit_.getText().length() == 6);
        }
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        updateBindBtn();
    }

    /**
     * 倒计时显示
     */
    private void updateSendCaptchaBtn(int ttl) {
        if (ttl > 0) {
            // Shows the remaining seconds through the resend_captcha format string and keeps the
            // button disabled until the count runs out.
            sendCaptchaBtn_.setText(activity.getResources().getString(
                    R.string.resend_captcha, ttl));
            sendCaptchaBtn_.setEnabled(false);
        } else {
            sendCaptchaBtn_.setEnabled(true);
            sendCaptchaBtn_.setText(R.string.send_captcha);
            sendCaptchaBtn_.setEnabled(true);
        }

    }

    /**
     * 获得验证码
     */
    public void onGetCaptcha(int ret) {
        phoneEdit_.setEnabled(true);
        // A failed request ends the countdown at once. The pending tick then decrements -1 to -2,
        // repaints the button as enabled, resets the counter to -1 and stops reposting.
        if (ret != 0) {
            updateSendCaptchaBtn(0);
            leftCaptchaTime = -1;
        }
    }

    @Override
    public void setCaptcha(String captcha) {
        captchaEdit_.setText(captcha);
    }

    public void onBindFinished(int ret) {
        updateBindBtn();
        phoneEdit_.setEnabled(true);
        captchaEdit_.setEnabled(true);
        // Re-enables the send button only if the countdown has already run out; otherwise the
        // running countdown keeps it disabled.
        updateSendCaptchaBtn(leftCaptchaTime);
        String account = phoneEdit_.getText().toString();
        String password = "";
        if (isChangeMode && edtPassword != null)
            password = edtPassword.getText().toString();

        if (ret == 0) {
            Configure.ins().saveLastPhoneRegion(phoneRegion);

            // When nobody is logged in, the app restarts and the listener is never called.
            boolean isLogin = AppApplication.getContext().isLogined();
            if (!isLogin) {
                AppApplication.getContext().restart(activity, null);
                return;
            } else {
                UserInfoManager.getInstance().getMyInfo().setMobileNum(StringUtils.formatMobile(account));
                // 修改绑定成功后，如果是手机号登录则保存账户密码暂存
                int loginType = Configure.ins().getLastLoginType();
                // Both the saved account and the AccountManager entry are updated. The region read
                // back here is the one saved just above.
                if (isChangeMode && loginType == 2) {
                    Configure.ins().saveLastAccount(account, password);
                    AccountManager.ins().updatePhone(UserInfoManager.getInstance().getMyUid(), account, Configure.ins().getLastPhoneRegion());
                }
            }
        }

        // Reached on failure and on a logged-in success, always with the entered number and, in
        // change mode, the password.
        if (listener != null) {
            listener.onBindFinished(ret, account, password);
        }

    }

    @Override
    public void onRegisterFinished(int ret) {
    }

    /**
     * Returns true when the back press was used to close the visible region picker, and false so
     * the caller can handle it otherwise.
     */
    public boolean onBackPressed() {
        if (mPhoneRegionFragment != null && mPhoneRegionFragment.isVisible()) {
            hideRegionFragment();
            return true;
        }
        return false;
    }

    public void gc() {
        if (controller_ != null)
            controller_.gc();
    }
}
