/*
 * Handles a WebView's JavaScript dialogs and title changes for a host activity. JavaScript alert
 * and confirm calls become the app's own alert dialogs, and their buttons resolve the pending
 * JsResult. Received page titles are copied into an optional TextView. An empty full-size view is
 * returned as the video loading view. The activity supplies the strings and hosts the dialogs, and
 * dlg holds the dialog shown most recently.
 */
package rc.letshow.common;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;

public class CustomWebChromeClient extends WebChromeClient {
    private Activity context;
    private TextView tvTitle;


    public CustomWebChromeClient(Activity context, TextView tvTitle) {
        super();
        this.context = context;
        this.tvTitle = tvTitle;
    }

    /**
     * Shared by onJsConfirm and onJsAlert; the click listeners read it when clicked rather than
     * when created, so it refers to whichever dialog was shown last.
     */
    private AlertDialog dlg;

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        dlg = Alert.show(context,context.getString(R.string.alert_title_text),message, context.getString(R.string.confirm), context.getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.confirm();
                        dlg.dismissAllowingStateLoss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.cancel();
                        dlg.dismissAllowingStateLoss();
                    }
                }, false);
        // Returning true tells WebView the client owns the dialog, so the page waits until
        // result.confirm or result.cancel runs from a button.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        dlg = Alert.show(context,context.getString(R.string.alert_title_text),message, context.getString(R.string.confirm), null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.confirm();
                        dlg.dismissAllowingStateLoss();
                    }
                }, null, false);
        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Skips null or empty titles, a null tvTitle and about:blank in any letter case, so those
        // never overwrite the shown title.
        if (AppUtils.isNotEmpty(title) && this.tvTitle != null && !"about:blank".equalsIgnoreCase(title)) {
            tvTitle.setText(title);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        FrameLayout frameLayout = new FrameLayout(this.context);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frameLayout;
    }
}
