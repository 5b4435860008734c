/*
 * Enters a live room, posts gift events on the default EventBus as a received burst would be, and
 * reads back the pieces that get added to the room's SpiritView. A burst shows no pieces until
 * gift animation is turned on, and none for nine gifts. Ten cheap gifts form an even ring and 66
 * pricier ones a star of larger pieces. 520 gifts are capped at 99 pieces. Between bursts the room
 * is paused and resumed, which ends the previous burst's render thread.
 */
package rc.letshow.AnimationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rc.letshow.TestApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.gift.GiftBdCastItem;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.ui.LiveSettingActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.LiveRoomHost;

/** A burst of gifts received in the live room gathers on the room's SpiritView in its shape. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class GiftShapDataHelperTest {

    /** The pieces that num gifts of that price put on the view (as the group chat posts a burst). */
    private static List<Spirit> burst(SpiritView view, int num, int price) {
        // Counting what was already in the list lets each burst report only the pieces it added.
        int before = view._SpiritesTmp.size();
        GiftBdCastItem gift = new GiftBdCastItem();
        gift.num = num;
        gift.propItem = new PropItemInfo();
        gift.propItem.price = price;
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The pieces are read right after post returns, so the room must handle this event on the
        // posting thread.
        EventBus.getDefault().post(new ShowEvent(ShowEvent.LIVING_ROOM_ANIMATION_GIFT_RECEIVED, gift, image));
        List<Spirit> pieces = new ArrayList<>();
        // Spirit is needed to reach the position and size fields that reach() reads.
        for (ISpirit s : view._SpiritesTmp.subList(before, view._SpiritesTmp.size())) {
            pieces.add((Spirit) s);
        }
        return pieces;
    }

    /** The room pauses and resumes; the burst's render thread ends. */
    private static void pause(ActivityController<BaseRoomActivity> room, SpiritView view) throws InterruptedException {
        room.pause();
        // Waits up to 5 seconds for the render thread to end before the room resumes for the next
        // burst.
        view._thread.join(5000);
        room.resume();
    }

    /** Smallest and largest distance of the pieces' centres from the middle of the view. */
    private static float[] reach(SpiritView view, List<Spirit> pieces) {
        float min = Float.MAX_VALUE;
        float max = 0;
        for (Spirit s : pieces) {
            // A piece's centre is its top-left destination plus half its size, measured from the
            // centre of the view.
            float d = (float) Math.hypot(s.mPtDst.x + s.mWidth / 2f - view.getWidth() / 2f,
                    s.mPtDst.y + s.mHeight / 2f - view.getHeight() / 2f);
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        return new float[] {min, max};
    }

    @After
    public void leave() {
        // Runs after every test, failing ones included, so a room left open does not carry into
        // the next test.
        LiveRoomHost.close();
    }

    @Test
    public void aBurstGathersInTheShapeOfItsCount() throws Exception {
        ActivityController<BaseRoomActivity> room = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002);
        SpiritView view = (SpiritView) room.get().findViewById(R.id.spiritView);
        // reach() measures from the view's middle, which needs the view laid out.
        assertTrue(view.getWidth() > 0);
        // gift animation is off until the user turns it on

        assertEquals(0, burst(view, 10, 10).size());

        // the user turns the gift animation on in the live settings
        Robolectric.buildActivity(LiveSettingActivity.class).setup().get().findViewById(R.id.sw_enable_gift_animation).performClick();
        assertEquals(0, burst(view, 9, 10).size());

        // ten roses: a ring of ten small pieces round the middle of the view
        List<Spirit> ring = burst(view, 10, 10);
        assertEquals(10, ring.size());
        for (Spirit s : ring) {
            assertEquals(32, s.mWidth);
        }
        float[] r = reach(view, ring);
        // All ten centres lie within 2 px of the same radius.
        assertTrue(r[1] - r[0] < 2);

        // the room pauses and the burst stops; 66 cakes then make a star of bigger pieces, its
        // inner corners nearer the middle than its points
        pause(room, view);
        List<Spirit> star = burst(view, 66, 100);
        assertEquals(66, star.size());
        assertEquals(40, star.get(0).mWidth);
        r = reach(view, star);
        // The nearest centre is under half the farthest, so the star's inner corners sit well
        // inside its points.
        assertTrue(r[0] < 0.5f * r[1]);

        // however many come, a burst draws at most 99 pieces
        pause(room, view);
        assertEquals(99, burst(view, 520, 10).size());
    }
}
