/*
 * Hosts an in-app web page loaded from a URL passed in the launching Intent, and exposes a
 * JavaScript object named "rcapis" whose calls reach the public methods here. Page navigations go
 * through filterUrl. That method either loads the URL in place or hands it to another app by an
 * ACTION_VIEW intent. A page-initiated upload runs in stages: uploadFile stores the request, asks
 * for read-storage permission, then opens an image picker. onActivityResult records the chosen
 * path, onResumeFragments shows a FileUploadDialog, and that dialog's callbacks report back to a
 * page callback through callJsInterface. Orientation, fullscreen and title-bar state are kept in
 * fields so onActivityResume can apply them again.
 */
package rc.letshow.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

import rc.letshow.common.CustomWebChromeClient;
import rc.letshow.common.RcSslWebViewClient;
import rc.letshow.common.utils.FileUtils;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.HttpUploader;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.dialog.FileUploadDialog;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.PermissionUtils;

/**
 * 浏览网页
 *
 */

public class WebViewActivity extends CustomActionBarActivity implements View.OnClickListener, FileUploadDialog.OnFileUploadStateListener {
    private static final String TAG = WebViewActivity.class.getSimpleName();
    public static final String URL_SINGER_AUTH = "http://showapp.example/activity/appApply/";

    /**
     * Request code for the image picker. Only results carrying this code are handled in
     * onActivityResult.
     */
    public static final int REQUEST_FILECHOOSER = 1;
    /**
     * Request code for the READ_EXTERNAL_STORAGE prompt, matched in onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_FILECHOOSER = 2;

    private WebView webView_;
    private View loadingView_;
    private View mTitleView;
    private TextView tvTitle;
    private WebViewClient mWebViewClient;
    /**
     * Remembered so that onActivityResume can apply the fullscreen window flag again.
     */
    private boolean mIsFullScreen;

    /**
     * Orientation modes accepted by setOrientation. AUTO leaves the requested orientation as it
     * is.
     */
    private static final int AUTO = 0;
    private static final int LANDSCAPE = 1;
    private static final int PORTRAIT = 2;
    private int mOrientation = AUTO;
    private boolean mIsTitleShow = true;

    /**
     * Set in onActivityResult once a picked file exists, then cleared in onResumeFragments when
     * the upload dialog is shown.
     */
    private boolean isShowFileUploadDialog = false;

    /**
     * Holds the parameters of the single pending upload, plus the picked file path and the
     * JavaScript callback name used to report the outcome.
     */
    private class JsUploadFileRequest {
        /**
         * These codes are negative, so they stay apart from HTTP response codes. Those response
         * codes are passed through the same errorCode argument on success or server failure.
         */
        public static final int CANCEL = -1024;
        public static final int NETWORK_UNREACHABLE = -1025;
        public static final int NETWORK_TIMEOUT = -1026;

        public String url;
        public int timeout;
        public String name;
        public String filePath;
        public JSONObject data;
        public String callback;
    }

    /**
     * Only one request is kept. Each uploadFile call replaces it, even if it later fails to parse.
     */
    JsUploadFileRequest mJsUploadFileRequest;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_web_view);
    }

    private boolean filterUrl(WebView view, String url) {
        LogUtil.d(TAG, "filterUrl " + url);

        // Internal app actions take precedence over every other rule and count as handled.
        if (AppUtils.handleInternalUrlAction(url)) {
            return true;
        }

        if (url.startsWith("http") && !url.endsWith(".apk") && !url.contains("target=browser")) {
            // Do not open url that start with http or https by activity
            view.loadUrl(url);
            return false;
        } else {
            // The marker parameter is removed before the URL is handed to the external app.
            if (url.contains("target=browser")) {
                url = HttpUtil.deleteParam(url, "target=browser");
            }
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // When no app can open the URI, nothing starts, but the method still returns true. The
            // page is then neither loaded nor kept.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
            return true;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        findViewById(R.id.actionbar_return).setOnClickListener(this);
        View view = findViewById(R.id.actionbar_right);
        view.setOnClickListener(this);
        view.setVisibility(View.VISIBLE);
        findViewById(R.id.actionbar_close).setOnClickListener(this);

        mTitleView = findViewById(R.id.custom_action_bar);
        loadingView_ = findViewById(R.id.loading);

        Intent intent = getIntent();
        String url = intent.getStringExtra("ACTION_WEBVIEW_URL");
        mIsTitleShow = intent.getBooleanExtra("ACTION_WEBVIEW_SHOW_TITLE_BAR", true);

        webView_ = (WebView) findViewById(R.id.webView);

        String title = intent.getStringExtra("ACTION_WEBVIEW_TITLE");
        tvTitle = getCustomActionBarTitleView();
        tvTitle.setText(title);

        UserActionTracker.sendAction("浏览网页", title);


        // A caller can supply its own JavaScript object in a bundle. Otherwise a default one bound
        // to this activity is created.
        Bundle bundle = intent.getBundleExtra("ACTION_WEBVIEW_BUNDLE");
        DefaultJavaScriptObject obj = null;
        if (null != bundle) {
            obj = (DefaultJavaScriptObject) bundle.get("ACTION_WEBVIEW_BUNDLE_JSOBJECT");
        }

        if (obj == null) {
            obj = new DefaultJavaScriptObject(this);
        } else if (obj.getContext() != this) {
            obj.setContext(this);
        }

        // Registered before any URL loads, so the first page already sees "rcapis".
        webView_.addJavascriptInterface(obj, "rcapis");

        WebSettings endSettings = webView_.getSettings();
        endSettings.setJavaScriptEnabled(true);
        endSettings.setSupportZoom(true);
        endSettings.setBuiltInZoomControls(true);
        endSettings.setUseWideViewPort(true);
        endSettings.setLoadWithOverviewMode(true);
        // Pages that navigate are routed back through filterUrl by PrivateWebViewClient.
        mWebViewClient = new PrivateWebViewClient(this);
        webView_.setWebViewClient(mWebViewClient);
        webView_.setWebChromeClient(new CustomWebChromeClient(this, tvTitle));

        // Filtering is on by default. With "ACTION_WEBVIEW_FILT" set to false, the URL loads
        // directly, even an .apk or a non-http scheme.
        if (intent.getBooleanExtra("ACTION_WEBVIEW_FILT", true)) {
            if (filterUrl(webView_, url)) {
                finish();
            }
        } else {
            webView_.loadUrl(url);
        }
    }

    @Override
    protected void onActivityResume() {
        // The fields may have been changed by page calls while the activity was away, so they are
        // applied again before the base class resumes.
        setOrientation(mOrientation);
        setIsFullScreen(mIsFullScreen);
        setIsTitleShow(mIsTitleShow);
        super.onActivityResume();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // The dialog is shown here rather than in onActivityResult, so the fragment transaction
        // runs only once fragments have resumed.
        if (isShowFileUploadDialog && null != mJsUploadFileRequest) {
            isShowFileUploadDialog = false;
            FileUploadDialog frag = FileUploadDialog.newInstance(mJsUploadFileRequest.url, mJsUploadFileRequest.name, mJsUploadFileRequest.filePath, mJsUploadFileRequest.data, mJsUploadFileRequest.timeout, false);
            frag.setOnUploadStateListener(this);
            frag.show(getSupportFragmentManager(), "FileUploadDialog");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_FILECHOOSER) {
            if (null == mJsUploadFileRequest) {
                return;
            }
            // A cancelled picker, or one that returns no data, gives a null URI. That leads to the
            // CANCEL callback below.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

            String path = null;
            if (null != result) {
                path = FileUtils.getPath(this, result);
            }

            // The content URI must resolve to a readable local file. Otherwise the page receives
            // CANCEL with empty response and remark.
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                isShowFileUploadDialog = true;
                mJsUploadFileRequest.filePath = path;
            } else {
                callJsInterface(mJsUploadFileRequest.callback, JsUploadFileRequest.CANCEL, "", "");
            }
        }
    }

    @Override
    public void onProgress(HttpUploader httpUploader, String tag, long num, long total) {

    }

    @Override
    public void onFail(HttpUploader httpUploader, String tag, int statusCode, String errorResponse, Exception e) {
        // Status code 124 is split by exception: a SocketTimeoutException reports NETWORK_TIMEOUT,
        // and anything else reports NETWORK_UNREACHABLE.
        if (statusCode == 124) {
            if (e instanceof SocketTimeoutException) {
                callJsInterface(mJsUploadFileRequest.callback, JsUploadFileRequest.NETWORK_TIMEOUT, "", "socket timeout");
            } else {
                callJsInterface(mJsUploadFileRequest.callback, JsUploadFileRequest.NETWORK_UNREACHABLE, "", "network error");
            }
        } else {
            // Other failures pass the uploader's HTTP response code and the raw error body to the
            // page.
            callJsInterface(mJsUploadFileRequest.callback, httpUploader.getResponseCode(), errorResponse, "other error");
        }

    }

    @Override
    public void onSuccess(HttpUploader httpUploader, String tag, String content) {
        // Success also reports the HTTP response code in the errorCode slot, together with the
        // response body.
        callJsInterface(mJsUploadFileRequest.callback, httpUploader.getResponseCode(), content, "success");
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // In LANDSCAPE or PORTRAIT mode, an incoming orientation value that matches the opposite
        // mode is rewritten before the base class sees the configuration. AUTO passes it through
        // unchanged.
        switch (mOrientation) {
            case WebViewActivity.AUTO:
                // allow auto
                break;
            case WebViewActivity.LANDSCAPE:
                if (newConfig.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    newConfig.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }
                break;
            case WebViewActivity.PORTRAIT:
                if (newConfig.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    newConfig.orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                break;
        }
        super.onConfigurationChanged(newConfig);
    }


    public void setOrientation(final int orientation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because page calls may arrive on another thread. It asks
                // for a new orientation only when it differs from the current request, which
                // avoids an extra configuration change.
                switch (orientation) {
                    case LANDSCAPE:
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                        break;
                    case PORTRAIT:
                        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        break;
                    case AUTO:
                        break;
                }

                // Stored after the switch, even for an unknown value. onActivityResume then reuses
                // that value.
                mOrientation = orientation;
            }
        });
    }

    /**
     * The field is set at once, but the view changes only on the UI thread.
     */
    public void setIsTitleShow(boolean isTitleShow) {
        mIsTitleShow = isTitleShow;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isTitleShow) {
                    mTitleView.setVisibility(View.VISIBLE);
                } else {
                    mTitleView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Unlike setIsTitleShow, the field is written inside the runnable, so it changes only once the
     * flag has been applied.
     */
    public void setIsFullScreen(boolean isFullScreen) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFullScreen) {
                    getWindow()
                            .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                mIsFullScreen = isFullScreen;
            }
        });
    }

    /**
     * Expects JSON with string fields "url", "name" and "callback", plus an optional "timeout" and
     * "data". A missing required field throws. The exception is printed and nothing is sent to the
     * page, though the stored request has already been replaced.
     */
    public void uploadFile(String paramters) {
        try {
            mJsUploadFileRequest = new JsUploadFileRequest();
            JSONObject jsonObject = new JSONObject(paramters);

            mJsUploadFileRequest.url = jsonObject.getString("url");
            mJsUploadFileRequest.name = jsonObject.getString("name");
            mJsUploadFileRequest.callback = jsonObject.getString("callback");
            // A missing timeout becomes 0, and a missing data object becomes null. Both go to
            // FileUploadDialog unchanged.
            mJsUploadFileRequest.timeout = jsonObject.optInt("timeout", 0);
            mJsUploadFileRequest.data = jsonObject.optJSONObject("data");

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Without the permission the picker is not opened here.
                    // onRequestPermissionsResult opens it after the grant.
                    if (!PermissionUtils.hasSelfPermissions(WebViewActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(WebViewActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_FILECHOOSER);
                        return;
                    }
                    startActivityForPick();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startActivityForPick() {
        // Asks only for local, openable images, so FileUtils.getPath can map the result to a file
        // on the device.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        i.setType("image/*");

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        // When no picker can be started, the exception is only printed and the page receives no
        // callback.
        try {
            startActivityForResult(chooserIntent, REQUEST_FILECHOOSER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_FILECHOOSER) {
            // A denial reports CANCEL with the remark "permission deny!" when a request is
            // pending.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                startActivityForPick();
            } else {
                if (null != mJsUploadFileRequest) {
                    callJsInterface(mJsUploadFileRequest.callback, JsUploadFileRequest.CANCEL, "", "permission deny!");
                }
            }
        }
    }

    /**
     * Builds a "javascript:" URL that calls the page function. For example, callback "onUp" with
     * CANCEL and empty strings gives javascript:onUp('',-1024,''). Does nothing when the WebView
     * is not set up.
     */
    private void callJsInterface(String callback, int errorCode, String response, String remark) {
        if (null != webView_) {
            StringBuilder sb = new StringBuilder();
            sb.append("javascript:");
            sb.append(callback);
            sb.append("('");
            // The response goes through HttpUtil.urlEncode before it is placed inside the quoted
            // argument, while the remark is appended as given.
            if (!TextUtils.isEmpty(response)) {
                sb.append(HttpUtil.urlEncode(response));
            }
            sb.append("',");
            sb.append(errorCode);
            sb.append(",'");
            if (!TextUtils.isEmpty(remark)) {
                sb.append(remark);
            }
            sb.append("')");
            webView_.loadUrl(sb.toString());
        }
    }

    /**
     * Finishing is posted to the UI thread, so it can be requested from a non-UI thread.
     */
    public void close() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.actionbar_return) {
            goBack();
        } else if (view.getId() == R.id.actionbar_right) {
            // Reload bypasses the cache. The cache mode stays LOAD_NO_CACHE for every later load
            // in this WebView.
            webView_.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView_.reload();
        } else if (view.getId() == R.id.actionbar_close) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is always consumed. A running upload is cancelled first; otherwise it acts
                // like the return button.
                if (handleBackEvent()) {
                    return true;
                }

                goBack();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
        // Order matters: popped fragments first, then web history, and only then finish with
        // RESULT_OK.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return;
        }

        if (webView_.canGoBack()) {
            webView_.goBack();
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private boolean handleBackEvent() {
        // Found by the same tag used when the dialog is shown in onResumeFragments.
        FileUploadDialog frag = (FileUploadDialog) getSupportFragmentManager().findFragmentByTag("FileUploadDialog");
        if (null != frag && frag.isUploading()) {
            frag.cancelUpload();
            return true;
        }

        return false;
    }

    @Override
    public void finish() {
        if (null != webView_) {
            // Replacing the page with a blank one before finishing means the current page no
            // longer runs once the activity closes.
            webView_.loadUrl("about:blank");
        }
        super.finish();
    }

    private class PrivateWebViewClient extends RcSslWebViewClient {

        public PrivateWebViewClient(FragmentActivity ac) {
            super(ac);
        }

        /**
         * Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView.
         *
         * @param view WebView the {@link android.webkit.WebView} that is initiating the callback.
         * @param url  String The URL to be loaded.
         *
         * @return boolean True to override, false for the {@link android.webkit.WebView} to continue loading.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Always returns true, so the WebView never loads a URL by itself. filterUrl either
            // loads it into the view or opens it externally, and its result is ignored here.
            LogUtil.d(TAG, "url:%s", url);
            filterUrl(view, url);
            return true;
        }

        /**
         * Notify the host application that a page has started loading. This method is called once for each main frame load so a page with iframes or framesets will call onPageStarted one time for the main frame.
         *
         * @param view    WebView The {@link android.webkit.WebView} that is initiating the callback.
         * @param url     String The url to be loaded.
         * @param favicon Bitmap The favicon for this page if it already exists in the database.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown for each main-frame load and hidden again in onPageFinished.
            loadingView_.setVisibility(View.VISIBLE);
        }

        /**
         * Notify the host application that a page has finished loading. This method is called only for main frame. When onPageFinished() is called, the rendering picture may not be updated yet. To get the notification for the new Picture, use WebView.PictureListener.onNewPicture(android.webkit.WebView, android.webkit.Picture)
         *
         * @param view WebView The {@link android.webkit.WebView} that is initiating the callback.
         * @param url  String The url of the page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingView_.setVisibility(View.GONE);
        }
    }
}
