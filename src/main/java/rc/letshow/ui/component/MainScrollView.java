/*
 * A ScrollView that stands aside while its ad banner flipper is being dragged, so the banner keeps
 * the whole gesture instead of losing it to vertical scrolling.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import rc.letshow.ui.R;

public class MainScrollView extends ScrollView {
    private float mLastX;
    private float mLastY;
    private AdViewFlipper mFlipper;
    private boolean mIsInFlipper;
    private boolean mIsFlipper;

    public MainScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MainScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MainScrollView(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mFlipper = (AdViewFlipper) findViewById(R.id.ad_banner_flipper);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The lookup repeats on attach. Both touch overrides accept a null flipper and then act as
        // a plain ScrollView.
        mFlipper = (AdViewFlipper) findViewById(R.id.ad_banner_flipper);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false keeps touches with the flipper, and onTouchEvent likewise refuses them
        // for as long as the drag lasts.
        if (mFlipper != null && mFlipper.isBeingDragged()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mFlipper != null && mFlipper.isBeingDragged()) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

}
