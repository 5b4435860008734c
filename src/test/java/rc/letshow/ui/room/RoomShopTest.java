package rc.letshow.ui.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import rc.letshow.AppHost;
import rc.letshow.UserSteps;
import rc.letshow.TestApp;
import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.fragments.MountBottomFloatFragment;

/** Bob in Alice's room: a mount he can't pay for (More, Mounts, the shop), and an egg he smashes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RoomShopTest {

    @After
    public void leave() {
        LiveRoomHost.close();
    }

    @Test
    public void aMountBeyondTheCoinsSaysSoAndAnEggShowsTheGiftsWon() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002).get();
        room.findViewById(R.id.btn_icon_more).performClick();
        AppHost.waitFor(() -> false, 300);
        // the More panel's cells take taps on their icons
        ((View) UserSteps.text(room.getWindow().getDecorView(), "Mounts").getParent()).findViewById(R.id.icon).performClick();
        AppHost.waitFor(() -> false, 300);
        View mounts = LiveRoomHost.fragment(room, MountBottomFloatFragment.class).getView();
        mounts.findViewById(R.id.radio_mount_market).performClick();
        View[] car = new View[1];
        assertTrue(AppHost.waitFor(() -> (car[0] = UserSteps.text(mounts, "Sports car")) != null, 5000));
        tap(car[0]);
        mounts.findViewById(R.id.market_send_btn).performClick();
        // Bob has 800 coins, the car costs 3000 a month
        assertTrue(toast(), AppHost.waitFor(() -> room.getString(R.string.buy_mount_error_168).equals(toast()), 10000));

        // the eggs open after the room's countdown (the user waits it out); the bronze egg is free
        View egg = room.findViewById(R.id.rl_egg);
        assertTrue(AppHost.waitFor(egg::isShown, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        egg.performClick();
        View[] smash = new View[1];
        assertTrue(AppHost.waitFor(() -> (smash[0] = room.findViewById(R.id.tv_egg_smash)) != null && smash[0].isShown(), 5000));
        smash[0].performClick();
        TextView[] tip = new TextView[1];
        assertTrue(toast(), AppHost.waitFor(() -> (tip[0] = room.findViewById(R.id.tv_egg_result_tip)) != null && tip[0].isShown(), 10000));
        assertEquals("Gifts won: 1", tip[0].getText().toString());
    }

    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null : String.valueOf(((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(rc.share.R.id.message)).getText());
    }

    /** A tap on the view: the click goes to it or to the first of its parents that takes clicks. */
    private static void tap(View v) {
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }
}
