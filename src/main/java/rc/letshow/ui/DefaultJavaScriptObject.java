/*
 * The JavaScript bridge of the web views: the
 * "rcapis" object that WebViewActivity gives its pages. Each method hands the page's call on to the
 * screen showing it: close it, fix its orientation (0 auto, 1 landscape, 2 portrait), show or hide
 * its title bar, go full screen, or upload a file the user picks (a JSON request with url, name,
 * callback and optional timeout and data). It may come with the intent's bundle, so it is
 * Serializable and the screen sets itself with setContext.
 */
package rc.letshow.ui;

import android.webkit.JavascriptInterface;

import java.io.Serializable;

/**
 * Every bridge method checks the screen first, so a call that comes while none is set does
 * nothing.
 */
public class DefaultJavaScriptObject implements Serializable {
    /**
     * Transient, so it is left out when the object is serialized with the bundle and reads null
     * after it comes back, until the screen calls setContext.
     */
    private transient WebViewActivity context;

    public DefaultJavaScriptObject(WebViewActivity context) {
        this.context = context;
    }

    public WebViewActivity getContext() {
        return context;
    }

    public void setContext(WebViewActivity context) {
        this.context = context;
    }

    @JavascriptInterface
    public void close() {
        if (context != null) {
            context.close();
        }
    }

    @JavascriptInterface
    public void setOrientation(int orientation) {
        if (context != null) {
            context.setOrientation(orientation);
        }
    }

    @JavascriptInterface
    public void setIsTitleShow(boolean show) {
        if (context != null) {
            context.setIsTitleShow(show);
        }
    }

    @JavascriptInterface
    public void setIsFullScreen(boolean fullScreen) {
        if (context != null) {
            context.setIsFullScreen(fullScreen);
        }
    }

    @JavascriptInterface
    public void uploadFile(String request) {
        // The request string is handed on unparsed; reading its fields is left to WebViewActivity.
        if (context != null) {
            context.uploadFile(request);
        }
    }
}
