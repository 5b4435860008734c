/*
 * Registration screen that collects a user name, a password and an email, and requires the
 * agreement checkbox. Each text change and each agreement toggle re-runs a loose check that
 * enables or disables the done button. Tapping done runs a stricter validation before the request
 * goes through PRcAccountRegister, whose callback routes into onRegisterFinished. On a zero result
 * the credentials are saved, a login starts, and MainFrame.GET_RECOM is set for
 * RecomFollowActivity to consume.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rc.letshow.Configure;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.backEndApi.PRcAccountRegister;
import rc.letshow.util.AppUtils;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;
import rc.letshow.util.ViewInject;
import rc.letshow.util.ViewUtils;

public class RegisterActivity extends BaseActivity implements View.OnClickListener,
        PRcAccountRegister.OnRcAccountRegisterListener {
    private static final String TAG = "RegisterActivity";

    @ViewInject(bindClick = true, id = R.id.actionbar_return)
    private View mBtnBack;

    @ViewInject(id = R.id.et_email)
    private EditText et_email;

    @ViewInject(bindClick = true, id = R.id.register_agreement)
    private View mRegisterAgreement;
    @ViewInject(id = R.id.cb_agreement)
    private CheckBox mCbAgreement;
    @ViewInject(bindClick = true, id = R.id.step_done)
    private Button mBtnStepDone;

    @ViewInject(id = R.id.user_name)
    private EditText mEtUserName;
    @ViewInject(id = R.id.password)
    private EditText mEtPassword;

    private PRcAccountRegister pRcAccountRegister;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Fills the ViewInject fields; they stay null until this runs, so it must come before the
        // listeners below.
        ViewUtils.bindViewIds(this, null, this);

        StepDoneTextWatcher watcher = new StepDoneTextWatcher();
        mEtUserName.addTextChangedListener(watcher);
        mEtPassword.addTextChangedListener(watcher);
        et_email.addTextChangedListener(watcher);
        setTitle(R.string.register);

        mCbAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                CompoundButton compoundButton, boolean b) {
                updateStepDoneBtn();
            }
        });
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        LogUtil.d(TAG, "onActivityDestroy");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_return:
                finish();
                break;
            case R.id.register_agreement:
                AppUtils.openWeb("http://www.service.example/agreement.html",
                    getString(R.string.register_agreement), false);
                break;
            case R.id.step_done:
                // The enabled button only means the loose check passed. For example, the name
                // "abc$de" passes the length check but fails the character check here.
                if (validateStepDone()) {
                    hideInputPanel(mEtPassword);
                    register();
                }
            default:
                break;
        }
    }

    private void register() {
        showLoadingView();
        // Created and given its listener only once; later taps reuse the same instance.
        if (pRcAccountRegister == null) {
            pRcAccountRegister = new PRcAccountRegister();
            pRcAccountRegister.setOnRcAccountRegisterListener(this);
        }
        pRcAccountRegister.register(mEtUserName.getText().toString(),
            mEtPassword.getText().toString(), et_email.getText().toString());
    }

    @Override
    public void onPRcAccountRegisterResult(int result) {
        onRegisterFinished(result);
    }

    private class StepDoneTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Runs on every keystroke in any of the three fields, so the password tip is shown
            // again on each edit while the password still fails Util.isPasswordFormat.
            updateStepDoneBtn();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private boolean isEmail(String email) {
        if ((email == null) || ("".equals(email)))
            return false;
        Pattern p;
        Matcher m;
        String regex
            = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        p = Pattern.compile(regex);
        m = p.matcher(email);
        if (m.matches()) {
            return true;
        } else {
            return false;
        }
    }

    private void updateStepDoneBtn() {
        boolean ok = false;
        String pwd = mEtPassword.getText().toString();
        ok = Util.isPasswordFormat(pwd);
        if (!ok) {
            TipHelper.showShort(R.string.rc_password_char_limit, Gravity.CENTER);
        }
        // The user name needs at least five characters.
        boolean usrOk = !((mEtUserName.getText().length() < 5));
        // The email is only required to be non-empty here; its format is checked in
        // validateStepDone.
        ok = mCbAgreement.isChecked() && usrOk && pwd.length() >= 6 && ok &&
            (et_email.getText().length() > 0);

        mBtnStepDone.setEnabled(ok);
    }

    private boolean validateStepDone() {
        boolean valid = true;
        // 验证xx账号格式
        String strAccount = mEtUserName.getText().toString();
        if (strAccount.length() < 5) {
            valid = false;
            TipHelper.showShort(R.string.tip_account_format, Gravity.CENTER);
        } else {
            // find() flags any character outside letters, digits, underscore and dot, so "user-1"
            // is rejected on the '-'.
            Pattern patternLoginAccount = Pattern.compile("[^A-Za-z0-9_\\.]");
            Matcher matcherLoginAccount = patternLoginAccount.matcher(strAccount);
            if (matcherLoginAccount.find()) {
                valid = false;
                TipHelper.showShort(R.string.tip_account_format, Gravity.CENTER);
            }
        }

        // The checks are chained on valid, so only the first failing rule shows its tip.
        if (valid) {
            // 验证密码格式
            String strPassword = mEtPassword.getText().toString();
            // Password length must be 6 to 20 inclusive.
            if (strPassword.length() < 6 || strPassword.length() > 20) {
                valid = false;
                TipHelper.showShort(R.string.tip_password_format, Gravity.CENTER);
            }
        }
        if (valid) {
            if (!isEmail(et_email.getText().toString())) {
                valid = false;
                TipHelper.showShort(R.string.pls_input_correct_email, Gravity.CENTER);
            }
        }
        return valid;
    }

    // 注册结果回调
    public void onRegisterFinished(int result) {
        if (result == 0) {
            TipHelper.showLong(R.string.register_success_goto_login);
            // A stored last account changes which action label is sent to both trackers.
            if (!TextUtils.isEmpty(Configure.ins().getLastAccount())) {
                NewUserTracker.sendAction("注册", "小號成功");
                UserActionTracker.sendAction("注册", "小號成功");
            } else {
                NewUserTracker.sendAction("注册", "成功");
                UserActionTracker.sendAction("注册", "成功");
            }
            UserActionTracker.sendAction("登录", "phone");
            Configure.ins().saveLastLoginType(0);
            Configure.ins().saveLastAccount(mEtUserName.getText().toString(), mEtPassword.getText().toString());
            // The login trims the user name, while the account saved just above keeps it
            // untrimmed.
            LoginController.getInstance().login(mEtUserName.getText().toString().trim(), mEtPassword.getText().toString(), 0);
            // Read and cleared in RecomFollowActivity.onActivityDestroy.
            MainFrame.GET_RECOM = true;
        } else if (result == 110007) {
            finish();
            LoginController.getInstance().showLoginActivity(false);
        } else {
            // Any other code is sent to the trackers with its value, and the loading view is
            // hidden so the user can edit and retry.
            NewUserTracker.sendAction("注册", "失败", result);
            UserActionTracker.sendAction("注册", "失败", result);
            hideLoadingView();
        }
    }

    private void showLoadingView() {
        findViewById(R.id.login_loading).setVisibility(View.VISIBLE);
    }

    private void hideLoadingView() {
        findViewById(R.id.login_loading).setVisibility(View.GONE);
    }

}
