/*
 * Checks in Robolectric that a tap on a group row in VoiceRoomEntryActivity enters that group.
 * After a login, the test builds the activity and pushes it on ActivityManager's stack. It then
 * searches the window's view tree for the row showing "ID 20002", clicks it, and waits for the
 * app's channel data to report sid 20002. JUnit runs the @After hook after every test, passing or
 * failing, so LiveRoomHost is closed before the next one.
 */
package rc.letshow.ui.voiceroom;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import rc.letshow.ui.im.VoiceRoomEntryActivity;
import rc.letshow.ui.room.LiveRoomHost;

/** The Voice tab's hub: a tap on a recommended group enters that group. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class VoiceTabTest {

    @After
    public void leave() {
        LiveRoomHost.close();
    }

    @Test
    public void aTapOnARecommendedGroupEntersIt() throws Exception {
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        ActivityController<VoiceRoomEntryActivity> screen = Robolectric.buildActivity(VoiceRoomEntryActivity.class).setup();
        VoiceRoomEntryActivity tab = screen.get();
        ActivityManager.getInstance().pushActivity(tab);
        View[] row = new View[1];
        // The one-element array lets the lambda pass the found row out, since a lambda may only
        // read effectively final locals. The search runs again each time waitFor evaluates the
        // condition.
        assertTrue(AppHost.waitFor(() -> (row[0] = row(tab.getWindow().getDecorView(), "ID 20002")) != null, 8000));
        row[0].performClick();
        assertTrue(AppHost.waitFor(() -> AppData.getInstance().getChannelData().sid == 20002, 8000));
        screen.pause().stop().destroy();
    }

    /** The list row that shows the text. */
    private static View row(View v, String text) {
        // A match is a TextView whose text equals the string exactly. The climb then stops at the
        // view whose parent is a RecyclerView, the list item, so the text must sit inside a
        // RecyclerView.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            while (!(v.getParent() instanceof RecyclerView)) {
                v = (View) v.getParent();
            }
            return v;
        }
        // For a plain View the loop condition is false at once, so a leaf without a match gives
        // null. Children are searched depth-first in order, and the first hit wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = row(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
