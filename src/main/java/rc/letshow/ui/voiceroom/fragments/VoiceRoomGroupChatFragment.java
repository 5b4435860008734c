package rc.letshow.ui.voiceroom.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.AppData;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.model.PublicChannelData;
import rc.letshow.ui.voiceroom.VoiceRoomGroupChatAdapter;

public class VoiceRoomGroupChatFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "VoiceRoomGroupChatFragment";
    /**
     * Passed to the adapter as its message cap.
     */
    private static final int MAX_CHAT_MSG_COUNT = 250;

    private VoiceRoomGroupChatAdapter mChatAdapter;
    private RecyclerView mChatListView; //群聊ListView
    private TextView tvUnread;
    private int unRead = 0;
    private int lastItemPosition = 0;
    private LinearLayoutManager mLayoutManager;
    private long mCurCid = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_voice_room_group_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mChatListView = $(R.id.msg_list);
        tvUnread = $(R.id.tv_new_msg_arrow, this);
        mCurCid = AppData.getInstance().getChannelData().cid;

        mChatAdapter = new VoiceRoomGroupChatAdapter(getActivity(), MAX_CHAT_MSG_COUNT);
        mChatListView.setAdapter(mChatAdapter);

        mLayoutManager = new LinearLayoutManager(mChatListView.getContext());
        mChatListView.setLayoutManager(mLayoutManager);
        mChatListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // When the last visible row reaches the newest message, the user is at the bottom,
                // so the unread counter and arrow are reset.
                lastItemPosition = mLayoutManager.findLastVisibleItemPosition();
                if (lastItemPosition >= mChatAdapter.getDataCount() - 1) {
                    unRead = 0;
                    if (tvUnread.getVisibility() == View.VISIBLE) {
                        tvUnread.setVisibility(View.GONE);
                    }
                }
            }
        });

        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_new_msg_arrow:
                scrollToBottom(true);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the view is torn down so no events reach views that no longer exist.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
        mChatAdapter.clear();
    }

    public void onEventMainThread(ClientEvent e) {
        // Only client events of type 1002 are treated as incoming chat messages.
        if (e.type == 1002) {
            newMsg(new PublicChannelData(1, e.data), false);
        }
    }

    public void onEventMainThread(EventData e) {
        switch (e.type) {
            case 1056:
                // Chat is cleared only on a 200 result whose cid differs from the current one, so
                // re-entering the same channel keeps its history.
                if ((Integer) e.data == 200) {
                    long cid = (Long) e.tag;
                    if (cid != mCurCid) {
                        mCurCid = cid;
                        clearData();
                    }
                }
                break;
        }
    }

    private void clearData() {
        if (mChatAdapter != null) {
            mChatAdapter.clear();
            mChatAdapter.notifyDataSetChanged();
        }
        tvUnread.setVisibility(View.GONE);
        unRead = 0;
    }

    // 显示新的聊天内容
    public void newMsg(final PublicChannelData data, boolean isMySelf) {
        // Auto-scrolls for own messages or when already at the bottom; otherwise the message is
        // added quietly and counted as unread.
        if (isMySelf || lastItemPosition >= mChatAdapter.getDataCount() - 1) {
            addMsgToAdapter(data);
            scrollToBottom(false);
        } else {
            tvUnread.setVisibility(View.VISIBLE);
            unRead += 1;
            // Counts above 99 are shown as "99+".
            tvUnread.setText(getString(R.string.voice_room_msg_new_left, unRead > 99 ? "99+" : String.valueOf(unRead)));
            addMsgToAdapter(data);
        }
    }

    private void addMsgToAdapter(PublicChannelData data) {
        mChatAdapter.addItem(data);
        // Inserts at the last data index, since addItem appends at the end.
        mChatAdapter.notifyItemInserted(mChatAdapter.getDataCount() - 1);
    }

    public void scrollToBottom(boolean smoothScroll) {
        if (mChatListView != null && mChatAdapter != null && mChatAdapter.getItemCount() > 0) {
            if (smoothScroll)
                mChatListView.smoothScrollToPosition(mChatAdapter.getItemCount() - 1);
            else
                mChatListView.scrollToPosition(mChatAdapter.getItemCount() - 1);
        }
        // Resets the unread state even when the list is empty and no scroll happens.
        tvUnread.setVisibility(View.GONE);
        unRead = 0;
    }
}
