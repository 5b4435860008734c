/*
 * Shows VoiceRoomEntryFragment in a bare FragmentActivity and waits for the list of two groups
 * plus the refresh, header and footer rows, then adds a group to HttpStandIn's sessions. A short
 * pull must leave both the list and the refresh row as they were. A long pull must reload the list
 * to six items and fold the refresh row back to height 0. The added group is removed in finally.
 */
package rc.letshow.ui.component.irecyclerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.R;
import rc.letshow.ui.voiceroom.fragments.VoiceRoomEntryFragment;
import stub.http.HttpStandIn;

/** Pulling the voice room entry's list of hot groups down far enough loads it again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class IRecyclerViewTest {

    /** Height of the refresh row (the list's first), once the list is laid out. */
    private static int refreshRow(IRecyclerView list) {
        AppHost.waitFor(() -> false, 300);
        View row = list.getLayoutManager().findViewByPosition(0);
        // A row scrolled out of view is null and counts as height 0.
        return row == null ? 0 : row.getHeight();
    }

    private static void pull(IRecyclerView list, float to) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 21; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 21 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events 0 to 21 are a down at y 20, twenty moves and an up, 10 ms apart. y moves (to
            // - 20) / 20 per step, so a pull to 600 steps 29 px at a time, and min keeps the up at
            // to.
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, 100, 20 + (to - 20) * Math.min(i, 20) / 20, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            // Measuring and laying out after every event applies the size the list asks for
            // mid-drag, as frames would on a device.
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
    }

    @Test
    public void aLongPullLoadsTheListAgain() throws Exception {
        AppHost.start();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new VoiceRoomEntryFragment()).commitNow();
        IRecyclerView list = (IRecyclerView) activity.findViewById(R.id.irv_voice_groups);
        // the refresh, header and footer rows round the server's two groups
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 5, 8000));
        assertEquals(0, refreshRow(list));

        JSONArray sessions = HttpStandIn.data().getJSONArray("sessions");
        synchronized (HttpStandIn.data()) {
            sessions.put(new JSONObject().put("sid", 29999).put("name", "New group").put("owner", 10004));
        }
        try {
            pull(list, 60);
            // A 40 px pull reloads nothing: the count stays 5.
            assertEquals(0, refreshRow(list));
            assertEquals(5, list.getAdapter().getItemCount());

            pull(list, 600);
            assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 6, 8000));
            assertEquals(0, refreshRow(list));
        } finally {
            synchronized (HttpStandIn.data()) {
                // Removing the last entry drops the group added above, leaving the seed's groups
                // for later tests.
                sessions.remove(sessions.length() - 1);
            }
        }
    }
}
