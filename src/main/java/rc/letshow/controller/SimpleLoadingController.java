/*
 * Switches one screen area between four states (loading, empty, error, and a content view supplied
 * by the subclass) by toggling the visibility of child views found under the given root. The
 * constructor looks up the fixed ids and asks getTargetView for the content view, so a subclass
 * must be able to answer before its own constructor body runs. The show methods other than
 * showLoadingOnTarget post their changes to the root's message queue. The switch therefore lands
 * on a later UI pass, and until then the query methods report the earlier state.
 */
package rc.letshow.controller;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rc.letshow.ui.R;

public abstract class SimpleLoadingController {

    protected Context context;
    protected View root;
    protected View loading;
    protected View empty;
    protected View error;
    protected TextView tvEmptyTip;
    protected ImageView ivEmptyTip;
    protected TextView tvErrorTip;
    protected ImageView ivErrorTip;
    protected TextView loadingText;
    protected View targetView;

    /**
     * getTargetView is called from this constructor, so an override runs before the subclass's
     * field initializers; a subclass field assigned there must have no initializer, or it would be
     * reset afterwards.
     */
    public SimpleLoadingController(View view) {
        context = view.getContext();
        root = view;
        loading = root.findViewById(R.id.simple_rcy_loading);
        empty = root.findViewById(R.id.simple_rcy_empty);
        error = root.findViewById(R.id.simple_rcy_error);
        tvEmptyTip = (TextView) root.findViewById(R.id.tv_empty_tip);
        ivEmptyTip = (ImageView) root.findViewById(R.id.iv_empty_tip);
        tvErrorTip = (TextView) root.findViewById(R.id.tv_error_tip);
        ivErrorTip = (ImageView) root.findViewById(R.id.iv_error_tip);
        // The loading text is looked up inside the loading view, so that view must exist in the
        // layout.
        loadingText = (TextView) loading.findViewById(R.id.tv_loading);
        targetView = getTargetView();
    }

    public void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    public abstract View getTargetView();

    public View getRoot() {
        return root;
    }

    /**
     * Colors the content view, not the root.
     */
    public void setBackgroundColor(int color) {
        targetView.setBackgroundColor(color);
    }

    public void setBackground(int colorId) {
        setBackgroundColor(context.getResources().getColor(colorId));
    }

    public void setEmptyText(int stringId) {
        tvEmptyTip.setText(stringId);
    }

    public void setErrorText(CharSequence text) {
        tvErrorTip.setText(text);
    }

    public void setEmptyImg(int drawableId) {
        ivEmptyTip.setImageResource(drawableId);
    }

    /**
     * The listener covers the whole empty view, so a tap anywhere on it triggers it, e.g. to retry
     * a load.
     */
    public void setEmptyClickListener(View.OnClickListener listener) {
        empty.setOnClickListener(listener);
    }

    public void setErrorText(int stringId) {
        tvErrorTip.setText(stringId);
    }

    public void setErrorImg(int drawableId) {
        ivErrorTip.setImageResource(drawableId);
    }

    public void setErrorClickListener(View.OnClickListener listener) {
        error.setOnClickListener(listener);
    }

    public void setLoadingText(int stringId) {
        loadingText.setText(stringId);
    }

    public void showTarget() {
        root.post(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
                targetView.setVisibility(View.VISIBLE);
                error.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Skips posting when the loading view is already visible; the check reads current visibility,
     * so a second call made before the first post has run still posts again.
     */
    public void showLoading() {
        if (isLoading()) {
            return;
        }
        root.post(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);
                targetView.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Applies at once rather than by posting, and keeps the content visible under the loading
     * view; a show call posted earlier can still run afterwards and override this.
     */
    public void showLoadingOnTarget() {
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        targetView.setVisibility(View.VISIBLE);
        error.setVisibility(View.GONE);
    }

    public void showEmpty() {
        root.post(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
                targetView.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
            }
        });
    }

    public void showError() {
        root.post(new Runnable() {
            @Override
            public void run() {
                loading.setVisibility(View.GONE);
                empty.setVisibility(View.GONE);
                targetView.setVisibility(View.GONE);
                error.setVisibility(View.VISIBLE);
            }
        });
    }

    public boolean isLoading() {
        return loading.getVisibility() == View.VISIBLE;
    }

    public boolean isErrored() {
        return error.getVisibility() == View.VISIBLE;
    }

}
