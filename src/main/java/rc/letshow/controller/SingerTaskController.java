/*
 * Builds two POST requests for a singer's task screen, one for the task list and one to claim a
 * reward, and routes their JSON replies back. Both read the token from AppData and the user id
 * from UserInfoManager, and take the on-mic singer id from the bound SingerTaskActivity. Each then
 * base64-encodes its parameter string and queues an HttpJsonTask with this object as handler.
 * Task-list replies go straight to the activity, while reward replies are posted on EventBus as a
 * ShowEvent carrying the result code. After gc, replies are dropped.
 */
package rc.letshow.controller;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.LifeCycle;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.SingerTaskActivity;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

public class SingerTaskController extends BaseController implements HttpJsonTask.HttpResponseHandler {
    public static final String TAG = "SingerTaskController";

    public SingerTaskController(SingerTaskActivity taskActivity) {
        this.taskActivity = taskActivity;
    }

    /**
     * Set by the constructor and cleared only by gc. onHttpTaskResponse treats null as a closed
     * screen and ignores the reply.
     */
    private SingerTaskActivity taskActivity;


    public void gc() {
        LifeCycle.UnTrack(this);
        taskActivity = null;
        // Removes queued tasks by the same ids the two requests use, 4037 and 4070.
        TaskManager.getInstance().delTask(4037);
        TaskManager.getInstance().delTask(4070);
    }

    public void fetchTaskInfos() {
        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        // Without a token no request is built, and the user only sees a retry tip.
        if (null == tokenInfo) {
            TipHelper.showShort(R.string.app_error_and_retry);
            return;
        }
        PersonInfo pInfo = UserInfoManager.getInstance().getMyInfo();
        String param = "";
        param = HttpUtil.addParam(param, "cmd", "PGetTaskInfo");
        param = HttpUtil.addParam(param, "token", tokenInfo.token + "");
        param = HttpUtil.addParam(param, "uid", pInfo.getUid() + "");
        param = HttpUtil.addParam(param, "uid_onmic", taskActivity.getSingerID() + "");
        param = HttpUtil.addParam(param, "type", tokenInfo.type + "");
        param = HttpUtil.addParam(param, "kind", tokenInfo.kind + "");
        param = HttpUtil.addParam(param, "version", "1");
        // The whole parameter string, not each value, is base64-encoded and sent as the POST body
        // to URL_API.BASE.
        String base64_encode = HttpUtil.base64Encode(param);
        HttpJsonTask httpJsonTask = new HttpJsonTask(4037, URL_API.BASE, "POST", base64_encode);
        httpJsonTask.setHandler(this);
        TaskManager.getInstance().addTask(httpJsonTask);
    }

    /**
     * Takes the same parameters as fetchTaskInfos plus the task id and level. The outcome reaches
     * listeners as an event, not through the activity.
     */
    public void getTaskReward(int id, int level) {
        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        if (null == tokenInfo) {
            TipHelper.showShort(R.string.app_error_and_retry);
            return;
        }
        PersonInfo pInfo = UserInfoManager.getInstance().getMyInfo();
        String param = "";
        param = HttpUtil.addParam(param, "cmd", "PGetTaskReward");
        param = HttpUtil.addParam(param, "token", tokenInfo.token + "");
        param = HttpUtil.addParam(param, "uid", pInfo.getUid() + "");
        param = HttpUtil.addParam(param, "uid_onmic", taskActivity.getSingerID() + "");
        param = HttpUtil.addParam(param, "type", tokenInfo.type + "");
        param = HttpUtil.addParam(param, "kind", tokenInfo.kind + "");
        param = HttpUtil.addParam(param, "version", "1");
        param = HttpUtil.addParam(param, "id", id + "");
        param = HttpUtil.addParam(param, "level", level + "");
        String base64_encode = HttpUtil.base64Encode(param);
        HttpJsonTask httpJsonTask = new HttpJsonTask(4070, URL_API.BASE, "POST", base64_encode);
        httpJsonTask.setHandler(this);
        TaskManager.getInstance().addTask(httpJsonTask);
    }

    @Override
    public void onHttpTaskResponse(int request, int responsCode, JSONObject rJson) {

        LogUtil.d(TAG, "onHttpTaskResponse ");
        if (null == taskActivity) {
            return;
        }


        // rJson may be null here and is passed on unchanged, so onGetSingerTaskList has to cope
        // with a missing reply.
        if (4037 == request) {
            LogUtil.d(TAG, "QUERY_SINGER_TASK:%s", null == rJson ? "null" : rJson.toString());
            taskActivity.onGetSingerTaskList(rJson);

        }
        if (4070 == request) {
            LogUtil.d(TAG, "GET_TASK_REWARD:%s", null == rJson ? "null" : rJson.toString());
            // Defaults to -1 both when the reply is null and when it has no "result" field. The
            // responsCode argument from the task is not used.
            int responseCode = -1;
            if (null != rJson) {
                responseCode = rJson.optInt("result", -1);
            }
            EventBus.getDefault().post(new ShowEvent(2081, responseCode));
        }

    }
}
