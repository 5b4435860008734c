/*
 * Recycler adapter that shows voice room chat messages as a name, an HH:mm time and the message
 * text run through TextUtils.translate. It keeps a LinkedList, capped at a set size, and drops the
 * oldest entry when a new one would pass the cap. Tapping a name opens that user's card, with
 * management functions when ChannelUserManagerController allows them. A manage click on the card
 * opens the manager options.
 */
package rc.letshow.ui.voiceroom;

import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import rc.letshow.AppApplication;
import rc.letshow.api.model.channel.ChatInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.fragments.UserCardFragment;
import rc.letshow.ui.im.utils.TextUtils;
import rc.letshow.ui.model.PublicChannelData;
import rc.letshow.ui.room.ChannelUserManagerController;
import rc.letshow.util.AppUtils;
import rc.letshow.util.Util;

public class VoiceRoomGroupChatAdapter extends BaseRecyclerAdapter<PublicChannelData> implements View.OnClickListener, UserCardFragment.OnUserCardEventListener {

    private FragmentActivity context;
    private int m_cxFace;
    private int m_cyFace;
    private SimpleDateFormat mDateTimeFormat;
    /**
     * Maximum number of stored messages; zero or a negative value means no limit.
     */
    private int mMaxItemCount;

    private ChannelUserManagerController mCUMC;

    public VoiceRoomGroupChatAdapter(FragmentActivity context, int maxItemCount) {
        this.context = context;
        mMaxItemCount = maxItemCount;

        // Sizes of 24 and 20 dp, converted to pixels and passed to TextUtils.translate for every
        // message.
        m_cxFace = Util.dip2px(AppApplication.getContext(), 24);
        m_cyFace = Util.dip2px(AppApplication.getContext(), 20);

        mDateTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // A LinkedList keeps the removal at index 0 in addItem cheap.
        datas = new LinkedList<>();

        mCUMC = new ChannelUserManagerController();
    }

    @Override
    public void addItem(PublicChannelData data) {
        if (mMaxItemCount>0) {
            // With a cap of 3 and 3 stored items, adding a fourth first removes item 0, so the
            // size stays at 3.
            if (datas.size() >= mMaxItemCount) {
                remove(0);
            }
        }
        super.addItem(data);
    }

    @Override
    public void onBindHolder(Holder holder, PublicChannelData data, int position) {

        TextView nameView = (TextView) holder.getView(R.id.name);
        TextView timeView = (TextView) holder.getView(R.id.time);
        TextView msgView = (TextView) holder.getView(R.id.msg);

        // type 1 is a chat message
        if (data.type == 1) {
            ChatInfo item = (ChatInfo) data.getBean();
            // Falls back to the numeric userId when the nick is empty.
            nameView.setText(AppUtils.isEmpty(item.nick) ? String.valueOf(item.userId) : item.nick);
            // Stores the userId as a boxed Long, which is the type onClick checks for.
            nameView.setTag(item.userId);
            nameView.setOnClickListener(this);

            // item.time is read as epoch milliseconds; for example, a time at 14:05 local time
            // shows as "14:05".
            String chatTime = mDateTimeFormat.format(new Date(item.time));
            timeView.setText(chatTime);
            msgView.setText(TextUtils.getInstance().translate(item.text, m_cxFace, m_cyFace, true));
        }
    }

    @Override
    public int getItemResId(int viewType) {
        return R.layout.item_voice_room_chat_msg;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.name) {
            Object tag = v.getTag();
            // Ignores name views whose tag is missing or is not a Long.
            if (tag == null || !(tag instanceof Long)) {
                return;
            }
            long userId = (Long) tag;

            // Opens the card over a translucent black background. The last argument says whether
            // management functions are shown, and the listener is attached only when a card is
            // returned.
            UserCardFragment userCardFragment = AppUtils.showUserCard(userId, Color.parseColor("#44000000"), false, mCUMC.shouldShowManageFunc(userId));
            if (userCardFragment!=null) {
                userCardFragment.setOnUserCardEventListener(this);
            }
        }
    }

    @Override
    public void onUserCardEvent(int event, long userId) {
        // Only the manage click is handled; other card events are ignored.
        if (event == EVENT_MANAGE_CLICK) {
            mCUMC.showManagerOption(context, userId);
        }
    }

}
