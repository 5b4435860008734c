/*
 * Runs jobs a viewer does in the singer's room and checks each one against the rcshow protocol
 * server's JSON state. A chat message reaches the singer, a report is stored with its reason, held
 * flowers are sent until none are left, and a rocket gift's broadcast line leads back to the same
 * room. The helpers read that state (plugin, messagesTo) and drive the gift panel (chooseGift).
 * After each test the room is closed, then whatever UserSteps opened.
 */
package rc.letshow.ui.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rc.letshow.UserSteps.awaitTip;
import static rc.letshow.UserSteps.tap;
import static rc.letshow.UserSteps.text;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.fragments.GiftsBottomFloatFragment;
import rc.letshow.ui.liveroom.fragments.IMBottomFloatFragment;
import rc.letshow.ui.liveroom.fragments.MoreBottomFloatFragment;

/** Jobs in Alice's live room: messages, report, flowers, rocket broadcasts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LiveRoomJobsTest {

    @After
    public void leave() {
        LiveRoomHost.close();
        rc.letshow.UserSteps.closeAll();
    }

    /** The record of uid in the protocol stand-in's plug-in state (list: users or singers). */
    private static JSONObject plugin(String list, long uid) throws Exception {
        // Finds uid's record in the list. When it is absent, a new record holding only the uid is
        // appended and returned, so callers can put fields on it directly.
        JSONArray a = stub.rcshow.Server.data().getJSONObject("plugins").getJSONArray(list);
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getLong("uid") == uid) {
                return a.getJSONObject(i);
            }
        }
        JSONObject r = new JSONObject().put("uid", uid);
        a.put(r);
        return r;
    }

    private static int messagesTo(long to, String text) {
        // Counts the messages to that uid whose data equals the text exactly, so a test expecting
        // 1 fails on a duplicate send as well as on none.
        JSONArray m = stub.rcshow.Server.data().optJSONArray("messages");
        int n = 0;
        for (int i = 0; i < m.length(); i++) {
            n += m.optJSONObject(i).optLong("to") == to && text.equals(m.optJSONObject(i).optString("data")) ? 1 : 0;
        }
        return n;
    }

    /** Opens the gift panel and chooses the grid's gift at that position; held flowers show on the first. */
    private static View chooseGift(BaseRoomActivity room, int position) {
        room.findViewById(R.id.btn_icon_gift).performClick();
        View panel = LiveRoomHost.fragment(room, GiftsBottomFloatFragment.class).getView();
        GridView[] grid = new GridView[1];
        // Waits until the grid exists and its adapter holds 4 gifts; callers use positions 0 and
        // 3.
        assertTrue(AppHost.waitFor(() -> (grid[0] = (GridView) panel.findViewById(R.id.gift_grid)) != null
                && grid[0].getAdapter().getCount() == 4, 8000));
        // Selects the gift by position through Robolectric's AdapterView shadow.
        shadowOf(grid[0]).performItemClick(position);
        // Returns the panel's send button and leaves the gift chosen, so the caller decides when
        // to press it.
        return panel.findViewById(R.id.market_send_btn);
    }

    @Test
    public void messageTheSingerFromTheRoom() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("carol", "carol-pass", 10003).get();
        room.findViewById(R.id.btn_icon_im).performClick();
        // Runs the pending fragment transaction now, so the IM fragment and its view exist before
        // they are read.
        room.getSupportFragmentManager().executePendingTransactions();
        IMBottomFloatFragment im = LiveRoomHost.fragment(room, IMBottomFloatFragment.class);
        View panel = im.getView();
        tap(panel, room.getString(R.string.friends));
        ExpandableListView[] list = new ExpandableListView[1];
        // The list needs more than one child, because the child at position 1 is tapped next.
        assertTrue(AppHost.waitFor(() -> (list[0] = panel.findViewById(R.id.elv_list)) != null && list[0].getChildCount() > 1, 8000));
        ExpandableListView friends = list[0];
        friends.performItemClick(friends.getChildAt(1), 1, 0); // opens "My friends"
        assertTrue(AppHost.waitFor(() -> text(friends, "Alice") != null, 8000));
        View row = text(friends, "Alice");
        // Climbs from the matched text view to the list's direct child, so getPositionForView is
        // given a row of the list itself.
        while (row.getParent() != friends) {
            row = (View) row.getParent();
        }
        friends.performItemClick(row, friends.getPositionForView(row), 0);
        // The tap adds the chat fragment through the child manager; executing it now makes the
        // "chat" tag findable.
        im.getChildFragmentManager().executePendingTransactions();
        View chat = im.getChildFragmentManager().findFragmentByTag("chat").getView();
        ((EditText) chat.findViewById(R.id.inputField)).setText("Lovely show tonight");
        chat.findViewById(R.id.live_chat_send_msg).performClick();
        // Exactly one message with this text must reach uid 10001.
        assertTrue(AppHost.waitFor(() -> messagesTo(10001, "Lovely show tonight") == 1, 8000));
    }

    @Test
    public void reportTheSinger() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob", "bob-pass", 10002).get();
        room.findViewById(R.id.btn_icon_more).performClick();
        room.getSupportFragmentManager().executePendingTransactions();
        View more = LiveRoomHost.fragment(room, MoreBottomFloatFragment.class).getView();
        assertTrue(AppHost.waitFor(() -> text(more, room.getString(R.string.report)) != null, 5000));
        ((View) text(more, room.getString(R.string.report)).getParent()).findViewById(R.id.icon).performClick();
        // Uses the first reason from the app's own array, so the tapped text and the stored
        // content can be compared.
        String reason = room.getResources().getStringArray(R.array.report_reasons)[0];
        tap(room.getWindow().getDecorView(), reason);
        awaitTip(room.getString(R.string.report_result_success));
        JSONArray reports = stub.rcshow.Server.data().getJSONArray("reports");
        // The newest report is the last in the server's list; it must carry the reporter 10002,
        // the singer 10001 and the reason.
        JSONObject last = reports.getJSONObject(reports.length() - 1);
        assertEquals(10002, last.getLong("uid"));
        assertEquals(10001, last.getLong("singerUid"));
        assertEquals(reason, last.getString("content"));
    }

    @Test
    public void sendTheFlowersHeld() throws Exception {
        // a flower grows each minute: Bob has waited a minute and a bit
        plugin("users", 10002).put("flowers", 0).put("flowerTime", System.currentTimeMillis() / 1000 - 70);
        // Records the singer's flower count before sending, for the comparisons below.
        int flowers = plugin("singers", 10001).getInt("flower");
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob", "bob-pass", 10002).get();
        View send = chooseGift(room, 0);
        TextView held = room.findViewById(R.id.tv_flower_count);
        // Held must show 1: 70 s since flowerTime with 0 held gives one whole minute, so one
        // flower.
        assertTrue(AppHost.waitFor(() -> held.isShown() && "1".equals(held.getText().toString()), 8000));
        send.performClick();
        // One send moves the flower: the singer's count rises by one, and the viewer's held
        // flowers drop back to 0.
        assertTrue(AppHost.waitFor(() -> plugin("singers", 10001).getInt("flower") == flowers + 1, 8000));
        assertEquals(0, plugin("users", 10002).getInt("flowers"));
        assertTrue(AppHost.waitFor(() -> !held.isShown(), 8000));
        // A second send with none held must only raise the no-flowers tip and leave the singer's
        // count unchanged.
        send.performClick();
        awaitTip(room.getString(R.string.tip_flower_count_none));
        assertEquals(flowers + 1, plugin("singers", 10001).getInt("flower"));
    }

    @Test
    public void aRocketIsBroadcastInTheRoom() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("carol", "carol-pass", 10003).get();
        // Chooses position 3 and sends it at once; the broadcast that follows is read below.
        chooseGift(room, 3).performClick();
        TextView[] rocket = new TextView[1];
        assertTrue(AppHost.waitFor(() -> room.findViewById(R.id.dv_rocket) != null
                && (rocket[0] = rc.letshow.UserSteps.find(room.findViewById(R.id.dv_rocket), TextView.class)) != null, 8000));
        String line = rocket[0].getText().toString();
        // Passes the line as the assertion message, so a failure shows what was displayed.
        assertTrue(line, line.contains("Carol") && line.contains("Alice") && line.contains("Rocket"));
        rocket[0].performClick(); // the rocket leads to this very room
        awaitTip(room.getString(R.string.already_in_this_room));
        // Tapping the rocket inside the room it leads to must not finish that room.
        assertTrue(!room.isFinishing());
    }
}
