/*
 * Checks that read and delivery state reach the stub servers. Bob opens Alice's unread talk from
 * the Messages tab, and the server's copy of message 1002 must turn read. He then sends Dave a
 * line from a fresh ChatActivity, and the local ChatInfoDao must hold it as sent. Activities are
 * built and torn down by hand with Robolectric controllers, so each stage runs through a full
 * lifecycle.
 */
package rc.letshow.ui.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import rc.letshow.ui.db.ChatInfoDao;
import rc.letshow.ui.db.DaoManager;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.im.model.RecordListInfo;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.ui.room.LiveRoomHost;
import stub.http.HttpStandIn;

/** Read and delivery receipts: Bob opens Alice's unread message from the Messages tab; a message he sends is delivered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ReceiptsTest {

    @Test
    public void openingAnUnreadTalkReadsItAndASentMessageIsDelivered() throws Exception {
        LiveRoomHost.login("bob@accounts.example", "bob-pass", 10002);
        // setup() takes the tab through create, start and resume, so its fragment and list are in
        // place before the search.
        ImMessageActivity tab = Robolectric.buildActivity(ImMessageActivity.class).setup().get();
        // The list is found by walking the decor view, since the test has no view id for it.
        RecyclerView list = find(tab.getWindow().getDecorView());
        // A one-element array, because the lambda cannot assign a local; it keeps the last
        // matching index seen across polls.
        int[] row = {-1};
        assertTrue(AppHost.waitFor(() -> {
            for (int i = 0; i < ChatMsgManager.ins().getMsgList().size(); i++) {
                RecordListInfo r = ChatMsgManager.ins().getMsgList().get(i);
                // Matches a row only when its uid is 10001 and its unread count is above zero.
                row[0] = r.uid == 10001 && r.unRead > 0 ? i : row[0];
            }
            // Measures and lays out the list at 480 by 800 on every poll; without a layout pass,
            // no view holders are bound and findViewHolderForAdapterPosition returns null.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return row[0] >= 0 && list.findViewHolderForAdapterPosition(row[0]) != null;
        }, 8000));
        list.findViewHolderForAdapterPosition(row[0]).itemView.performClick();
        // The row's click starts ChatActivity, and its intent is replayed into a controller of the
        // test's own.
        Intent chat = shadowOf(tab).getNextStartedActivity();
        ActivityController<ChatActivity> talk = Robolectric.buildActivity(ChatActivity.class, chat).setup();
        assertTrue(AppHost.waitFor(() -> message(1002).getBoolean("read"), 5000));

        // The first chat is destroyed before the second is built, so only one ChatActivity is
        // alive at a time.
        talk.pause().stop().destroy();
        // Bob writes to Dave (a talk the other tests leave alone)
        talk = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("uid", 10004).putExtra("name", "Dave")).setup();
        EditText input = talk.get().findViewById(R.id.inputField);
        input.setText("See you at nine");
        // IME_ACTION_SEND on the input field sends the message, as the keyboard's send key does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        ChatInfoDao dao = DaoManager.ins().getDaoSession().getChatInfoDao(10004);
        // The DAO is per peer, here 10004, and exactly one stored row must have sent status and
        // contain the text.
        assertTrue(AppHost.waitFor(() -> dao.queryBuilder().where(ChatInfoDao.Properties.Status.eq(ChatInfo.STATUS_SENDED),
                ChatInfoDao.Properties.Msg.like("%See you at nine%")).count() == 1, 5000));
        talk.pause().stop().destroy();
    }

    private static JSONObject message(long id) {
        JSONArray messages = HttpStandIn.data().optJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            if (messages.optJSONObject(i).optLong("id") == id) {
                return messages.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search returning the first RecyclerView in child order, or null if the tree has
     * none.
     */
    private static RecyclerView find(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            RecyclerView r = find(((android.view.ViewGroup) v).getChildAt(i));
            if (r != null) {
                return r;
            }
        }
        return null;
    }
}
