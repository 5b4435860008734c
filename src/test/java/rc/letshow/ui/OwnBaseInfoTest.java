/*
 * Two flows that depend on the user's own base info after login. The messages test builds
 * MainFrame and the messages tab, polls the tab's list until a row contains the system-message
 * title, opens that row and waits for a known notice text on the next screen. The medals test
 * waits for the medal row on the Me tab, opens the medals list and expects two entries. hasText
 * searches a view tree for a substring of any TextView.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.UserSteps;
import rc.letshow.TestApp;
import rc.letshow.ui.im.ImMessageActivity;
import rc.letshow.ui.im.SystemMsgActivity;
import rc.letshow.ui.room.LiveRoomHost;

/** What the user's own base info brings: the system messages row and the medals row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class OwnBaseInfoTest {

    @Test
    public void theMessagesTabShowsTheSystemMessagesAndOpensThem() throws Exception {
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        // MainFrame is built and kept running until the end of the test, while the messages tab is
        // built on its own beside it.
        ActivityController<MainFrame> main = Robolectric.buildActivity(MainFrame.class).setup();
        ImMessageActivity tab = Robolectric.buildActivity(ImMessageActivity.class).setup().get();
        RecyclerView rows = UserSteps.find(tab.getWindow().getDecorView(), RecyclerView.class);
        String title = tab.getString(R.string.system_msg);
        View[] row = new View[1];
        // row[0] keeps the matching row across polls, so once found the loop is skipped and the
        // wait ends.
        assertTrue(AppHost.waitFor(() -> {
            for (int i = 0; row[0] == null && i < rows.getChildCount(); i++) {
                // Storing null on a miss is harmless, because the loop only runs while row[0] is
                // still null.
                row[0] = hasText(rows.getChildAt(i), title) ? rows.getChildAt(i) : null;
            }
            return row[0] != null;
        }, 8000));
        row[0].performClick();
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(SystemMsgActivity.class.getName(), next.getComponent().getClassName());
        SystemMsgActivity notices = Robolectric.buildActivity(SystemMsgActivity.class, next).setup().get();
        assertTrue(AppHost.waitFor(() -> hasText(notices.getWindow().getDecorView(), "Coins can now be topped up in the app"), 8000));
        main.pause().stop().destroy();
    }

    /**
     * True when this view or any descendant is a TextView whose text contains the given string,
     * not only when it matches it exactly; the search is depth-first and returns at the first hit.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void alicesMeTabShowsHerMedalsAndTheirList() throws Exception {
        LiveRoomHost.login("alice@accounts.example", "alice-pass", 10001);
        MineActivity me = Robolectric.buildActivity(MineActivity.class).setup().get();
        View medals = me.findViewById(R.id.box_medal);
        assertTrue(AppHost.waitFor(medals::isShown, 8000));
        medals.performClick();
        MyMedalsActivity list = Robolectric.buildActivity(MyMedalsActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
        // Counted once without waiting, so the adapter must already be filled when setup returns.
        assertEquals(2, UserSteps.find(list.getWindow().getDecorView(), ListView.class).getAdapter().getCount());
    }
}
