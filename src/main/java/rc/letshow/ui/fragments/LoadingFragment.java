/*
 * The placeholder page: a spinner in the
 * middle of the page, shown while the page's data has not come yet.
 */
package rc.letshow.ui.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinner centred in a full page, built in code without a layout or any data.
 */
public class LoadingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater's context is used because the fragment's activity is not needed to build
        // these two views.
        FrameLayout root = new FrameLayout(inflater.getContext());
        // Wrap-content size with Gravity.CENTER keeps the spinner at its natural size in the
        // middle of the frame.
        root.addView(new ProgressBar(inflater.getContext()), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }
}
