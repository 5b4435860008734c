/*
 * Sends one tokened POpenShowLive request per getInfo call and turns the JSON reply into three
 * ints for the listener. getInfo stores the listener before queuing the task, and the instance
 * itself handles the reply, so whichever listener is in place when a reply lands receives it.
 */
package rc.letshow.ui.backEndApi;

import org.json.JSONObject;

import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.http.URL_API;
import rc.letshow.util.HttpUtil;

/**
 * Asks the server for the room the user broadcasts in (POpenShowLive; the server makes one on
 * first use) and hands the result code (-1 when no reply came), sid and cid to the listener on the
 * main thread.
 */
public class OpenShowLiveInfoFetcher implements HttpJsonTask.HttpResponseHandler {

    public interface OnShowLiveInfoListener {
        void onShowLiveInfoGet(int errorCode, int sid, int cid);
    }

    private OnShowLiveInfoListener mListener;

    public void getInfo(OnShowLiveInfoListener listener) {
        mListener = listener;
        String param = HttpUtil.addParam("", "cmd", URL_API.POpenShowLive);
        HttpJsonTask task = new HttpJsonTask();
        task.loadUrl(URL_API.BASE + HttpUtil.base64Encode(ClientApi.addUrlTokenTail(param)));
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskId, int ret, JSONObject json) {
        JSONObject data = json == null ? null : json.optJSONObject("data");
        // A missing reply gives -1, 0, 0; a reply without data still passes its result, with sid
        // and cid both 0.
        mListener.onShowLiveInfoGet(json == null ? -1 : json.optInt("result", -1),
                data == null ? 0 : data.optInt("sid"), data == null ? 0 : data.optInt("cid"));
    }
}
