/*
 * The base of the user profile screens: the
 * user_drag_top layout, a header with the user's face and nick over a DragTopLayout, a title bar
 * (back, title, right button) and a ViewPager of the fragments that getFragments returns, under
 * tabs with the titles it adds to pageTitles. The
 * subclass sets the layout (setRootView) and binds the views marked here (ViewUtils.bindViewIds,
 * stopping at ParentActivity) before initDragView.
 */
package rc.letshow.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.ui.component.DragTopLayout;
import rc.letshow.ui.component.smartTabLayout.SmartTabLayout;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.ViewInject;

/**
 * A subclass calls initDragView when it has the user's info; the first call builds the pages and
 * tabs, later ones only refresh the face and nick.
 */
public abstract class DragTopUserActivity extends ParentActivity {

    @ViewInject(id = R.id.drag_layout)
    protected DragTopLayout dragTopLayout;
    @ViewInject(id = R.id.iv_back, bindClick = true)
    protected ImageView ivBack;
    @ViewInject(id = R.id.tv_title)
    protected TextView tvTitle;
    @ViewInject(id = R.id.iv_title_right, bindClick = true)
    protected ImageView ivRight;
    @ViewInject(id = R.id.iv_face)
    protected ImageView ivFace;
    @ViewInject(id = R.id.tv_nick)
    private TextView tvNick;
    @ViewInject(id = R.id.vp_list)
    protected ViewPager vpFragment;
    @ViewInject(id = R.id.viewpagertab)
    private SmartTabLayout pagerTab;

    /**
     * The same default face shows while loading, for an empty URL and on a failed load; images are
     * cached in memory and on disk.
     */
    protected DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .showImageForEmptyUri(R.drawable.default_audience)
            .showImageOnFail(R.drawable.default_audience)
            .showImageOnLoading(R.drawable.default_audience)
            .build();

    /**
     * Null until the first initDragView, and that null is what marks the pages as not yet set up.
     */
    private List<BaseFragment> mFragments;
    /** The tab titles of the pages, in the order of getFragments. */
    protected final List<String> pageTitles = new ArrayList<>();

    /**
     * The pages, in order; called once, from the first initDragView.
     */
    protected abstract List<BaseFragment> getFragments();

    /**
     * Fills the header from the user's info; the first call also sets up the pages.
     */
    protected void initDragView(PersonInfo info) {
        // The header is refreshed before the set-up check, so every call updates it.
        topDataRefresh(info);
        if (mFragments != null) {
            return;
        }
        // pageTitles must hold a title for each page by the time the tabs read them, since
        // getPageTitle indexes it by position and would throw past its end.
        mFragments = getFragments();
        vpFragment.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Pages are served by position from mFragments, so the list must keep its order
                // and size once the adapter is set.
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pageTitles.get(position);
            }
        });
        // Every page is made at once, so updates (MineActivity's 1045) reach pages not yet shown.
        vpFragment.setOffscreenPageLimit(mFragments.size());
        pagerTab.setViewPager(vpFragment);
        vpFragment.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes go through the overridable onPageSelected, the same method the first page
                // is reported through.
                DragTopUserActivity.this.onPageSelected(position);
            }
        });
        // The first page gets no page change; it is reported once its fragment is laid out.
        vpFragment.post(new Runnable() {
            @Override
            public void run() {
                // The posted run may come after the screen is closed; it then tells no page.
                if (!isActivityDestroyed()) {
                    onPageSelected(vpFragment.getCurrentItem());
                }
            }
        });
    }

    protected void topDataRefresh(PersonInfo info) {
        // A null info leaves the header as it was.
        if (info == null) {
            return;
        }
        ImageLoader.getInstance().displayImage(info.getFace(), ivFace, options);
        tvNick.setText(info.getNick());
    }

    /**
     * Tells the page it is shown, so it can set how the header takes the drag.
     */
    public void onPageSelected(int position) {
        // Out-of-range positions and calls before set-up are ignored; with three pages, position 3
        // does nothing.
        if (mFragments != null && position < mFragments.size()) {
            mFragments.get(position).onShowed();
        }
    }
}
