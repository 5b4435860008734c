/*
 * Checks that the first item on the home screen's video page is an event, and that clicking it
 * opens a VideoIndexFragment listing that event's videos. After login, the test switches
 * HomeActivity's pager to the VIDEO page and polls the fragment manager until a VideoIndexFragment
 * has data. It lays out that fragment's RecyclerView by hand so a row exists to click. The started
 * intent is built into a FragmentHolderActivity, whose fragment must list the ids 3 and then 1.
 */
package rc.letshow.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.HomeActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.room.LiveRoomHost;
import rc.letshow.ui.video.VideoIndexFragment;
import rc.letshow.ui.video.VideoIndexInfo;

/** Home's videos page starts with the video events; an event opens its own feed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class EventVideoFragmentTest {

    @Test
    public void anEventOfTheVideosPageOpensItsVideos() throws Exception {
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.vp_list)).setCurrentItem(HomeActivity.LIST_TYPE.VIDEO.ordinal());
        // A one-element array lets the lambda store the fragment it finds; the lookup runs inside
        // the poll because the pager may add the fragment only after the switch.
        VideoIndexFragment[] videos = new VideoIndexFragment[1];
        assertTrue(AppHost.waitFor(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                // The last VideoIndexFragment in the list wins, and an earlier match is kept when
                // a later fragment is of another type.
                videos[0] = f instanceof VideoIndexFragment ? (VideoIndexFragment) f : videos[0];
            }
            return videos[0] != null && videos[0].mSimpleDataAdapter.getDataCount() > 0;
        }, 8000));
        // event is 1 on the first item, marking it as an event entry.
        assertEquals(1, videos[0].mSimpleDataAdapter.getItem(0).event);

        RecyclerView list = (RecyclerView) videos[0].getView().findViewById(R.id.simple_rcy_list);
        // Nothing has measured the list yet, so it is given a 480 by 800 size and laid out, which
        // creates the child views clicked next.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        FragmentHolderActivity feed = Robolectric.buildActivity(FragmentHolderActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        VideoIndexFragment event = (VideoIndexFragment) feed.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        assertTrue(AppHost.waitFor(() -> event.mSimpleDataAdapter.getDataCount() > 0, 8000));
        List<Integer> ids = new ArrayList<>();
        for (VideoIndexInfo v : event.mSimpleDataAdapter.getDatas()) {
            ids.add(v.id);
        }
        // The string form checks both the ids and their order: exactly 3, then 1.
        assertEquals("[3, 1]", ids.toString());
    }
}
