/*
 * Room handler that shows rocket-gift broadcasts as clickable danmaku rows and, on click, moves
 * the user to the receiving singer's room. onCreate registers with EventBus and onDestroy
 * unregisters. For ShowEvent type 2120, the JSON string is parsed into a GiftInfo, and addRocket
 * inflates the row stub on first use. A click checks whether the user is already in that room, the
 * login state and the room id. Only then does it close the current room and enter the new one with
 * a SingerSummary built from the GiftInfo.
 */
package rc.letshow.ui.liveroom.base;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.controller.LoginController;
import rc.letshow.gift.GiftManager;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.R;
import rc.letshow.ui.component.DanmakuView;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.util.AppUtils;
import rc.letshow.util.GsonTools;
import rc.letshow.util.TipHelper;

public class RocketController extends SimpleBaseRoomHandler implements View.OnClickListener {
    private DanmakuView dvRocket;
    private ViewStub vsRocketRow;
    /**
     * Singer uid read once in onCreate; a rocket to this uid means the user is already in that
     * room.
     */
    private int currentSingerUid;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(BaseRoomActivity activity) {
        super.onCreate(activity);
        vsRocketRow = (ViewStub) activity.findViewById(R.id.rocket_row);
        currentSingerUid = AppData.getInstance().getShowData().getSingerUid();
        EventBus.getDefault().register(this);
    }

    private void addRocket(GiftInfo info) {
        // A ViewStub can be inflated only once, so the DanmakuView found in it is kept and reused
        // for later rockets.
        if (dvRocket == null) {
            View view = vsRocketRow.inflate();
            dvRocket = (DanmakuView) view.findViewById(R.id.dv_rocket);
        }
        TextView textView;
        // In landscape the rocket is put on row 0 explicitly; in portrait the overload without a
        // row index is used.
        if (isLand()) {
            textView = dvRocket.addText(0, info.getRocketText(mBaseRoomActivity));
        } else {
            textView = dvRocket.addText(info.getRocketText(mBaseRoomActivity));
        }
        // The GiftInfo tag is what onClick reads back to pick the target room.
        textView.setTag(info);
        textView.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        final GiftInfo member = (GiftInfo) view.getTag();
        // Checks run in order: same room, then login state, then a valid sid; the first that fails
        // shows a tip and stops.
        if (member.receiver == currentSingerUid) {
            TipHelper.showShort(R.string.already_in_this_room);
            return;
        }
        // When not logged in, the tip depends on whether a login is still in progress.
        if (!AppApplication.getContext().isLogined()) {
            if (LoginController.getInstance().isLogining()) {
                TipHelper.showShort(R.string.logining_tip);
            } else {
                TipHelper.showShort(R.string.exception_tip);
            }
            return;
        }
        // A sid of 0 cannot be entered, so the user is asked to retry.
        if (member.sid==0) {
            TipHelper.showShort(R.string.network_error_retry_later);
            return;
        }

        // The current room is finished and the view disabled before entering the new room, so
        // further taps on this row do nothing.
        mBaseRoomActivity.finish();
        if (dvRocket != null)
            dvRocket.gc();
        view.setClickable(false);
        view.setEnabled(false);
        ChannelDataInfo channelDataInfo = AppData.getInstance().getChannelData();
        // The current singer's summary is kept as the last one before switching rooms.
        channelDataInfo.singerSummaryLast = channelDataInfo.getCurrentSingerSummary();
        SingerSummary sm = new SingerSummary();
        sm.uid = member.receiver;
        sm.sid = member.sid;
        sm.cid = member.cid;
        sm.nick = member.receiverNick;
        SessionEntryManager.getInstance().enterShowRoom(sm, null);
        // Both trackers receive the same action and source labels.
        UserActionTracker.sendAction("進直播間","火箭");
        NewUserTracker.sendAction("進直播間","火箭");
    }

    public void onEventMainThread(final ShowEvent event) {
        // rocket broadcast event
        if (event.type == 2120) {
            // Bad JSON, non-String data or a null nickname in getRocketText throws here, and the
            // rocket is dropped without notice.
            try {
                GiftInfo giftInfo = GsonTools.fromJson((String) event.data, GiftInfo.class);
                addRocket(giftInfo);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Filled by Gson from the broadcast JSON, matching fields by name.
     */
    public static class GiftInfo {
        int receiver;
        int sid;
        int cid;
        int id;
        int num;
        String senderNick;
        String receiverNick;


        public Spanned getRocketText(Context context) {
            // Names longer than 10 characters become 9 characters plus an ellipsis, e.g. an
            // 11-character name becomes 10 characters. The field itself is changed, so later calls
            // leave it as is.
            if (senderNick.length() > 10) {
                senderNick = senderNick.substring(0, 9) + "…";
            }
            if(receiverNick.length()>10){
                receiverNick = receiverNick.substring(0,9)+"…";
            }
            // The gift name is looked up by id; a null or empty name becomes an empty string in
            // the text.
            String name = GiftManager.getInstance().getGiftItem(id).name;
            String giftName;
            if (AppUtils.isEmpty(name)) {
                giftName = "";
            } else {
                giftName = name;
            }
            // The format receives sender, receiver, count and gift name in that order, and the
            // result is parsed as HTML.
            return Html.fromHtml(context.getString(R.string.rocket_msg_format,
                    senderNick, receiverNick, num, giftName));
        }
    }
}
