package rc.letshow.ui.voiceroom;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.room.LiveRoomHost;

/** Voice groups as their users go through them: entering, leaving, listening and managing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class VoiceGroupTest {
    private ActivityController<VoiceRoomActivity> room;

    @After
    public void leave() {
        if (room != null && !room.get().isDestroyed()) {
            room.pause().stop().destroy();
        }
        LiveRoomHost.close();
    }

    /** Logs in and enters voice group sid by its id, as the Voice tab does. */
    private VoiceRoomActivity enter(String account, long uid, long sid) throws Exception {
        LiveRoomHost.login(account + "@accounts.example", account + "-pass", uid);
        FragmentActivity front = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityManager.getInstance().pushActivity(front);
        SessionEntryManager.getInstance().enterSession(sid, null);
        Intent[] started = new Intent[1];
        assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(front).getNextStartedActivity()) != null, 8000));
        room = Robolectric.buildActivity(VoiceRoomActivity.class, started[0]).setup();
        assertTrue(AppHost.waitFor(() -> AppData.getInstance().getChannelData().cid != 0, 8000));
        return room.get();
    }

    private static AlertDialog alert(FragmentActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialog && f.isAdded()) {
                return (AlertDialog) f;
            }
        }
        return null;
    }

    @Test
    public void leavingAGroupShowsNoAlert() throws Exception {
        VoiceRoomActivity activity = enter("bob", 10002, 20001);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert(activity).getView().findViewById(R.id.btn_confirm).performClick();
        assertTrue(activity.isFinishing());
        AppHost.waitFor(() -> false, 300);
        assertNull(alert(activity));
    }
}
