/*
 * Sends a singer search to the server and turns the JSON reply into one flat list of rows for a
 * listener. request builds the query, base64-encodes it onto URL_API.BASE and queues a task whose
 * handler is this object. TaskManager later calls onHttpTaskResponse, which groups program rooms,
 * matched singers and session singers, each under a title row. setListener must be called before a
 * reply arrives or the result is dropped, and gc detaches the listener and removes the queued
 * task.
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
import rc.letshow.ui.R;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.ResourceUtils;

public class SearchWordsGetter implements HttpJsonTask.HttpResponseHandler {

    private final static String TAG = SearchWordsGetter.class.getSimpleName();

    public interface OnSearchResultListener {
        public void onSearchResultResponse(List<SearchResult> words);

        public void onSearchError();
    }

    private OnSearchResultListener mListener;
    /**
     * Word of the most recent request call; the title of the session group is built from it when a
     * reply is parsed.
     */
    private String mWord;

    public SearchWordsGetter() {
    }

    /**
     * All six parameters are joined first and the whole string is base64-encoded, so only the
     * search word is URL-encoded on its own. isSearch only picks the task class; both use task id
     * 4043, the same id gc removes.
     */
    public synchronized void request(String word, TokenInfo info, boolean isSearch) {
        mWord = word;

        String url = "";
        String params = "";
        params = HttpUtil.addParam(params, "cmd", "PSearchSinger");
        params = HttpUtil.addParam(params, "search", HttpUtil.urlEncode(word));
        params = HttpUtil.addParam(params, "token", info.token + "");
        params = HttpUtil.addParam(params, "uid", info.uid + "");
        params = HttpUtil.addParam(params, "type", info.type + "");
        params = HttpUtil.addParam(params, "kind", info.kind + "");
        params = HttpUtil.base64Encode(params);
        url = URL_API.BASE + params;

        HttpJsonTask task = null;
        if (isSearch) {
            task = new SearchHttpTask(4043, url);
        } else {
            task = new HttpJsonTask(4043, url);
        }
        LogUtil.d(TAG, "search task url:" + url);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    public void cancelTask() {
    }


    /**
     * After this, replies that still reach onHttpTaskResponse are ignored because the listener is
     * null.
     */
    public void gc() {
        mListener = null;
        TaskManager.getInstance().delTask(4043);
    }

    @Override
    public void onHttpTaskResponse(int type, int id, JSONObject data) {
        // A null reply is reported as an error. A reply without a data object instead yields an
        // empty list, since joinToList skips a null object.
        if (data == null) {
            if (mListener != null) {
                mListener.onSearchError();
            }
            return;
        }
        LogUtil.d(TAG, "onHttpTaskResponse,%s", data.toString());

        if (data == null || mListener == null) {
            return;
        }

        JSONObject obj = data.optJSONObject("data");
        ArrayList<SearchResult> words = new ArrayList<>();

        // The order of these calls is the row order in the list: program rooms, then matched
        // singers, then singers in the session.
        joinToList(obj, ResourceUtils.getString(R.string.search_program_room), "programRoom", words);
        joinToList(obj, ResourceUtils.getString(R.string.search_singer), "match", words);
        joinToList(obj, ResourceUtils.getString(R.string.all_singer_in_group, mWord), "session", words);

        if (mListener != null) {
            mListener.onSearchResultResponse(words);
        }
    }

    /**
     * Appends eight generated singer entries with consecutive uids, numbered nicks and a random
     * live flag; it reads mWord, so a request must have set it.
     */
    private void addTestData(ArrayList<SearchSingerInfo> words) {
        int count = 8;
        int length = mWord.length();
        StringBuffer strName = new StringBuffer();

        for (int i = 0; i < count; i++) {
            SearchSingerInfo info = new SearchSingerInfo();
            info.uid = 8586984 + i;
            info.isLiving = Math.random() * 2 > 1;
            info.nick = "RAINCALL" + i;
            words.add(info);
        }
    }

    /**
     * Adds nothing when obj is null or the array under type is missing or empty, so a group never
     * shows a bare title. Otherwise one title row is followed by one row per element; for example
     * {"match":[a,b]} adds rows of type 0, 1, 1. Any type other than programRoom and match is
     * tagged 2.
     */
    private void joinToList(JSONObject obj, String title, String type, List<SearchResult> list) {
        if (obj != null) {
            JSONArray ary = obj.optJSONArray(type);
            if (ary != null && ary.length() > 0) {
                SearchResult titleRes = new SearchResult();
                // 0: title row
                titleRes.type = 0;
                titleRes.data = title;
                list.add(titleRes);

                for (int i = 0, count = ary.length(); i < count; i++) {
                    SearchResult res = new SearchResult();

                    if (type.equals("programRoom")) {
                        // 3: program room, 1: matched singer, 2: singer in session
                        res.type = 3;
                        res.data = SearchProgramInfo.fromJson(ary.optJSONObject(i));

                    } else {
                        res.type = type.equals("match") ? 1 : 2;
                        res.data = SearchSingerInfo.fromJson(ary.optJSONObject(i));

                    }

                    list.add(res);
                }
            }
        }

    }

    public void setListener(OnSearchResultListener listener) {
        mListener = listener;
    }

}
