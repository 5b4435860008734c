/*
 * Checks in Robolectric that entering a voice group whose singer is live offers her show, and that
 * OK moves to it. A bare FragmentActivity stands in front on ActivityManager's stack, and
 * enterSession(20001, null) starts the voice room from it. Robolectric only records started
 * intents, so the test builds VoiceRoomActivity itself from the recorded one. It then finds the
 * offer dialog by its tag, clicks confirm, and expects the voice room to finish,
 * FullScreenLiveRoomActivity to be started, and the channel data to describe Alice's live show.
 */
package rc.letshow.ui.voiceroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.liveroom.fullscreen.FullScreenLiveRoomActivity;
import rc.letshow.ui.room.LiveRoomHost;

/** A voice group whose singer is live offers her show; OK goes from the voice room to the show. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class VoiceToShowTest {

    @After
    public void leave() {
        LiveRoomHost.close();
    }

    @Test
    public void voiceGroupOfALiveSingerOffersHerShow() throws Exception {
        LiveRoomHost.login("bob", "bob-pass", 10002);
        FragmentActivity front = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The started intent is read off front, so front must be on the stack before enterSession
        // runs.
        ActivityManager.getInstance().pushActivity(front);
        SessionEntryManager.getInstance().enterSession(20001, null);
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array keeps the one found
        // for building the voice room.
        assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(front).getNextStartedActivity()) != null, 8000));
        VoiceRoomActivity voice = Robolectric.buildActivity(VoiceRoomActivity.class, started[0]).setup().get();

        String title = voice.getString(R.string.alert_title_text);
        // The dialog fragment is looked up by a tag equal to the alert title string; the test
        // relies on the offer being shown under that tag.
        assertTrue(AppHost.waitFor(() -> voice.getSupportFragmentManager().findFragmentByTag(title) != null, 5000));
        AlertDialog offer = (AlertDialog) voice.getSupportFragmentManager().findFragmentByTag(title);
        offer.getView().findViewById(R.id.btn_confirm).performClick();

        // Confirming must make the voice room finish itself before it is asked what it started.
        assertTrue(AppHost.waitFor(voice::isFinishing, 5000));
        Intent room = shadowOf(voice).getNextStartedActivity();
        assertEquals(FullScreenLiveRoomActivity.class.getName(), room.getComponent().getClassName());
        // the show of the group's channel, Alice's (stubs/server/seed.json, "shows")
        assertTrue(AppData.getInstance().getChannelData().isLiveRoom());
        assertEquals(20001, AppData.getInstance().getChannelData().sid);
        assertEquals(30001, AppData.getInstance().getChannelData().cid);
        assertEquals(10001, AppData.getInstance().getChannelData().getCurrentSingerSummary().uid);
    }
}
