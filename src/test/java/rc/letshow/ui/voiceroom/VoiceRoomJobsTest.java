/*
 * Covers voice-room jobs reached from the voice entry page: removing a favourite group, moving to
 * a password-protected channel, and sending a text chat message. Each new page is opened through
 * UserSteps from the Intent the previous page started. Lists are searched by visible text and
 * polled, because their data arrives asynchronously. The @After step destroys any room controller,
 * closes the host and closes everything UserSteps opened.
 */
package rc.letshow.ui.voiceroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rc.letshow.UserSteps.awaitTip;
import static rc.letshow.UserSteps.started;
import static rc.letshow.UserSteps.tap;
import static rc.letshow.UserSteps.text;
import static rc.letshow.UserSteps.user;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import rc.letshow.UserSteps;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.im.VoiceRoomEntryActivity;
import rc.letshow.ui.room.LiveRoomHost;

/** Voice-group jobs: favourite groups, a channel with a password, the room's text chat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class VoiceRoomJobsTest {
    private ActivityController<VoiceRoomActivity> room;

    @After
    public void leave() {
        // Only the channel test builds a room, so the controller may be null here.
        if (room != null) {
            room.pause().stop().destroy();
        }
        LiveRoomHost.close();
        UserSteps.closeAll();
    }

    @Test
    public void favouriteGroupsListAndOneIsRemoved() throws Exception {
        LiveRoomHost.login("carol", "carol-pass", 10003);
        VoiceRoomEntryActivity voice = UserSteps.open(VoiceRoomEntryActivity.class, null);
        voice.findViewById(R.id.icon_voice_room_favor).performClick();
        FragmentHolderActivity favourites = UserSteps.open(FragmentHolderActivity.class, started(voice, FragmentHolderActivity.class));
        View list = favourites.findViewById(R.id.fragment_holder);
        assertTrue(AppHost.waitFor(() -> text(list, "Karaoke Night") != null, 8000));
        View row = text(list, "Karaoke Night");
        // Climbs from the group name's text view to the ancestor row that carries the more icon,
        // whose click opens the row's menu.
        while (row.findViewById(R.id.icon_more) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.icon_more).performClick();
        tap(favourites.getWindow().getDecorView(), favourites.getString(R.string.cancel_collect));
        awaitTip(favourites.getString(R.string.voice_room_remove_favor_success));
        // Removal is checked in two places: the user's server record, which now has no favourites,
        // and the list, from which the row disappears.
        assertEquals(0, user(10003).getJSONArray("favorites").length());
        assertTrue(AppHost.waitFor(() -> text(list, "Karaoke Night") == null, 8000));
    }

    @Test
    public void enterAChannelWithItsPasswordAndChat() throws Exception {
        LiveRoomHost.login("bob", "bob-pass", 10002);
        VoiceRoomEntryActivity voice = UserSteps.open(VoiceRoomEntryActivity.class, null);
        ((EditText) voice.findViewById(R.id.et_session_id)).setText("20001");
        voice.findViewById(R.id.btn_enter_session).performClick();
        room = Robolectric.buildActivity(VoiceRoomActivity.class, started(voice, VoiceRoomActivity.class)).setup();
        VoiceRoomActivity r = room.get();
        // Entering group 20001 by its id lands in channel 30001.
        assertTrue(AppHost.waitFor(() -> AppData.getInstance().getChannelData().cid == 30001, 8000));

        r.findViewById(R.id.voice_room_channel_name).performClick();
        FragmentHolderActivity channels = UserSteps.open(FragmentHolderActivity.class, started(r, FragmentHolderActivity.class));
        enter(channels, "Quiet corner", "not-the-pass");
        // A fixed one-second wait lets any reply to the wrong password arrive before the test
        // asserts that nothing changed.
        AppHost.waitFor(() -> false, 1000);
        assertFalse(channels.isFinishing()); // the wrong password keeps the list
        assertEquals(30001, AppData.getInstance().getChannelData().cid);
        enter(channels, "Quiet corner", "corner-pass");
        // The right password moves the user to channel 30002, after which the channel list closes
        // itself.
        assertTrue(AppHost.waitFor(() -> AppData.getInstance().getChannelData().cid == 30002, 8000));
        assertTrue(AppHost.waitFor(channels::isFinishing, 8000));

        ((EditText) r.findViewById(R.id.inputField)).setText("Hello corner");
        r.findViewById(R.id.live_chat_send_msg).performClick();
        View chat = r.findViewById(R.id.msg_list);
        assertTrue(AppHost.waitFor(() -> UserSteps.find(chat, TextView.class) != null
                && chatShows(chat, "Hello corner"), 8000));
        // Sending clears the input field, so the message text no longer appears there.
        assertFalse(((EditText) r.findViewById(R.id.inputField)).getText().toString().contains("Hello"));
    }

    /**
     * Depth-first check that returns true as soon as any TextView in the tree contains part, and
     * false for a tree with none.
     */
    private static boolean chatShows(View v, String part) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString().contains(part);
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (chatShows(((android.view.ViewGroup) v).getChildAt(i), part)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the channel's row and answers its password prompt. */
    private static void enter(FragmentActivity channels, String name, String password) {
        ExpandableListView list = channels.findViewById(R.id.channelListView);
        assertTrue(AppHost.waitFor(() -> text(list, name) != null, 8000));
        View row = text(list, name);
        // Climbs to the list's direct child so that getPositionForView receives a row view the
        // list itself holds.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The password prompt is shown through a fragment transaction, so pending ones are run
        // before it is looked up by tag.
        channels.getSupportFragmentManager().executePendingTransactions();
        Fragment prompt = channels.getSupportFragmentManager().findFragmentByTag("PasswordInputDialog");
        ((TextView) prompt.getView().findViewById(R.id.input_text)).setText(password);
        prompt.getView().findViewById(R.id.btn_confirm).performClick();
    }
}
