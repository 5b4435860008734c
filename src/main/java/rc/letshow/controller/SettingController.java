/*
 * Handles fb account binding for SettingsActivity through EventBus. BIND_FB and INIT_BD events,
 * delivered on the main thread, each queue a base64-encoded HttpJsonTask built from the shared
 * TokenInfo. The replies, under task ids 4018 and 4019, update isBind and the activity's bind
 * views. The constructor registers with EventBus and gc unregisters, deletes both tasks and drops
 * the activity, so gc must run before the activity is discarded.
 */
package rc.letshow.controller;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.EventData;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.http.URL_API;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.SettingsActivity;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;
import rc.letshow.api.event.ShowEvent;

public class SettingController extends BaseController implements HttpJsonTask.HttpResponseHandler {
    private SettingsActivity view;
    /**
     * Cached bound state: set from the init reply or a successful bind, and checked so that a
     * repeated BIND_FB only refreshes the view.
     */
    public boolean isBind = false;

    public SettingController(SettingsActivity activity) {
        EventBus.getDefault().register(this);
        // A null activity is allowed; every view use below checks for null first.
        if (activity != null) {
            this.view = activity;
        }
    }

    /**
     * 事件处理：facebook 绑定 / 初始化绑定状态
     */
    public void onEventMainThread(EventData ed) {
        if (ed.type == ShowEvent.BIND_FB) {
            System.out.println("fbToken---------------");
            // Already bound: only refresh the view and send no request.
            if (isBind) {
                if (view != null)
                    view.updateFacebookView(isBind);
                return;
            }
            // Without a TokenInfo no request is sent and the event is ignored.
            TokenInfo ti = AppData.getInstance().getClientData().getTokenInfo();
            if (ti == null)
                return;
            String url = URL_API.BASE;
            String params = "";
            params = HttpUtil.addParam(params, "cmd", "PPlatformBind");
            // The fb token is taken from ed.data's string form. The session fields below are
            // copied one by one from TokenInfo.
            params = HttpUtil.addParam(params, "fbToken", ed.data.toString());
            params = HttpUtil.addParam(params, "token", "" + ti.token);
            params = HttpUtil.addParam(params, "uid", "" + ti.uid);
            params = HttpUtil.addParam(params, "type", "" + ti.type);
            params = HttpUtil.addParam(params, "kind", "" + ti.kind);
            params = HttpUtil.addParam(params, "platform", "fb");
            params = HttpUtil.addParam(params, "r", "" + Math.random());
            params = HttpUtil.base64Encode(params);
            ExceptionLogUtil.log("请求FB绑定数据-----" + url);
            // 4018 must match the id checked in onHttpTaskResponse and deleted in gc; 4019 below
            // is paired the same way.
            HttpJsonTask task = new HttpJsonTask(4018,
                    url, "POST", params);
            task.setHandler(this);
            TaskManager.getInstance().addTask(task);
        } else if (ed.type == ShowEvent.INIT_BD) {

            TokenInfo ti = AppData.getInstance().getClientData().getTokenInfo();
            if (ti == null)
                return;
            String url = URL_API.BASE;
            String params = "";
            params = HttpUtil.addParam(params, "cmd", "PGetPlatformBindInfo");
            params = HttpUtil.addParam(params, "token", "" + ti.token);
            params = HttpUtil.addParam(params, "uid", "" + ti.uid);
            params = HttpUtil.addParam(params, "type", "" + ti.type);
            params = HttpUtil.addParam(params, "kind", "" + ti.kind);
            params = HttpUtil.addParam(params, "r", "" + Math.random());
            params = HttpUtil.base64Encode(params);
            ExceptionLogUtil.log("---------------------请求绑定初始化数据-----" + url);
            HttpJsonTask task = new HttpJsonTask(4019,
                    url, "POST", params);
            task.setHandler(this);
            TaskManager.getInstance().addTask(task);
        }
    }

    @Override
    public void onHttpTaskResponse(int taskName, int code, JSONObject result) {
        if (taskName == 4018) {
            onGetBindFb(result);
        } else if (taskName == 4019) {
            ExceptionLogUtil.log("---------收到了------------请求绑定初始化数据-----");
            // A null reply to the init request is ignored, so the view keeps its current state.
            if (result != null)
                onGetInitBindFb(result);
        }
    }

    private void onGetInitBindFb(JSONObject result) {
        try {
            // getInt throws when result is missing, and the catch below swallows it; only code 0
            // changes anything.
            int code = result.getInt("result");
            switch (code) {
                case 0: // 请求成功
                    if (view == null)
                        return;
                    // Stays 0, meaning not bound, when the reply has no data object.
                    int fbInt = 0;
                    if (result.has("data")) {
                        JSONObject jb = result.getJSONObject("data");
                        fbInt = jb.getInt("fb");
                        String mobileNum = jb.optString("mobileNum");
                        if (jb.has("isTemp")) {
                            // Temporary flags count only in fb login mode. For example, fb 1 with
                            // isTemp.guest 1 gives fbInt 0, so isBind becomes false.
                            if (WidgetApp.getInstance().getApiCore().getLoginApi().isFbMode()) {
                                JSONObject isTemp = jb.getJSONObject("isTemp");
                                int fb_state = 0;
                                if (isTemp.has("fb"))
                                    fb_state = isTemp.optInt("fb");
                                int guest = 0;
                                if (isTemp.has("guest"))
                                    guest = isTemp.optInt("guest");
                                if (fb_state > 0 || guest > 0)// 临时账号视为未绑定
                                    fbInt = 0;
                            }
                        }
                    }

                    isBind = fbInt > 0;
                    // The mobile number shown comes from UserInfoManager, not from the mobileNum
                    // in this reply.
                    view.initBindView(fbInt, UserInfoManager.getInstance().getMyInfo().getMobileNum());

                    break;
            }
        } catch (Exception e) {
            // 对于接口错误，继续
        }
    }

    /**
     * 去绑定返回
     */
    private void onGetBindFb(JSONObject result) {
        // A null reply, a missing result field or any nonzero result all count as a failed bind.
        if (result == null || !result.has("result") || result.optInt("result") != 0) {
            if (view != null)
                view.onBindFbError();
            return;
        }
        // Set before the view update so a later BIND_FB skips the request even when no view is
        // attached.
        isBind = true;
        if (view != null)
            view.updateFacebookView();
    }

    public void gc() {
        // Unregistering stops further events from reaching this instance once the settings screen
        // is gone.
        EventBus.getDefault().unregister(this);
        TaskManager.getInstance().delTask(4018);
        TaskManager.getInstance().delTask(4019);
        view = null;
    }


}
