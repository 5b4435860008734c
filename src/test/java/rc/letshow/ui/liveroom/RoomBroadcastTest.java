/*
 * Checks what the live room's server sends into a room. In the first test Bob sends a Cake from
 * the gift panel, starts the red-pack rain and taps across the falling packs until his rose count
 * rises by 3. In the second, a Replies listener on the EventBus records the show plug-in's JSON
 * replies by type. Alice reads the guard apply list from it, accepts Dave's apply, and the room
 * must show a guard tip naming both. LiveRoomHost is closed after each test.
 */
package rc.letshow.ui.liveroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AnimationHelper.SpiritView;
import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.EventData;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.fragments.GiftsBottomFloatFragment;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.LiveRoomHost;
import rc.letshow.util.Util;

/** What the room's server broadcasts to a live room: red-pack rains, new guards. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RoomBroadcastTest {

    /** The show plug-in's replies as the app posts them. */
    public static class Replies {
        /**
         * Concurrent because onEvent may run on the thread that posts while the test thread polls
         * the map.
         */
        final Map<Integer, JSONObject> last = new ConcurrentHashMap<>();

        public void onEvent(EventData e) {
            if (e.data instanceof JSONObject) {
                // Keeps only the newest JSON reply of each type; events whose data is not a
                // JSONObject are ignored.
                last.put(e.type, (JSONObject) e.data);
            }
        }
    }

    @After
    public void leave() {
        LiveRoomHost.close();
    }

    private static int roses() {
        // Returns the count of item id 1 in the packet data, the roses; 0 when the item is not
        // there.
        for (PropItemInfo p : AppData.getInstance().getShowData().getPacketData()) {
            if (p.id == 1) {
                return p.num;
            }
        }
        return 0;
    }

    @Test
    public void aBoxedGiftStartsARedPackRain() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002).get();
        // what Splash measures at the app's start, and the surface a device makes for the spirit view
        Util.screenWidth = room.getResources().getDisplayMetrics().widthPixels;
        SpiritView rain = room.findViewById(R.id.spiritView);
        // The surface callback is invoked by hand with the view's own holder.
        rain.surfaceCreated(rain.getHolder());
        room.findViewById(R.id.btn_icon_gift).performClick();
        View panel = LiveRoomHost.fragment(room, GiftsBottomFloatFragment.class).getView();
        GridView[] grid = new GridView[1];
        // The panel is ready when its grid exists and its adapter holds the 4 gifts.
        assertTrue(AppHost.waitFor(() -> (grid[0] = (GridView) panel.findViewById(R.id.gift_grid)) != null
                && grid[0].getAdapter().getCount() == 4, 8000));
        // The count is taken before sending, so the prize is measured as a difference.
        int roses = roses();
        // one Cake, the gift whose box rains red packs: the trigger plays, then waits as the icon
        shadowOf(grid[0]).performItemClick(2);
        panel.findViewById(R.id.market_send_btn).performClick();
        // The rain view must become visible within 5 seconds, then the red-pack layout within 8.
        assertTrue(AppHost.waitFor(() -> rain.getVisibility() == View.VISIBLE, 5000));
        assertTrue(AppHost.waitFor(() -> room.findViewById(R.id.red_pack_layout).getVisibility() == View.VISIBLE, 8000));

        // Bob starts the rain and taps the falling packs; the box's first prize is 3 roses
        room.findViewById(R.id.iv_red_pack).performClick();
        assertTrue(AppHost.waitFor(() -> {
            // Each poll taps a grid of points 8 pixels apart over the whole view, so falling packs
            // are hit wherever they are.
            for (int y = 0; y < rain.getHeight(); y += 8) {
                for (int x = 0; x < rain.getWidth(); x += 8) {
                    long t = SystemClock.uptimeMillis();
                    // Only ACTION_DOWN events are sent, each with its down and event times set to
                    // the current uptime.
                    rain.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                }
            }
            // A prize of 3 roses shows as exactly three more than before sending, e.g. 5 before
            // and 8 after.
            return roses() == roses + 3;
        }, 10000));
    }

    @Test
    public void anAcceptedGuardIsAnnouncedInTheRoom() throws Exception {
        Replies replies = new Replies();
        // Registered before entering the room, so no reply posted during entry is missed.
        EventBus.getDefault().register(replies);
        // Alice, in her room, finds Dave's apply to guard her and accepts it: the room shows its new guard
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("alice@accounts.example", "alice-pass", 10001).get();
        // The request goes through the show plug-in's protoApi; its answer comes back as an event.
        WidgetApp.getInstance().getShowPlugin().protoApi.PGetGuardApplyList();
        // Waits until a JSON event of type 2014 has been posted; its list must hold Dave's apply
        // first.
        assertTrue(AppHost.waitFor(() -> replies.last.containsKey(2014), 5000));
        JSONObject apply = replies.last.get(2014).getJSONArray("list").getJSONObject(0);
        assertEquals(10004, apply.getLong("uid"));
        // The apply is accepted by the id it carries, not by Dave's uid.
        WidgetApp.getInstance().getShowPlugin().protoApi.PAcceptGuardApply(apply.getInt("id"));
        // The guard tip view may not exist until the announcement arrives, so its presence is
        // awaited.
        assertTrue(AppHost.waitFor(() -> room.findViewById(R.id.tv_guard_tips) != null, 5000));
        String tips = ((TextView) room.findViewById(R.id.tv_guard_tips)).getText().toString();
        assertTrue(tips, tips.contains("Dave") && tips.contains("Alice"));
        // The listener is removed, so it does not receive events in later tests.
        EventBus.getDefault().unregister(replies);
    }
}
