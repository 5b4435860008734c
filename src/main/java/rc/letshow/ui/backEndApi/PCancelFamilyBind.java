/*
 * Sends a tokened PCancelFamilyBind request with no arguments and passes two fields of the reply
 * to a listener set through a chaining setter. The result code is read from the top level and
 * last_apply from the data object; with no listener set the reply is ignored.
 */
package rc.letshow.ui.backEndApi;

import org.json.JSONObject;

import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.http.URL_API;
import rc.letshow.util.HttpUtil;

/**
 * Leaves the user's family, or asks to leave it while its bind period runs (PCancelFamilyBind).
 * The listener gets, on the main thread, the server's result code (0 done, -1 no reply) and the
 * time in seconds of the pending leave request (0 when the family was left at once).
 */
public class PCancelFamilyBind implements HttpJsonTask.HttpResponseHandler {

    public interface OnUnbindFamilyListener {
        void onUnbindResult(int result, int last_apply);
    }

    private OnUnbindFamilyListener mListener;

    public PCancelFamilyBind setOnUnbindFamilyListener(OnUnbindFamilyListener listener) {
        mListener = listener;
        return this;
    }

    public void cancelFamilyBind() {
        String param = HttpUtil.addParam("", "cmd", URL_API.PCancelFamilyBind);
        HttpJsonTask task = new HttpJsonTask();
        task.loadUrl(URL_API.BASE + HttpUtil.base64Encode(ClientApi.addUrlTokenTail(param)));
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskId, int ret, JSONObject json) {
        if (mListener != null) {
            JSONObject data = json == null ? null : json.optJSONObject("data");
            // Each field falls back on its own: no reply gives -1 and 0, a reply without data
            // keeps its result with last_apply 0, and a missing result reads as -1.
            mListener.onUnbindResult(json == null ? -1 : json.optInt("result", -1),
                    data == null ? 0 : data.optInt("last_apply"));
        }
    }
}
