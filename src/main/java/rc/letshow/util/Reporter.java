/*
 * Submits one report to the server after checking the per-account daily limit in ReportSP. The
 * request parameters are built into a single query, which is base64-encoded and appended to the
 * base API URL. Without a snapshot it goes out as an HTTP JSON task; with one the file is uploaded
 * together with the parameters through HttpUploader, whose callbacks come back to this object.
 * Both paths parse the reply into a Response. A server result of 0 bumps the daily count, and the
 * result is passed to the listener.
 */
package rc.letshow.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.HttpUploader;
import rc.letshow.http.OnUploadStateListener;
import rc.letshow.http.URL_API;
import rc.letshow.http.UploadData;
import rc.letshow.ui.model.ReportInfo;

public class Reporter implements OnUploadStateListener {

    private final String TAG = "Reporter";

    /**
     * The last report, its listener and its send time are kept for the repeat check and so that
     * upload callbacks can match their file path.
     */
    private ReportInfo reportInfo;
    private OnReportListener onReportListener;
    private long reportTime;

    public void report(final ReportInfo reportInfo, final OnReportListener onReportListener) {
        // Over the daily limit, the listener gets REPORT_RESULT_CNT_OVER and nothing is sent.
        if (!ReportSP.getInstance().canReportToday()) {
            if (onReportListener != null) {
                //超过每日限制的最大值
                onReportListener.onReportResult(REPORT_RESULT_CNT_OVER);
            }
            return;
        }
        final long nowTime = System.currentTimeMillis();
        // A report equal to the previous one within 60000 ms gets REPORT_RESULT_SUCCESS at once;
        // there is no return, so execution continues into the send below.
        if (nowTime - reportTime < 60 * 1000 && reportInfo.equals(this.reportInfo)) {
            if (onReportListener != null) {
                //一分钟内同一个举报的重复请求
                onReportListener.onReportResult(REPORT_RESULT_SUCCESS);
            }
        }
        // These are stored before sending because handleResponse and the upload callbacks read
        // them later.
        reportTime = nowTime;
        this.reportInfo = reportInfo;
        this.onReportListener = onReportListener;

        String param = "";
        param = HttpUtil.addParam(param, "cmd", "PSendReport");
        param = HttpUtil.addParam(param, "uid", String.valueOf(reportInfo.getUidOfReporter()));
        param = HttpUtil.addParam(param, "singerUid", String.valueOf(reportInfo.getUidBeingReported()));
        param = HttpUtil.addParam(param, "content", reportInfo.getContent());
        param = HttpUtil.addParam(param, "img", reportInfo.getImg());

        TokenInfo tokenInfo = AppData.getInstance().getClientData().getTokenInfo();
        if (tokenInfo != null) {
            // The token is added only when token info is available.
            param = HttpUtil.addParam(param, "token", "" + tokenInfo.token);
        }

        // A random value is appended so each request string differs.
        param = HttpUtil.addParam(param, "r", "" + Math.random());
        param = ClientApi.addUrlTokenTail(param);
        // The whole query, token tail included, is base64-encoded and then appended to the base
        // URL.
        param = HttpUtil.base64Encode(param);
        String reportUrl = URL_API.BASE + param;

        if (reportInfo.getImageFilePath() == null) {
            // Without a snapshot, the report is a single request whose JSON reply goes to
            // handleResponse; any parse failure is reported as an unknown error.
            HttpJsonTask task = new HttpJsonTask(4124, URL_API.BASE + param);
            task.setHandler(new HttpJsonTask.HttpResponseHandler() {

                @Override
                public void onHttpTaskResponse(int what, int arg1, JSONObject jsonData) {
                    try {
                        final Response response = new Response(jsonData);
                        handleResponse(response);
                    } catch (Exception ex) {
                        if (onReportListener != null) {
                            onReportListener.onReportResult(REPORT_RESULT_UNKNOWN_ERROR);
                        }
                    }
                }
            });
            TaskManager.getInstance().addTask(task);
        } else {
            // With a snapshot, the file is posted under the form key "img" and named by the
            // timestamp; the form repeats cmd, uid, singerUid and content, while the URL still
            // carries the full encoded query.
            UploadData data = new UploadData();
            data.filePath = reportInfo.getImageFilePath();
            data.fileKey = "img";
            data.fileName = reportInfo.getImg();
            Map<String, String> params = new HashMap<>();
            params.put("cmd", "PSendReport");
            params.put("uid", String.valueOf(reportInfo.getUidOfReporter()));
            params.put("singerUid", String.valueOf(reportInfo.getUidBeingReported()));
            params.put("content", reportInfo.getContent());

            data.params = params;
            data.url = reportUrl;
            HttpUploader uploader = new HttpUploader(data, this);
            uploader.uploadAsync();
        }
    }

    private void handleResponse(Response response) {
        if (response.isSuccess()) {
            // optInt returns 0 when "result" is missing, so a successful response without that
            // field counts as an accepted report.
            int result = response.getJSONFromData().optInt("result");
            if (result == 0) {
                ReportSP.getInstance().increaseReportTimesToday();
            }
            if (onReportListener != null) {
                // A non-zero server code, such as REPORT_RESULT_BLOCKED, is passed through
                // unchanged.
                onReportListener.onReportResult(result);
            }
        } else {
            if (onReportListener != null) {
                onReportListener.onReportResult(REPORT_RESULT_UNKNOWN_ERROR);
            }
        }
    }

    @Override
    public void onProgress(String path, long curr, long all) {
        if (path == null) {
            return;
        }
        // Progress for any file other than the current report's is ignored.
        if (path.equals(reportInfo.getImageFilePath())) {
            LogUtil.e(TAG, "onProgress:  filePath == " + path + ",   curr/all == " + curr + "/" + all);
        }
    }

    @Override
    public void onSuccess(String filePath, String result) {
        if (filePath == null) {
            return;
        }
        // Only the current report's file is handled; an older upload that finishes after a newer
        // report replaced reportInfo is dropped.
        if (filePath.equals(reportInfo.getImageFilePath())) {
            LogUtil.e(TAG, "onSuccess:  filePath == " + filePath + ",   result == " + result);
            try {
                final JSONObject jsonObject = new JSONObject(result);
                final Response response = new Response(jsonObject);
                handleResponse(response);
            } catch (Exception ex) {
                if (onReportListener != null) {
                    onReportListener.onReportResult(REPORT_RESULT_UNKNOWN_ERROR);
                }
            }
        }
    }

    @Override
    public void onFail(String filePath, int statusCode, String result, Exception e) {
        if (filePath == null) {
            return;
        }
        // A failed upload is only logged; the listener is not told.
        if (filePath.equals(reportInfo.getImageFilePath())) {
            LogUtil.e(TAG, "onFail:  filePath == " + filePath + ",   failCode == " + statusCode + ",  result == " + result + ",  e == " + e);
        }
    }

    public interface OnReportListener {
        void onReportResult(int result);
    }

    /**
     * Codes 0 to 2 are set on this side, while 3002 comes as a server result.
     */
    public static final int REPORT_RESULT_SUCCESS = 0;
    public static final int REPORT_RESULT_CNT_OVER = 1;
    public static final int REPORT_RESULT_UNKNOWN_ERROR = 2;
    public static final int REPORT_RESULT_BLOCKED = 3002;
}
