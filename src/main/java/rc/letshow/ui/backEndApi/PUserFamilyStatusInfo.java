/*
 * Sends a tokened PUserFamilyStatusInfo request and, when the reply's result is 0, builds a
 * FamilyStatusInfo from the whole reply object. Every other outcome reaches the listener as null,
 * so the listener cannot tell a failed request from a rejected or unreadable one.
 */
package rc.letshow.ui.backEndApi;

import org.json.JSONObject;

import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.ui.model.FamilyStatusInfo;
import rc.letshow.util.HttpUtil;

/**
 * Fetches the user's family status (PUserFamilyStatusInfo: the family applied to or joined, the
 * application time and the bind period's end) and hands it to the listener on the main thread;
 * null when the request failed or the reply could not be read.
 */
public class PUserFamilyStatusInfo implements HttpJsonTask.HttpResponseHandler {
    private static final String TAG = "PUserFamilyStatusInfo";

    public interface OnGetFamilyInfoListener {
        void onFamilyInfoGet(FamilyStatusInfo info);
    }

    private OnGetFamilyInfoListener mListener;

    public PUserFamilyStatusInfo setOnGetFamilyInfoListener(OnGetFamilyInfoListener listener) {
        mListener = listener;
        return this;
    }

    public void doRequest() {
        String param = HttpUtil.addParam("", "cmd", URL_API.PUserFamilyStatusInfo);
        HttpJsonTask task = new HttpJsonTask();
        task.loadUrl(URL_API.BASE + HttpUtil.base64Encode(ClientApi.addUrlTokenTail(param)));
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskId, int ret, JSONObject json) {
        FamilyStatusInfo info = null;
        // No reply, a missing result and a nonzero result all skip parsing.
        if (json != null && json.optInt("result", -1) == 0) {
            try {
                info = new FamilyStatusInfo(json);
            } catch (RuntimeException e) {
                LogUtil.e(TAG, e);
            }
        }
        // With no listener set, the parsed info is discarded.
        if (mListener != null) {
            mListener.onFamilyInfoGet(info);
        }
    }
}
