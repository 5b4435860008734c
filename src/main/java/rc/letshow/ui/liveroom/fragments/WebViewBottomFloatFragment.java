/*
 * Shows a web page in a panel that slides up from the bottom of the live room. Loading is driven
 * by the fragment's animations. When the enter animation starts, the URL is read from the params
 * bundle and loaded. When that animation ends, the loading view appears if the page is still
 * loading. PrivateWebViewClient keeps the shared isPageLoadFinish flag and hides the loading view
 * once a page finishes. When the exit animation ends, a ShowEvent is posted and the WebView is
 * reset to a blank page. The root's maximum height is capped at 80% of the screen width.
 */
package rc.letshow.ui.liveroom.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.RcSslWebViewClient;
import rc.letshow.ui.R;
import rc.letshow.ui.component.FrameLayoutEx;
import rc.letshow.ui.fragments.LiveBottomFloatFragment;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.Util;

/**
 * 浮层,从底部弹出来的WebView层
 */

public class WebViewBottomFloatFragment extends LiveBottomFloatFragment {
    private static final String TAG = "WebViewBottomFloatFragment";

    /**
     * Keys into the params bundle read when the enter animation starts. A missing URL falls back
     * to "about:blank" and a missing HEIGHT_RATIO falls back to 1.0.
     */
    public static final String URL = "URL";
    public static final String HEIGHT_RATIO = "HEIGHT_RATIO";

    private WebView mWebView;
    private View mLoadingView;
    private FrameLayoutEx mRoot;
    private WebViewClient mWebViewClient;

    private String mUrl;
    private float mHeightRatio;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview_bottom_float, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the height cap from the current Util.screenWidth, so a width of 1080 px gives
        // a maximum height of 864 px.
        mRoot.setMaxHeight((int) (Util.screenWidth * 0.8f));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mRoot = (FrameLayoutEx) view.findViewById(R.id.monitorView);
        mWebView = (WebView) view.findViewById(R.id.webview);
        mLoadingView = view.findViewById(R.id.webview_loading);

        // JavaScript, pinch zoom and a wide viewport are enabled so pages built for mobile screens
        // lay out and scale inside the panel.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

        // The client must be installed before any loadUrl call. Pages are only loaded from the
        // animation listener, which runs after this method.
        mWebViewClient = new PrivateWebViewClient(getActivity());
        mWebView.setWebViewClient(mWebViewClient);

        // Fully transparent in both the background colour and the drawable, so whatever lies
        // behind the WebView shows through until the page paints.
        int color = Color.parseColor("#00000000");
        mWebView.setBackgroundColor(color); // 设置背景色
        mWebView.setBackground(new ColorDrawable(color));
        mRoot.setMaxHeight((int) (Util.screenWidth * 0.8f));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Shared between the client callbacks and the animation listener. It is cleared when a page
     * starts, set when it finishes, and read at the end of the enter animation.
     */
    private boolean isPageLoadFinish = false;
    private class PrivateWebViewClient extends RcSslWebViewClient {
        public PrivateWebViewClient(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded in this same WebView, and returning true stops the system
            // from handing the link to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            isPageLoadFinish = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            isPageLoadFinish = true;
            // The view may already be gone when a late page-finished callback arrives, hence the
            // null check.
            if (mLoadingView != null) {
                mLoadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only a supplied animation resource gets the listener. With nextAnim 0, neither the URL
        // load nor the exit event below is triggered from this path.
        if (nextAnim != 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new LocalAnimationListener(enter));
            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    private class LocalAnimationListener implements Animation.AnimationListener {
        private boolean isEnter;

        public LocalAnimationListener(boolean isEnter) {
            this.isEnter = isEnter;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (isEnter) {
                Bundle params = getParams();
                // The caller must supply params before the fragment enters. A null bundle throws
                // while the animation starts.
                if (params == null) {
                    throw new IllegalArgumentException("params can not be null");
                }
                mUrl = params.getString(URL, "about:blank");
                mHeightRatio = params.getFloat(HEIGHT_RATIO, 1.0f);
                // The loading view is kept hidden during the slide-in and is shown only at the
                // animation end if the page is still unfinished. A page that loads within the
                // animation never flashes it.
                mLoadingView.setVisibility(View.GONE);
                mWebView.loadUrl(HttpUtil.buildWebUrl(mUrl, true, true));
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!isEnter) {
                // After the exit animation, posts a ShowEvent of type 2075. It then loads a blank
                // page so the old content stops running and does not reappear on the next show.
                ShowEvent event = new ShowEvent(2075, true);
                EventBus.getDefault().post(event);
                mWebView.loadUrl("about:blank");
            } else {
                // Uses the flag kept by PrivateWebViewClient. If onPageFinished already ran during
                // the slide-in, the loading view stays hidden.
                if (!isPageLoadFinish) {
                    mLoadingView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    @Override
    public View[] getMonitorViews() {
        // Before onViewCreated has set mRoot, there is no view to monitor and null is returned.
        if (mRoot != null) {
            return new View[]{mRoot};
        }

        return null;
    }

}
