/*
 * Logs in a user whose follow count must read 1, builds the Me tab, and checks that the store and
 * ticket rows start a web view whose URL carries the matching path and that the follows row opens
 * the follow list. In that list answer() opens the unfollow dialog twice: cancelling keeps the
 * row, and confirming empties the adapter. Confirming removes the follow from HttpStandIn's data,
 * so @After puts 10001 back into the first plugin user's follows when that list is empty.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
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

/** The Me tab's own rows (follows, wallet, tickets) and the unfollow dialog of My follows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MeTabTest {

    @Test
    public void ownRowsOpenTheirPagesAndTheDialogDoesWhatItsButtonsSay() throws Exception {
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        ActivityController<MineActivity> tab = Robolectric.buildActivity(MineActivity.class).setup();
        MineActivity me = tab.get();
        View follows = me.findViewById(R.id.box_follow_nums);
        // Waiting for both visibility and the count text 1 makes sure the follow data has loaded
        // before any row is clicked.
        assertTrue(AppHost.waitFor(() -> follows.isShown()
                && "1".contentEquals(((TextView) me.findViewById(R.id.tv_follow_nums)).getText()), 5000));
        me.findViewById(R.id.box_store).performClick();
        // Each click queues one started intent, and it is read before the next click so the
        // intents pair up with their rows.
        assertTrue(next(me).getStringExtra("ACTION_WEBVIEW_URL").contains("/wallet/"));
        me.findViewById(R.id.box_tick).performClick();
        assertTrue(next(me).getStringExtra("ACTION_WEBVIEW_URL").contains("/ticket/"));
        follows.performClick();
        Intent intent = next(me);
        assertEquals(MyFollowActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<MyFollowActivity> screen = Robolectric.buildActivity(MyFollowActivity.class, intent).setup();
        MyFollowActivity list = screen.get();
        ListView rows = list.findViewById(R.id.lv_follow);
        assertTrue(AppHost.waitFor(() -> rows.getChildCount() == 1, 5000));
        answer(list, rows, "Keep following");
        // Checked at once: cancelling should change nothing, so there is nothing to wait for.
        assertEquals(1, rows.getAdapter().getCount());
        answer(list, rows, "Unfollow");
        assertTrue(AppHost.waitFor(() -> rows.getAdapter().getCount() == 0, 5000));
        screen.pause().stop().destroy();
        tab.pause().stop().destroy();
    }

    /** Bob follows Alice again, as the seed has it, for the tests that read it. */
    @After
    public void followAgain() throws Exception {
        JSONArray follows = HttpStandIn.data().getJSONObject("plugins").getJSONArray("users").getJSONObject(0).getJSONArray("follows");
        // The follow is appended only when the list is empty, so the seeded single follow is not
        // duplicated when the unfollow did not happen.
        if (follows.length() == 0) {
            follows.put(10001);
        }
    }

    private static Intent next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Falls back to the application's queue when the start did not go through the activity;
        // returns null when neither queue holds an intent.
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Asks to unfollow the first row and taps the dialog's button with that text. */
    private static void answer(MyFollowActivity list, ListView rows, String button) {
        rows.getChildAt(0).findViewById(R.id.btn_unfollow).performClick();
        // A fixed 300 ms pause so the dialog exists before it is looked up by the "update" tag.
        AppHost.waitFor(() -> false, 300);
        DialogFragment dialog = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("update");
        // Both buttons are read and only the one whose label matches is clicked; a label that
        // matches neither clicks nothing.
        for (int id : new int[] {R.id.btn_confirm, R.id.btn_cancel}) {
            TextView b = dialog.getDialog().findViewById(id);
            if (button.contentEquals(b.getText())) {
                b.performClick();
            }
        }
        // A fixed one-second pause lets the unfollow request and the list refresh run before the
        // caller checks the adapter.
        AppHost.waitFor(() -> false, 1000);
    }
}
