/*
 * Checks ChatMsgManager's conversation list, where each row holds a peer's last message and unread
 * count. After Alice logs in, the rows loaded from the server are checked. fromCarol() then feeds
 * messages into IMMsgManager as the IM server would and measures how the total unread count
 * changes. While ChatActivity is open for Carol, her messages count as read; once it is destroyed
 * they count again.
 */
package rc.letshow.ui.im.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.im.ChatActivity;
import rc.letshow.ui.im.model.RecordListInfo;
import rc.letshow.ui.room.LiveRoomHost;

/** The conversation list: each talk's last message and unread count, as messages come and are read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ChatMsgManagerTest {

    /**
     * Returns the conversation row for uid, or null when no row exists yet.
     */
    private static RecordListInfo row(int uid) {
        for (RecordListInfo r : ChatMsgManager.ins().getMsgList()) {
            if (r.uid == uid) {
                return r;
            }
        }
        return null;
    }

    /** A message from Carol reaches the app, as the IM server hands it over; returns the unread count then. */
    private static int fromCarol(String text, long id) {
        // The total unread is sampled first, so the result is the increase this one message
        // caused.
        int before = ChatMsgManager.ins().getUnReadCount();
        // The message is given the current time, so it is the newest message in the list.
        IMMsgManager.getInstance().onTextMessage(10003, text, id, System.currentTimeMillis());
        // Waits until Carol's row shows the new text as its last message.
        assertTrue(AppHost.waitFor(() -> text.equals(row(10003).msg), 5000));
        // The row whose message is newest must be the first in the list, as the same object.
        assertSame(row(10003), ChatMsgManager.ins().getMsgList().get(0));
        // For example, with a total of 4 before and 5 after, the result is 1.
        return ChatMsgManager.ins().getUnReadCount() - before;
    }

    @Test
    public void aTalkKeepsItsLastMessageAndUnreadCount() throws Exception {
        LiveRoomHost.login("alice@accounts.example", "alice-pass", 10001);
        // the server's messages: with Bob the newer one (Alice's own) is last; Dave asks to be a friend
        assertTrue(AppHost.waitFor(() -> row(10002) != null && row(10003) != null && row(ChatMsgManager.UID_FRIEND_REQUEST) != null, 8000));
        // and the newest notice, which the login's own base info brings when it is new to the app
        AppHost.waitFor(() -> row(ChatMsgManager.UID_SYSTEM) != null, 2000);
        assertEquals("Thanks Bob, see you tonight", row(10002).msg);
        // Alice's own reply is the last message with Bob, so that talk has nothing unread.
        assertEquals(0, row(10002).unRead);
        // The pending friend request shows as one unread on its own row.
        assertEquals(1, row(ChatMsgManager.UID_FRIEND_REQUEST).unRead);

        // With no chat open, one message from Carol adds exactly one unread.
        assertEquals(1, fromCarol("Still on for nine?", 900001));
        assertTrue(row(10003).unRead > 0);

        // Alice opens the talk with Carol: read, and so is what comes while it is open
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent().putExtra("uid", 10003).putExtra("name", "Carol")).setup();
        // Opening the chat clears Carol's unread count within 5 seconds.
        assertTrue(AppHost.waitFor(() -> row(10003).unRead == 0, 5000));
        // With the chat still open, a new message from Carol leaves the total unchanged, so the
        // increase is 0.
        assertEquals(0, fromCarol("Bring the mic", 900002));
        assertEquals(0, row(10003).unRead);

        chat.pause().stop().destroy();
        // Once the chat is destroyed, Carol's messages count again: one more, and her row shows 1.
        assertEquals(1, fromCarol("Where are you?", 900003));
        assertEquals(1, row(10003).unRead);
    }
}
