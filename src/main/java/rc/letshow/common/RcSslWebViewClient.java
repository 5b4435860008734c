/*
 * Shows a single confirmation dialog when a WebView load hits an SSL certificate error, and
 * applies the user's choice to every error reported while that dialog is open. Each error's
 * handler is queued in mSslErrorHandlers. Only an error that arrives with no dialog open builds
 * one, naming the scheme and host of the failing URL. Either button drains the queue, calling
 * proceed or cancel on each handler, then clears mAlertDialog so the next error opens a fresh
 * dialog. Subclasses supply the rest of the WebViewClient behavior.
 */
package rc.letshow.common;

import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.util.Alert;

public abstract class RcSslWebViewClient extends WebViewClient {
    private static final String TAG = "RcSslWebViewClient";
    private FragmentActivity mActivity;
    private AlertDialog mAlertDialog;
    private List<SslErrorHandler> mSslErrorHandlers = new ArrayList<>();

    public RcSslWebViewClient(FragmentActivity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        LogUtil.e(TAG, "onReceivedSslError:%s", error.toString());
        // Queued before the null check, so errors that arrive while a dialog is open are resolved
        // by that dialog's answer too.
        mSslErrorHandlers.add(handler);
        if (null == mAlertDialog) {
            String hostName = null;
            StringBuilder sb = new StringBuilder();
            try {
                Uri uri = Uri.parse(error.getUrl());
                hostName = sb.append(uri.getScheme()).append("://")
                        .append(uri.getHost()).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // hostName stays null only when parsing threw; the raw URL is used instead, cut to 100
            // characters plus two dots, so a 150-character URL becomes 102 characters.
            if (TextUtils.isEmpty(hostName)) {
                hostName = error.getUrl();
                if (hostName.length() > 100)
                    hostName = hostName.substring(0, 100) + "..";
            }
            mAlertDialog = new Alert.Builder(mActivity)
                    .content(mActivity.getString(R.string.notification_error_ssl_cert_invalid, hostName, error.getPrimaryError()))
                    .rightListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (SslErrorHandler handler : mSslErrorHandlers) {
                                handler.proceed();
                            }
                            mSslErrorHandlers.clear();
                            mAlertDialog = null;
                        }
                    })
                    .leftListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (SslErrorHandler handler : mSslErrorHandlers) {
                                handler.cancel();
                            }
                            mSslErrorHandlers.clear();
                            mAlertDialog = null;
                        }
                    }).cancelable(false).autoDismiss(true).showDialog();
        }
    }
}
