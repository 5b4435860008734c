/*
 * The friends page: the grouped contacts of
 * ContactListManager as the second page of MessageFragment shows them, with the secretary (uid
 * 10000) first, as a fragment of its own (a tab of IMFragment, the page of ImFriendsActivity). A
 * host that sets an IMFriendsCallback opens the chats and the local search; without one they open
 * as activities.
 */
package rc.letshow.ui.im;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.greenrobot.event.EventBus;

import java.util.List;

import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.UserInfo;
import rc.letshow.controller.SimpleLoadingController;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.im.adapter.ExpandableContactAdapter;
import rc.letshow.ui.im.model.GroupInfo;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.util.AppUtils;

/**
 * Implements OnRefresh so ContactListManager can tell it the contacts changed, which schedules a
 * delayed redraw.
 */
public class IMFriendsFragment extends BaseFragment implements ContactListManager.OnRefresh {

    /**
     * Set by a host to take over chat opening and local search. With none set, both start
     * activities.
     */
    public interface IMFriendsCallback {
        void onStartChat(int uid, String nick);

        /**
         * Called with true when the search header is tapped.
         */
        void onLocalSearch(boolean isOpen);
    }

    private ExpandableListView contactList;
    private SimpleLoadingController friendListCtr;
    private ExpandableContactAdapter contactAdapter;
    private IMFriendsCallback callback;
    /**
     * A shared singleton that outlives this fragment, so every listener set here is removed in
     * onDestroyView.
     */
    private final ContactListManager contacts = ContactListManager.ins();
    /**
     * Posted by onRefresh. Only this runnable calls showTarget, so the list leaves the loading
     * state only through a refresh.
     */
    private final Runnable refresh = () -> {
        friendListCtr.showTarget();
        contactAdapter.notifyDataSetChanged();
    };

    public void setImFriendsCallback(IMFriendsCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns 0 before the view exists. ImFriendsActivity uses it to decide whether group
     * management may open.
     */
    public int getGroupCount() {
        return contactAdapter == null ? 0 : contactAdapter.getGroupCount();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_contact, container, false);
        contactList = (ExpandableListView) root.findViewById(R.id.elv_list);
        // The loading controller switches among the loading, empty and list states, with the
        // expandable list as the target it shows.
        friendListCtr = new SimpleLoadingController(root) {
            @Override
            public View getTargetView() {
                return contactList;
            }
        };
        friendListCtr.setEmptyText(R.string.tip_no_friend);
        friendListCtr.setEmptyImg(R.drawable.tip_no_friend);
        // Tapping the empty state leads to friend search.
        friendListCtr.setEmptyClickListener(v -> AppUtils.startActivity(SearchFriendsActivity.class));
        View searchHead = inflater.inflate(R.layout.search_header, contactList, false);
        searchHead.setOnClickListener(v -> {
            if (callback != null) {
                callback.onLocalSearch(true);
            } else {
                AppUtils.startActivity(LocalSearchFriends.class);
            }
        });
        contactList.addHeaderView(searchHead);
        contactAdapter = new ExpandableContactAdapter();
        contactList.setAdapter(contactAdapter);
        contactList.setOnChildClickListener((parent, v, group, child, id) -> {
            // When there is no child to open, false leaves the click unhandled.
            UserInfo user = contactAdapter.getChild(group, child);
            if (user == null) {
                return false;
            }
            if (callback != null) {
                callback.onStartChat(user.getUid(), user.getNick());
            } else {
                IntentHelper.startChatActivity(user.getUid(), user.getNick());
            }
            return true;
        });
        // The controller's root wraps the inflated layout and becomes the fragment's view.
        return friendListCtr.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Registration enables the onEventMainThread handlers below until onDestroyView
        // unregisters them.
        EventBus.getDefault().register(this);
        contacts.addOnRefreshListener(this);
        loadContacts();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // Clearing the contact listener stops a late contact answer from touching views that are
        // gone.
        contacts.setOnContactListener(null);
        contacts.removeOnRefreshListener(this);
        // Drops any pending redraw, so refresh never runs after the view is destroyed.
        getView().removeCallbacks(refresh);
        super.onDestroyView();
    }

    private void loadContacts() {
        // The listener inserts the secretary first and gives the groups to the adapter. It
        // expands, without animation, each group whose isOpen is set, and ends with the manager's
        // onRefresh.
        contacts.setOnContactListener(groups -> {
            addSecretary(groups);
            contactAdapter.setDatas(groups);
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).isOpen) {
                    // Indices match because the adapter holds this same list.
                    contactList.expandGroup(i, false);
                }
            }
            contacts.onRefresh();
        });
        // Loading shows only when requestContactList returns true. Otherwise the current state is
        // left as it is.
        if (contacts.requestContactList()) {
            friendListCtr.showLoading();
        }
    }

    /** The secretary heads the first group (my friends), once. */
    private void addSecretary(List<GroupInfo> groups) {
        // An empty list gets no secretary. hasContact, fed by the add to contacts.contact below,
        // keeps repeat loads from inserting it twice.
        if (groups.isEmpty() || contacts.hasContact(UserInfo.SECRETART_ID)) {
            return;
        }
        UserInfo secretary = new UserInfo();
        secretary.state = UserInfo.STATE_ONLINE;
        secretary.setUid(UserInfo.SECRETART_ID);
        secretary.setNick(getString(R.string.braderix_secretary));
        // The secretary takes the first group's id so that it belongs to that group.
        secretary.groupId = groups.get(0).groupId;
        groups.get(0).infos.add(0, secretary);
        contacts.contact.add(UserInfo.SECRETART_ID);
    }

    /** Bursts of changes are redrawn once, 250 ms after the last. */
    @Override
    public void onRefresh() {
        View view = getView();
        // Before the first setDatas there is nothing to draw, so no redraw is posted and the
        // loading state stays.
        if (view != null && contactAdapter.getDatas() != null) {
            view.removeCallbacks(refresh);
            view.postDelayed(refresh, 250);
        }
    }

    public void onEventMainThread(ShowEvent event) {
        // Only this event type schedules a redraw; every other type is ignored.
        if (event.type == 2077) {
            onRefresh();
        }
    }

    /** 1045: another account logged in; its contacts are asked for again. */
    public void onEventMainThread(ClientEvent event) {
        if (event.type == 1045) {
            // forceFresh comes first, then the contact listener is set again and the list
            // requested anew.
            contacts.forceFresh();
            loadContacts();
        }
    }
}
