/*
 * Enters the live room as host 10001, opens KickOffDialogFragment for uid 10004, and moves its two
 * PickerViews with synthetic touches before pressing OK. A Kicks subscriber registered on EventBus
 * catches the KickoffInfo posted, and its uid, seconds and reason must match the rows turned to.
 */
package rc.letshow.ui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.model.channel.KickoffInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.KickOffDialogFragment;
import rc.letshow.ui.room.LiveRoomHost;

/** A manager kicks a user out of the room for the time and reason turned to on the pickers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PickerViewTest {

    /** Hears the room's kick-offs (ClientEvent 1017). */
    public static class Kicks {
        /**
         * volatile so the value written where the event is posted is seen by the waitFor poll.
         */
        public volatile KickoffInfo last;

        public void onEvent(ClientEvent e) {
            if (e.type == 1017) {
                last = (KickoffInfo) e.tag;
            }
        }
    }

    private static void touch(PickerView picker, float fromRows, float toRows) {
        float middle = picker.getHeight() / 2f;
        // One row is taken as a fifth of the height, so offsets are counted in rows from the
        // middle: with a 500 px picker, -2 rows puts the finger at y 250 - 200 = 50.
        float row = picker.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The up lands where the last move did, and all three events share one time, so the drag
        // ends on the target row.
        float[] rows = {fromRows, toRows, toRows};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t, actions[i], picker.getWidth() / 2f, middle + rows[i] * row, 0);
            picker.dispatchTouchEvent(e);
            e.recycle();
        }
        // A fixed 400 ms wait lets the wheel settle on its row.
        AppHost.waitFor(() -> false, 400);
    }

    @After
    public void leave() {
        LiveRoomHost.close();
    }

    @Test
    public void theKickGoesOutForThePickedTimeAndReason() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("alice@accounts.example", "alice-pass", 10001).get();
        Kicks kicks = new Kicks();
        EventBus.getDefault().register(kicks);
        KickOffDialogFragment.newInstance(10004).show(room, "kick");
        AppHost.waitFor(() -> false, 300);
        PickerView time = (PickerView) room.findViewById(R.id.kickoff_picker_time);
        PickerView reason = (PickerView) room.findViewById(R.id.kickoff_picker_reason);
        // A zero height would collapse every offset to the same point, so layout is checked first.
        assertTrue(time.getHeight() > 0);

        // the time wheel is dragged two rows up (5 minutes -> 1 hour); the reason row below the
        // middle is tapped (abusive language -> advertising)
        touch(time, 0, -2);
        touch(reason, 1, 1);
        room.findViewById(R.id.btn_kickoff_group_ok).performClick();
        assertTrue(AppHost.waitFor(() -> kicks.last != null, 5000));
        EventBus.getDefault().unregister(kicks);
        assertEquals(10004, kicks.last.uid);
        assertEquals(3600, kicks.last.secs);
        assertEquals("Advertising", kicks.last.reason);
    }
}
