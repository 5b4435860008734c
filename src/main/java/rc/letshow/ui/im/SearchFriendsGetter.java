/*
 * Looks up one user by account name over HTTP and reports the result to a single listener. request
 * builds a parameter string with the command, the URL-encoded account and the caller's token
 * fields, base64-encodes it onto URL_API.BASE and queues it as task 4058. The response becomes one
 * InviteInfo, with isAccept marking whether that user is already a contact. gc detaches the
 * listener and removes task 4058.
 */
package rc.letshow.ui.im;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.ui.im.model.InviteInfo;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.util.HttpUtil;

public class SearchFriendsGetter implements HttpJsonTask.HttpResponseHandler {

    private static final String TAG = SearchFriendsGetter.class.getSimpleName();

    /**
     * onSearchError fires only when no JSON came back at all; a non-zero result or a missing data
     * object arrives as onSearchSuccessed(null).
     */
    public interface OnSearchResultListener {
        void onSearchSuccessed(List<InviteInfo> data);
        void onSearchError();
    }

    /**
     * Holds at most one entry and is handed to the listener itself, so every success delivers this
     * same list object.
     */
    private ArrayList<InviteInfo> mData = new ArrayList<>();
    private HttpJsonTask mTask;
    private String mAccount;
    private OnSearchResultListener mListener;


    public synchronized void request(String account, TokenInfo token) {
        mAccount = account;
        String param = "";
        param = HttpUtil.addParam(param, "cmd", "PGetBaseInfoByAccount");
        param = HttpUtil.addParam(param, "friendAccount", HttpUtil.urlEncode(account));
        param = HttpUtil.addParam(param, "token", "" + token.token);
        param = HttpUtil.addParam(param, "uid", "" + token.uid);
        param = HttpUtil.addParam(param, "type", "" + token.type);
        param = HttpUtil.addParam(param, "kind", "" + token.kind);

        String url = URL_API.BASE + HttpUtil.base64Encode(param);
        // The earlier task is cancelled before the new one is queued under the same id 4058, so
        // only the newest search keeps a live task.
        if (mTask != null) {
            mTask.cancelTask();
        }
        mTask = new HttpJsonTask(4058, url);
        mTask.setHandler(this);
        // the url carries the login token, so only the base address is logged
        LogUtil.d(TAG, "search task url:" + URL_API.BASE);
        TaskManager.getInstance().addTask(mTask);
    }

    public void cancelTask() {
        if (mTask != null) {
            mTask.cancelTask();
        }
    }

    public void gc() {
        mListener = null;
        TaskManager.getInstance().delTask(4058);
    }

    public void setListener(OnSearchResultListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onHttpTaskResponse(int taskId, int requestId, JSONObject jsonObject) {
        if (jsonObject == null) {
            if (mListener != null) {
                mListener.onSearchError();
            }
            return;
        }
        LogUtil.d(TAG, "onHttpTaskResponse,%s", jsonObject.toString());
        if (LogUtil.canLogToFile()) {
            LogUtil.l(TAG, "onHttpTaskResponse,%s", jsonObject.toString());
        }
        // A response without a result field defaults to -1 and is treated as a failed search.
        int result = jsonObject.optInt("result", -1);
        if (mListener != null) {
            if (result != 0) {
                // 搜索失败
                mListener.onSearchSuccessed(null);
            } else {
                JSONObject dataObj = jsonObject.optJSONObject("data");
                if (dataObj == null) {
                    mListener.onSearchSuccessed(null);
                } else {
                    InviteInfo stub;
                    // The existing InviteInfo is refilled with setJson instead of being allocated
                    // again; remove(0) then clear() empties the list, so after the add below it
                    // holds exactly this one item.
                    if (mData.size() > 0) {
                        stub = mData.remove(0);
                        mData.clear();
                        stub.setJson(dataObj);
                    } else {
                        stub = new InviteInfo(dataObj);
                    }
                    // isAccept reflects the contact list at the moment the response arrives, not
                    // when the search was sent.
                    stub.isAccept = ContactListManager.ins().hasContact(stub.uid);
                    mData.add(stub);
                    mListener.onSearchSuccessed(mData);
                }
            }
        }
    }
}
