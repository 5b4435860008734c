/*
 * Builds and sends HTTP GET requests that return JSON. Callers chain cmd, parameter and option
 * setters, then call get. get joins the collected parameters into a query string, Base64-encodes
 * it onto URL_API.BASE and hands an HttpJsonTask to the shared TaskManager. The parameters, task
 * id, retry count and lifecycle object are shared state that the next get consumes. cmd should
 * come first, since it assigns a new id and resets the lifecycle. Responses go to an
 * OnResponseHandler, failed requests are resent while retries remain, and clear cancels every
 * outstanding task.
 */
package rc.letshow.util;

import android.util.SparseIntArray;
import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;

public class TaskTools {

    private Object lifeCycle;
    /**
     * Shared by all instances and incremented on each cmd call, starting from 10000.
     */
    private static int taskIdCounter = 10000;

    /**
     * Ids of tasks that were queued and have not yet been answered. clear cancels these.
     */
    private Set<Integer> taskIds = new HashSet<>();
    private Map<String, Object> params = new HashMap<>();
    /**
     * Retries remaining for each task id. A missing entry reads as -1 in the response callback.
     */
    private SparseIntArray retryMap = new SparseIntArray();
    private TaskManager taskManager = TaskManager.getInstance();
    private int taskId;
    private View loading;

    private TaskTools() {}

    public static TaskTools create() {
        return new TaskTools();
    }

    public int get(final OnResponseHandler handler) {
        return get(false, handler);
    }


    /**
     * Joins params as key=value pairs separated by '&' in HashMap order. It adds nstat version
     * info unless some pair already contains "nstat", then empties params so the next request
     * starts fresh. Returns the task id, or -1 when the task could not be queued.
     */
    public int get(final boolean isAutoHideLoading, final OnResponseHandler handler) {
        StringBuilder builder = new StringBuilder();
        // Read before params is cleared. A missing cmd becomes "null", and the value is only used
        // for logging.
        String cmd = String.valueOf(params.get("cmd"));

        if (params.size() > 0) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(param.getKey()).append("=").append(param.getValue());
            }
            if (builder.indexOf("nstat") < 0) {
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append("nstat=").append(HttpUtil.getJsonVersionInfo());
            }
            params.clear();
        }

        return get(URL_API.BASE + Base64.encode(builder.toString()),
                isAutoHideLoading, cmd, taskId, handler);

    }

    /**
     * Creates the task under id and queues it with the lifecycle object. When retries remain, a
     * failure is resent to the same URL under the same id and is not reported. The loading view is
     * hidden after the final answer when isAutoHideLoading is set.
     */
    private int get(final String url, final boolean isAutoHideLoading,
                    final String cmd, int id, final OnResponseHandler handler) {
        HttpJsonTask task = new HttpJsonTask(id, url);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskId, int responseCode, JSONObject responseJson) {
                LogUtil.d("TaskTools", "HttpResponse_%s, %s", cmd, responseJson == null ? "null" : responseJson.toString());
                Response response = new Response(responseJson);
                // For example, retry(2) sends a failing request three times in all. The count goes
                // 2, then 1, then 0, and onFaild is called only after the third failure.
                int retryCount = retryMap.get(taskId, -1);
                if (handler != null) {
                    if (response.isSuccess()) {
                        handler.onSuccess(taskId, response);
                    } else if (retryCount <= 0) {
                        handler.onFaild(taskId, response);
                    }
                }
                taskIds.remove(taskId);
                if (retryCount > 0) {
                    if (!response.isSuccess()) {
                        LogUtil.d("TaskTools", "Faild and retry taskId: %d, count: %d", taskId, retryCount);
                        retryMap.put(taskId, retryCount - 1);
                        // The resend reuses the id. If queuing is refused, that id is cancelled
                        // and one more attempt is made.
                        if(get(url, isAutoHideLoading, cmd, taskId, handler) < 0) {
                            cancelTask(taskId);
                            get(url, isAutoHideLoading, cmd, taskId, handler);
                        }
                        return;
                    } else {
                        retryMap.delete(taskId);
                    }
                } else {
                    retryMap.delete(taskId);
                }
                if (isAutoHideLoading) {
                    hideLoading();
                }

            }
        }, lifeCycle);
        // taskManager is null after clear, so a cleared instance always returns -1.
        if (taskManager != null && taskManager.addTask(task)) {
            taskIds.add(id);
            return id;
        } else {
            if(isAutoHideLoading) {
                hideLoading();
            }
            return -1;
        }
    }

    /**
     * Starts a new request by taking the next shared id and dropping any earlier lifecycle, so
     * lifeCycle and retry must be called after cmd.
     */
    public TaskTools cmd(String cmdName) {
        taskId = taskIdCounter++;
        lifeCycle = null;
        return addParams("cmd", cmdName);
    }

    public TaskTools id(int id) {
        return addParams("id", id);
    }

    public TaskTools uid(int uid) {
        return addParams("uid", uid);
    }

    public TaskTools addParams(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * Adds the four token fields only when token info exists, overwriting any uid set before.
     */
    public TaskTools addTokenInfo() {
        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        if (tokenInfo != null) {
            addParams("token", tokenInfo.token);
            addParams("uid", tokenInfo.uid);
            addParams("type", tokenInfo.type);
            addParams("kind", tokenInfo.kind);
        }
        return this;
    }

    public TaskTools taskId(int taskId) {
        this.taskId = taskId;
        return this;
    }

    /**
     * Stored under the current id, so it applies to the request begun by the latest cmd or taskId
     * call.
     */
    public TaskTools retry(int count) {
        retryMap.put(taskId, count);
        return this;
    }

    public TaskTools lifeCycle(Object lifecycle) {
        lifeCycle = lifecycle;
        return this;
    }

    public void cancelTask(int taskId) {
        if (taskManager != null) {
            taskManager.delTask(taskId);
        }
        taskIds.remove(taskId);
    }

    /**
     * Cancels every tracked task and nulls the TaskManager, after which this instance can no
     * longer queue requests.
     */
    public void clear() {
        retryMap.clear();
        if (taskManager != null) {
            for (int id : taskIds) {
                taskManager.delTask(id);
            }
            taskManager = null;
        }
        taskIds.clear();
    }

    public interface OnResponseHandler {
        void onSuccess(int taskId, Response response);
        void onFaild(int taskId, Response response);
    }

    public TaskTools setLoadingView(View loadingView) {
        loading = loadingView;
        return this;
    }

    public TaskTools showLoading(boolean show) {
        if (show) {
            showLoading();
        } else {
            hideLoading();
        }
        return this;
    }

    public TaskTools showLoading() {
        if (loading != null && loading.getVisibility() != View.VISIBLE) {
            loading.setVisibility(View.VISIBLE);
        }
        return this;
    }

    private void hideLoading() {
        if (loading != null && loading.getVisibility() != View.GONE) {
            loading.setVisibility(View.GONE);
        }
    }

    public View getLoadingView() {
        return loading;
    }
}
