/*
 * Shows a titleless loading dialog while one file is uploaded over HTTP, and relays the upload's
 * progress, success and failure to an optional listener. newInstance stores the upload settings in
 * the fragment arguments. onCreateView reads them back, turns the extra JSON into a string map and
 * calls startUpload, which builds the UploadData and an HttpUploader that reports back to this
 * dialog. The success and failure callbacks clear isUploading, notify the listener and dismiss the
 * dialog if it is visible. The listener is kept only in a field, so it must be set with
 * setOnUploadStateListener on each instance.
 */
package rc.letshow.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.http.HttpUploader;
import rc.letshow.http.OnUploadStateListener;
import rc.letshow.http.UploadData;
import rc.letshow.ui.R;
import rc.letshow.util.ResponseParser;

public class FileUploadDialog extends DialogFragment implements OnUploadStateListener {
    private static final String URL = "URL";
    private static final String FILE_KEY = "FILE_KEY";
    private static final String FILE_PATH = "FILE_PATH";
    private static final String TIME_OUT = "TIME_OUT";
    private static final String EXT_DATA = "EXT_DATA";
    private static final String CANCELABLE = "CANCELABLE";
    private HttpUploader mHttpUploader;
    private String mUrl;
    private String mFileKey;
    private String mFilePath;
    private int mTimeout;
    /**
     * Extra form fields sent with the file; stays null when no extra JSON was given.
     */
    private Map<String, String> mExtData;
    private TextView mLoadingText;
    private OnFileUploadStateListener mOnUploadStateListener;
    /**
     * Format string taking one integer, the percent shown in the loading text.
     */
    private String uploadTextFormat;
    /**
     * True from startUpload until success, failure or cancelUpload.
     */
    private boolean isUploading;

    /**
     * extData is stored as its JSON text because a Bundle has no JSONObject type. A timeout of
     * zero or less leaves the uploader's default read timeout in place.
     */
    public static FileUploadDialog newInstance(String url, String fileKey, String filePath,
                                               JSONObject extData, int timeout, boolean cancelable) {
        FileUploadDialog dialog = new FileUploadDialog();
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        bundle.putString(FILE_KEY, fileKey);
        bundle.putString(FILE_PATH, filePath);
        bundle.putInt(TIME_OUT, timeout);
        bundle.putBoolean(CANCELABLE, cancelable);
        if (extData != null) {
            bundle.putString(EXT_DATA, extData.toString());
        }
        dialog.setArguments(bundle);
        return dialog;
    }

    public void setOnUploadStateListener(OnFileUploadStateListener onUploadStateListener){
        this.mOnUploadStateListener = onUploadStateListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading_alert, container, false);
        Bundle args = getArguments();
        // Missing flag means the dialog can be cancelled.
        setCancelable(args.getBoolean(CANCELABLE, true));
        mLoadingText = (TextView) view.findViewById(R.id.loading_text_tips);
        uploadTextFormat = getString(R.string.uploading_progress_tips);
        mUrl = args.getString(URL);
        mFileKey = args.getString(FILE_KEY);
        mFilePath = args.getString(FILE_PATH);
        mTimeout = args.getInt(TIME_OUT, 0);
        String extData = args.getString(EXT_DATA);
        // Values are copied with optString, so non-string JSON values arrive in their string form.
        // A parse failure is only logged, leaving the map empty or partly filled.
        if (!TextUtils.isEmpty(extData)) {
            mExtData = new HashMap<>();
            try {
                JSONObject jsonObject = new JSONObject(extData);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    mExtData.put(key, jsonObject.optString(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on every view creation, but startUpload does nothing once mHttpUploader exists, so
        // each instance uploads at most once.
        startUpload();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Progress and success callbacks that arrive after the view is gone see null here and skip
        // the text update.
        mLoadingText = null;
        super.onDestroyView();
    }

    private void startUpload() {
        if (mHttpUploader == null) {
            // The extension is whatever follows the last dot, for example "photo.jpg" gives "jpg".
            // A path without a dot gives an empty extension.
            String extension = "";
            if (!TextUtils.isEmpty(mFilePath)) {
                int pointIndex = mFilePath.lastIndexOf('.');
                if (pointIndex != -1) {
                   extension = mFilePath.substring(pointIndex + 1);
                }
            }
            UploadData uploadData = new UploadData();
            uploadData.fileKey = mFileKey;
            // The server gets a name made of the current time in milliseconds plus the extension,
            // not the local file name.
            uploadData.fileName = System.currentTimeMillis() + "." + extension;
            uploadData.filePath = mFilePath;
            uploadData.url = mUrl;
            uploadData.params = mExtData;
            mHttpUploader = new HttpUploader(uploadData, this);
            if (mTimeout > 0) {
                mHttpUploader.setReadTimeout(mTimeout);
            }
            // A failed upload is reported straight to onFail with no retry.
            mHttpUploader.setMaxRetryCount(0);
            // Any non-empty server response counts as success.
            mHttpUploader.setResponseParser(new ResponseParser() {
                private String response;

                @Override
                public void setResponse(String response) {
                    this.response = response;
                }

                @Override
                public boolean isSuccess() {
                    return !TextUtils.isEmpty(response);
                }
            });
            isUploading = true;
            mHttpUploader.uploadAsync();
        }
    }

    public boolean isUploading() {
        return isUploading;
    }

    /**
     * The uploader is cancelled only while an upload is running. The dialog is dismissed in any
     * case if it is visible.
     */
    public void cancelUpload() {
        if (isUploading && mHttpUploader != null) {
            mHttpUploader.cancel();
        }
        isUploading = false;
        if (isVisible()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onFail(String id, int errno, String errmsg, Exception e) {
        isUploading = false;
        if (mOnUploadStateListener != null) {
            mOnUploadStateListener.onFail(mHttpUploader, id, errno, errmsg, e);
        }
        if (isVisible()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onProgress(String id, long current, long total) {
        if (mLoadingText != null) {
            // The percent is computed in long arithmetic, for example 512 of 1024 bytes gives 50.
            // It is capped at 98, so 100 appears only in onSuccess.
            int percent = (int) (100 * current / total);
            if (percent > 98) {
                percent = 98;
            }
            mLoadingText.setText(String.format(uploadTextFormat, percent));
        }
        if (mOnUploadStateListener != null) {
            mOnUploadStateListener.onProgress(mHttpUploader, id, current, total);
        }
    }

    @Override
    public void onSuccess(String id, String response) {
        isUploading = false;
        if (mLoadingText != null) {
            mLoadingText.setText(String.format(uploadTextFormat, 100));
        }
        if (mOnUploadStateListener != null) {
            mOnUploadStateListener.onSuccess(mHttpUploader, id, response);
        }
        if (isVisible()) {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Same callbacks as OnUploadStateListener, with the dialog's HttpUploader passed first.
     */
    public interface OnFileUploadStateListener {
        /**
         * 上传进度回调接口
         *
         * @param verifyCode 唯一标识码
         * @param current    当前已上传的文件大小
         * @param total      文件总大小
         */
        void onProgress(HttpUploader uploader, String verifyCode, long current, long total);

        /**
         * 文件上传成功的回调接口
         *
         * @param verifyCode 唯一标识码
         * @param response   上传文件服务器返回数据
         */
        void onSuccess(HttpUploader uploader, String verifyCode, String response);

        /**
         * 文件上传失败的回调接口
         *
         * @param verifyCode 唯一标识码
         * @param errorno    错误码
         * @param errmsg     错误信息
         * @param e          异常对象
         */
        void onFail(HttpUploader uploader, String verifyCode, int errorno, String errmsg, Exception e);
    }
}
