package rc.letshow.ui.liveroom.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.api.WidgetApp;
import rc.letshow.ui.R;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.LiveRoomHost;
import stub.http.HttpStandIn;

/** A live room's activity entry: its icon with the singer's rank, its page, and the rank ticker. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ActivityViewControllerTest {

    @After
    public void leave() {
        // Ends the room and leaves its channel, so later tests never see this room's views or
        // handlers.
        LiveRoomHost.close();
    }

    /**
     * Searches the view tree depth-first for a TextView whose text contains the given text,
     * returning true on the first hit and false when no descendant matches. isShown requires the
     * view and all its parents to be visible, so text inside hidden panels does not count.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theActivityIconOpensItsPageAndARiseIsTold() throws Exception {
        // Holds the lock on the shared seed data while editing it, so the edit is not interleaved
        // with other code synchronized on the same object.
        synchronized (HttpStandIn.data()) {
            // Alice scores just under Carol in the seeded activity: one rose moves her up
            JSONObject scores = HttpStandIn.data().getJSONArray("activities").getJSONObject(0).getJSONObject("scores");
            // Score 10001 is set 5 below 10003's: with 10003 at 100, 10001 becomes 95.
            scores.put("10001", scores.getLong("10003") - 5);
        }
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002).get();
        View icon = room.findViewById(R.id.iv_active);
        // Waits up to 8 s until the icon is both shown and carries a tag, the state the click
        // below relies on.
        assertTrue(AppHost.waitFor(() -> icon.isShown() && icon.getTag() != null, 8000));

        icon.performClick();
        // Robolectric records started activities instead of launching them; the next recorded one
        // is the page the click asked for.
        Intent page = shadowOf(room).getNextStartedActivity();
        assertTrue(page.getStringExtra("ACTION_WEBVIEW_URL").startsWith("https://ru.live-app.example/appNew/activity/index.php"));

        // Sends a gift through the show plug-in's protocol API; the ticker text is then built from
        // the app's own string resource, with the activity name and rank 1.
        WidgetApp.getInstance().getShowPlugin().protoApi.PSendGift(1, 1, 1);
        View window = room.getWindow().getDecorView();
        assertTrue(AppHost.waitFor(() -> shows(window, room.getString(R.string.active_rank_msg, "Spring stars", 1)), 8000));
    }
}
