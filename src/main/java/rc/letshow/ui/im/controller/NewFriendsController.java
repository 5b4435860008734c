/*
 * Drives the new-friends screen: a list of friend requests shown through FriendRequestAdapter,
 * plus an action-bar button whose label and action depend on the list's contents. A long press
 * offers to deny one request, and the button either denies every pending request or clears the
 * whole list. After each change, the adapter's data is cached through FriendRequestManager, or the
 * cache is removed when the list is empty, and checkListStates updates the button. Bus events 2066
 * and 2067 refresh the list or move an updated request to the top. gc() unregisters from the bus.
 */
package rc.letshow.ui.im.controller;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.services.ImApi;
import rc.letshow.controller.BaseController;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.dialog.ListDialogFragment;
import rc.letshow.ui.im.adapter.FriendRequestAdapter;
import rc.letshow.ui.im.model.FriendRequestInfo;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.ui.im.utils.FriendRequestManager;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.util.Alert;
import rc.letshow.util.ResourceUtils;

public class NewFriendsController extends BaseController {

    private FragmentActivity mContext;
    private FriendRequestAdapter mAdapter;
    private IMMsgManager mManager;
    private FriendRequestManager friendRequestManager;
    private TextView tvRight;
    private AlertDialog denyAllDlg;
    private ListDialogFragment mDialogFragment;
    private ChatMsgManager chatMsgManager;

    public NewFriendsController(FragmentActivity activity){
        mContext = activity;
        mManager = IMMsgManager.getInstance();
        chatMsgManager = ChatMsgManager.ins();
        friendRequestManager = FriendRequestManager.ins();

        initViews(activity);

        // Registration comes after initViews, so event handlers find mAdapter and tvRight already
        // set.
        bus.register(this);
    }

    private void initViews(Activity activity){
        ListView listView = (ListView) activity.findViewById(R.id.im_new_friend_list);
        listView.setEmptyView(activity.findViewById(R.id.box_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendRequestInfo requestInfo = (FriendRequestInfo) parent.getItemAtPosition(position);
                if(requestInfo == null){
                    return;
                }

                // Only accepted requests open a chat when tapped; tapping a pending request does
                // nothing.
                if(requestInfo.isAccept){
                    IntentHelper.startChatActivity(requestInfo.uid, requestInfo.nick);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is created on the first long press and reused. Later long presses
                // only update its position, and the callback's index picks the row to refuse and
                // remove.
                if (mDialogFragment == null) {
                    mDialogFragment = ListDialogFragment.newFragment(new String[]{mContext.getString(R.string.deny)}, position, new ListDialogFragment.OnListItemListener() {
                        @Override
                        public void onClick(View v, int requestCode, int index) {
                            // The server is asked to refuse the request with an empty message, and
                            // the row is removed locally straight away, without waiting for a
                            // reply.
                            WidgetApp.getInstance().getApiCore().getImApi().refuseFriendRequest(mAdapter.getItem(index).uid, "");
                            mAdapter.remove(index);
                            // A non-empty list is cached again; an empty list removes the cache,
                            // so no stale list is restored.
                            if (mAdapter.mData.size() > 0) {
                                friendRequestManager.cacheList(mAdapter.mData);
                            } else {
                                friendRequestManager.removeCache();
                            }
                            checkListStates();
                        }
                    });
                } else {
                    mDialogFragment.setPosition(position);
                }
                FragmentTransaction ft = mContext.getSupportFragmentManager()
                        .beginTransaction();
                ft.add(mDialogFragment, "ListDialogFragment");
                // commitAllowingStateLoss lets the dialog be added even after the activity has
                // saved its state.
                ft.commitAllowingStateLoss();
                return true;
            }
        });
        mAdapter = new FriendRequestAdapter(mManager.getFriendReqs());
        listView.setAdapter(mAdapter);

        tvRight = (TextView) activity.findViewById(R.id.actionbar_right);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is chosen by comparing the button's current label with the deny_all
                // string. checkListStates sets that label, so it decides which action runs.
                if (tvRight.getText().toString().equals(ResourceUtils.getString(R.string.deny_all))) {
                    denyAllDlg = Alert.show(mContext, "", mContext.getString(R.string.deny_all_prompt), mContext.getString(R.string.yes), mContext.getString(R.string.no), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Entries are removed through the iterator while looping. Only entries
                            // not yet accepted are refused and removed; accepted ones stay in the
                            // list.
                            Iterator<FriendRequestInfo> it = mAdapter.mData.iterator();
                            ImApi api = WidgetApp.getInstance().getApiCore()
                                    .getImApi();
                            while (it.hasNext()){
                                FriendRequestInfo info = it.next();
                                if(!info.isAccept){
                                    api.refuseFriendRequest(info.uid, "");
                                    it.remove();
                                }
                            }
                            if (mAdapter.mData.size() > 0) {
                                friendRequestManager.cacheList(mAdapter.mData);
                            } else {
                                friendRequestManager.removeCache();
                            }
                            mAdapter.notifyDataSetChanged();
                            checkListStates();
                            denyAllDlg.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            denyAllDlg.dismiss();
                        }
                    });
                } else {
                    // In clear mode, only the local list and the cache are emptied; no server call
                    // is made.
                    mAdapter.mData.clear();
                    friendRequestManager.removeCache();
                    mAdapter.notifyDataSetChanged();
                    checkListStates();
                }
            }
        });
        checkListStates();
    }

    /**
     * Each resume reports the currently shown requests to the server as received.
     */
    public void onResume(){
        friendRequestManager.askToServerReceived(mAdapter.mData);
    }

    public void onEventMainThread(ShowEvent event){
        switch (event.type){
            case 2066: // 收到新的好友请求
                if(mAdapter != null){
                    friendRequestManager.askToServerReceived(mAdapter.mData);
                    mAdapter.notifyDataSetChanged();
                    checkListStates();
                }
                break;
            case 2067: // 好友请求状态更新
                FriendRequestInfo info = (FriendRequestInfo)event.data;
                if(info != null && mAdapter != null){
                    // Finds the first request with the same uid, copies its accept state, and
                    // moves it to the top of the list. If no entry matches, nothing changes.
                    FriendRequestInfo old = null;
                    Iterator<FriendRequestInfo> it = mAdapter.mData.iterator();
                    while (it.hasNext()){
                        FriendRequestInfo old1 = it.next();
                        if(old1.uid == info.uid){
                            old1.isAccept = info.isAccept;
                            it.remove();
                            old = old1;
                            break;
                        }
                    }
                    if(old != null){
                        mAdapter.mData.add(0, old);
                        friendRequestManager.cacheList(mAdapter.mData);
                        mAdapter.notifyDataSetChanged();
                        checkListStates();
                    }
                }
                break;
        }
    }

    /**
     * Three button states: deny_all while any request is pending, clear when the list holds only
     * other entries, and hidden when the list is empty or there is no adapter.
     */
    private void checkListStates(){
        if(mAdapter == null){
            tvRight.setVisibility(View.INVISIBLE);
            return;
        }
        if(mAdapter.hasRequest()){
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText(R.string.deny_all);
        } else if (mAdapter.getCount() > 0) {
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText(R.string.clear);
        } else {
            tvRight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears ChatMsgManager's friend-request records and stops receiving bus events.
     */
    public void gc() {
        chatMsgManager.clearFriendRequest();
        bus.unregister(this);
    }
}
