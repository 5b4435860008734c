/*
 * Runs the voice room's action bar: a title showing the current session name, a back button, and a
 * "more" button that opens a drop-down menu. onCreate looks up the views, the shared channel data,
 * the room manager and the speaker handler. It then fills the title and subscribes to EventBus so
 * the title follows session changes. The popup menu is built once on first use and relabelled from
 * live state each time it is shown. Every menu click returns through the same onClick, which
 * dismisses the menu and passes the action to the speaker handler, the client API, a fragment or
 * the activity.
 */
package rc.letshow.ui.voiceroom.handlers;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.AppData;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.SessionInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;
import rc.letshow.ui.voiceroom.VoiceRoomManager;
import rc.letshow.ui.voiceroom.fragments.ChannelListFragment;
import rc.letshow.ui.voiceroom.fragments.ChannelManageDialogFragment;

public class ActionBarHandler extends SimpleBaseRoomHandler implements View.OnClickListener {

    private TextView mTvTitle;
    private ImageView mBtnMore;
    /**
     * Created lazily by showDropDownMenu and then reused; it stays null until the "more" button is
     * first pressed, which is why hideDropDownMenu checks it.
     */
    private PopupWindow menu;
    private Button mMenuViewPlayer;
    private Button mMenuViewFavor;
    private View mMenuViewManageChannel;
    private View mMenuViewManageChannelLine;
    private ChannelDataInfo mChannelDataInfo;
    private VoiceRoomManager mVoiceRoomManager;
    private VoiceSpeakerHandler mVoiceSpeakerHandler;

    @Override
    public void onCreate(BaseRoomActivity activity) {
        super.onCreate(activity);
        mTvTitle = (TextView) activity.$(R.id.actionbar_tv_title);
        activity.$(R.id.actionbar_btn_back, this);
        mBtnMore = (ImageView) activity.$(R.id.actionbar_btn_more, this);
        mChannelDataInfo = AppData.getInstance().getChannelData();
        mVoiceRoomManager = VoiceRoomManager.getInstance();
        // Must be resolved here because both the mute menu item and its label call into this
        // handler, and the menu code assumes it is non-null.
        mVoiceSpeakerHandler = activity.getRoomHandlerByClazz(VoiceSpeakerHandler.class);

        // The title is filled once at start; later changes arrive through the type 3 event handled
        // below.
        updateSessionInfo();
        EventBus.getDefault().register(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(VoiceRoomEvent event) {
        // Only type 3 is handled; every other VoiceRoomEvent type is ignored by this handler.
        switch (event.type) {
            case 3:
                updateSessionInfo();
                break;
        }
    }

    private void updateSessionInfo() {
        SessionInfo sessionInfo = AppData.getInstance().getSessionDataInfo().getSessionInfo();
        // Without session info the title keeps whatever text it already had.
        if (null != sessionInfo) {
            mTvTitle.setText(sessionInfo.getName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_btn_back:
                mBaseRoomActivity.handleKeyBackEvent();
                break;
            case R.id.actionbar_btn_more:
                showDropDownMenu();
                break;
            case R.id.voice_room_menu_player_function:
                // Flips the current mute state; the button text is not changed here but is
                // recomputed the next time the menu is shown.
                mVoiceSpeakerHandler.setSpeakerMute(!mVoiceSpeakerHandler.isSpeakerMute());
                hideDropDownMenu();
                break;
            case R.id.voice_room_menu_favor_function:
                hideDropDownMenu();
                // Whether to add or remove is decided from the manager's current favourite state
                // for this channel's sid, and the label follows that same state on the next
                // showing.
                if (mVoiceRoomManager.isFavor(mChannelDataInfo.sid)) {
                    ClientApi.getInstance().removeFavor(mChannelDataInfo.sid);
                } else {
                    ClientApi.getInstance().addFavor(mChannelDataInfo.sid);
                }
                break;
            case R.id.voice_room_menu_channel_switch:
                hideDropDownMenu();
                // 弹出频道列表
                ChannelListFragment.show();
                break;
            case R.id.voice_room_menu_manage_channel:
                hideDropDownMenu();
                ChannelManageDialogFragment.show(mBaseRoomActivity);
                break;
            case R.id.voice_room_menu_exit:
                mBaseRoomActivity.showExitRoomDialog();
                hideDropDownMenu();
                break;
        }

    }

    private void hideDropDownMenu() {
        if (menu != null) {
            menu.dismiss();
        }

    }

    /**
     * Builds the popup on the first call. On every call it refreshes the mute label, the favourite
     * label and the manager-only entry, since these can change between showings, and then anchors
     * the popup under the "more" button.
     */
    public void showDropDownMenu() {
        if (menu == null) {
            menu = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            View contentView = View.inflate(mBaseRoomActivity, R.layout.pop_voice_room_menu, null);
            mMenuViewPlayer = (Button) contentView.findViewById(R.id.voice_room_menu_player_function);
            mMenuViewPlayer.setOnClickListener(this);
            mMenuViewFavor = (Button) contentView.findViewById(R.id.voice_room_menu_favor_function);
            mMenuViewFavor.setOnClickListener(this);
            mMenuViewManageChannel = contentView.findViewById(R.id.voice_room_menu_manage_channel);
            mMenuViewManageChannel.setOnClickListener(this);
            mMenuViewManageChannelLine = contentView.findViewById(R.id.voice_room_menu_manage_channel_line);
            // Channel switch and exit are held only as local views because their look never
            // changes; the player, favourite and manage entries are kept in fields for the
            // per-showing updates below.
            View channelSwitchLayout = contentView.findViewById(R.id.voice_room_menu_channel_switch);
            channelSwitchLayout.setOnClickListener(this);
            View exitLayout = contentView.findViewById(R.id.voice_room_menu_exit);
            exitLayout.setOnClickListener(this);
            menu.setContentView(contentView);

            // A non-null background together with focusable and outside-touchable lets a
            // PopupWindow close on a tap outside it or on back.
            menu.setBackgroundDrawable(new ColorDrawable());
            menu.setFocusable(true);
            menu.setOutsideTouchable(true);
            menu.update();
        }
        // The label shows the action a tap will perform: when muted it offers to unmute, otherwise
        // to mute.
        if (mVoiceSpeakerHandler.isSpeakerMute()) {
            mMenuViewPlayer.setText(R.string.voice_room_menu_unmute_player);
        } else {
            mMenuViewPlayer.setText(R.string.voice_room_menu_mute_player);
        }
        if (mVoiceRoomManager.isFavor(mChannelDataInfo.sid)) {
            mMenuViewFavor.setText(R.string.voice_room_menu_remove_favor);
        } else {
            mMenuViewFavor.setText(R.string.voice_room_menu_add_favor);
        }

        // The manage entry and its divider line are shown or hidden together, and are shown only
        // for users the channel data reports as managers.
        if (mChannelDataInfo.amIManager()) {
            mMenuViewManageChannel.setVisibility(View.VISIBLE);
            mMenuViewManageChannelLine.setVisibility(View.VISIBLE);
        } else {
            mMenuViewManageChannel.setVisibility(View.GONE);
            mMenuViewManageChannelLine.setVisibility(View.GONE);
        }

        // Offsets are in pixels from the anchor's bottom-left corner: 200 to the left and 2 down,
        // so an anchor whose left edge is at x=900 puts the popup's left edge near x=700.
        menu.showAsDropDown(mBtnMore, -200, 2);
    }

    @Override
    public void onDestroy() {
        // Unregistering matches the register call in onCreate, so the bus stops delivering events
        // to a destroyed handler.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
