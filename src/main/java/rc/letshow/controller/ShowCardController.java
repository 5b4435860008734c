/*
 * Sends four show-card requests through the inherited client API: a status query, a purchase for a
 * number of months, a daily gift claim and a daily gift status query. It turns their responses
 * into short tips, error logs and a purchase analytics event. Each request method adds its task id
 * to runningTask and onHttpTaskResponse removes it, so hasTaskRunning reports whether any response
 * is still outstanding. Every response goes first to the registered callback, so a callback must
 * be set before any request is sent.
 */
package rc.letshow.controller;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.FirebaseAnalyticsManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.util.TipHelper;

public class ShowCardController extends BaseController
        implements HttpJsonTask.HttpResponseHandler {
    private ShowCardControllerCallback callback_;
    /**
     * Task ids (4034 to 4037) of requests sent but not yet answered; an id is added once per
     * request, so two pending requests of the same kind appear twice and each response removes one
     * of them.
     */
    List runningTask = new ArrayList();

    public void setShowCardControllerCallback(ShowCardControllerCallback callBack) {
        this.callback_ = callBack;
    }

    /**
     * Cancels pending tasks for all four request kinds in TaskManager by their ids.
     */
    public void deleteAllTask() {
        TaskManager.getInstance().delTask(4034);
        TaskManager.getInstance().delTask(4035);
        TaskManager.getInstance().delTask(4036);
        TaskManager.getInstance().delTask(4037);
    }

    public boolean hasTaskRunning() {
        return this.runningTask.size() > 0;
    }

    /**
     * Asks for the current show-card status as task 4035. uid is always sent, while token, kind
     * and type go only when token info exists. time is fixed at 0 here, unlike buyShowCard, where
     * it carries the month count.
     */
    public void queryShowCardStatus() {
        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        Map params = new HashMap();
        params.put("uid", UserInfoManager.getInstance().getMyInfo().getUid());
        if (tokenInfo != null) {
            params.put("token", tokenInfo.token);
            params.put("kind", tokenInfo.kind);
            params.put("type", tokenInfo.type);
        }
        params.put("time", Integer.valueOf(0));
        this._clientApi.PQueryShowCard(params, this);
        this.runningTask.add(Integer.valueOf(4035));
    }

    /**
     * Month count of the most recent buyShowCard call, read back when a purchase succeeds to fill
     * the analytics event.
     */
    int _month;

    /**
     * Buys a show card as task 4034; e.g. buyShowCard(3) sends time=3 and, on success, logs an
     * event whose bundle holds _month "3" and _monthValue 3.
     */
    public void buyShowCard(int month) {
        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        Map params = new HashMap();
        params.put("uid", UserInfoManager.getInstance().getMyInfo().getUid());
        if (tokenInfo != null) {
            params.put("token", tokenInfo.token);
            params.put("kind", tokenInfo.kind);
            params.put("type", tokenInfo.type);
        }

        params.put("time", Integer.valueOf(month));
        _month = month;
        this._clientApi.PBuyShowCard(params, this);
        this.runningTask.add(Integer.valueOf(4034));
    }

    /**
     * Claims today's show-card gift as task 4036; unlike the query methods it sends no time or
     * check field.
     */
    public void getDailyShowCardGift() {
        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        Map params = new HashMap();
        params.put("uid", UserInfoManager.getInstance().getMyInfo().getUid());
        if (tokenInfo != null) {
            params.put("token", tokenInfo.token);
            params.put("kind", tokenInfo.kind);
            params.put("type", tokenInfo.type);
        }
        this._clientApi.PGetDailyShowCardGift(params, this);
        this.runningTask.add(Integer.valueOf(4036));
    }

    /**
     * Checks the daily gift state as task 4037 with check=1; its response gets only the callback
     * and a network-error tip, with no result-code handling.
     */
    public void queryDailyShowCardGiftStatus() {
        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        Map params = new HashMap();
        params.put("uid", UserInfoManager.getInstance().getMyInfo().getUid());
        if (tokenInfo != null) {
            params.put("token", tokenInfo.token);
            params.put("kind", tokenInfo.kind);
            params.put("type", tokenInfo.type);
        }
        params.put("check", Integer.valueOf(1));
        this._clientApi.PQueryDailyShowCardGift(params, this);
        this.runningTask.add(Integer.valueOf(4037));
    }

    /**
     * Receives every response for the four task ids; the id is expected to be in runningTask,
     * since remove is called with whatever indexOf returns.
     */
    public void onHttpTaskResponse(int taskId, int statusCode, JSONObject jsonObj) {
        this.runningTask.remove(this.runningTask.indexOf(Integer.valueOf(taskId)));
        // The callback runs before any tip, for success and failure alike, so it sees the raw
        // status and JSON as received.
        this.callback_.onShowCardResult(taskId, statusCode, jsonObj);
        if (statusCode != 200) {
            TipHelper.showShort(R.string.network_error_retry_later);
        }
        if (4035 == taskId) {
            if (statusCode != 200) {
                TipHelper.showShort(R.string.network_error_retry_later);
                LogUtil.e("ShowCardController", "PQueryShowCard network error : %d", statusCode);
            }
        } else if (4034 == taskId) {
            if (statusCode != 200) {
                LogUtil.e("ShowCardController", "PBuyShowCard network error : %d", statusCode);
            } else {
                // A missing result field counts as 0, i.e. success; e.g. a 200 response with
                // result 101 logs the code and shows the not-enough-coin tip instead of taking the
                // success path.
                int result = jsonObj.optInt("result", 0);
                if (result != 0) {
                    LogUtil.e("ShowCardController", "PBuyShowCard result error : %d", jsonObj.optInt("result", 0));
                    switch (result) {
                        case 101:
                            TipHelper.showShort(R.string.no_enough_coin);
                            break;
                        case 171:
                            TipHelper.showShort(R.string.ask_online_worker);
                            break;
                        default:
                            TipHelper.showShort(R.string.unknown_error_we_will_fix_it);
                    }
                } else {
                    // Only a purchase with result 0 reports the analytics event, using the month
                    // stored by buyShowCard.
                    TipHelper.showShort(R.string.have_got_show_card);
                    Bundle bundle = new Bundle();
                    bundle.putString("_month", String.valueOf(_month));
                    bundle.putInt("_monthValue", _month);
                    FirebaseAnalyticsManager.getInstance().gaSendEvent("買秀卡_秀卡", bundle);
                }
            }
        } else if (4036 == taskId) {
            if (statusCode != 200) {
                TipHelper.showShort(R.string.network_error_retry_later);
                LogUtil.e("ShowCardController", "PGetDailyShowCardGift network error : %d", statusCode);
            } else {
                // Result codes 172, 170, 146 and 125 each map to their own tip; any other non-zero
                // code gets the generic unknown-error tip.
                int result = jsonObj.optInt("result", 0);
                if (result != 0) {
                    LogUtil.e("ShowCardController", "PGetDailyShowCardGift result error : %d", jsonObj.optInt("result", 0));
                    switch (result) {
                        case 172:
                            TipHelper.showShort(R.string.ask_online_worker);
                            break;
                        case 170:
                            TipHelper.showShort(R.string.not_show_card_user);
                            break;
                        case 146:
                            TipHelper.showShort(R.string.have_got_daily_gift);
                            break;
                        case 125:
                            TipHelper.showShort(R.string.click_too_soon);
                            break;
                        default:
                            TipHelper.showShort(R.string.unknown_error_we_will_fix_it);
                    }
                } else
                    TipHelper.showShort(R.string.get_daily_gift_successfully);
            }
        } else if (4037 == taskId) {
            if (statusCode != 200) {
                TipHelper.showShort(R.string.network_error_retry_later);
                LogUtil.e("ShowCardController", "PQueryDailyShowCardGift network error : %d", statusCode);
            }
        }
    }

    /**
     * Implemented by the owner of this controller; receives the task id, HTTP status and response
     * JSON for every request kind.
     */
    public static abstract interface ShowCardControllerCallback {
        public abstract void onShowCardResult(int paramInt1, int paramInt2, JSONObject paramJSONObject);
    }
}
