/*
 * HTTP JSON task for search requests that commits the shared HistoryRecorder before doing its
 * work.
 */
package rc.letshow.ui.search;

import rc.letshow.common.task.HttpJsonTask;

public class SearchHttpTask extends HttpJsonTask {

    public SearchHttpTask(int type, String method, String data, String content) {
        super(type, method, data, content);
    }

    public SearchHttpTask(int type, String url) {
        super(type, url);
    }

    public SearchHttpTask() {
        super();
    }

    @Override
    protected void doTask() {
        // The commit runs first, before the request in super.doTask.
        HistoryRecorder.getInstance().commit();
        super.doTask();
    }

}
