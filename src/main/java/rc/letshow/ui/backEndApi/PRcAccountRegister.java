/*
 * Builds the registration query, base64-encodes it as a POST body to the base URL and reports the
 * result code. Unlike the tokened requests, nothing is appended to the query; the reply is logged,
 * turned into a tip on failure and only then passed to the listener.
 */
package rc.letshow.ui.backEndApi;

import org.json.JSONObject;

import rc.letshow.common.http.HttpJsonClient;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

/**
 * Registers a new account (PRcAccountRegister, sent as a POST so the password stays out of the
 * URL). The listener gets the server's result code on the main thread: 0 on success, -1 when no
 * reply came; a failure is also shown as a tip.
 */
public class PRcAccountRegister implements HttpJsonTask.HttpResponseHandler {
    private static final String TAG = "PRcAccountRegister";

    public interface OnRcAccountRegisterListener {
        void onPRcAccountRegisterResult(int result);
    }

    private OnRcAccountRegisterListener mListener;

    public PRcAccountRegister setOnRcAccountRegisterListener(OnRcAccountRegisterListener listener) {
        mListener = listener;
        return this;
    }

    public void register(String account, String password, String email) {
        String param = HttpUtil.addParam("", "cmd", URL_API.PRcAccountRegister);
        // Account and email are trimmed but the password is sent as typed, spaces included;
        // account and email must not be null, since trim is called on them.
        param = HttpUtil.addParam(param, "account", account.trim());
        param = HttpUtil.addParam(param, "password", password);
        param = HttpUtil.addParam(param, "email", email.trim());
        HttpJsonTask task = new HttpJsonTask();
        task.loadUrl(URL_API.BASE);
        task.setMethod(HttpJsonClient.POST);
        task.setParam(HttpUtil.base64Encode(param));
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskId, int ret, JSONObject json) {
        // A missing result field reads as -1, like no reply.
        int result = json == null ? -1 : json.optInt("result", -1);
        LogUtil.d(TAG, "register result:%d, http:%d", result, ret);
        // Any nonzero code, -1 included, shows the tip even when no listener is set.
        if (result != 0) {
            TipHelper.showShort(TipHelper.getRegisterTip(result));
        }
        if (mListener != null) {
            mListener.onPRcAccountRegisterResult(result);
        }
    }
}
