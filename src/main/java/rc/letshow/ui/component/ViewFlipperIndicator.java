/*
 * The ViewFlipperIndicator: the dots over the
 * home page's banner flipper that follow its pages.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import rc.letshow.ui.R;

/**
 * One dot per page of an AdViewFlipper, the current page's dot checked. Set as the flipper's page
 * listener, it moves the checked dot and passes the page on to its own listener.
 */
public class ViewFlipperIndicator extends LinearLayout implements AdViewFlipper.OnPageChangeListener {
    private AdViewFlipper.OnPageChangeListener mListener;
    private int mSpace;

    public ViewFlipperIndicator(Context context) {
        this(context, null);
    }

    public ViewFlipperIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mSpace = (int) (6 * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds one dot per page of the flipper, the first one checked.
     */
    public void createIndicators(AdViewFlipper flipper) {
        removeAllViews();
        for (int i = 0; i < flipper.getChildCount(); i++) {
            ImageView dot = new ImageView(getContext());
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (i > 0) {
                lp.leftMargin = mSpace;
            }
            addView(dot, lp);
        }
        check(0);
        // A single page needs no dots.
        setVisibility(getChildCount() > 1 ? VISIBLE : INVISIBLE);
    }

    public void setOnPageChangeListener(AdViewFlipper.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageSelected(int position) {
        check(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    private void check(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == position
                    ? R.drawable.common_indicator_checked : R.drawable.common_indicator_nor);
        }
    }
}
