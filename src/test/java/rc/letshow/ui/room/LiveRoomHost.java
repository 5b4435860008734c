/*
 * Holds the shared steps for Robolectric tests that need a logged-in app or an open live room.
 * login resets EventBus's main-thread poster, starts AppHost and waits for a fresh token.
 * enterAlicesShow builds on login: it pushes a plain front activity, asks SessionEntryManager to
 * enter the show, and builds the room activity from the intent that results. The controller is
 * kept in a static field, so close() can tear the room down after each test; fragment() finds a
 * room's panels.
 */
package rc.letshow.ui.room;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.SessionEntryManager;

/**
 * What a user does, for the tests that need the app logged in or in a live room: logs in with an
 * account of stubs/server/seed.json, and enters the live room of Alice's show (session 20001,
 * channel 30001) from the screen in front, as a tap on the singer does.
 */
public final class LiveRoomHost {
    /**
     * The last room entered; close() destroys it and clears this field, so it is null between
     * tests.
     */
    private static ActivityController<BaseRoomActivity> entered;

    private LiveRoomHost() {
    }

    /**
     * Robolectric drops the main looper's messages at the end of a test; EventBus's main-thread
     * poster, whose message went with them, would wait for it for good, and no onEventMainThread
     * event posted from another thread would arrive again. Its queue (the last test's events) is
     * dropped too, and it is set going.
     */
    public static void resetEventBus() throws ReflectiveOperationException {
        // Reaches EventBus's private poster, its queue and its flag by reflection; each lookup
        // throws a ReflectiveOperationException if a field or method name differs.
        Field field = EventBus.class.getDeclaredField("mainThreadPoster");
        field.setAccessible(true);
        Object poster = field.get(EventBus.getDefault());
        // Locks on the poster object while its queue is drained and its flag is cleared, so both
        // changes are made under one lock.
        synchronized (poster) {
            field = poster.getClass().getDeclaredField("queue");
            field.setAccessible(true);
            Object queue = field.get(poster);
            Method poll = queue.getClass().getDeclaredMethod("poll");
            poll.setAccessible(true);
            // Polls until poll returns null, which empties the queue of events left by the
            // previous test.
            while (poll.invoke(queue) != null) {
                continue;
            }
            field = poster.getClass().getDeclaredField("handlerActive");
            field.setAccessible(true);
            // Clearing handlerActive lets the next post send a new message to the main looper.
            field.setBoolean(poster, false);
        }
    }

    /** Starts the app (AppHost) and logs in; returns once the app holds the login's new token. */
    public static void login(String account, String password, long uid) throws ReflectiveOperationException {
        resetEventBus();
        AppHost.start();
        TokenInfo old = AppData.getInstance().getClientData().getTokenInfo();
        // Uses an empty string when no token is held yet, so any new non-null token differs from
        // it.
        String before = old == null ? "" : old.token;
        WidgetApp.getInstance().getClientApi().loginByAccountUnCheck(account, password, 0);
        assertTrue(AppHost.waitFor(() -> {
            TokenInfo t = AppData.getInstance().getClientData().getTokenInfo();
            // A token counts only when it belongs to the expected uid and differs from the one
            // held before, so a token left by an earlier test's login is not taken as success.
            return t != null && t.uid == uid && t.token != null && !t.token.equals(before);
        }, 8000));
    }

    /** Logs in and enters Alice's show; the room is created, started and resumed (close() ends it). */
    @SuppressWarnings("unchecked")
    public static ActivityController<BaseRoomActivity> enterAlicesShow(String account, String password, long uid)
            throws Exception {
        login(account, password, uid);
        // A bare FragmentActivity is pushed onto ActivityManager as the screen in front; the
        // room's start intent is then recorded on its shadow.
        FragmentActivity front = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityManager.getInstance().pushActivity(front);
        SingerSummary alice = new SingerSummary();
        alice.uid = 10001;
        alice.sid = 20001;
        alice.cid = 30001;
        alice.nick = "Alice";
        alice.isLiving = true;
        SessionEntryManager.getInstance().enterShowRoom(alice, null);
        Intent[] room = new Intent[1];
        // the room's start; a permission request an earlier room left in the queue goes by
        assertTrue(AppHost.waitFor(() -> (room[0] = shadowOf(front).getNextStartedActivity()) != null && room[0].getComponent() != null, 8000));
        // The class comes from the started intent, so whichever BaseRoomActivity subclass the app
        // chose is the one built.
        Class<BaseRoomActivity> type = (Class<BaseRoomActivity>) Class.forName(room[0].getComponent().getClassName());
        ActivityController<BaseRoomActivity> controller = Robolectric.buildActivity(type, room[0]);
        // a device applies the manifest's screenOrientation, which Robolectric leaves unspecified
        controller.get().setRequestedOrientation(front.getPackageManager()
                .getActivityInfo(room[0].getComponent(), 0).screenOrientation);
        // setup() runs create, start, post-create, resume and visible only after the orientation
        // is set, so the room is created in its manifest orientation.
        controller.setup();
        entered = controller;
        // Returns only once the show data names singer 10001, allowing 20 s for this.
        assertTrue(AppHost.waitFor(() -> AppData.getInstance().getShowData().getSingerUid() == 10001, 20000));
        return controller;
    }

    /**
     * A test's end: the room entered last closes and the app leaves its channel, so the next
     * test starts outside any room, with no room's handlers still listening.
     */
    public static void close() {
        // The teardown runs pause, stop and destroy in lifecycle order, and only for a room that
        // is not already destroyed.
        if (entered != null && !entered.get().isDestroyed()) {
            entered.pause().stop().destroy();
        }
        entered = null;
        // Leaves the channel only in state 3, the same state the stream test waits for after
        // joining.
        if (AppData.getInstance().getChannelData().state == 3) {
            WidgetApp.getInstance().getClientApi().PLeaveChannel();
        }
        // The condition is never true, so waitFor spends its whole 500 ms, giving the leave and
        // the teardown that time to settle.
        AppHost.waitFor(() -> false, 500);
    }

    /** The room's fragment of that class (its bottom panels are made once, shown and hidden). */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first attached fragment that is an instance of the type (subclasses
        // included), or null when there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
