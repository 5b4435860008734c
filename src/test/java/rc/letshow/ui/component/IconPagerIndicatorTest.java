/*
 * Enters the live room as viewer 10002 and opens the more panel. It checks that IconPagerIndicator
 * has one dot per ViewPager page, that exactly one dot is selected, and that the selected dot
 * follows the page set. The room is closed after each test so the next one enters afresh.
 */
package rc.letshow.ui.component;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.TestApp;
import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.fragments.MoreBottomFloatFragment;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.LiveRoomHost;

/** The dots under the live room's "more" pages mark the page shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class IconPagerIndicatorTest {

    private static int chosen(IconPagerIndicator dots) {
        int at = -1;
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Each dot is judged by the drawable resource it was made from: it must be the
            // selected dot or the plain one, nothing else.
            int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
            if (res == R.drawable.dot_bottom_float_selected) {
                // A second selected dot fails here, since at is no longer -1; when no dot is
                // selected the method returns -1.
                assertEquals(-1, at);
                at = i;
            } else {
                assertEquals(R.drawable.dot_bottom_float, res);
            }
        }
        return at;
    }

    @After
    public void leave() {
        LiveRoomHost.close();
    }

    @Test
    public void theDotsFollowThePages() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002).get();
        room.findViewById(R.id.btn_icon_more).performClick();
        View more = LiveRoomHost.fragment(room, MoreBottomFloatFragment.class).getView();
        IconPagerIndicator dots = (IconPagerIndicator) more.findViewById(R.id.indicator);
        ViewPager pages = (ViewPager) more.findViewById(R.id.more_view_pager);

        // a viewer's eleven entries take two pages of eight
        assertEquals(2, dots.getChildCount());
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(0, chosen(dots));
        pages.setCurrentItem(1);
        // The dots are checked right after setCurrentItem, so they must update without any wait.
        assertEquals(1, chosen(dots));
        pages.setCurrentItem(0);
        assertEquals(0, chosen(dots));
    }
}
