/*
 * Drives the connector through the app's IClientApi and checks what reaches the EventBus. start()
 * registers a Posted subscriber and unregister() removes it after each test; Posted keeps the
 * first payload of each event type under a key of one letter for the event class plus the type
 * number. Each test waits with AppHost.waitFor for a key before asserting, since the events arrive
 * on other threads.
 */
package rc.letshow.api.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.model.channel.ChatInfo;
import rc.letshow.api.model.channel.SessionInfo;
import rc.letshow.protocol.ImListener;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;

/**
 * The login, room and IM listeners behind RCNative (the server stand-in in stubs/server), reached
 * as the app reaches them: through ClientApi, LoginApiImpl, RoomApiImpl and ImApiImpl.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RCConnectorTest {

    /** The first of each event that the app posts (the room's come from the server's loop thread). */
    public static class Posted {
        /**
         * Synchronized because the server's loop thread writes while the test thread reads;
         * putIfAbsent keeps the first payload, so EventData of type 1001 is stored once under
         * "E1001" and later ones are ignored.
         */
        final Map<String, Object> first = Collections.synchronizedMap(new HashMap<String, Object>());

        /**
         * greenrobot's EventBus finds these methods by the name onEvent and routes each event
         * class to the one taking it.
         */
        public void onEvent(EventData e) {
            first.putIfAbsent("E" + e.type, e.data);
        }

        public void onEvent(ClientEvent e) {
            first.putIfAbsent("C" + e.type, e.data);
        }

        public void onEvent(VoiceRoomEvent e) {
            first.putIfAbsent("V" + e.type, e.data);
        }
    }

    private final Posted posted = new Posted();

    @After
    public void unregister() {
        // Without this the Posted of an earlier test would stay on the default bus and keep
        // recording.
        EventBus.getDefault().unregister(posted);
    }

    private IClientApi start() {
        AppHost.start();
        // Registered after the app starts, so events posted during AppHost.start itself are not
        // recorded.
        EventBus.getDefault().register(posted);
        return WidgetApp.getInstance().getClientApi();
    }

    private static void login(IClientApi api, String account, String password) {
        // Waits up to 10 s for isLogined and fails the test otherwise.
        api.loginByAccount(account, password, 0);
        assertTrue(AppHost.waitFor(api::isLogined, 10000));
    }

    @Test
    public void accountLoginSetsTheUidOrReportsTheFailure() {
        IClientApi api = start();
        // Clears the stored token so the wrong-password attempt starts with no uid.
        AppData.getInstance().getClientData().clearToken();
        api.loginByAccount("bob", "wrong", 0);
        assertTrue(AppHost.waitFor(() -> posted.first.get("E1001") != null, 10000));
        // The failed attempt's payload stays the first E1001, so the later login cannot replace
        // it.
        assertEquals(LoginApiImpl.RES_EPERM, posted.first.get("E1001"));

        login(api, "bob", "bob-pass");
        // After the good login C1000's first payload is 200 and the token info holds uid 10002.
        assertEquals(200, posted.first.get("C1000"));
        assertEquals(10002, AppData.getInstance().getClientData().getTokenInfo().uid);
    }

    @Test
    public void voiceRoomJoinAndTextReachTheRoomListener() {
        IClientApi api = start();
        login(api, "alice", "alice-pass");
        // The wait is on C1005 alone; E1003 and V3 are then expected to have been posted already.
        api.PJoinChannel(20001, 0, false);
        assertTrue(AppHost.waitFor(() -> posted.first.get("C1005") != null, 10000));
        assertEquals(200, posted.first.get("E1003"));
        assertEquals("Evening Songs", ((SessionInfo) posted.first.get("V3")).getName());
        assertEquals(10001L, posted.first.get("C1005"));
        assertEquals(30001, AppData.getInstance().getChannelData().cid); // cid 0: the room's first channel

        api.PSendText("Hello%20room"); // the app's texts come URL-encoded
        assertTrue(AppHost.waitFor(() -> posted.first.get("C1002") != null, 10000));
        ChatInfo chat = (ChatInfo) posted.first.get("C1002");
        assertEquals(10001, chat.userId);
        assertEquals("Hello room", chat.text);
    }

    @Test
    public void imTextGoesSentThenDelivered() {
        IClientApi api = start();
        List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // the app's IM listener, seen on its way in (ChatMsgHelper does nothing with "delivered")
        ImListener app = IMMsgManager.getInstance().getImListener();
        // A JDK dynamic proxy logs each listener method name and forwards the call to the app's
        // own listener, so the app still handles every call.
        WidgetApp.getInstance().getApiCore().getLoginApi().setImListener((ImListener) Proxy.newProxyInstance(
                ImListener.class.getClassLoader(), new Class<?>[] {ImListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.invoke(app, args);
                }));
        login(api, "alice", "alice-pass");
        // onContected is spelled as the listener method is named.
        assertTrue(AppHost.waitFor(() -> calls.contains("onContected"), 10000));

        rc.letshow.ui.im.model.ChatInfo msg = new rc.letshow.ui.im.model.ChatInfo();
        msg.type = 1;
        msg.uid = 10002;
        msg.timeMillis = System.currentTimeMillis();
        msg.setMsg(1, "See you tonight");
        // The proxy records the listener calls that follow the send.
        ChatMsgHelper.getInstance().sendMsg(msg);
        assertTrue(AppHost.waitFor(() -> calls.contains("onTextMessageDelivered"), 10000));
        // Delivered must come directly after sent in the recorded calls, e.g. sent at index 4 and
        // delivered at 5; any call between them fails this.
        assertEquals(calls.indexOf("onTextMessageSent") + 1, calls.indexOf("onTextMessageDelivered"));
        // The app updates this same ChatInfo: status becomes 1 and msgId a positive id.
        assertEquals(1, msg.status);
        assertTrue(msg.msgId > 0);
    }
}
