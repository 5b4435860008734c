/*
 * Opens FamiliesActivity logged in as 10002, waits for its two families, then drags with synthetic
 * touches. A 30 px pull must not start refreshing and a 400 px one must, and after the server
 * answers the list again holds two families.
 */
package rc.letshow.ui.component.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.FamiliesActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.component.PtrWithLoadMoreListView;
import rc.letshow.ui.model.FamilyInfo;
import rc.letshow.ui.room.LiveRoomHost;

/** Pulling the family list down far enough loads it again from the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PullToRefreshBaseTest {

    private static void pull(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 21; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 21 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // A down, twenty moves and an up, 10 ms apart, with y stepping (to - from) / 20 each
            // time; from 50 to 450 that is 20 px a step.
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, 100, from + (to - from) * Math.min(i, 20) / 20, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static int families(PtrWithLoadMoreListView list) {
        int n = 0;
        for (int i = 0; i < list.getRefreshableView().getCount(); i++) {
            // Only FamilyInfo items count, so any other rows in the adapter are left out.
            n += list.getRefreshableView().getItemAtPosition(i) instanceof FamilyInfo ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aLongPullReloadsTheList() throws Exception {
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        FamiliesActivity screen = Robolectric.buildActivity(FamiliesActivity.class).setup().get();
        PtrWithLoadMoreListView list = (PtrWithLoadMoreListView) screen.findViewById(R.id.lv_data);
        assertTrue(AppHost.waitFor(() -> families(list) == 2, 8000));

        pull(list, 50, 80);
        // The state is read at once after the short drag, with no wait.
        assertFalse(list.isRefreshing());

        pull(list, 50, 450);
        assertTrue(list.isRefreshing());
        // only the server's answer ends the refresh
        assertTrue(AppHost.waitFor(() -> !list.isRefreshing(), 8000));
        // The reload brings back the same two families, since the server data is unchanged.
        assertEquals(2, families(list));
    }
}
