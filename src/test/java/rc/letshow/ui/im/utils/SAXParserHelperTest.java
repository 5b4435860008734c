/*
 * Checks how friend requests, sent as XML with Base64 fields, are read into FriendRequestInfo. One
 * test lets Alice's login fetch the seeded request from Dave and checks every field. The other
 * runs FriendReqXmlTask directly on TaskManager over three built requests, two of which share an
 * account. It checks both the parsed list and the effect on the input list.
 */
package rc.letshow.ui.im.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.common.base64.Base64;
import rc.letshow.common.task.TaskManager;
import rc.letshow.ui.im.model.FriendRequestInfo;
import rc.letshow.ui.im.model.OriReqInfo;
import rc.letshow.ui.im.task.FriendReqXmlTask;
import rc.letshow.ui.room.LiveRoomHost;

/** Friend requests come as XML with Base64 fields; the app reads them into FriendRequestInfo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SAXParserHelperTest {

    /**
     * Fills IMMsgManager.ADD_FRIEND_XML with five Base64 values in placeholder order: nick, extra,
     * account, then "Alice" and her account.
     */
    private static String request(String nick, String extra, String account) {
        return String.format(IMMsgManager.ADD_FRIEND_XML, Base64.encode(nick), Base64.encode(extra), Base64.encode(account),
                Base64.encode("Alice"), Base64.encode("alice@accounts.example"));
    }

    @Test
    public void aFriendRequestFromTheServerIsRead() throws Exception {
        LiveRoomHost.login("alice@accounts.example", "alice-pass", 10001);
        List<FriendRequestInfo> requests = IMMsgManager.getInstance().getFriendReqs();
        // The request list is filled during login, so it is polled for up to 8 seconds.
        assertTrue(AppHost.waitFor(() -> !requests.isEmpty(), 8000));
        FriendRequestInfo dave = requests.get(0);
        assertEquals(10004, dave.uid);
        assertEquals("Dave", dave.nick);
        assertEquals("Hi Alice, I'm new here", dave.extra);
        assertEquals("dave@accounts.example", dave.account);
        // The seeded request is expected to carry type "0".
        assertEquals("0", dave.type);
    }

    @Test
    public void aBatchKeepsOneRequestAnAccount() {
        // Wrapped in an ArrayList because the task removes entries, and the list from
        // Arrays.asList would throw UnsupportedOperationException on removal.
        List<OriReqInfo> xml = new ArrayList<>(Arrays.asList(
                new OriReqInfo(10004, request("Dave", "", "dave@accounts.example")),
                new OriReqInfo(10005, request("Dave again", "hello", "dave@accounts.example")),
                new OriReqInfo(10003, request("Carol", "Sing with me", "carol@accounts.example"))));
        FriendReqXmlTask task = new FriendReqXmlTask(xml, 4242);
        // The class given here is the type the parser builds for each request.
        task.setClass(FriendRequestInfo.class);
        List<List<FriendRequestInfo>> parsed = new ArrayList<>();
        // Every list the task delivers is collected; the test reads only the first.
        task.setOnXmlParseListener(parsed::add);
        TaskManager.getInstance().addTask(task);
        // The task runs through TaskManager, not on the test thread, so its result is awaited.
        assertTrue(AppHost.waitFor(() -> !parsed.isEmpty(), 5000));

        List<FriendRequestInfo> got = parsed.get(0);
        assertEquals(2, got.size());
        assertEquals(10004, got.get(0).uid);
        assertEquals("", got.get(0).extra);
        assertEquals("Carol", got.get(1).nick);
        assertEquals("Sing with me", got.get(1).extra);
        // the entry that repeats an account leaves the queue
        assertEquals(2, xml.size());
        assertEquals(10003, xml.get(1).uid);
    }
}
