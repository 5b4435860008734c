/*
 * Sends gifts from the live room's gift panel as the 10002 account and checks the new coin balance
 * in three places: HttpStandIn's users data, UserInfoManager's own info and the panel's money
 * label. The second test makes the gift catalogue request fail again and again through TaskManager
 * task 4001, lets the main looper clock run past each retry delay, and then checks that a later
 * update issues a new request. Both tests share the HttpStandIn data and the TaskManager
 * singleton, so changed data is put back in a finally block.
 */
package rc.letshow.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.common.task.TaskManager;
import rc.letshow.gift.GiftManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.fragments.GiftsBottomFloatFragment;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.LiveRoomHost;
import stub.http.HttpStandIn;

/** The gift panel of the live room sends the gift chosen on its pages, as many as chosen; its catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class GiftPagerFragmentTest {

    /**
     * Reads the server-side coin balance of uid 10002 while holding the data object's lock, so a
     * server thread cannot change it mid-read. The loop has no bound: the user must exist, because
     * past the array's end optJSONObject returns null and the call throws NullPointerException.
     */
    private static long coins() {
        synchronized (HttpStandIn.data()) {
            JSONArray users = HttpStandIn.data().optJSONArray("users");
            for (int i = 0; ; i++) {
                if (users.optJSONObject(i).optLong("uid") == 10002) {
                    return users.optJSONObject(i).optLong("coins");
                }
            }
        }
    }

    /**
     * Tapping the count field opens a popup list, and the row is clicked on the latest popup
     * window. For example, row 6 shows "1314", and row 1 costs 100 coins for the 10-coin Rose,
     * which makes 10 roses.
     */
    private static void chooseCount(BaseRoomActivity room, View panel, int position) {
        panel.findViewById(R.id.gift_market_send_count).performClick();
        shadowOf((ListView) shadowOf(room.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(position);
    }

    /**
     * Closing the room after each test lets the next test enter a fresh one.
     */
    @After
    public void leave() {
        LiveRoomHost.close();
    }

    @Test
    public void theChosenGiftGoesOutAsManyAsChosen() throws Exception {
        // enterAlicesShow gives a future; get blocks until the room activity is running.
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002).get();
        room.findViewById(R.id.btn_icon_gift).performClick();
        View panel = LiveRoomHost.fragment(room, GiftsBottomFloatFragment.class).getView();
        // the flower, then the gifts for sale: Rose (10), Cake (100), Rocket (1000)
        GridView[] grid = new GridView[1];
        // The grid is stored into a one-element array because the lambda can only capture
        // effectively final locals; 4 items means the flower plus the three gifts for sale.
        assertTrue(AppHost.waitFor(() -> (grid[0] = (GridView) panel.findViewById(R.id.gift_grid)) != null
                && grid[0].getAdapter().getCount() == 4, 8000));
        // The baseline balance, read before anything is sent, that the later checks subtract from.
        long coins = coins();
        // Position 0 is the flower, so 1 picks the Rose.
        shadowOf(grid[0]).performItemClick(1);

        // 1314 roses cost more than Bob has: nothing goes out
        chooseCount(room, panel, 6);
        assertEquals("1314", ((TextView) panel.findViewById(R.id.gift_market_send_txt)).getText().toString());
        panel.findViewById(R.id.market_send_btn).performClick();
        // The toast uses a custom view, so its text is read from rc.share.R.id.message rather than
        // from the toast's plain text.
        assertEquals(room.getString(R.string.choose_coins_count_less), ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(rc.share.R.id.message)).getText().toString());

        chooseCount(room, panel, 1);
        panel.findViewById(R.id.market_send_btn).performClick();
        // The server balance is checked first, then the manager's cached info, then the label, so
        // each later check sees a value that has already been applied.
        assertTrue(AppHost.waitFor(() -> coins() == coins - 100, 8000));
        assertTrue(AppHost.waitFor(() -> UserInfoManager.getInstance().getMyInfo().getCoin() == coins - 100, 8000));
        assertEquals(String.valueOf(coins - 100), ((TextView) panel.findViewById(R.id.money_count)).getText().toString());
    }

    /** The catalogue fails five times over (retried after 1 to 4 s); a later refresh asks again. */
    @Test
    public void aRefreshAfterTheCatalogueFailedAsksAgain() throws Exception {
        AppHost.start();
        TaskManager tasks = TaskManager.getInstance();
        // The start's own catalogue request must end first, or a request with the same task id
        // could be refused.
        assertTrue(AppHost.waitFor(() -> tasks.findTask(4001) == null, 8000)); // the start's own request
        GiftManager gifts = new GiftManager();
        // One answered round first, so the manager is set up before the failures begin.
        gifts.updateGiftList(); // a round that is answered: the manager keeps its getter
        assertTrue(AppHost.waitFor(() -> tasks.findTask(4001) == null && gifts.getGiftList() != null, 8000));
        // Runs the callbacks already posted to the main looper, so they do not mix with the retry
        // timing below.
        shadowOf(Looper.getMainLooper()).idle();
        Object classes = HttpStandIn.data().get("giftClasses");
        // The original classes are saved just above so the finally block can put them back.
        HttpStandIn.data().put("giftClasses", new JSONArray().put(1)); // a class the server can't read: it fails
        try {
            gifts.updateGiftList();
            // Each pass waits for the failed task to end, then moves the main looper clock forward
            // by failed seconds (1, 2, 3, 4, 5) so the retry posted after that failure fires.
            for (int failed = 1; failed <= 5; failed++) {
                assertTrue(AppHost.waitFor(() -> tasks.findTask(4001) == null, 8000));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(failed));
            }
        } finally {
            // Restored in finally, so the following tests see the seeded catalogue even if an
            // assertion fails.
            HttpStandIn.data().put("giftClasses", classes);
        }
        gifts.updateGiftList();
        // After the retries have run out, a new update puts task 4001 back at once instead of
        // staying blocked.
        assertNotNull(tasks.findTask(4001));
        // Unregisters the manager from the default EventBus so it gets no events in later tests.
        EventBus.getDefault().unregister(gifts);
    }
}
