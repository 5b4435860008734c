/*
 * A pull-to-refresh header view that implements RefreshTrigger and shows a text label, a progress
 * bar and an image. onStart saves the header height, and onMove compares the drag offset against
 * one and a half times that height. Below the threshold it shows the pull look, and past it the
 * release look. onRelease shows the release look and onRefresh shows the loading look. onComplete
 * and onReset only log, so the reset() look is applied only when a caller invokes it directly.
 */
package rc.letshow.ui.component.irecyclerview;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;

/**
 * 刷新状态回调
 * <p>
 */
public class RcRefreshHeaderLayout extends FrameLayout implements RefreshTrigger {

    /**
     * Tag passed to LogUtil.d by each callback.
     */
    private final String TAG = "RcRefreshHeaderLayout";

    private TextView pull_to_refresh_text;
    private ProgressBar pull_to_refresh_progress;
    private ImageView pull_to_refresh_image;

    /**
     * Set by onStart and zero before then, so onMove should follow onStart; with zero, any
     * positive offset selects the release look.
     */
    private int headerHeight;

    public RcRefreshHeaderLayout(@NonNull Context context) {
        this(context, null);
    }

    public RcRefreshHeaderLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RcRefreshHeaderLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated into this view, so the findViewById lookups below must come after
        // this call to find its children.
        inflate(context, R.layout.pull_to_refresh_header_rc, this);
        pull_to_refresh_text = (TextView) findViewById(R.id.pull_to_refresh_text);
        pull_to_refresh_progress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
        pull_to_refresh_image = (ImageView) findViewById(R.id.pull_to_refresh_image);
    }

    @Override
    public void onStart(boolean isAutoRefresh, int headerHeight, int offset) {
        LogUtil.d(TAG, "onStart");
        this.headerHeight = headerHeight;
        pullToRefresh();
    }

    @Override
    public void onMove(boolean isComplete, boolean isAutoRefresh, int offset) {
        LogUtil.d(TAG, "onMove");
        // Multiplying before dividing keeps the half step: for a height of 200 the threshold is
        // 300, and for 101 it is 151 after integer truncation, whereas 3 / 2 alone would truncate
        // to 1.
        if (offset > headerHeight * 3 / 2) {
            releaseToRefresh();
        } else {
            pullToRefresh();
        }
    }

    @Override
    public void onRefresh() {
        LogUtil.d(TAG, "onRefresh");
        refreshing();
    }

    @Override
    public void onRelease() {
        LogUtil.d(TAG, "onRelease");
        // Shows the release look whatever the current offset.
        releaseToRefresh();
    }

    @Override
    public void onComplete() {
        LogUtil.d(TAG, "onComplete");
    }

    @Override
    public void onReset() {
        LogUtil.d(TAG, "onReset");
    }

    public void pullToRefresh() {
        pull_to_refresh_text.setText(R.string.rc_ptr_pull);
        pull_to_refresh_progress.setVisibility(View.GONE);
        pull_to_refresh_image.setVisibility(View.VISIBLE);
        pull_to_refresh_image.setImageResource(R.drawable.rc_ptr_header_pull);
    }

    public void releaseToRefresh() {
        pull_to_refresh_text.setText(R.string.rc_ptr_release);
        pull_to_refresh_progress.setVisibility(View.GONE);
        pull_to_refresh_image.setVisibility(View.VISIBLE);
        pull_to_refresh_image.setImageResource(R.drawable.rc_ptr_header_pull);
    }

    public void refreshing() {
        // Clears the label and shows both the progress bar and the loading image.
        pull_to_refresh_text.setText("");
        pull_to_refresh_progress.setVisibility(View.VISIBLE);
        pull_to_refresh_image.setVisibility(View.VISIBLE);
        pull_to_refresh_image.setImageResource(R.drawable.rc_ptr_header_loading);
    }

    public void reset() {
        pull_to_refresh_text.setText("");
        pull_to_refresh_progress.setVisibility(View.GONE);
        // INVISIBLE, unlike GONE, keeps the image's space in the layout.
        pull_to_refresh_image.setVisibility(View.INVISIBLE);
    }
}
