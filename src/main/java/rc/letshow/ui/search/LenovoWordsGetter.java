/*
 * Asks the search server for suggested words that match a partly typed term and passes them to a
 * listener. request encodes the command, the term and the token fields into a query string,
 * base64-encodes it onto URL_API.BASE, and queues an HttpJsonTask with id 4042 that reports back
 * to this object. onHttpTaskResponse turns the reply's data.match array into a list of nick
 * strings. gc detaches the listener and removes the queued task.
 */
package rc.letshow.ui.search;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.util.HttpUtil;

/**
 * 用于向服务器请求联想词(与搜索服务器交互)
 *
 */
public class LenovoWordsGetter implements HttpJsonTask.HttpResponseHandler {
    private static final String TAG = "LenovoWordsGetter";
    /**
     * The last term passed to request; addTestData reads it to decide how many entries to build.
     */
    private String mWord;
    private OnWordsListener mListener;

    public void request(String partWord, TokenInfo info) {
        mWord = partWord;

        /* cmd=PSearchSinger; */
        String params = "";
        params = HttpUtil.addParam(params, "cmd", "PSearchSinger");  // 命令
        params = HttpUtil.addParam(params, "search", HttpUtil.urlEncode(partWord));  // URL参数
        // Appending "" turns each field into a string whatever its type.
        params = HttpUtil.addParam(params, "token", info.token + "");
        params = HttpUtil.addParam(params, "uid", info.uid + "");
        params = HttpUtil.addParam(params, "type", info.type + "");
        params = HttpUtil.addParam(params, "kind", info.kind + "");
        // The whole query string is encoded, so the URL carries it as one segment after the base.
        params = HttpUtil.base64Encode(params);  // 参数进行base64编码之后放到url里
        String url = URL_API.BASE + params;  // 根据完整的params添加baseUrl形成url
        // Every request uses the same id 4042, which is what lets gc remove it by id.
        HttpJsonTask task = new HttpJsonTask(4042, url);  // 新建联想词请求
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    public void gc() {
        mListener = null;
        // With the listener null, any response that still arrives is parsed by nobody and dropped.
        TaskManager.getInstance().delTask(4042);  // 从调度列表清除联想词请求
    }

    public void setListener(OnWordsListener listener) {
        mListener = listener;
    }

    @Override
    public void onHttpTaskResponse(int taskId, int requestCode, JSONObject response) {
        // A null response counts as a failed request.
        if (response == null) {
            if (mListener != null) {
                mListener.onWordsError();
            }
            return;
        }
        if (response != null && LogUtil.canLogToFile()) {
            LogUtil.l(TAG, "onHttpTaskResponse,%s", response.toString());
        }
        // Without a listener, parsing is skipped entirely.
        if (response != null && mListener != null) {  // 具备存在回调的条件
            ArrayList<String> list = new ArrayList<>();
            jsonToList(response, list);
            if (mListener != null)
                mListener.onWordsResponse(list);  // 返回联想词列表
        }
    }

    public void jsonToList(JSONObject json, List<String> list) {
        // Expects {"data":{"match":[{"nick":...}]}}. If data or match is missing the list stays
        // empty, and the listener still receives that empty list.
        JSONObject dataObject = json.optJSONObject("data");
        if (dataObject == null) {
            return;
        }
        JSONArray matchArray = dataObject.optJSONArray("match");
        jsonArrayToList(matchArray, list);
    }

    private void jsonArrayToList(JSONArray json, List<String> list) {
        if (json == null || json.length() == 0 || list == null) {
            return;
        }
        int length = json.length();
        for (int i = 0; i < length; ++i) {
            // Elements that are not JSON objects are skipped.
            JSONObject item = json.optJSONObject(i);
            if (item != null) {
                // optString returns "" when nick is absent, so empty strings can appear in the
                // list.
                String word = item.optString("nick");  // 获取联想词
                list.add(word);
            }
        }
    }

    /**
     * Builds one entry per character of mWord, each a letter repeated four times starting at 'A'.
     * For example, "abc" gives AAAA, BBBB, CCCC.
     */
    private void addTestData(ArrayList<String> list) {
        int length = mWord.length();
        StringBuffer sbuf = new StringBuffer();
        for (int i = 0; i < length; ++i) {
            if (sbuf.length() > 0) {
                sbuf.delete(0, sbuf.length());
            }
            char word = (char) ('A' + i);
            sbuf.append(word);
            sbuf.append(word);
            sbuf.append(word);
            sbuf.append(word);
            list.add(sbuf.toString());
        }
    }

    /**
     * The success callback receives a freshly built list and may be given an empty one.
     */
    public interface OnWordsListener {
        /**
         * 联想词返回的回调接口
         *
         * @param words 返回的联想词列表
         */
        void onWordsResponse(List<String> words);

        /**
         * 联想词请求失败时的回调
         */
        void onWordsError();
    }
}
