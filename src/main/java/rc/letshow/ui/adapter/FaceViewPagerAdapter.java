/*
 * The pager of the emoji panel: one page a
 * face grid, as ViewPagerAdapter pages ready-made views.
 */
package rc.letshow.ui.adapter;

import android.view.View;

import java.util.ArrayList;

public class FaceViewPagerAdapter extends ViewPagerAdapter {

    /**
     * Hands the page views straight to ViewPagerAdapter and adds no behaviour of its own.
     */
    public FaceViewPagerAdapter(ArrayList<View> pages) {
        super(pages);
    }
}
