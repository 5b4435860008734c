/*
 * Shows the portrait live-room group chat. It builds the chat adapter on a ListViewEx, fills it
 * from cached history or a single notice, and keeps the list on its last message when message
 * events arrive. ShowEvents resize the list's maximum height, restore a saved height, and lend the
 * same adapter out while the chat floats up, taking it back when it floats down. Event types not
 * handled here go to the base fragment.
 */
package rc.letshow.ui.liveroom.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.List;

import rc.letshow.AppApplication;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.EmptyAdapter;
import rc.letshow.ui.component.ListViewEx;
import rc.letshow.ui.im.model.GroupChatWelcomView;
import rc.letshow.ui.liveroom.base.BaseGroupChatListAdapter;
import rc.letshow.ui.liveroom.base.IGroupChatController;
import rc.letshow.ui.model.PublicChannelData;
import rc.letshow.util.GroupChatUtils;
import rc.letshow.util.Util;

public class PortraitLiveGroupChatFragment extends BaseLiveGroupChatFragment implements View.OnTouchListener {

    private BaseGroupChatListAdapter _ChatListAdapter;
    private ListViewEx lv_message;

    /**
     * The height restored by event 2100. It starts at a third of the screen height, e.g. 1920
     * gives 640, and is replaced whenever a 2099 event carries a true tag.
     */
    private int mLastSaveHeight = Util.screenHeight / 3;
    /**
     * A 12 dp margin subtracted from every height that event 2099 delivers.
     */
    private int bottomMargin = Util.dip2px(AppApplication.getContext(), 12);
    /**
     * Sits on the list while the real adapter is lent out during float-up.
     */
    private EmptyAdapter mEmptyAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it is ready before any float-up event.
        mEmptyAdapter = new EmptyAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_chat, container, false);
    }

    @Override
    protected IGroupChatController initGroupChatController() {

        lv_message = (ListViewEx) root.findViewById(R.id.lv_message);

        _ChatListAdapter = new BaseGroupChatListAdapter(getActivity());
        lv_message.setAdapter(_ChatListAdapter);
        lv_message.setOnTouchListener(this);
        // The adapter keeps a reference to this list. It is set again when the adapter is taken
        // back after float-down.
        _ChatListAdapter.setListView(lv_message);

        GroupChatWelcomView welcomView = new GroupChatWelcomView(root);

        _ChatListAdapter.addWelcomeView(welcomView);

        // With cached history, the messages are replayed in order. Without it, the list shows a
        // single entry built from the group_chat_report string.
        if (GroupChatUtils.ins().hasCache()) {
            List<PublicChannelData> msg = GroupChatUtils.ins().getCacheMsg();
            for (PublicChannelData data : msg) {
                // type 3 messages go through addMessage, the rest are appended directly
                if (data.type == 3) {
                    _ChatListAdapter.addMessage(data);
                } else {
                    _ChatListAdapter.addMessageToList(data);
                }
            }

            _ChatListAdapter.notifyDataSetChanged();
            // The selection is posted so it runs after the list has laid out the new items and
            // lands on the last one.
            lv_message.post(new Runnable() {
                @Override
                public void run() {
                    lv_message.setSelection(_ChatListAdapter.getCount() - 1);
                }
            });
        } else {
            _ChatListAdapter.addMessageToList(new PublicChannelData(7, getString(R.string.group_chat_report)));
            _ChatListAdapter.notifyDataSetChanged();
        }
        return _ChatListAdapter;
    }

    @Override
    public void onEventMainThread(ClientEvent event) {
        if (_ChatListAdapter == null) {
            return;
        }
        switch (event.type) {
            case 1033:
            case 1034:
            case 1048: {
                //只有才消息数量大于2时才去更新
                ListAdapter adapter = lv_message.getAdapter();
                // While the empty adapter is attached, the instanceof check fails, so the list is
                // not moved during float-up.
                if (adapter != null && adapter instanceof BaseGroupChatListAdapter && adapter.getCount() > 2) {
                    lv_message.setSelection(_ChatListAdapter.getCount() - 1);
                }
                break;
            }
            default:
                super.onEventMainThread(event);
                break;
        }
    }

    @Override
    public void onEventMainThread(ShowEvent event) {
        if (_ChatListAdapter == null) {
            return;
        }

        switch (event.type) {
            case 2099: { // chat layout height changed
                //父布局高度
                int abHeight = (int) event.data - bottomMargin;

                LogUtil.d(TAG, "resizeChatLayout LIVING_ROOM_CHAT_LAYOUT_HEIGHT_CHANGED 1:%d, %d", abHeight, lv_message.getHeight());

                /**
                 * tag 为 true 时记录该高度, 以便之后恢复
                 */
                if (event.tag != null && (Boolean)event.tag) {
                    mLastSaveHeight = abHeight;
                    LogUtil.d(TAG, "resizeChatLayout LIVING_ROOM_CHAT_LAYOUT_HEIGHT_CHANGED 2:%d, %d", abHeight, lv_message.getHeight());
                }

                // The maximum height is set only when it differs, so an unchanged height triggers
                // no new layout.
                if (lv_message.getMaxHeight() != abHeight) {
                    lv_message.setMaxHeight(abHeight);
                }
                break;
            }
            case 2100: { // restore chat layout height
                if (lv_message.getMaxHeight() != mLastSaveHeight) {
                    LogUtil.d(TAG, "resizeChatLayout LIVING_ROOM_CHAT_LAYOUT_HEIGHT_CHANGED_RESTORE:%d", mLastSaveHeight);
                    lv_message.setMaxHeight(mLastSaveHeight);
                }
                break;
            }
            case 2101: { // chat layout floats up: hand the adapter over
                root.setVisibility(View.GONE);
                // The list shows the empty adapter while the real one, with all its messages, goes
                // back to the sender in event.data. onEventComplete then signals that the data is
                // ready.
                lv_message.setAdapter(mEmptyAdapter);
                event.data = _ChatListAdapter;
                event.onEventComplete();
                break;
            }
            case 2102: { // chat layout floats down: take the adapter back
                LogUtil.d(TAG, "LIVING_ROOM_CHAT_LAYOUT_FLOAT_DOWN:" + _ChatListAdapter.getCount());
                root.setVisibility(View.VISIBLE);
                // Undoes the hand-off: the view is shown again, the real adapter is reattached,
                // and its stored list reference points back to this list.
                lv_message.setAdapter(_ChatListAdapter);
                _ChatListAdapter.setListView(lv_message);
                break;
            }
            default:
                super.onEventMainThread(event);
                break;
        }
    }

}
