/*
 * Replaces HttpJsonTask's own request with an HttpUploader upload of a local file. It stores the
 * status and the parsed reply in the fields that HttpJsonTask reports from, then fires the same
 * callback.
 */
package rc.letshow.task;

import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.common.http.HttpJsonClient;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.http.HttpUploader;
import rc.letshow.http.UploadData;

/**
 * Uploads one image file as a multipart POST to a command URL and hands the JSON reply to the
 * HttpResponseHandler as HttpJsonTask does: ret is the HTTP status (0 when none came) and the
 * result is null unless a 200 reply was JSON.
 */
public class UploadIconTask extends HttpJsonTask {
    private final HttpUploader mUploader;

    public UploadIconTask(int nTaskID, String url, String filePath) {
        // No request parameters are passed; the file reaches the server only through the uploader
        // built below.
        super(nTaskID, url, HttpJsonClient.POST, null);
        UploadData data = new UploadData();
        data.url = url;
        data.filePath = filePath;
        mUploader = new HttpUploader(data, null);
    }

    @Override
    protected void doTask() {
        // A task cancelled before it runs returns without calling fireCallback, so its handler
        // gets no result.
        if (isCancel())
            return;
        String reply = mUploader.uploadSync();
        _retCode = mUploader.getResponseCode();
        // Reset, so that a non-200 or non-JSON reply leaves no earlier result behind.
        _data = null;
        if (_retCode == 200 && reply != null) {
            try {
                _data = new JSONObject(reply);
            } catch (JSONException e) {
                // not JSON: the caller sees a server error
            }
        }
        fireCallback();
    }

    @Override
    public void cancelTask() {
        super.cancelTask();
        // super marks the task as cancelled, and the uploader is told to cancel too so that an
        // upload in progress is stopped.
        mUploader.cancel();
    }
}
