/*
 * Checks that the weekly fan rank cell in a live room's More panel starts the web view activity,
 * with the cell's label as the page title. It enters the show and taps the More button. It then
 * polls until the panel fragment exists and its grid holds a cell with that label. It taps that
 * cell's icon and reads the intent that the tap started.
 */
package rc.letshow.ui.liveroom.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.R;
import rc.letshow.ui.WebViewActivity;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.LiveRoomHost;

/** The live room's More panel opens its web pages with their titles. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MoreBottomFloatFragmentTest {

    @After
    public void leave() {
        // Closes the room and leaves the channel after every test, including a failed one.
        LiveRoomHost.close();
    }

    @Test
    public void weeklyFanRankOpensWithItsTitle() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002).get();
        room.findViewById(R.id.btn_icon_more).performClick();
        String title = room.getString(R.string.more_fans_week_rank);
        View[] item = new View[1];
        assertTrue(AppHost.waitFor(() -> {
            MoreBottomFloatFragment more = LiveRoomHost.fragment(room, MoreBottomFloatFragment.class);
            View root = room.getWindow().getDecorView();
            // Each poll measures the window and lays it out at 480 x 800, so the panel's grid
            // creates its cells and find can reach them.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            // The found icon goes into a one-slot array, because a lambda cannot assign a local
            // variable.
            return more != null && more.getView() != null && (item[0] = find(more.getView(), title)) != null;
        }, 8000));
        item[0].performClick();
        // The start may be recorded on the application or on the activity, depending on which
        // context started it, so both are checked.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        web = web != null ? web : shadowOf(room).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(title, web.getStringExtra("ACTION_WEBVIEW_TITLE"));
    }

    /** The icon (the tap target) of the grid cell that shows that text. */
    private static View find(View v, String text) {
        // findViewById looks at the group and all its descendants and returns the first task view
        // it meets. Groups are therefore checked from the top down, and the first group whose
        // first task view has exactly this text yields its first icon view.
        if (v instanceof ViewGroup && v.findViewById(R.id.task) instanceof TextView
                && text.equals(((TextView) v.findViewById(R.id.task)).getText().toString())) {
            return v.findViewById(R.id.icon);
        }
        // Otherwise recurses into the children in order and returns the first match, or null when
        // no descendant matches.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
