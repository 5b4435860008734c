/*
 * Recharge screen that shows the coin balance and opens one of two payment flows, both started for
 * a result: an in-app Google payment activity or a web payment page. Results of either are passed
 * back to this activity's caller through setResult. A successful web payment asks RcPayController
 * to query coins again. The balance is redrawn from UserInfoManager's cached info at start and on
 * each ShowEvent of type 2046 from EventBus, which is registered in create and unregistered in
 * destroy. A third button opens a chat.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;

import rc.letshow.AppData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.RcPayController;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.HttpUtil;

public class PaySwitchActivity extends ParentActivity implements View.OnClickListener
{

    private static final int REQUEST_RECHARGE_GOOGLE = 10;
    private static final int REQUEST_RECHARGE_WEB = 11;
    private TextView mCoinBalance;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        // This goes through ParentActivity's override, so the layout lands in the shell and the
        // title views exist before setTitle.
        setContentView(R.layout.activity_pay_switch);
        mCoinBalance = (TextView) $(R.id.coinBalance);
        $(R.id.item_pay_way_google).setOnClickListener(this);
        $(R.id.item_pay_way_other).setOnClickListener(this);
        $(R.id.btn_pay_questions).setOnClickListener(this);
        setTitle(R.string.store_money);
        updateCoinBalance();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_RECHARGE_GOOGLE || requestCode == REQUEST_RECHARGE_WEB) {
            // The child's result code is forwarded so the caller of this screen sees the payment
            // outcome.
            setResult(resultCode);
            // Only the web flow triggers a coin query here.
            if (requestCode == REQUEST_RECHARGE_WEB && resultCode == RESULT_OK) {
                RcPayController.getInstance().queryMyCoins();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onActivityDestroy() {
        // Unregistering pairs with the registration at the end of create.
        super.onActivityDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers onEventMainThread on the main thread, so the TextView can be updated
     * directly.
     */
    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case 2046:
                updateCoinBalance();
                break;
        }
    }

    private void updateCoinBalance() {
        PersonInfo myself = UserInfoManager.getInstance().getMyInfo();
        mCoinBalance.setText(String.valueOf(myself.getCoin()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_pay_way_google:
                long uid = AppData.getInstance().getClientData().getTokenInfo().uid;
                // A non-positive uid makes the tap do nothing, and no result is requested.
                if (uid > 0) {
                    LogUtil.d("openPayActivity", "Google Pay");
                    Intent i = new Intent(context, GooglePayActivity.class);
                    context.startActivityForResult(i, REQUEST_RECHARGE_GOOGLE);
                    UserActionTracker.sendAction("储值", "打开Google支付页面");
                    NewUserTracker.sendAction("储值", "打开Google支付页面");
                }
                break;
            case R.id.item_pay_way_other: {
                TokenInfo tk = AppData.getInstance().getClientData().getTokenInfo();
                if (tk.uid > 0) {

                    // The token is URL-encoded as the param value; uid, type and kind come from
                    // the same TokenInfo.
                    String goto_url = "https://pay.payhost.example/index.php?c=home&a=autoLogin&goto=mobilepay.index&scdc=1&token_type=2&param="
                            + URLEncoder.encode(tk.token)
                            + "&uid=" + tk.uid
                            + "&type=" + tk.type
                            + "&kind=" + tk.kind;
                    // HttpUtil adds version information to the URL before it is handed to
                    // WebViewActivity.
                    String gotoUrl = HttpUtil.addUrlEncodeVersionInfo(goto_url);
                    LogUtil.d("openPayActivity", "goto pay");
                    Intent i = new Intent(context, WebViewActivity.class);
                    i.putExtra("ACTION_WEBVIEW_URL", gotoUrl);
                    i.putExtra("ACTION_WEBVIEW_TITLE", context.getResources().getString(R.string.store_money));
                    context.startActivityForResult(i, REQUEST_RECHARGE_WEB);
                    UserActionTracker.sendAction("储值", "浏览储值页面");
                    NewUserTracker.sendAction("储值", "浏览储值页面");
                }
                break;
            }
            case R.id.btn_pay_questions:
                IntentHelper.startChatActivity(10000, getString(R.string.braderix_secretary));
                break;
        }

    }
}
