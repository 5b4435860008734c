/*
 * Logs in, builds MainFrame and waits until the server's record for uid 10002 gains a deviceToken.
 * Toggling the push switch twice must first remove the token from that record and then bring back
 * the same token. bob() looks the record up by uid in HttpStandIn's users array on every call, so
 * each poll sees current data.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import rc.letshow.ui.room.LiveRoomHost;
import stub.http.HttpStandIn;

/** Push registration: the device's token reaches the server after login, and follows the push switch. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PushTokenTest {

    @Test
    public void theTokenFollowsLoginAndThePushSwitch() throws Exception {
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        ActivityController<MainFrame> main = Robolectric.buildActivity(MainFrame.class).setup();
        assertTrue(AppHost.waitFor(() -> bob().has("deviceToken"), 5000));
        String token = bob().getString("deviceToken");

        ActivityController<MessageSettingActivity> screen = Robolectric.buildActivity(MessageSettingActivity.class).setup();
        MessageSettingActivity settings = screen.get();
        settings.findViewById(R.id.msg_push).performClick();
        assertTrue(AppHost.waitFor(() -> !bob().has("deviceToken"), 5000));
        settings.findViewById(R.id.msg_push).performClick();
        assertTrue(AppHost.waitFor(() -> bob().has("deviceToken"), 5000));
        // The token must equal the one first sent, not merely be present again.
        assertEquals(token, bob().getString("deviceToken"));
        screen.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    private static JSONObject bob() throws Exception {
        JSONArray users = HttpStandIn.data().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getLong("uid") == 10002) {
                return users.getJSONObject(i);
            }
        }
        // A missing uid fails the test as an assertion instead of returning null.
        throw new AssertionError();
    }
}
