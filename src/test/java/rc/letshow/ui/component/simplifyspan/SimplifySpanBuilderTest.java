/*
 * Builds BaseGroupChatListAdapter in a bare activity and inspects the spans on the sender line of
 * two messages. A join line must carry two badge ReplacementSpans whose widths are the badge
 * bitmap plus a gap. A chat line must carry one ClickableSpan over the sender's name, a coloured
 * colon and a movement method, and a tap on the name must add UserCardFragment to the activity.
 */
package rc.letshow.ui.component.simplifyspan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rc.letshow.AppHost;
import rc.letshow.TestApp;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.api.model.channel.ChatInfo;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.base.BaseGroupChatListAdapter;
import rc.letshow.ui.model.PublicChannelData;
import rc.letshow.util.UiUtils;
import rc.letshow.util.Util;

/** The group chat's lines: badges, the sender's name (coloured, tapped for the user card) and text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class SimplifySpanBuilderTest {

    private static TextView line(BaseGroupChatListAdapter adapter, FrameLayout parent, PublicChannelData msg) {
        adapter.addMessageToList(msg);
        // Each message is added, then its row is built at the last position with no view to reuse.
        return (TextView) adapter.getView(adapter.getCount() - 1, null, parent).findViewById(R.id.tv_sender);
    }

    @Test
    public void chatLinesShowBadgesAndATappableName() {
        AppHost.start();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The activity is pushed onto ActivityManager before any line is built; the card opened by
        // the name is later looked up on this same activity.
        ActivityManager.getInstance().pushActivity(activity);
        FrameLayout parent = new FrameLayout(activity);
        BaseGroupChatListAdapter adapter = new BaseGroupChatListAdapter(activity);

        // someone entering: rich and VIP badges, the last one set apart from the name
        ChannelUser dave = new ChannelUser();
        dave.uid = 10004;
        dave.setNick("Dave");
        dave.richLevel = 12;
        dave.vipLevel = 3;
        TextView join = line(adapter, parent, new PublicChannelData(PublicChannelData.TYPE_JOIN, dave));
        Spanned text = (Spanned) join.getText();
        // Each badge shows as a three-character "img" placeholder, so the rich badge spans 0 to 3
        // and the VIP badge 3 to 6, as the size calls below use.
        assertEquals("imgimgDave" + activity.getString(R.string.join_room), text.toString());
        ReplacementSpan[] badges = text.getSpans(0, text.length(), ReplacementSpan.class);
        assertEquals(2, badges.length);
        int rich = BitmapFactory.decodeResource(activity.getResources(), UiUtils.getRichLvId(12)).getWidth();
        int vip = BitmapFactory.decodeResource(activity.getResources(), UiUtils.getVipLvId(3)).getWidth();
        assertEquals(rich + Util.dip2px(activity, 2), badges[0].getSize(join.getPaint(), text, 0, 3, null));
        // The last badge gets the wider gap, 3.5 dp against 2 dp, which sets it apart from the
        // name that follows.
        assertEquals(vip + Util.dip2px(activity, 3.5f), badges[1].getSize(join.getPaint(), text, 3, 6, null));

        // a chat line: the coloured name, its colon, then the text; tapping the name opens the card
        TextView chat = line(adapter, parent, new PublicChannelData(PublicChannelData.TYPE_CHAT, new ChatInfo(10003, "hi all", "Carol")));
        text = (Spanned) chat.getText();
        assertEquals("Carol：hi all", text.toString());
        ClickableSpan[] name = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, name.length);
        assertEquals(0, text.getSpanStart(name[0]));
        // The sender name is five characters, so its span covers 0 to 5 and the full-width colon
        // sits at 5 to 6.
        assertEquals(5, text.getSpanEnd(name[0]));
        ForegroundColorSpan[] colon = text.getSpans(5, 6, ForegroundColorSpan.class);
        assertEquals(activity.getResources().getColor(R.color.x_font_yellow), colon[0].getForegroundColor());
        // the line takes taps on its links; a tap on the name opens that user's card
        assertNotNull(chat.getMovementMethod());
        name[0].onClick(chat);
        // Pending transactions run first so the card's commit is applied before the card is looked
        // up.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("UserCardFragment"));
    }
}
