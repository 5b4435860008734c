/*
 * Builds a tokened PBindChannelApply request from a family sid and a period and reports only the
 * reply's result code. The listener is set through a chaining setter, e.g. new
 * PBindChannelApply().setOnBindFamilyListener(l).bindFamily(sid, 6), and with no listener set the
 * reply is dropped.
 */
package rc.letshow.ui.backEndApi;

import org.json.JSONObject;

import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.http.URL_API;
import rc.letshow.util.HttpUtil;

/**
 * Applies to join a family (PBindChannelApply) for a period in months (0 = none chosen). The
 * listener gets the server's result code on the main thread: 0 when the application is filed, -1
 * when no reply came.
 */
public class PBindChannelApply implements HttpJsonTask.HttpResponseHandler {

    public interface OnBindFamilyListener {
        void onBindResult(int result);
    }

    private OnBindFamilyListener mListener;

    public PBindChannelApply setOnBindFamilyListener(OnBindFamilyListener listener) {
        mListener = listener;
        return this;
    }

    public void bindFamily(String sid, int period) {
        String param = HttpUtil.addParam("", "cmd", URL_API.PBindChannelApply);
        param = HttpUtil.addParam(param, "sid", sid);
        // The period goes in as an int, unlike sid, which is passed on as the caller's string.
        param = HttpUtil.addParam(param, "period", period);
        HttpJsonTask task = new HttpJsonTask();
        task.loadUrl(URL_API.BASE + HttpUtil.base64Encode(ClientApi.addUrlTokenTail(param)));
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskId, int ret, JSONObject json) {
        if (mListener != null) {
            // A reply lacking a result field counts as -1, the same as no reply.
            mListener.onBindResult(json == null ? -1 : json.optInt("result", -1));
        }
    }
}
