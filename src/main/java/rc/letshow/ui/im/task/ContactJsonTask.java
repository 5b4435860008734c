/*
 * Builds the request body for fetching user info for a list of uids, then runs the inherited JSON
 * HTTP request. doTask first calls parse, which reads the current token from the app's client
 * data. It joins the command, token, uid, the given uids, type and kind into one parameter string,
 * Base64-encodes it, and sets it with POST as the method. super.doTask then sends it. The other
 * branch reports result -1 with no data to the handler on the current activity's UI thread.
 */
package rc.letshow.ui.im.task;

import rc.letshow.AppData;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.ActivityManager;
import rc.letshow.util.HttpUtil;

/**
 * 刷新联系人信息
 */
public class ContactJsonTask extends HttpJsonTask
{

    private String mContactString;

    public ContactJsonTask(int type, String uids, String url)
    {
        super(type, url);
        mContactString = uids;
        _httpJsonClient.setRetry(5, 3000);
    }

    @Override
    protected void doTask()
    {
        LogUtil.d("HttpJsonTask", "Friend doTask");
        if (!parse()) {
            ActivityManager.getInstance().currentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    _handler.onHttpTaskResponse(getTaskName(), -1, null);
                }
            });
        } else {
            super.doTask();
        }
    }

    private boolean parse()
    {
        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        // When no token is stored, no parameter or method is set here, and the request runs with
        // whatever the parent already holds.
        if (tokenInfo != null) {
            String param = HttpUtil.addParam("", "cmd", "PGetUsersInfo");
            param = HttpUtil.addParam(param, "token", tokenInfo.token + "");
            param = HttpUtil.addParam(param, "uid", tokenInfo.uid + "");
            param = HttpUtil.addParam(param, "uids", mContactString);
            param = HttpUtil.addParam(param, "type", String.valueOf(tokenInfo.type));
            param = HttpUtil.addParam(param, "kind", String.valueOf(tokenInfo.kind));

            String code = HttpUtil.base64Encode(param);
            setParam(code);
            setMethod("POST");
        }
        return true;
    }

}
