/*
 * The account binding screen: a user who
 * logged in through Facebook names an account and password (LoginController.fbBindRc, answered as
 * EventData 2034 with the server's JSON); once bound, they become the last login, so the account
 * also logs in without Facebook.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.Configure;
import rc.letshow.api.event.EventData;
import rc.letshow.controller.LoginController;
import rc.letshow.ui.listeners.BaseTextWatcher;
import rc.letshow.util.TipHelper;

/**
 * The screen is an EventBus subscriber from create to destroy; the bind is started by the submit
 * button and finished by onEventMainThread, which must read the same two inputs to store the bound
 * account.
 */
public class BindRcActivity extends ParentActivity {
    private EditText account;
    private EditText password;
    private View submit;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.act_bind_rc);
        setTitle(R.string.to_bind_rc);
        account = $(R.id.user_name);
        password = $(R.id.password);
        // Submit is disabled before the request so repeated taps cannot send a second bind while
        // one is pending; the answer handler enables it again for success and failure alike.
        submit = $(R.id.btn_submit, v -> {
            submit.setEnabled(false);
            hideInputPanel(password);
            // The account is trimmed but the password goes as typed, so leading or trailing spaces
            // are part of it.
            LoginController.getInstance().fbBindRc(account.getText().toString().trim(), password.getText().toString());
        });
        BaseTextWatcher watcher = new BaseTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // One watcher serves both fields, so every edit re-checks both: account " ab "
                // with a five-character password keeps submit off, and a sixth character turns it
                // on.
                submit.setEnabled(account.getText().toString().trim().length() > 0 && password.length() >= 6);
            }
        };
        account.addTextChangedListener(watcher);
        password.addTextChangedListener(watcher);
        EventBus.getDefault().register(this);
    }

    /** 2034 with JSON data: the bind's answer (an Integer is the guest account's). */
    public void onEventMainThread(EventData event) {
        if (event.type != 2034 || !(event.data instanceof JSONObject)) {
            return;
        }
        JSONObject json = (JSONObject) event.data;
        submit.setEnabled(true);
        // A missing result reads as -1, which takes the failure branch and its tip.
        if (json.optInt("result", -1) == 0) {
            JSONObject data = json.optJSONObject("data");
            // The server's account name is stored when data is present, else the trimmed name that
            // was typed.
            LoginController.getInstance().setBindAccount(data == null ? account.getText().toString().trim()
                    : data.optString("account"), password.getText().toString());
            Configure.ins().saveLastLoginType(0);
            TipHelper.showShort(R.string.have_binded);
            finish();
        } else {
            TipHelper.showShort(TipHelper.getBindRcTip(json.optInt("result", -1)));
        }
    }

    @Override
    protected void onActivityDestroy() {
        EventBus.getDefault().unregister(this);
        super.onActivityDestroy();
    }
}
