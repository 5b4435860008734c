/*
 * Walks a singer from the Me tab through the live-setting screen to the area chooser, building
 * each next screen with Robolectric from the intent the previous screen started. The chooser must
 * list three areas from the server. The test picks the third, saves with the title's right button
 * and waits for the chooser to finish. It then checks that the first user record in HttpStandIn's
 * data holds the chosen area name and that the resumed settings screen shows it.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.room.LiveRoomHost;
import stub.http.HttpStandIn;

/** A singer's live area: Me, Live settings, Live area; the server's areas, the choice saved and shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class LiveAreaTest {

    @Test
    public void aliceChoosesHerAreaFromTheServersList() throws Exception {
        LiveRoomHost.login("alice@accounts.example", "alice-pass", 10001);
        ActivityController<MineActivity> tab = Robolectric.buildActivity(MineActivity.class).setup();
        MineActivity me = tab.get();
        assertTrue(AppHost.waitFor(() -> me.findViewById(R.id.tv_live_setting).isShown(), 5000));
        me.findViewById(R.id.tv_live_setting).performClick();
        ActivityController<SingerLiveSettingActivity> back = Robolectric.buildActivity(SingerLiveSettingActivity.class,
                started(me, SingerLiveSettingActivity.class)).setup();
        SingerLiveSettingActivity settings = back.get();
        settings.findViewById(R.id.box_live_area).performClick();
        Activity areas = Robolectric.buildActivity(ChooseLiveAreaActivity.class, started(settings, ChooseLiveAreaActivity.class)).setup().get();
        RecyclerView list = areas.findViewById(R.id.rv_live_area);
        // getChildCount counts laid-out rows, so the wait ends once all three areas are bound;
        // index 2 is the third row.
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 3, 5000));
        assertEquals("Malaysia", ((TextView) list.getChildAt(2).findViewById(R.id.tv_area)).getText().toString());
        list.getChildAt(2).performClick();
        areas.findViewById(R.id.tv_title_right).performClick();
        assertTrue(AppHost.waitFor(areas::isFinishing, 5000));

        assertEquals("Malaysia", HttpStandIn.data().getJSONArray("users").getJSONObject(0).getString("area_name"));
        // The pause and resume cycle lets the settings screen pick up the saved area before its
        // label is read.
        back.pause().resume();
        assertEquals("Malaysia", ((TextView) settings.findViewById(R.id.tv_live_area)).getText().toString());
        // Both controllers are driven to destroy so neither screen outlives the test.
        back.pause().stop().destroy();
        tab.pause().stop().destroy();
    }

    /**
     * Returns the intent the activity started, falling back to the application's queue when the
     * start went through the application context, and asserts its target class so a wrong screen
     * fails here; if neither queue holds an intent, getComponent throws a NullPointerException.
     */
    private static Intent started(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
