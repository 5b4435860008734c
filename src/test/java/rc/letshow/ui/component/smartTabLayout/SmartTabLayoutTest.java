/*
 * Checks that the tab strip and the view pager on a screen opened by
 * SmartTabsFragment.showSmartTabsFragment stay in step in both directions. The test starts the app
 * host and asks a plain Activity to show three titled pages. It builds the FragmentHolderActivity
 * from the intent that call started and finds both views by id. Clicking a tab must move the
 * pager, and moving the pager must move the tab selection.
 */
package rc.letshow.ui.component.smartTabLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.fragments.SmartTabsFragment;

/** The tabs of a SmartTabsFragment screen and its pages go together. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SmartTabLayoutTest {

    /**
     * A minimal page whose only view is an empty View, so each of the three pages builds with no
     * layout or data.
     */
    public static class Page extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getContext());
        }
    }

    @Test
    public void theTabsAndThePagesGoTogether() {
        AppHost.start();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        SmartTabsFragment.showSmartTabsFragment(from, new String[] {"Day", "Week", "Month"}, Page.class, Page.class, Page.class);
        // showSmartTabsFragment only starts an activity, and Robolectric does not run it, so the
        // started intent is taken from the shadow and built here.
        Activity screen = Robolectric.buildActivity(FragmentHolderActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        SmartTabLayout tabs = (SmartTabLayout) screen.findViewById(R.id.smartTabLayout);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);

        assertEquals("Week", ((TextView) tabs.getTabAt(1)).getText().toString());
        // Tab 0 is selected at the start because the pager opens on its first page.
        assertTrue(tabs.getTabAt(0).isSelected());
        tabs.getTabAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tabs.getTabAt(2).isSelected());
        assertFalse(tabs.getTabAt(0).isSelected());
        // Paging directly rather than through a tab checks the other direction: the pager's change
        // must move the selection from tab 2 to tab 1.
        pager.setCurrentItem(1);
        assertTrue(tabs.getTabAt(1).isSelected());
        assertFalse(tabs.getTabAt(2).isSelected());
    }
}
