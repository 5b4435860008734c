/*
 * The account switching screen: the accounts
 * this device logged in with (AccountManager), the current one marked. Tapping another logs in with
 * it: Facebook again, or with the saved password, or else through LoginActivity's add mode with
 * the account filled in; "add" opens the add mode empty. Other accounts can be deleted from the list.
 */
package rc.letshow.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import rc.letshow.Configure;
import rc.letshow.controller.AccountChangeController;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.AccountManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.model.AccountInfo;
import rc.letshow.util.AppUtils;

public class AccountManageActivity extends ParentActivity {
    private BaseRecyclerAdapter<AccountInfo> adapter;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // Every row uses the same layout. Binding compares the row's uid with the logged-in uid,
        // so the current account shows in bold and without a delete button, which keeps it from
        // being removed here.
        adapter = new BaseRecyclerAdapter<AccountInfo>() {
            @Override
            public int getItemResId(int viewType) {
                return R.layout.item_account_record;
            }

            @Override
            public void onBindHolder(Holder holder, AccountInfo info, int position) {
                boolean current = info.uid == UserInfoManager.getInstance().getMyUid();
                TextView account = holder.getView(R.id.tv_account);
                // An empty nick shows the account alone; otherwise nick N with account A shows as
                // N (A).
                account.setText(TextUtils.isEmpty(info.nick) ? info.account : info.nick + " (" + info.account + ")");
                account.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
                View delete = holder.getView(R.id.btn_delete);
                delete.setVisibility(current ? View.GONE : View.VISIBLE);
                // The entry is removed from AccountManager's store and from the list.
                // getPosition(holder) finds the row's position at click time, because earlier
                // deletions shift rows away from the position they were bound at.
                delete.setOnClickListener(v -> {
                    AccountManager.ins().remove(info.uid);
                    remove(getPosition(holder));
                });
            }
        };
        // The list is loaded only here, so accounts added through LoginActivity appear only when
        // this screen is created again.
        adapter.setData(AccountManager.ins().getAccountInfos());
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.SimpleRecyclerItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                switchTo(adapter.getItem(position));
            }
        });
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        setContentView(list);
        setTitle(R.string.title_account_manage);
        setRightText(R.string.title_add_account);
        showRight(true);
        // The right title button opens the add mode with nothing filled in.
        tvRight.setOnClickListener(v -> addAccount(null));
    }

    private void switchTo(AccountInfo info) {
        // Tapping the current account does nothing.
        if (info == null || info.uid == UserInfoManager.getInstance().getMyUid()) {
            return;
        }
        // Type 1 logs in through Facebook and needs no password. Any other type without a saved
        // password cannot log in directly, so the prefilled form opens instead and this screen
        // stays open.
        if (info.type != 1 && TextUtils.isEmpty(info.getPassword())) {
            addAccount(info);
            return;
        }
        LoginController login = LoginController.getInstance();
        // The current session is logged out and the account-change state is reset before the new
        // login starts.
        login.logout();
        AccountChangeController.ins().reset();
        if (info.type == 1) {
            login.fbLogin();
        } else {
            // For type 2, the account's region is saved as the last phone region before login,
            // just as addAccount does for the prefilled form.
            if (info.type == 2 && info.region != null) {
                Configure.ins().saveLastPhoneRegion(info.region);
            }
            login.login(info.account, info.getPassword(), info.type, false);
        }
        // This screen closes right after the login is started; the login's result is not awaited
        // here.
        finish();
    }

    /** LoginActivity's add mode, with the account (or phone) of info filled in when given. */
    private void addAccount(AccountInfo info) {
        Bundle extras = new Bundle();
        extras.putInt(LoginActivity.LOGIN_TYPE, LoginActivity.LOGIN_TYPE_ADD_ACCOUNT);
        if (info != null) {
            if (info.type == 2 && info.region != null) {
                Configure.ins().saveLastPhoneRegion(info.region);
            }
            // Type 2 accounts are passed under the phone key, all other types under account.
            extras.putString(info.type == 2 ? "phone" : "account", info.account);
        }
        AppUtils.startActivity(this, LoginActivity.class, extras);
    }
}
