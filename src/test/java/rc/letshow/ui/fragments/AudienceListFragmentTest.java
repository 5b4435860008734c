/*
 * Checks that the audience list opened from a live room shows exactly the set of users the channel
 * data holds. The test enters a room through LiveRoomHost as uid 10002, waits for the channel user
 * list to fill and collects its uids. It then opens AudienceListFragment in a
 * FragmentHolderActivity and compares the uids its adapter holds as sets, so order and repeats do
 * not matter.
 */
package rc.letshow.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.LiveRoomHost;

/** A live room's audience (More, Audience): the users present in the room, as its online count counts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AudienceListFragmentTest {

    /**
     * Closes the room after each test, so the next test does not start inside a live session.
     */
    @After
    public void leave() {
        LiveRoomHost.close();
    }

    @Test
    public void theAudienceIsWhoIsInTheRoom() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002).get();
        List<Long> present = new ArrayList<>();
        assertTrue(AppHost.waitFor(() -> AppData.getInstance().getChannelData().getUserListSize() > 0, 8000));
        for (ChannelUser u : AppData.getInstance().getChannelData().getChannelUserList()) {
            present.add(u.uid);
        }
        // The entering user must be in the list, which shows the join went through.
        assertTrue(present.contains(10002L));

        FragmentHolderActivity.showFragment(room, R.string.more_audience, AudienceListFragment.class, null);
        FragmentHolderActivity screen = Robolectric.buildActivity(FragmentHolderActivity.class,
                shadowOf(room).getNextStartedActivity()).setup().get();
        AudienceListFragment list = (AudienceListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        // The fragment loads its list asynchronously, so the comparison waits for at least one
        // row.
        assertTrue(AppHost.waitFor(() -> list.mSimpleDataAdapter.getDataCount() > 0, 8000));
        List<Long> shown = new ArrayList<>();
        for (ChannelUser u : list.mSimpleDataAdapter.getDatas()) {
            shown.add(u.uid);
        }
        assertEquals(new HashSet<>(present), new HashSet<>(shown));
    }
}
