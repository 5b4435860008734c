/*
 * Sends the follow-list request and reports the parsed list, or a failure, to one listener.
 * refresh removes any request under the shared task id before adding the new one.
 * onHttpTaskResponse checks, parses and sorts the answer, and gc detaches the listener and removes
 * the request, after which answers are dropped.
 */
package rc.letshow.ui;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.ui.model.FollowInfo;
import rc.letshow.util.HttpUtil;

/**
 * Fetches the singers the user follows (PGetFocusList) and reports them, live ones first, to the
 * listener on the main thread.
 */
public class FollowListGetter implements HttpJsonTask.HttpResponseHandler {
    private static final String TAG = "FollowListGetter";
    /** Also removed by MyFollowController.gc. */
    private static final int TASK_ID = 4021;

    public interface OnFollowListRefreshListener {
        void onFollowListRefresh(ArrayList<FollowInfo> followInfos);

        void onFollowListRefreshError();
    }

    private OnFollowListRefreshListener mListener;

    public void setListener(OnFollowListRefreshListener listener) {
        mListener = listener;
    }

    /** A refresh still running is replaced, so only the newest list reaches the listener. */
    public void refresh(TokenInfo token) {
        String param = HttpUtil.addParam("", "cmd", URL_API.PGetFocusList);
        // The token tail comes from the TokenInfo given, not a stored one; the query is
        // base64-encoded after URL_API.BASE.
        param = HttpUtil.addUrlTokenTail(param, token);
        HttpJsonTask task = new HttpJsonTask(TASK_ID, URL_API.BASE + HttpUtil.base64Encode(param));
        task.setHandler(this);
        TaskManager.getInstance().delTask(TASK_ID);
        TaskManager.getInstance().addTask(task);
    }

    public void gc() {
        mListener = null;
        TaskManager.getInstance().delTask(TASK_ID);
    }

    @Override
    public void onHttpTaskResponse(int taskId, int ret, JSONObject json) {
        // After gc, or before any listener is set, an answer is ignored.
        if (mListener == null) {
            return;
        }
        // No JSON, a result other than 0 (missing reads as -1) or no data object all count as
        // failure.
        JSONObject data = json == null || json.optInt("result", -1) != 0 ? null : json.optJSONObject("data");
        if (data == null) {
            LogUtil.w(TAG, "PGetFocusList failed, ret:%d", ret);
            mListener.onFollowListRefreshError();
            return;
        }
        ArrayList<FollowInfo> list = FollowInfo.json2Array(data);
        // Sorted in place by FollowInfo's own order before the listener gets it.
        Collections.sort(list);
        mListener.onFollowListRefresh(list);
    }
}
