/*
 * Drives a live room through LiveRoomHost and checks that the room passes back-key presses, bus
 * events and its own destruction to the handlers it holds. The test fetches a handler by class and
 * confirms it points back at the room. It then opens the gift panel to show that Back is taken by
 * a handler before the activity acts on it. Finally it posts a leave event and destroys the
 * controller to see that reference cleared. The @After step closes the host so each test starts
 * from a fresh session.
 */
package rc.letshow.ui.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rc.letshow.AppData;
import rc.letshow.TestApp;
import rc.letshow.ui.R;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.ui.liveroom.base.ViewSwipeController;
import rc.letshow.ui.liveroom.fragments.GiftsBottomFloatFragment;

/** The live room hands its keys, events and end to the room handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SimpleBaseRoomHandlerTest {

    @After
    public void leave() {
        LiveRoomHost.close();
    }

    @Test
    public void theRoomsEventsAndEndReachItsHandlers() throws Exception {
        ActivityController<BaseRoomActivity> controller = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002);
        BaseRoomActivity room = controller.get();
        SimpleBaseRoomHandler swipe = room.getRoomHandlerByClazz(ViewSwipeController.class);
        assertSame(room, swipe.mBaseRoomActivity);

        // Back goes to the handlers first: the open gift panel closes and the room stays.
        room.findViewById(R.id.btn_icon_gift).performClick();
        GiftsBottomFloatFragment gifts = LiveRoomHost.fragment(room, GiftsBottomFloatFragment.class);
        // The click queues fragment transactions, so they are run before visibility is read.
        // Without this the panel would not yet be shown when checked.
        room.getSupportFragmentManager().executePendingTransactions();
        assertTrue(gifts.isVisible());
        room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        room.getSupportFragmentManager().executePendingTransactions();
        // The handler used up the Back press, so the activity is not finishing even though Back
        // normally closes a room.
        assertFalse(gifts.isVisible());
        assertFalse(room.isFinishing());

        // Leaving: the channel is left and the room closes; once gone, its handlers let it go.
        EventBus.getDefault().post(new UIEvent(UIEvent.LEAVE_ROOM, null));
        assertTrue(room.isFinishing());
        assertEquals(1, AppData.getInstance().getChannelData().state);
        // The handler's back-reference is only expected to be null after the full pause, stop,
        // destroy sequence, so this order matters.
        controller.pause().stop().destroy();
        assertNull(swipe.mBaseRoomActivity);
    }
}
