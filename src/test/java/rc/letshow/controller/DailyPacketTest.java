/*
 * Logs in the seeded user with uid 10004, clears the server's record of its last packet day and
 * opens HomeActivity twice. The first visit must add the giftDialog fragment and leave a packet
 * entry with id 2 first in the user's plugin record; the second must not show the dialog within 2
 * s.
 */
package rc.letshow.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.HomeActivity;
import rc.letshow.ui.room.LiveRoomHost;
import stub.http.HttpStandIn;

/** The daily gift packet: the day's first Home visit shows it and puts it in the packet; the next does not. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DailyPacketTest {

    @Test
    public void firstHomeVisitOfTheDayShowsThePacket() throws Exception {
        LiveRoomHost.login("dave@accounts.example", "dave-pass", 10004);
        // With dailyPacketDay removed from the fourth users entry, the next visit counts as the
        // day's first.
        HttpStandIn.data().getJSONArray("users").getJSONObject(3).remove("dailyPacketDay"); // an earlier test's Home visit
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = first.get();
        // Waits up to 8 s for the fragment tagged giftDialog.
        assertTrue(AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("giftDialog") != null, 8000));
        JSONArray users = HttpStandIn.data().getJSONObject("plugins").getJSONArray("users");
        JSONObject dave = null;
        for (int i = 0; i < users.length(); i++) {
            // Keeps the last entry with uid 10004; it stays null when none matches, and the
            // assertion below then fails.
            dave = users.getJSONObject(i).optLong("uid") == 10004 ? users.getJSONObject(i) : dave;
        }
        assertEquals(2, dave.getJSONArray("packet").getJSONObject(0).getInt("id"));

        // The first Home ends before the second is built, so only one is live.
        first.pause().stop().destroy();
        ActivityController<HomeActivity> second = Robolectric.buildActivity(HomeActivity.class).setup();
        // The dialog must not appear within 2 s; one that appears later goes unseen.
        assertFalse(AppHost.waitFor(() -> second.get().getSupportFragmentManager().findFragmentByTag("giftDialog") != null, 2000));
        second.pause().stop().destroy();
    }
}
