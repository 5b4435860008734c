package rc.letshow.ui.im;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.UserInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.SimpleLoadingController;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.OnRecyclerItemClickListener;
import rc.letshow.ui.adapter.ViewPagerAdapter;
import rc.letshow.ui.component.smartTabLayout.SmartTabLayout;
import rc.letshow.ui.dialog.ListDialogFragment;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.im.adapter.ChatRecordAdapter;
import rc.letshow.ui.im.adapter.ExpandableContactAdapter;
import rc.letshow.ui.im.model.GroupInfo;
import rc.letshow.ui.im.model.RecordListInfo;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.TipHelper;

/**
 * Two-page screen: chat records on page 0 and grouped contacts on page 1. Embedded hosts pass an
 * OnActionCallback; without one, actions start activities.
 */
public class MessageFragment extends BaseFragment
        implements View.OnClickListener, ContactListManager.OnRefresh {

    private ViewPager vp_list;
    private TextView dot_msg;
    private SimpleRecyclerViewController msgListCtr;

    private ExpandableListView contactList;
    private PopupWindow menu;
    private View btnMore;
    private View btnIgnoreUnread;

    private boolean isNickUpdated = false;
    private ListDialogFragment mDialogFragment;
    private ChatRecordAdapter chatRecordAdapter;
    private OnActionCallback onActionCallback;
    private ExpandableContactAdapter contactAdapter;
    private SimpleLoadingController friendListCtr;
    private ContactListManager contactListManager;

    /**
     * Message 1 reloads chat records; any other message, 2 in practice, redraws the contact list.
     * Both are posted with a delay so bursts of refreshes collapse into one.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshMsgRecord();
                    break;
                default:
                    // contactAdapter and friendListCtr are created together in creatFriendList, so
                    // a non-null adapter means the controller exists too.
                    if (contactAdapter != null) {
                        friendListCtr.showTarget();
                        contactAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            return false;
        }
    });

    public static MessageFragment newInstance(boolean inLivingRoom) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isInLivingRoom", inLivingRoom);
        MessageFragment fragment = new MessageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_message, container, false);
        dot_msg = (TextView) root.findViewById(R.id.dot_msg);
        vp_list = (ViewPager) root.findViewById(R.id.vp_list);
        // Registering here pairs with unregistering in onDestroy, not onDestroyView. A second
        // onCreateView on the same instance would register it twice.
        EventBus.getDefault().register(this);
        contactListManager = ContactListManager.ins();

        initViewPager(root);
        initData();
        btnMore = root.findViewById(R.id.ibtn_more);
        btnMore.setOnClickListener(this);
        btnIgnoreUnread = root.findViewById(R.id.btn_ignore_unread);
        btnIgnoreUnread.setOnClickListener(this);
        return root;
    }

    /**
     * Also called again when ClientEvent 1045 arrives, so it resets the listener and loading state
     * each time. The spinner shows only when a request was actually issued.
     */
    private void initData() {
        msgListCtr.showLoading();
        refreshMsgRecord();
        contactListManager.setOnContactListener(new ContactListManager.OnContactListener() {
            @Override
            public void onContactFinish(List<GroupInfo> infos) {
                addSecretaryInfo(infos);
                contactAdapter.setDatas(infos);
                expandGroupIfNeed();
                updateRecordNick();
                contactListManager.onRefresh();
            }
        });
        contactListManager.addOnRefreshListener(this);
        if (contactListManager.requestContactList()) {
            friendListCtr.showLoading();
        }
    }

    /**
     * Removing before sending debounces: repeated calls within 250 ms produce a single refresh of
     * each kind.
     */
    public void onRefresh() {
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 250);
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 250);
    }

    private void expandGroupIfNeed() {
        int groupCount = 0;
        List<GroupInfo> infos = contactAdapter.getDatas();
        groupCount = infos.size();
        for (int i = 0; i < groupCount; i++) {
            if (infos.get(i).isOpen) {
                contactList.expandGroup(i, false);
            }
        }
    }

    /**
     * Adds uid 10000 once, at the top of the first group. If the list is empty, get(0) throws and
     * a new group with id 9999 holds it instead. The uid is then recorded as a contact, so later
     * calls return early.
     */
    private void addSecretaryInfo(List<GroupInfo> infos) {
        if (contactListManager.hasContact(UserInfo.SECRETART_ID)) return;
        UserInfo mUserInfo = new UserInfo();
        mUserInfo.state = UserInfo.STATE_ONLINE;
        mUserInfo.setUid(UserInfo.SECRETART_ID);
        mUserInfo.setNick(getString(R.string.braderix_secretary));
        try {
            GroupInfo group0 = infos.get(0);
            mUserInfo.groupId = group0.groupId;
            group0.infos.add(0, mUserInfo);
        } catch (Exception e) {
            LogUtil.e("MessageFragment", e);
            GroupInfo info = new GroupInfo();
            info.groupId = GroupInfo.GROUP_MYFRIEND;
            info.add(mUserInfo);
            contactAdapter.addItem(0, info);
        }
        contactListManager.contact.add(UserInfo.SECRETART_ID);
    }

    private void updateRecordNick() {
        // Runs at most once per contact load. The flag is reset only by ClientEvent 1045. It waits
        // until both records and a fully loaded contact cache exist.
        if (isNickUpdated) return;
        if (AppUtils.isEmpty(chatRecordAdapter.getDatas())) return;
        SparseArray<UserInfo> contactInfos = contactListManager.getContactInfos();
        if (contactInfos.size() == 0 || contactListManager.isNeedLoad()) return;
        isNickUpdated = true;
        ChatMsgManager manager = ChatMsgManager.ins();
        int size = contactInfos.size();
        for (int i = 0; i < size; i++) {
            UserInfo userInfo = contactInfos.valueAt(i);
            manager.updateNameAndFace(userInfo);
        }
    }

    private void initViewPager(View root) {
        final List<View> viewList = new ArrayList<>();
        View msgList = creatMsgList();
        viewList.add(msgList);
        View contactList = creatFriendList();
        viewList.add(contactList);

        final ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(viewList);
        pagerAdapter.setPageTitles(getString(R.string.message), getString(R.string.friends));
        vp_list.setAdapter(pagerAdapter);

        SmartTabLayout viewPagerTab = (SmartTabLayout) root.findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(vp_list);
        vp_list.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The ignore-unread button only belongs to the message page and the more button
                // only to the contacts page; checkUnRead decides whether ignore-unread reappears.
                if (position == 0) {
                    checkUnRead();
                    btnMore.setVisibility(View.GONE);
                } else {
                    btnIgnoreUnread.setVisibility(View.GONE);
                    btnMore.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public View creatFriendList() {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.page_contact, vp_list, false);
        contactList = (ExpandableListView) rootView.findViewById(R.id.elv_list);
        friendListCtr = new SimpleLoadingController(rootView) {
            @Override
            public View getTargetView() {
                return contactList;
            }
        };
        friendListCtr.setEmptyText(R.string.tip_no_friend);
        friendListCtr.setEmptyImg(R.drawable.tip_no_friend);
        friendListCtr.setEmptyClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.startActivity(SearchFriendsActivity.class);
            }
        });
        View searchHead = LayoutInflater.from(getActivity()).inflate(R.layout.search_header, contactList, false);
        searchHead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onActionCallback != null) {
                    onActionCallback.onLocalSearch(true);
                } else {
                    AppUtils.startActivity(LocalSearchFriends.class);
                }
            }
        });
        // The header is added before setAdapter, as ListView requires.
        contactList.addHeaderView(searchHead);
        contactAdapter = new ExpandableContactAdapter();
        contactList.setAdapter(contactAdapter);
        contactList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                UserInfo item = contactAdapter.getChild(groupPosition, childPosition);
                if (item == null) return false;
                if (onActionCallback != null) {
                    onActionCallback.startChat(item.getUid(), item.getNick());
                } else {
                    IntentHelper.startChatActivity(item.getUid(), item.getNick());
                }
                checkUnRead();
                return true;
            }
        });
        return friendListCtr.getRoot();
    }

    public View creatMsgList() {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.simple_recyclerview, vp_list, false);
        msgListCtr = new SimpleRecyclerViewController(rootView);
        msgListCtr.setLayoutManager(new LinearLayoutManager(getActivity()));
        msgListCtr.setLinearDivider(R.drawable.divider_a, false, true);
        msgListCtr.setEmptyText(R.string.tip_no_msg);
        msgListCtr.setEmptyImg(R.drawable.tip_no_msg);
        chatRecordAdapter = new ChatRecordAdapter();
        msgListCtr.setAdapter(chatRecordAdapter);
        chatRecordAdapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(View v, int position) {
                RecordListInfo item = chatRecordAdapter.getItem(position);
                if (item == null) return;
                // -234: system messages entry, -123: new friends entry
                if (item.uid == ChatMsgManager.UID_SYSTEM) {
                    item.unRead = 0;
                    AppUtils.startActivity(getActivity(), SystemMsgActivity.class);
                    chatRecordAdapter.notifyItemChanged(position);
                } else if (item.uid == ChatMsgManager.UID_FRIEND_REQUEST) {
                    AppUtils.startActivity(getActivity(), NewFriendsActivity.class);
                } else {
                    if (onActionCallback != null) {
                        onActionCallback.startChat(item.uid, item.getNick());
                    } else {
                        IntentHelper.startChatActivity(item.uid, item.getNick());
                    }
                    chatRecordAdapter.notifyItemChanged(position);
                }
                checkUnRead();
            }

            @Override
            public boolean onLongClick(View v, final int position) {
                // The dialog is built once and reused. Later long-presses only update its
                // position, and the listener reads the row through the data argument.
                if (mDialogFragment == null) {
                    mDialogFragment = ListDialogFragment.newFragment(new String[]{ResourceUtils.getString(R.string.delete)}, position, new ListDialogFragment.OnListItemListener() {
                        @Override
                        public void onClick(View v, int position, int data) {
                            RecordListInfo recordListInfo = chatRecordAdapter.getItem(data);
                            ChatMsgManager.ins().removeRecord(recordListInfo);
                            chatRecordAdapter.notifyItemRemoved(data);
                            if (chatRecordAdapter.getDataCount() == 0) {
                                msgListCtr.showEmpty();
                            }
                        }
                    });
                } else {
                    mDialogFragment.setPosition(position);
                }
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(mDialogFragment, "ListDialogFragment");
                transaction.commitAllowingStateLoss();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        return msgListCtr.getRoot();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_more:
                showMenu();
                break;
            case R.id.btn_add_friend:
                AppUtils.startActivity(getActivity(), SearchFriendsActivity.class);
                menu.dismiss();
                break;
            case R.id.btn_group_manager:
                // Group management needs more than one group.
                if (contactAdapter.getGroupCount() <= 1) {
                    TipHelper.showShort(R.string.group_info_error);
                } else if (!AppUtils.checkNetwork()) {
                    TipHelper.showNetErrortip();
                } else {
                    AppUtils.startActivity(getActivity(), GroupManageActivity.class);
                }
                menu.dismiss();
                break;
            case R.id.btn_ignore_unread:
                showIgnoreAlert();
                break;
        }
    }

    private void showIgnoreAlert() {
        Alert.Builder builder = new Alert.Builder(getActivity());
        builder.autoDismiss(true)
                .content(R.string.tip_ignore_unread)
                .leftBtnText(R.string.no)
                .rightBtnText(R.string.yes)
                .rightListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ChatMsgManager.ins().hasUnRead()) {
                            ChatMsgManager.ins().clearUnreads();
                            EventBus.getDefault().post(new ShowEvent(2068));
                        }
                    }
                })
                .showDialog();
    }

    public void showMenu() {
        if (menu == null) {
            menu = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_friend_menu, null, false);
            view.findViewById(R.id.btn_add_friend).setOnClickListener(this);
            view.findViewById(R.id.btn_group_manager).setOnClickListener(this);
            menu.setContentView(view);
            // A background drawable is set so the popup can close on outside touches.
            menu.setBackgroundDrawable(new ColorDrawable());
            menu.setFocusable(true);
            menu.setOutsideTouchable(true);
            menu.update();
        }
        // Offsets are in pixels: -200 shifts the menu left of btnMore, 2 moves it just below.
        menu.showAsDropDown(btnMore, -200, 2);
    }


    /**
     * Does nothing until creatMsgList has built the adapter, which covers delayed messages that
     * arrive early.
     */
    public void refreshMsgRecord() {
        if (chatRecordAdapter == null) return;
        ChatMsgManager.ins().loadRecordList(new ChatMsgManager.OnLoadRecord() {
            @Override
            public void onLoaded(List<RecordListInfo> recordListInfos) {
                chatRecordAdapter.setData(recordListInfos);
                updateRecordNick();
                if (chatRecordAdapter.getDataCount() > 0) {
                    msgListCtr.showList();
                } else {
                    msgListCtr.showEmpty();
                }
                checkUnRead();
                chatRecordAdapter.notifyDataSetChanged();
            }
        });
    }

    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            // 2077 refreshes both lists; 2068, also posted after ignore-unread, reloads only the
            // records.
            case 2077:
                onRefresh();
                break;
            case 2068:
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 250);
                break;
        }
    }

    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            // The case falls through to the end of the switch. It forces a contact reload and
            // renames records again.
            case 1045:
                isNickUpdated = false;
                contactListManager.forceFresh();
                initData();
        }
    }

    /**
     * The dot is INVISIBLE rather than GONE, so the layout keeps its space.
     */
    public void checkUnRead() {
        if (ChatMsgManager.ins().hasUnRead()) {
            dot_msg.setVisibility(View.VISIBLE);
            if (vp_list.getCurrentItem() == 0) {
                btnIgnoreUnread.setVisibility(View.VISIBLE);
            }
        } else {
            dot_msg.setVisibility(View.INVISIBLE);
            btnIgnoreUnread.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkUnRead();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        contactListManager.setOnContactListener(null);
        contactListManager.removeOnRefreshListener(this);
        super.onDestroy();
    }

    public interface OnActionCallback {
        public void startChat(int friendId, String friendNick);

        public void onLocalSearch(boolean isOpen);
    }

    public void setOnActionCallback(OnActionCallback onActionCallback) {
        this.onActionCallback = onActionCallback;
    }
}
