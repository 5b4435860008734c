/*
 * Holds the signed-in user's contact list in memory: groups, per-uid user records, and uid sets
 * for friends and the blacklist. The IM layer pushes the list through onContactList in one or more
 * packets. When the last packet arrives, the JSON is parsed into groups, friend requests from
 * existing contacts are dropped, and one detail query for every known uid is sent as HTTP task
 * 4066. That task's response fills in the user records and is reported to the single
 * OnContactListener. Edits such as moving users, removing groups or blacklisting update local
 * state, call the IM API and notify OnRefresh listeners; clear resets everything for a new
 * session.
 */
package rc.letshow.ui.im.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.UserInfo;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.AccountChangeController;
import rc.letshow.http.URL_API;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.im.model.FriendRequestInfo;
import rc.letshow.ui.im.model.GroupInfo;
import rc.letshow.ui.im.task.ContactJsonTask;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ResourceUtils;

public class ContactListManager implements HttpJsonTask.HttpResponseHandler{
    private static final String TAG = ContactListManager.class.getSimpleName();
    public interface OnRefresh{
        void onRefresh();
    }

    /**
     * Bound to the main looper; onFriendPresence removes any pending WHAT_REFRESH before posting a
     * new one 500 ms later, so a burst of presence changes yields one onRefresh on the main
     * thread.
     */
    private Handler handler;

    private static final int WHAT_REFRESH = 1;

    /**
     * Accumulates contact list packets; recreated when packet 0 arrives and parsed when the last
     * packet arrives.
     */
    private StringBuilder mContactSb;

    private static ContactListManager ins = new ContactListManager();

    /**
     * uids of users in non-blacklist groups; blackList holds blacklisted uids. Both are public
     * synchronized sets, filled by makeGroup and edited by the blacklist and removal methods.
     */
    public Set<Integer> contact = Collections.synchronizedSet(new HashSet<Integer>());
    public Set<Integer> blackList = Collections.synchronizedSet(new HashSet<Integer>());

    /**
     * Set when a contact list is parsed or forceFresh runs; cleared after a detail query returns
     * data or when there are no uids to query. requestContactList uses it to decide whether to
     * query again.
     */
    private boolean isNeedFresh = false;
    /**
     * 联系人详细信息.
     */
    private SparseArray<UserInfo> mContactByUid = new SparseArray<>();
    /**
     * 分组详细信息
     */
    private SparseArray<GroupInfo> mGroupById = new SparseArray<>();

    /**
     * Groups in build order: the my-friends group (id 9999) first, then custom groups, then the
     * blacklist (id -9999); removeGroup relies on index 0 being the my-friends group.
     */
    private List<GroupInfo> groupInfos = new ArrayList<GroupInfo>();

    private Set<OnRefresh> mOnRefreshListeners = new HashSet<OnRefresh>();

    final public static ContactListManager ins() {
        return ins;
    }

    /**
     * Retries left for a detail query that returns null; decremented per failure and reset only by
     * forceFresh.
     */
    private int tryCount = 3;
    /**
     * the flag is querying remote data
     */
    private boolean isQuerying = false;
    /**
     * 标记是否已经获取到联系人数据
     */
    private boolean isContected = false;

    /**
     * uid is narrowed to int for the lookup; unknown users are ignored, and a refresh is scheduled
     * only when the user's group is known. Only open groups are re-sorted here.
     */
    public void onFriendPresence(long uid, int state) {
        synchronized (ContactListManager.this) {
            LogUtil.d(TAG,"ImListener->onFriendPresence uid %d, state %d", uid, state);
            UserInfo user = mContactByUid.get((int) uid);
            if (user != null) {
                user.state = state;
                GroupInfo groupInfo = getGroupById(user.groupId);
                if (groupInfo != null ) {
                    if(groupInfo.isOpen) {
                        groupInfo.sortUsers();
                    }
                    handler.removeMessages(WHAT_REFRESH);
                    handler.sendEmptyMessageDelayed(WHAT_REFRESH,500);
                }
            }
        }
    }

    /**
     * isContected is set even when the packet is ignored; once groups exist, further list pushes
     * are dropped until clear empties groupInfos.
     */
    public void onContactList(long uid, int packetCount, int packetIndex, String result) {
        isContected = true;
        if (AppUtils.isNotEmpty(groupInfos)) {
            return;
        }
        if(packetIndex == 0) {
            mContactSb = new StringBuilder();
        }
        mContactSb.append(result);
        // The last packet has index packetCount - 1, e.g. with packetCount 3 packets 0 and 1 are
        // buffered and packet 2 triggers the parse.
        if(packetIndex >= (packetCount -1)) {
            isNeedFresh = true;
            // Order matters: groups and uid sets must exist before friend requests are filtered
            // against them and before doQuery collects the uids.
            contactCollect(mContactSb.toString());//服务器的返回是json串
            //过滤请求列表，将已在联系人的uid去除
            filtFriendRequest();
            //释放锁对象
            AccountChangeController.ins().releasefriendLock();

            //此处是相应组的信息的请求
            doQuery();
        }
    }

    private ContactListManager() {
        handler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == WHAT_REFRESH){
                    onRefresh();
                }
            }
        }
        ;
    }

    private void contactCollect(final String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            // makeGroup runs even when an array is absent, so the my-friends and blacklist groups
            // still exist as empty closed groups.
            JSONArray myfriends = jsonObject.optJSONArray("myfriends");
            // 9999：我的好友分组
            makeGroup(myfriends,ResourceUtils.getString(R.string.contact_my_friend),false,9999);

            JSONArray array = jsonObject.optJSONArray("groups");
            if(array != null && array.length()>0) {
                int length = array.length();
                for(int i = 0; i < length; i ++) {
                    JSONObject jsonData = array.getJSONObject(i);

                    // getString and getJSONArray throw when a custom group lacks "name" or
                    // "members", which aborts the rest of the parse, including the blacklist,
                    // through the catch below.
                    String groupName = jsonData.getString("name");
                    JSONArray members = jsonData.getJSONArray("members");
                    // Custom groups pass forceId 0, so they keep GroupInfo's own groupId. The
                    // mGroupById key comes from that value.
                    makeGroup(members,groupName,false,0);
                }
            }

            JSONArray blackListArray = jsonObject.optJSONArray("blacklist");
            // -9999：黑名单分组
            makeGroup(blackListArray, ResourceUtils.getString(R.string.contact_blacklist),false,-9999);

        } catch (Exception e) {
            LogUtil.e(TAG,"ImListener->contactCollect",e);
            e.printStackTrace();
        }
    }

    public List<GroupInfo> getGroups() {
        return groupInfos;
    }

    /**
     * Only notifies refresh listeners and the IM API; this method does not add the group to
     * groupInfos or mGroupById.
     */
    public void addGroup(GroupInfo group) {
        onRefresh();
        WidgetApp.getInstance().getApiCore().getImApi().addGroup(group.group);
    }

    /**
     * Always appends a group to groupInfos and registers it in mGroupById, even for a null or
     * empty array (then closed). A uid already known reuses its existing UserInfo, keeping its
     * earlier groupId, and is added to this group too; uids <= 0 are skipped. Members of the -9999
     * group go into blackList, all others into contact.
     */
    private void makeGroup(JSONArray array,final String name, boolean isOpen,int forceId) throws JSONException {
        GroupInfo group = new GroupInfo();

        if(forceId!=0){
            group.groupId = forceId;
        }

        group.group = name;
        if (array != null && array.length() > 0) {
            group.isOpen = isOpen;
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonData = array.getJSONObject(i);
                int uid = jsonData.getInt("uid");
                String remark = jsonData.optString("remark");
                if (uid > 0) {
                    UserInfo user = mContactByUid.get(uid);
                    if (user == null) {

                        user = new UserInfo();
                        user.groupId = group.groupId;
                        user.uid = uid;
                        user.remark = remark;
                        mContactByUid.put(uid, user);
                    }
                    group.add(user);
                    if(forceId == -9999){
                        blackList.add(uid);
                    }else {
                        contact.add(uid);
                    }
                }
            }

        }else{
            group.isOpen = false;
        }

        groupInfos.add(group);
        mGroupById.put(group.groupId, group);

        LogUtil.d(TAG,"ImListener->addGroup: %s, groupId: %d ", name, group.groupId);
    }

    /**
     * Sends the new name with the member uids to the IM API, then refreshes; the local GroupInfo
     * names are not changed by this method.
     */
    public void renameGroup(String newName, String oldName, long[] uids) {
        WidgetApp.getInstance().getApiCore().getImApi().renameGroup(newName, oldName, uids);
        onRefresh();
    }

    /**
     * Moves the user between groups locally, then tells the IM API; the my-friends group (9999) is
     * sent as an empty name, which findGroup maps back to group 9999.
     */
    public void setToGroup(UserInfo userInfo, GroupInfo newGroup) {
        GroupInfo oldGrp = getGroupById(userInfo.groupId);
        if (oldGrp != null) {
            oldGrp.infos.remove(userInfo);
        }
        newGroup.add(userInfo);
        if(newGroup.isOpen) {
            newGroup.sortUsers();
        }
        String name = newGroup.groupId == 9999 ? "" : newGroup.group;
        WidgetApp.getInstance().getApiCore().getImApi().setGroup(userInfo.uid, name);
        onRefresh();
    }

    /**
     * An unknown uid gets a placeholder record whose details are fetched by requestUser; a known
     * user is removed from its group and from contact. In both cases the uid joins blackList, and
     * the blacklist group if that group exists.
     */
    public void moveIntoBlackList(int uid) {
        UserInfo userInfo = getUserInfoByUid(uid);
        if (userInfo == null) {
            userInfo = requestUser(uid, true);
        } else {
            GroupInfo oldGrp = getGroupById(userInfo.groupId);
            if (oldGrp != null) {
                oldGrp.infos.remove(userInfo);
            }
            contact.remove(uid);
        }
        GroupInfo blackListGrp = getGroupById(GroupInfo.GROUP_BLACKLIST);
        if (blackListGrp != null) {
            blackListGrp.add(userInfo);
        }
        blackList.add(uid);
        onRefresh();
    }

    /**
     * Removes the user only from the blacklist group and set; the uid is not put back into contact
     * or any other group.
     */
    public void removeFromBlackList(int uid) {
        UserInfo userInfo = getUserInfoByUid(uid);
        GroupInfo blackListGrp = getGroupById(GroupInfo.GROUP_BLACKLIST);
        if (userInfo != null && blackListGrp != null) {
            blackListGrp.infos.remove(userInfo);
        }
        blackList.remove(uid);
        onRefresh();
    }

    /**
     * Removes the first group with a matching id, then moves its members into groupInfos.get(0),
     * which contactCollect makes the my-friends group; the server is told last, with the group
     * name and member ids.
     */
    public void removeGroup(GroupInfo group) {
        int length = groupInfos.size();
        for(int i = 0; i < length; i ++) {
            if(groupInfos.get(i).groupId == group.groupId) {
                groupInfos.remove(i);
                break;
            }
        }
        mGroupById.remove(group.groupId);
        GroupInfo defaultGrp = groupInfos.get(0);
        defaultGrp.addAll(group.infos);
        if(defaultGrp.isOpen) {
            defaultGrp.sortUsers();
        }
        onRefresh();
        WidgetApp.getInstance().getApiCore().getImApi().removeGroup(group.group, group.getMemberIds());
    }

    /**
     * Finds a custom group by exact name; the fixed groups 9999 and -9999 are never matched by
     * name. An empty name or no match gives the my-friends group, e.g. "Work" with no such group
     * returns group 9999.
     */
    public GroupInfo findGroup(final String name) {
        if (AppUtils.isEmpty(name)) {
            return getGroupById(9999);
        }
        for (GroupInfo grp : groupInfos) {
            if (grp.group.equals(name) && grp.groupId != -9999 && grp.groupId != 9999) {
                return grp;
            }
        }
        return getGroupById(9999);
    }

    /**
     * Drops pending requests from uids already in contact or blackList, then passes the ones not
     * yet acknowledged to ChatMsgManager.
     */
    private void filtFriendRequest() {
        List<FriendRequestInfo> requests = IMMsgManager.getInstance().mFriendReqs;
        if (AppUtils.isEmpty(requests)) {
            return;
        }
        Iterator<FriendRequestInfo> ite = requests.iterator();
        while (ite.hasNext()) {
            if (hasContact(ite.next().uid)) {
                ite.remove();
            }
        }
        ChatMsgManager.ins().addFriendRequest(IMMsgManager.getInstance().getUnAskFriendReqs());
    }

    /**
     * Returns false only when the cached groups were just delivered to the listener synchronously.
     * Otherwise it returns true, whether a query is running, was just started, or the contact list
     * has not arrived yet.
     */
    public boolean requestContactList() {
        LogUtil.d(TAG,"ImListener->requestContactList: isQuerying " + isQuerying + " isNeedFresh " + isNeedFresh);
        if (isQuerying) {
            return true;
        }
        if (isNeedFresh) {
            doQuery();
        } else if (isContected) {
            if (mListener != null) {
                mListener.onContactFinish(groupInfos);
                return false;
            }
        }
        return true;
    }

    /**
     * Unknown uids and blacklisted users (groupId -9999) are left alone; others leave their group,
     * the contact set and the uid map, without a refresh.
     */
    public void removeContact(int userId){
        UserInfo userInfo = getUserInfoByUid(userId);
        if (userInfo == null || userInfo.groupId == -9999) {
            return;
        }
        GroupInfo oldGrp = getGroupById(userInfo.groupId);
        if (oldGrp != null) {
            oldGrp.infos.remove(userInfo);
        }
        contact.remove(userId);
        mContactByUid.remove(userId);
    }

    /**
     * Creates or reuses the record, overwrites its remark, and starts a detail fetch flagged as a
     * contact.
     */
    public UserInfo requestFriend(int uid, String remark) {
        UserInfo user;
        user = mContactByUid.get(uid);
        if (user == null) {
            user = new UserInfo();
            user.setUid(uid);
            mContactByUid.put(uid, user);
        }
        user.remark = remark;
        requestUser(uid, true);
        return user;
    }

    /**
     * Returns the cached or new placeholder record at once; details arrive later in the callback.
     * Each successful callback raises user.tryCount, and once it exceeds 2 the cached record is
     * returned without another fetch.
     */
    public UserInfo requestUser(final int uid, final boolean isContact) {
        UserInfo user;
        user = mContactByUid.get(uid);
        if (user == null) {
            user = new UserInfo();
            user.setUid(uid);
            mContactByUid.put(uid, user);
        } else if (user.tryCount > 2) {
            return user;
        }

        // 获取联系人详细信息
        UserInfoManager.getInstance().updateUserInfo(uid, new UserInfoManager.UserBaseInfoListener() {
            @Override
            public void onUserBaseInfoUpdate(long reqUid, PersonInfo personInfo, boolean isOk) {
                // Looks the user up again by uid, so a record removed meanwhile is not updated;
                // isContact chooses which ShowEvent id is posted.
                UserInfo user = mContactByUid.get((int) reqUid);
                if (personInfo != null && user != null) {
                    user.tryCount ++;
                    user.update(personInfo);
                    if (isContact) {
                        EventBus.getDefault().post(new ShowEvent(2077, null));
                    } else {
                        EventBus.getDefault().post(new ShowEvent(2068, null));
                    }
                }
            }
        });
        return user;
    }


    /**
     * Sends one request covering every friend and blacklisted uid; with none, it reports the
     * groups directly if the list has been received.
     */
    private void doQuery() {
        if (isQuerying) {
            return;
        }
        if (contact.size() > 0 || blackList.size() > 0) {//此处逻辑判断 是否已经获取数据
            isQuerying = true;
            StringBuilder uids = new StringBuilder();
            List<Integer> list = new ArrayList<Integer>(contact);
            list.addAll(blackList);
            for (Integer u : list) {
                uids.append(u);
                uids.append(",");
            }
            // Drops the trailing comma, e.g. uids 5, 7 and 9 give "5,7,9"; at least one uid is
            // present here, so the builder is never empty.
            String uidStr = uids.substring(0, uids.length() - 1);
            LogUtil.d(TAG,"ImListener->doQuery: %s", uidStr);
            // 4066 is the task id matched in onHttpTaskResponse and cancelled by clear.
            ContactJsonTask task = new ContactJsonTask(4066, uidStr, URL_API.BASE);
            task.setHandler(this);
            TaskManager.getInstance().addTask(task);
        } else if (isContected) {
            isNeedFresh = false;
            if (mListener != null) {
                mListener.onContactFinish(groupInfos);
            }
        }

    }

    @Override
    public void onHttpTaskResponse(int taskId, int curTask, JSONObject response) {
        switch (taskId) {
            case 4066:
                LogUtil.d(TAG,"ImListener->GET_CONTACTS_INFO_RESPONSE : " + response);
                // Cleared before any branch so the retry below can start a fresh query.
                isQuerying = false;
                if (response == null) {
                    // A null response is retried through requestContactList, which re-runs doQuery
                    // because isNeedFresh is still true; with tryCount 3 that allows three retries
                    // before the groups are reported as they are.
                    if (tryCount > 0) {
                        tryCount--;
                        requestContactList();
                    } else {
                        if (mListener != null) {
                            mListener.onContactFinish(groupInfos);
                        }
                    }
                    return;
                }
                JSONArray jsonArray = response.optJSONArray("data");
                if(jsonArray == null || jsonArray.length() == 0) {
                    if (mListener != null) {
                        mListener.onContactFinish(groupInfos);
                    }
                    return;
                }
                final int length = jsonArray.length();
                JSONObject jsonObject;
                // Each returned record is merged into the cached UserInfo; the cached groupId is
                // copied onto it first so the update keeps the user in its group, and records for
                // unknown uids are dropped.
                for(int i = 0; i < length; i ++) {
                    jsonObject = jsonArray.optJSONObject(i);
                    UserInfo user = new UserInfo(jsonObject);
                    UserInfo user2 = mContactByUid.get(user.uid);
                    if (user2 != null) {
                        user.groupId = user2.groupId;
                        user2.update(user);
                    }
                }
                if (mListener != null) {
                    mListener.onContactFinish(groupInfos);
                }
                // Reached only when data came back, so failed or empty responses leave the list
                // marked as needing a fresh query.
                isNeedFresh = false;
                break;
        }
    }

    public static interface OnContactListener {
        public void onContactFinish(List<GroupInfo> groups);
    }
    private OnContactListener mListener;

    public boolean isNeedLoad() {
        return isNeedFresh;
    }

    public boolean isContected() {
        return isContected;
    }

    public void setOnContactListener(OnContactListener onContactListener) {
        mListener = onContactListener;
    }

    public void addOnRefreshListener(OnRefresh onRefresh) {
        if (onRefresh != null && !mOnRefreshListeners.contains(onRefresh)) {
            mOnRefreshListeners.add(onRefresh);
        }
    }

    public void removeOnRefreshListener(OnRefresh onRefresh) {
        mOnRefreshListeners.remove(onRefresh);
    }

    public UserInfo getUserInfoByUid(int uid) {
        return mContactByUid.get(uid);
    }

    public GroupInfo getGroupById(int groupId) {
        return mGroupById.get(groupId);
    }

    public SparseArray<UserInfo> getContactInfos() {
        return mContactByUid;
    }

    public boolean hasContact(int uid) {
        return contact.contains(uid) || blackList.contains(uid);
    }

    public boolean isMyFriend(int uid) {
        return contact.contains(uid);
    }

    public boolean isInBlackList(int uid) {
        return blackList.contains(uid);
    }

    /**
     * Resets retries and marks the data stale, so the next requestContactList sends a new detail
     * query instead of returning cached groups.
     */
    public void forceFresh() {
        tryCount = 3;
        isNeedFresh = true;
    }

    /**
     * onRefresh runs after the data is emptied but before the listeners are dropped, so they see
     * the empty state once; cancelling task 4066 and clearing isQuerying lets a later session
     * query again.
     */
    public void clear() {
        mContactByUid.clear();
        mGroupById.clear();
        contact.clear();
        blackList.clear();
        groupInfos.clear();
        onRefresh();
        mOnRefreshListeners.clear();
        mListener = null;
        isNeedFresh = false;
        TaskManager.getInstance().delTask(4066);
        isQuerying = false;
        isContected = false;
    }

    /**
     * Only the two fixed groups take localized names; custom group names come from the server and
     * are left as they are.
     */
    public void onAppLangChanged() {
        if(groupInfos != null && groupInfos.size() > 0) {
            for(GroupInfo groupInfo : groupInfos) {
                if(groupInfo == null) continue;

                switch (groupInfo.groupId) {
                    case 9999:
                        groupInfo.group = ResourceUtils.getString(R.string.contact_my_friend);
                        break;
                    case -9999:
                        groupInfo.group = ResourceUtils.getString(R.string.contact_blacklist);
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Calls every listener synchronously on the caller's thread; only the presence path goes
     * through the main-thread handler.
     */
    public void onRefresh() {
        for(OnRefresh onRefresh : mOnRefreshListeners) {
            onRefresh.onRefresh();
        }
    }

}
