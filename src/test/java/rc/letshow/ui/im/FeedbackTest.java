/*
 * Checks that feedback typed from Settings goes out as chat messages to uid 10000. Clicking the
 * feedback entry in SettingsActivity starts an intent, which is built into ChatActivity. The test
 * types two lines and sends each one, then waits until the local chat table for uid 10000 holds
 * two rows with a positive msgSeq and status 1. Finally it reads the last two messages in the
 * server's list. Both activities are torn down at the end.
 */
package rc.letshow.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.R;
import rc.letshow.ui.SettingsActivity;
import rc.letshow.ui.db.DaoManager;
import rc.letshow.ui.room.LiveRoomHost;
import stub.rcshow.Server;

/** Settings → Feedback: lines to the secretary are sent and reach the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class FeedbackTest {

    @Test
    public void feedbackLinesAreSentToTheSecretary() throws Exception {
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        ActivityController<SettingsActivity> opened = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = opened.get();
        // The click only starts an intent; ChatActivity is built from it below.
        settings.findViewById(R.id.feedback).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ActivityController<ChatActivity> talk = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = talk.get();
        // Each line is typed into the input field and sent on its own, so two separate messages go
        // out.
        for (String line : new String[] {"The mic cuts out", "Otherwise lovely"}) {
            ((EditText) chat.findViewById(R.id.inputField)).setText(line);
            chat.findViewById(R.id.live_chat_send_msg).performClick();
        }
        // beside the secretary's greeting, both lines are sent (status 1) and stored on the server
        assertTrue(AppHost.waitFor(() -> DaoManager.ins().getDaoSession().getChatInfoDao(10000).loadAll().stream()
                .filter(r -> r.msgSeq > 0 && r.status == 1).count() == 2, 5000));
        // The server keeps messages in stored order, so the newest two are at the end of the list.
        JSONArray stored = Server.data().getJSONArray("messages");
        // i = 1 is the last message and must hold the second line; i = 2 is the one before it,
        // holding the first line; both must go to 10000.
        for (int i = 1; i <= 2; i++) {
            JSONObject m = stored.getJSONObject(stored.length() - i);
            assertEquals(10000, m.getLong("to"));
            assertTrue(m.getString("data").contains(i == 1 ? "Otherwise lovely" : "The mic cuts out"));
        }
        // The activities are destroyed in the reverse order of their creation.
        talk.pause().stop().destroy();
        opened.pause().stop().destroy();
    }
}
