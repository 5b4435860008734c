/*
 * Adapts a PagerModelManager to a FragmentPagerAdapter. The count, each position's fragment and
 * its title are read from the manager on every call, so the manager alone decides the pages and
 * their order.
 */
package rc.letshow.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import rc.letshow.manager.PagerModelManager;

/**
 * Shows the pages of a PagerModelManager; the manager's fragment instances are the pages.
 */
public class ModelPagerAdapter extends FragmentPagerAdapter {
    private final PagerModelManager mManager;

    public ModelPagerAdapter(FragmentManager fm, PagerModelManager manager) {
        super(fm);
        mManager = manager;
    }

    @Override
    public Fragment getItem(int position) {
        return mManager.getItem(position);
    }

    @Override
    public int getCount() {
        return mManager.getFragmentCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mManager.getTitle(position);
    }
}
