/*
 * Drives a viewer through the singer's room shop and a free egg, checked against the protocol
 * server's plug-in data and the user's coins. The test changes that shared data so no mount is
 * ridden, and shopAndRide runs the steps. Its finally block restores the ridden mount, the
 * Scooter's expiry, the coins and the welcomes setting whatever happens, so later tests see the
 * data as before. Toasts are read through Robolectric's ShadowToast, and taps go to the nearest
 * clickable view.
 */
package rc.letshow.ui.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.AppHost;
import rc.letshow.Configure;
import rc.letshow.UserSteps;
import rc.letshow.TestApp;
import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.fragments.MountBottomFloatFragment;
import rc.letshow.ui.liveroom.fragments.PortraitLiveGroupChatFragment;
import rc.letshow.ui.liveroom.mount.SimpleGridView;

/**
 * Bob in Alice's room: a mount he can't pay for (More, Mounts, the shop), the one he renews and rides
 * (its entrance when he comes in again), and an egg he smashes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RoomShopTest {

    @After
    public void leave() {
        // Ends the room and leaves its channel, so the next test does not start inside this one.
        LiveRoomHost.close();
    }

    @Test
    public void aMountBeyondTheCoinsSaysSoTheOneHeRidesEntersWithHimAndAnEggShowsTheGiftsWon() throws Exception {
        // Bob owns the Scooter (mount 1) but rides none yet
        JSONObject mine = bobsPlugins();
        // The Scooter is the first mount in his list; its expiry and his coins are saved so they
        // can be restored later.
        JSONObject scooter = mine.getJSONArray("mounts").getJSONObject(0);
        long coins = UserSteps.user(10002).getLong("coins");
        long expire = scooter.getLong("expire");
        // Set before the room is entered, so the first entry starts with no ride; the finally
        // block puts 1 back.
        mine.put("mount", 0);
        try {
            shopAndRide();
        } finally {
            mine.put("mount", 1);
            scooter.put("expire", expire);
            UserSteps.user(10002).put("coins", coins);
            Configure.ins().setLiveShowWelcomes(true);
        }
    }

    private void shopAndRide() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002).get();
        // with no mount, only the welcome line greets him
        TextView welcome = LiveRoomHost.fragment(room, PortraitLiveGroupChatFragment.class).getView()
                .findViewById(R.id.box_welcome).findViewById(R.id.tv_nick);
        assertTrue(AppHost.waitFor(() -> "Bob".contentEquals(welcome.getText()), 10000));
        // No entrance layout is present on this first entry.
        assertNull(room.findViewById(R.id.mount_layout));
        room.findViewById(R.id.btn_icon_more).performClick();
        // A condition that never holds simply lets 300 ms pass, so the panel can open.
        AppHost.waitFor(() -> false, 300);
        // the More panel's cells take taps on their icons
        ((View) UserSteps.text(room.getWindow().getDecorView(), "Mounts").getParent()).findViewById(R.id.icon).performClick();
        AppHost.waitFor(() -> false, 300);
        View mounts = LiveRoomHost.fragment(room, MountBottomFloatFragment.class).getView();
        // Switches the mounts panel to its market tab, where the Sports car is listed.
        mounts.findViewById(R.id.radio_mount_market).performClick();
        View[] car = new View[1];
        assertTrue(AppHost.waitFor(() -> (car[0] = UserSteps.text(mounts, "Sports car")) != null, 5000));
        tap(car[0]);
        // Buying the car (3000 against 800 coins) must raise the toast with resource
        // buy_mount_error_168.
        mounts.findViewById(R.id.market_send_btn).performClick();
        // Bob has 800 coins, the car costs 3000 a month
        assertTrue(toast(), AppHost.waitFor(() -> room.getString(R.string.buy_mount_error_168).equals(toast()), 10000));
        // he renews the Scooter for a month (300 coins) in the shop, the car's page, and rides it
        View shop = car[0];
        // Climbs from the car's label to the SimpleGridView that holds the shop, so the Scooter is
        // looked up only among that grid's cells.
        while (!(shop instanceof SimpleGridView)) {
            shop = (View) shop.getParent();
        }
        tap(UserSteps.text(shop, "Scooter"));
        mounts.findViewById(R.id.market_send_btn).performClick();
        // 300 of his 800 coins leaves 500; the renewal's success toast is awaited.
        assertTrue(toast(), AppHost.waitFor(() -> room.getString(R.string.buy_mount_success).equals(toast()), 10000));
        mounts.findViewById(R.id.radio_my_mount).performClick();
        // Taps the "use" text in the My mounts tab to choose the mount he rides.
        UserSteps.tap(mounts, room.getString(R.string.use));
        assertTrue(toast(), AppHost.waitFor(() -> room.getString(R.string.choose_mount_success).equals(toast()), 10000));

        // the eggs open after the room's countdown (the user waits it out); the bronze egg is free
        View egg = room.findViewById(R.id.rl_egg);
        assertTrue(AppHost.waitFor(egg::isShown, 5000));
        // Advances the main looper's clock 5 minutes, so the countdown ends without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        egg.performClick();
        View[] smash = new View[1];
        // The smash control must exist and be shown before it is clicked.
        assertTrue(AppHost.waitFor(() -> (smash[0] = room.findViewById(R.id.tv_egg_smash)) != null && smash[0].isShown(), 5000));
        smash[0].performClick();
        TextView[] tip = new TextView[1];
        assertTrue(toast(), AppHost.waitFor(() -> (tip[0] = room.findViewById(R.id.tv_egg_result_tip)) != null && tip[0].isShown(), 10000));
        // The result tip must read exactly one gift won.
        assertEquals("Gifts won: 1", tip[0].getText().toString());

        // back in, his entrance shows his name and the Scooter's picture (40 x 20) for 4 s; welcomes
        // are off (Settings), as the welcome line's 4 s SystemClock.sleep on its worker thread moves
        // Robolectric's one clock and could end the entrance before the test looks
        LiveRoomHost.close();
        // Welcomes are turned off only for the second entry; the finally block turns them back on.
        Configure.ins().setLiveShowWelcomes(false);
        BaseRoomActivity again = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002).get();
        View[] entrance = new View[1];
        assertTrue(AppHost.waitFor(() -> (entrance[0] = again.findViewById(R.id.mount_layout)) != null && entrance[0].isShown(), 10000));
        assertEquals("Bob", ((TextView) again.findViewById(R.id.mount_entrance_name)).getText().toString());
        ImageView picture = again.findViewById(R.id.mount_icon);
        assertTrue(AppHost.waitFor(() -> picture.getDrawable() != null, 5000));
        // The drawable's intrinsic size must be 40 x 20, the Scooter picture's size.
        assertEquals(40, picture.getDrawable().getIntrinsicWidth());
        assertEquals(20, picture.getDrawable().getIntrinsicHeight());
        // Moving the clock forward 4 s must hide the entrance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(entrance[0].isShown());
    }

    /** Bob's record in the protocol stand-in's plug-in state (his mounts, the one he rides). */
    private static JSONObject bobsPlugins() throws Exception {
        JSONArray users = stub.rcshow.Server.data().getJSONObject("plugins").getJSONArray("users");
        // There is no end condition: if uid 10002 is missing, getJSONObject throws JSONException
        // past the last index.
        for (int i = 0; ; i++) {
            if (users.getJSONObject(i).getLong("uid") == 10002) {
                return users.getJSONObject(i);
            }
        }
    }

    private static String toast() {
        // Reads the text of the latest toast's message view from its layout; returns null when no
        // toast has been shown.
        return ShadowToast.getLatestToast() == null ? null : String.valueOf(((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(rc.share.R.id.message)).getText());
    }

    /** A tap on the view: the click goes to it or to the first of its parents that takes clicks. */
    private static void tap(View v) {
        // Climbs parents until it reaches one that is clickable, then clicks that view.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }
}
