/*
 * The messages page: the conversation list of
 * ChatMsgManager as the first page of MessageFragment shows it, as a fragment of its own (a tab of
 * IMFragment, the page of ImMessageActivity). A host that sets an IMMessageCallback opens the chats
 * and hears of unread changes; without one, a chat opens as ChatActivity.
 */
package rc.letshow.ui.im;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.UserInfo;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.OnRecyclerItemClickListener;
import rc.letshow.ui.dialog.ListDialogFragment;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.im.adapter.ChatRecordAdapter;
import rc.letshow.ui.im.model.RecordListInfo;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ResourceUtils;

/**
 * Implements OnRefresh so contact changes reload the record list, which picks up names and faces.
 */
public class IMMessageFragment extends BaseFragment implements ContactListManager.OnRefresh {

    public interface IMMessageCallback {
        void onStartChat(int uid, String nick);

        /**
         * Called whenever unread counts may have changed: on resume, after a row is opened and
         * after each reload.
         */
        void onCheckUnRead();
    }

    private SimpleRecyclerViewController msgListCtr;
    private ChatRecordAdapter adapter;
    private IMMessageCallback callback;
    /**
     * Created on the first long press and reused for every later one.
     */
    private ListDialogFragment deleteDialog;
    /** Rows take the contacts' nicks once per contact load (MessageFragment.updateRecordNick). */
    private boolean isNickUpdated;
    /**
     * Kept in a field so that removeCallbacks can match and remove the same Runnable that was
     * posted.
     */
    private final Runnable refresh = this::refreshMsgRecord;

    public void setIMMessageCallback(IMMessageCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.simple_recyclerview, container, false);
        msgListCtr = new SimpleRecyclerViewController(root);
        msgListCtr.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Records are separated by the divider_a drawable. What the two flags control is left to
        // the controller.
        msgListCtr.setLinearDivider(R.drawable.divider_a, false, true);
        msgListCtr.setEmptyText(R.string.tip_no_msg);
        msgListCtr.setEmptyImg(R.drawable.tip_no_msg);
        adapter = new ChatRecordAdapter();
        msgListCtr.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(View v, int position) {
                openRecord(position);
            }

            @Override
            public boolean onLongClick(View v, int position) {
                // Returning true consumes the long press.
                confirmDelete(position);
                return true;
            }
        });
        // Loading shows until the first record list arrives in refreshMsgRecord.
        msgListCtr.showLoading();
        return msgListCtr.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        ContactListManager.ins().addOnRefreshListener(this);
        // The first load starts at once, and later loads come through onRefresh.
        refreshMsgRecord();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the page rechecks the host's unread state.
        checkUnRead();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        ContactListManager.ins().removeOnRefreshListener(this);
        // Drops a pending reload, so refresh never runs after the view is destroyed.
        getView().removeCallbacks(refresh);
        super.onDestroyView();
    }

    /** -234 opens the system messages, -123 the friend requests, any other row its chat. */
    private void openRecord(int position) {
        RecordListInfo item = adapter.getItem(position);
        // A null item is ignored, and even the unread check is skipped.
        if (item == null) {
            return;
        }
        if (item.uid == ChatMsgManager.UID_FRIEND_REQUEST) {
            AppUtils.startActivity(getActivity(), NewFriendsActivity.class);
        } else {
            if (item.uid == ChatMsgManager.UID_SYSTEM) {
                // The system row's unread count is cleared locally, and notifyItemChanged below
                // redraws it.
                item.unRead = 0;
                AppUtils.startActivity(getActivity(), SystemMsgActivity.class);
            } else if (callback != null) {
                callback.onStartChat(item.uid, item.getNick());
            } else {
                IntentHelper.startChatActivity(item.uid, item.getNick());
            }
            // Every row except the friend request row is redrawn after opening.
            adapter.notifyItemChanged(position);
        }
        checkUnRead();
    }

    /** One dialog is kept; a later long press only moves it to the new row. */
    private void confirmDelete(int position) {
        if (deleteDialog == null) {
            // The position given here is the row the delete option applies to, and setPosition
            // moves it for later presses.
            deleteDialog = ListDialogFragment.newFragment(new String[]{ResourceUtils.getString(R.string.delete)}, position,
                    new ListDialogFragment.OnListItemListener() {
                        @Override
                        public void onClick(View v, int which, int row) {
                            // row is the dialog's stored position, so the record removed is the
                            // one that was long-pressed.
                            ChatMsgManager.ins().removeRecord(adapter.getItem(row));
                            adapter.notifyItemRemoved(row);
                            // Removing the last record switches to the empty state.
                            if (adapter.getDataCount() == 0) {
                                msgListCtr.showEmpty();
                            }
                        }
                    });
        } else {
            deleteDialog.setPosition(position);
        }
        // commitAllowingStateLoss lets the dialog show even after state was saved, at the risk
        // that the transaction is lost on restore.
        getChildFragmentManager().beginTransaction().add(deleteDialog, "ListDialogFragment").commitAllowingStateLoss();
    }

    public void refreshMsgRecord() {
        // Before onCreateView there is no adapter, so an early outside call does nothing.
        if (adapter == null) {
            return;
        }
        ChatMsgManager.ins().loadRecordList(list -> {
            // A list that arrives after the view is destroyed is dropped.
            if (getView() == null) {
                return;
            }
            adapter.setData(list);
            // Called after setData, so the row count check in updateRecordNick sees the new list.
            updateRecordNick();
            if (adapter.getDataCount() > 0) {
                msgListCtr.showList();
            } else {
                msgListCtr.showEmpty();
            }
            adapter.notifyDataSetChanged();
            checkUnRead();
        });
    }

    private void updateRecordNick() {
        ContactListManager contacts = ContactListManager.ins();
        SparseArray<UserInfo> infos = contacts.getContactInfos();
        // Skipped when already done, when there are no rows or no contacts, or while contacts
        // still need loading. So it runs once, the first time both lists are present.
        if (isNickUpdated || adapter.getDataCount() == 0 || infos.size() == 0 || contacts.isNeedLoad()) {
            return;
        }
        isNickUpdated = true;
        for (int i = 0; i < infos.size(); i++) {
            // Each contact's name and face goes to the record manager, and the rows show them
            // after the notifyDataSetChanged that follows.
            ChatMsgManager.ins().updateNameAndFace(infos.valueAt(i));
        }
    }

    private void checkUnRead() {
        if (callback != null) {
            callback.onCheckUnRead();
        }
    }

    /** Bursts of changes are redrawn once, 250 ms after the last. */
    @Override
    public void onRefresh() {
        View view = getView();
        if (view != null) {
            view.removeCallbacks(refresh);
            view.postDelayed(refresh, 250);
        }
    }

    public void onEventMainThread(ShowEvent event) {
        // Only these two event types schedule a reload; all others are ignored.
        if (event.type == 2068 || event.type == 2077) {
            onRefresh();
        }
    }

    /** 1045: another account logged in. */
    public void onEventMainThread(ClientEvent event) {
        if (event.type == 1045) {
            // The reset lets the new account's contacts rename the rows on the next reload.
            isNickUpdated = false;
            onRefresh();
        }
    }
}
