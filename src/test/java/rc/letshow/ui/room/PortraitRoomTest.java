/*
 * Checks a viewer's portrait chat in the singer's room. The welcome line must name the newcomer.
 * Two faces picked from the emoji grid must go into the input as image spans and come back in the
 * chat list as one line showing two face images. It first waits for client data to hold at least
 * one page of faces.
 */
package rc.letshow.ui.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppData;
import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.fragments.PortraitLiveGroupChatFragment;

/** Alice's portrait show as Bob sees it: its chat, welcome line and emoji. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PortraitRoomTest {

    @After
    public void leave() {
        LiveRoomHost.close();
    }

    @Test
    public void portraitChatWelcomesAndSendsFaces() throws Exception {
        BaseRoomActivity room = LiveRoomHost.enterAlicesShow("bob@accounts.example", "bob-pass", 10002).get();
        // Waits until the face list has at least one page before the chat and emoji views are
        // used.
        assertTrue(AppHost.waitFor(() -> AppData.getInstance().getClientData().getFaceList().getPageCount() > 0, 5000));

        PortraitLiveGroupChatFragment chat = LiveRoomHost.fragment(room, PortraitLiveGroupChatFragment.class);
        View welcome = chat.getView().findViewById(R.id.box_welcome);
        // the welcome line shows the newcomer (and hides again after its time)
        TextView nick = welcome.findViewById(R.id.tv_nick);
        // contentEquals compares the CharSequence directly, so the nick must read exactly Bob.
        assertTrue(AppHost.waitFor(() -> "Bob".contentEquals(nick.getText()), 5000));

        room.findViewById(R.id.btn_icon_chat).performClick();
        room.findViewById(R.id.emojiBtn).performClick();
        ViewGroup pager = room.findViewById(R.id.chat_vpFace);
        // The pager must be shown and hold a page; its first child is taken as the first faces
        // grid.
        assertTrue(AppHost.waitFor(() -> pager.isShown() && pager.getChildCount() > 0, 3000));
        GridView faces = (GridView) pager.getChildAt(0);
        assertTrue(AppHost.waitFor(() -> faces.getChildCount() > 3, 3000));
        // Cell 3 must be an ImageView, so the fourth cell is a face.
        assertTrue(faces.getChildAt(3) instanceof ImageView);
        // Cells 0 and 3 are clicked as two faces, after which the input must hold two ImageSpans.
        faces.performItemClick(faces.getChildAt(0), 0, 0);
        faces.performItemClick(faces.getChildAt(3), 3, 3);
        EditText input = room.findViewById(R.id.inputField);
        assertEquals(2, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        room.findViewById(R.id.live_chat_send_msg).performClick();

        ListView lines = chat.getView().findViewById(R.id.lv_message);
        // Polls the list until some line shows both faces.
        assertTrue(AppHost.waitFor(() -> faces(lines) == 2, 5000));
    }

    /** The most face images that one line of the chat list shows. */
    private static int faces(ViewGroup v) {
        // Walks the tree depth-first and keeps the highest ImageSpan count found in any single
        // TextView with spanned text, not a total: two faces on separate lines give 1.
        int most = 0;
        for (int i = 0; i < v.getChildCount(); i++) {
            View c = v.getChildAt(i);
            if (c instanceof TextView && ((TextView) c).getText() instanceof Spanned) {
                Spanned s = (Spanned) ((TextView) c).getText();
                most = Math.max(most, s.getSpans(0, s.length(), ImageSpan.class).length);
            } else if (c instanceof ViewGroup) {
                most = Math.max(most, faces((ViewGroup) c));
            }
        }
        return most;
    }
}
