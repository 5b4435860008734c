/*
 * Logs in a seeded user, waits until the user info manager holds that account, builds the settings
 * screen, finds the edit-account row by its visible title and clicks it, then drives the edit
 * screen that AppStart.next returns. The test types a new name without a domain and expects the
 * saved account to keep the original domain part. The save rewrites HttpStandIn's shared user
 * data, so the @After step closes the screens and puts the record at index 3 back to its seeded
 * account and reset flag, leaving later tests the seeded state.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.AppStart;
import rc.letshow.TestApp;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.room.LiveRoomHost;
import stub.http.HttpStandIn;

/** Settings' edit-account row: the edit screen for the current account saves a new name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class EditAccountTest {

    @After
    public void end() throws Exception {
        AppStart.close();
        // The users array outlives this test class; without this reset the renamed account would
        // stay in the shared data for any later test.
        JSONArray users = HttpStandIn.data().getJSONArray("users");
        users.getJSONObject(3).put("account", "dave@accounts.example").put("resetAccount", true); // as seeded
    }

    @Test
    public void settingsRowEditsTheAccountName() throws Exception {
        LiveRoomHost.login("dave@accounts.example", "dave-pass", 10004);
        // Login completes asynchronously, so the account is polled until it matches before any
        // screen reads it.
        AppHost.waitFor(() -> "dave@accounts.example".equals(UserInfoManager.getInstance().getMyInfo().getAccount()), 8000);
        SettingsActivity settings = AppStart.build(SettingsActivity.class, null);
        row((ViewGroup) settings.getWindow().getDecorView(), settings.getString(R.string.title_edit_account)).performClick();
        EditAccountActivity edit = (EditAccountActivity) AppStart.next(settings, EditAccountActivity.class);
        // The cast relies on the edit screen placing its name field as the first child of
        // fragment_holder.
        EditText name = (EditText) ((ViewGroup) edit.findViewById(R.id.fragment_holder)).getChildAt(0);
        assertEquals("dave@accounts.example", name.getText().toString());

        name.setText("dave_sings");
        // The action bar's right button saves, and the screen finishing marks the save as done
        // before the stored account is read; only the part before the @ was typed, yet the
        // expected account carries the original domain, so the save appends it.
        edit.findViewById(R.id.actionbar_right).performClick();
        assertTrue(AppHost.waitFor(edit::isFinishing, 8000));
        assertEquals("dave_sings@accounts.example", UserInfoManager.getInstance().getMyInfo().getAccount());
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given
     * string exactly; it returns null when nothing matches, and the caller's performClick would
     * then throw a NullPointerException.
     */
    private static View row(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            View r = v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? v
                    : v instanceof ViewGroup ? row((ViewGroup) v, text) : null;
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}
