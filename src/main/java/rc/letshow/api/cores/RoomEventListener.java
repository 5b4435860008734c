/*
 * Receives room protocol callbacks and turns them into changes to shared session, channel and
 * client data, followed by notifications: EventData or ClientEvent posts on the default EventBus,
 * or VoiceRoomEvent.notify calls. A join with result 200 records the sid, sets channel state 3 and
 * initialises the plugin manager. A failed join, onLeaveRoom and onClose all go through clear(),
 * which resets the first-join flag, the session info and the channel data, and un-initialises the
 * plugins. Bulk lists such as channel lists, user lists, user infos and member cards arrive in
 * segments, and each kind is reassembled by its own lazily created SegmentedTypeParser before
 * being applied. Plugin responses are forwarded only while the channel state is 3.
 */
package rc.letshow.api.cores;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import rc.letshow.AppData;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelInfo;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.api.model.channel.ChatInfo;
import rc.letshow.api.model.channel.KickoffInfo;
import rc.letshow.api.model.channel.QueueEvent;
import rc.letshow.api.model.channel.SessionDataInfo;
import rc.letshow.api.model.channel.SessionInfo;
import rc.letshow.api.model.client.ClientDataInfo;
import rc.letshow.api.widget.PluginManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.protocol.RoomListener;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;
import rc.letshow.util.SegmentedTypeParser;
import rc.letshow.util.StringUtils;

/**
 * 房间内事件回调<br>
 * 这里的接口回调通过EventBus转发给app
 */
class RoomEventListener implements RoomListener {

    public static final String TAG = "RoomEventListener";
    private EventBus bus = EventBus.getDefault();
    /**
     * True until the first onUserJoinChannel for the local uid, and set back to true by clear(),
     * so the first self-join after each new room is again left out of the session's per-channel
     * user sets.
     */
    private boolean isMyFirstJoin = true;
    /**
     * These three references are read from AppData once, when the listener is constructed, and are
     * not re-read afterwards; joinChannel and onUserLeaveChannel are the exceptions, since they
     * fetch session data from AppData on every call.
     */
    private SessionDataInfo _SessionDataInfo = AppData.getInstance().getSessionDataInfo();
    private ChannelDataInfo _ChannelDataInfo = AppData.getInstance().getChannelData();
    private ClientDataInfo _ClientDataInfo = AppData.getInstance().getClientData();
    private PluginManager _pluginManager;

    public RoomEventListener(PluginManager manager) {
        super();
        this._pluginManager = manager;

    }

    @Override
    public void onJoinRoom(int result, long sid) {
        LogUtil.d(TAG, "onJoinRoom:%d,sid:%d", result, sid);
        // Only result 200 counts as success. Any other code clears all room state, sets state 1
        // and posts B_JOIN_CHANN_FAILED carrying the failing code.
        if (result == 200) {
            this._ChannelDataInfo.sid = sid;
            this._ChannelDataInfo.state = 3;
            // Drops any channel list held from before this join.
            _SessionDataInfo.setChannelList(null);
            _pluginManager.init();
            dispatchEvent(ClientEvent.B_JOIN_CHANNEL, result);
        } else {
            clear();
            this._ChannelDataInfo.state = 1;
            dispatchEvent(ClientEvent.B_JOIN_CHANN_FAILED, result);
        }
    }

    @Override
    public void onUpdateSessInfo(long sid, long asid, String name, long owner) {
        LogUtil.d(TAG, "onUpdateSessInfo sid:%d,asid:%d,name:%s,owner:%d", sid, asid, name, owner);
        SessionInfo info = new SessionInfo();
        info.setSid(sid);
        info.setAsid(asid);
        info.setOwner(owner);
        info.setName(name);
        _SessionDataInfo.setSessionInfo(info);
        // The same SessionInfo instance that is stored in session data is passed with notify code
        // 3.
        VoiceRoomEvent.notify(3, info);
    }

    @Override
    public void onLeaveRoom(int result) {
        LogUtil.d(TAG, "onLeaveRoom:%d", result);

        this._ChannelDataInfo.state = 1;
        clear();
        // Posted for every leave result, with the result code attached. onClose below resets the
        // same state but posts nothing.
        dispatchClientEvent(ClientEvent.B_ROOM_CONNECT_BROKEN, result);

    }

    @Override
    public void onClose() {
        LogUtil.d(TAG, "onClose");
        this._ChannelDataInfo.state = 1;
        clear();
    }

    /**
     * Shared teardown for a failed join, a leave and a close; it also un-initialises the plugins,
     * so a later successful onJoinRoom must call init again.
     */
    protected void clear() {
        isMyFirstJoin = true;
        _SessionDataInfo.setSessionInfo(null);
        _ChannelDataInfo.clear();
        _pluginManager.unInit();
    }

    @Override
    public void onReconnectRoom(int state) {
        LogUtil.d(TAG, "onReconnectRoom,state:%d", state);
        // State 0 maps to reconnecting and state 1 to reconnected; any other value is ignored
        // without an event.
        if (state == 0) {
            dispatchClientEvent(ClientEvent.B_ROOM_RECONNECTING, null);
        } else if (state == 1) {
            dispatchClientEvent(ClientEvent.B_ROOM_RECONNECTED, null);
        }

    }

    @Override
    public void onUserJoinChannel(long uid, long cid, int role) {
        LogUtil.d(TAG, "onUserJoinChannel,uid:%d,cid:%d,role:%d", uid, cid, role);
        // For example, the local user's first join skips joinChannel and clears the flag, while a
        // later join, such as moving to another channel, is added to the session's channel users.
        // In both cases the block below still adds the user to the current channel's data when the
        // cid matches.
        if (uid == UserInfoManager.getInstance().getMyInfo().getUid()) {//如果加入频道的是自己
            if (!isMyFirstJoin) {//首次加入不计入频道用户
                joinChannel(uid, cid, role);
            }
            isMyFirstJoin = false;
        } else {//其他用户加入频道
            joinChannel(uid, cid, role);
        }
        // A join into any channel other than the current one only updates the session tree above
        // and posts no B_USER_JOIN.
        if (cid == _ChannelDataInfo.cid) {//如果是加入当前频道
            ChannelUser user = new ChannelUser();
            user.uid = uid;
            user.setRole(role);
            _ChannelDataInfo.addUser(user);
            LogUtil.d(TAG, "addUser,uid:%d,cid:%d,role:%d", uid, cid, role);
            dispatchClientEvent(ClientEvent.B_USER_JOIN, uid, role);
        }
    }

    /**
     * Adds the uid to the matching ChannelInfo in the session's channel tree. An unknown cid is
     * silently ignored, and notify code 33 fires only when a user was actually added.
     */
    private void joinChannel(long uid, long cid, int role) {
        ChannelInfo channelInfo;
        channelInfo = AppData.getInstance().getSessionDataInfo().findChannelInfoByCid(cid);


        if (channelInfo != null) {
            channelInfo.addUser(uid);
            VoiceRoomEvent.notify(33);
        }
    }

    @Override
    public void onUserLeaveChannel(long uid, long cid) {
        LogUtil.d(TAG, "onUserLeaveChannel,uid:%d,cid:%d", uid, cid);
        {
            //删除缓存中的user信息
            ChannelInfo channelInfo;
            // Mirrors joinChannel: the user is removed from the session tree's channel first,
            // whatever channel it is, and notify code 33 is sent only when that channel is known.
            channelInfo = AppData.getInstance().getSessionDataInfo().findChannelInfoByCid(cid);
            {
                if (channelInfo != null) {
                    channelInfo.deleteUser(uid);
                    VoiceRoomEvent.notify(33);
                }
            }
        }
        if (cid == _ChannelDataInfo.cid) {//退出当前频道时，删除ChannelDataInfo中的user信息
            // deleteUser's boolean result gates the event, so a leave for a uid that is not listed
            // posts no B_USER_LEAVE.
            if (this._ChannelDataInfo.deleteUser(uid)) {
                LogUtil.d(TAG, "deleteUser：%d", uid);
                dispatchClientEvent(ClientEvent.B_USER_LEAVE, uid);
            }
        }

    }

    @Override
    public void onChannelUserInfo(int total, int index, String data) {
        LogUtil.d(TAG, "onUpdateUserInfo,all:%d,index:%d,str:%s", total, index, data);
        // The parser is created on the first segment and kept for the life of this listener;
        // clear() does not reset it. Each complete array is merged into existing users through
        // updateChannelUsers rather than added as new users.
        if (mUpdateUserInfoParser == null) {
            mUpdateUserInfoParser = new SegmentedTypeParser.SegmentedJsonArrayParser(
                    new SegmentedTypeParser.ParserListener<JSONArray>() {
                        @Override
                        public void onParserDone(JSONArray result) {

                            updateChannelUsers(result);
                            VoiceRoomEvent.notifyChannelUserSync();
                        }
                    });
        }

        mUpdateUserInfoParser.supply(total, index, data);
    }

    private SegmentedTypeParser mUpdateUserInfoParser;

    @Override
    public void onChannelMemberCards(int total, int index, String data) {
        LogUtil.d(TAG, "onUpdateMemberCards,all:%d,index:%d,str:%s", total, index, data);
        if (mUpdateMemberCardsParser == null) {
            // Member cards use a separate parser but the same merge path as the user-info
            // segments, so both end in updateUserInfos and a channel-user sync notification.
            mUpdateMemberCardsParser = new SegmentedTypeParser.SegmentedJsonArrayParser(
                    new SegmentedTypeParser.ParserListener<JSONArray>() {
                        @Override
                        public void onParserDone(JSONArray result) {
                            updateChannelUsers(result);
                            VoiceRoomEvent.notifyChannelUserSync();
                        }
                    });
        }
        mUpdateMemberCardsParser.supply(total, index, data);

    }

    private SegmentedTypeParser mUpdateMemberCardsParser;

    @Override
    public void onUpdateMemberCard(int result, long uid, String name, long optor) {
        LogUtil.d(TAG, "onUpdateMemberCard,result:%d,uid:%d,name:%s,oper:%d", result, uid, name, optor);
        // Only result 200 is applied. A card for a uid that is not in the current channel's users
        // is dropped and posts no event.
        if (result == 200) {
            ChannelUser user = this._ChannelDataInfo.getUser(uid);
            if (user != null) {
                user.setMemberCard(name);
                dispatchClientEvent(ClientEvent.B_ON_MEMBER_CARD_UPDATE, uid, optor, name);
            }
        }

    }

    @Override
    public void onUpdateUserVoiceState(long uid, boolean talking) {
        LogUtil.d(TAG, "onUpdateUserVoiceState,uid:%d,isTalking:%b", uid, talking);
        // Voice activity is not stored here; it is only forwarded with notify code 7.
        VoiceRoomEvent.notify(7, uid, talking);
    }

    @Override
    public void onUpdateVolume(int volume, boolean noise) {
    }

    @Override
    public void onUpdateTextLimit(long cid, int interval, int initWait, int maxLen, int format) {
        LogUtil.d(TAG, "onUpdateTextLimit,cid%d,interval:%d,initWait:%d,maxLen:%d,format:%d",
                cid,
                interval,
                initWait,
                maxLen,
                format);
        // Limits for any channel other than the current one are ignored entirely.
        if (cid == _ChannelDataInfo.cid) {
            this._ChannelDataInfo.setTextLimit(interval, initWait, maxLen, format);
            dispatchClientEvent(ClientEvent.B_ON_UPDATE_TEXT_LIMIT, null);
        }

    }

    @Override
    public void onEnableText(long oper, long uid) {
        LogUtil.d(TAG, "onEnableText, admin:%d,uid:%d", oper, uid);
        dispatchClientEvent(ClientEvent.B_ON_ENABLE_TEXT, oper, uid);
    }

    @Override
    public void onDisableText(long oper, long uid) {
        LogUtil.d(TAG, "onDisableText,admin%d,uid:%d", oper, uid);
        dispatchClientEvent(ClientEvent.B_ON_DISABLE_TEXT, oper, uid);
    }

    @Override
    public void onEnableVoice(long oper, long uid) {
        LogUtil.d(TAG, "onEnableVoice, admin:%d,uid:%d", oper, uid);
        dispatchClientEvent(ClientEvent.B_ON_ENABLE_VOICE, oper, uid);
    }

    @Override
    public void onDisableVoice(long oper, long uid) {
        LogUtil.d(TAG, "onDisableVoice,admin%d,uid:%d", oper, uid);
        dispatchClientEvent(ClientEvent.B_ON_DISABLE_VOICE, oper, uid);
    }

    @Override
    public void onGetDisableText() {
        LogUtil.d(TAG, "onGetDisableText");
        dispatchClientEvent(ClientEvent.B_ON_GET_TEXT_DISABLE, null);
    }

    @Override
    public void onGetDisableVoice() {
        LogUtil.d(TAG, "onGetDisableVoice");
    }

    @Override
    public void onTextChat(long uid, long gid, String json, long microDuration, long seq, String msg, long ts) {
        ChannelUser user = this._ChannelDataInfo.getUser(uid);
        // An unknown sender gets an empty nick, and ChatInfo then receives a null user.
        String nick = user != null ? user.getName() : "";
        LogUtil.d(TAG, "onTextChat,uid:%d,nick:%s,msg:%s", uid, nick, msg);
        //文本格式为1且发送者角色不高于25时，隐藏消息中的链接
        String message;
        // Because user must be non-null here, a message from a sender who is not in the current
        // channel's users keeps its links regardless of the text format.
        if (_ChannelDataInfo.getTextFormat() == 1 &&
                user != null &&
                user.getRole() <= 25) {
            message = StringUtils.hideUrls(msg);
        } else {
            message = msg;
        }
        dispatchClientEvent(ClientEvent.B_TEXT_CHART, new ChatInfo(uid, message, nick, user));
    }

    @Override
    public void onUserKickOff(long oper, long uid, long duration, String reason) {
        LogUtil.d(TAG, "onUserKickOff,admin:%d,uid:%d,secs:%d,reason:%s", oper, uid, duration, reason);
        // The B_USER_LEAVE event depends on the user having been listed, but B_KICK_OFF_CHANNEL is
        // posted for every kick, including kicks of the local user.
        if (this._ChannelDataInfo.deleteUser(uid)) {
            LogUtil.d(TAG, "deleteUser：%d", uid);
            dispatchClientEvent(ClientEvent.B_USER_LEAVE, uid);
        }
        KickoffInfo info = new KickoffInfo(oper, uid, duration, reason);
        dispatchClientEvent(ClientEvent.B_KICK_OFF_CHANNEL, uid, info);
    }

    @Override
    public void onPluginResponse(int pluginId, String json) {
        LogUtil.d(TAG, "onPluginResponse,type:%d,data:%s", pluginId, json);
        // State 3 is set only by a successful onJoinRoom. After a failed join, a leave or a close
        // the state is 1, so late plugin responses are dropped here instead of reaching a manager
        // that has been un-initialised.
        if (this._ChannelDataInfo.state != 3) {
            LogUtil.w(TAG, "onPluginResponse ingore,because channel state is :%d", this._ChannelDataInfo.state);
            return;
        }
        this._pluginManager.handlePluginResponse(pluginId, json);
    }

    @Override
    public void onTurnQueue(long uid, long duration) {
        LogUtil.d(TAG, "onTurnQueue:%d,%d", uid, duration);
        // The stored uid stays in place until another turn arrives or onUpdateQueue reports an
        // empty queue.
        _ChannelDataInfo.setTurnQueueUid(uid);
        dispatchClientEvent(ClientEvent.B_ON_TURN_QUEUE, uid, duration);
    }

    @Override
    public void onMuteQueue(boolean mute) {
        LogUtil.d(TAG, "onMuteQueue:" + mute);
        this._ChannelDataInfo.setMuteQueue(mute);
        dispatchClientEvent(ClientEvent.B_ON_MUTE_QUEUE, mute);
    }

    @Override
    public void onDisableQueue(boolean disable) {
        LogUtil.d(TAG, "onDisableQueue:" + disable);
        this._ChannelDataInfo.setDisableQueue(disable);
        dispatchClientEvent(ClientEvent.B_DISABLE_QUEUE, disable);
    }

    @Override
    public void onUpdateQueue(long[] uids) {
        LogUtil.d(TAG, "onUpdateQueue:" + StringUtils.from(uids));
        this._ChannelDataInfo.updateMicQueue(uids);
        //如果队列清空了,就重置轮麦用户
        if (uids != null && uids.length == 0) {
            _ChannelDataInfo.setTurnQueueUid(-1L);
        }
        dispatchClientEvent(ClientEvent.B_UPDATE_MIC_QUEUE, uids);
    }

    @Override
    public void onUpdateQueueTime(long duration) {
        LogUtil.d(TAG, "onUpdateQueueTime:" + duration);
        dispatchClientEvent(ClientEvent.B_UPDATE_MIC_QUEUE_TIME, duration);
    }

    @Override
    public void onQueueEvent(int event, long uid, long admin) {
        LogUtil.d(TAG, "onQueueEvent,event:%d,uid:%d,admin:%d", event, uid, admin);
        dispatchClientEvent(ClientEvent.B_ON_QUEUE_EVENT, new QueueEvent(event, uid, admin));
    }

    @Override
    public void onUpdateStyle(int style) {
        LogUtil.d(TAG, "onUpdateStyle:" + style);

        // The old style is read before it is overwritten so that both values can travel in
        // B_UPDATE_MIC_STTYLE. For example, a change from 2 to 0 also clears the mic queue and
        // posts (0, 2).
        int oldStyle = _ChannelDataInfo.getMicStyle();
        _ChannelDataInfo.setMicStyle(style);

        if (style == 0 || style == 1) {
            this._ChannelDataInfo.updateMicQueue(null);
        }
        dispatchClientEvent(ClientEvent.B_UPDATE_MIC_STTYLE, style, oldStyle);
    }

    @Override
    public void onUpdateVoiceQuality(int sampleRate, int channel, int bitRate) {
        LogUtil.d(TAG, "onUpdateVoiceQuality sampleRate:%d,channelCount:%d,sampleCount:%d", sampleRate, channel, bitRate);
        // Stored in the channel data before notify code 5 fires, so listeners reacting to the
        // notification read the new configuration.
        this._ChannelDataInfo.setVoiceConfig(sampleRate, channel, bitRate);
        VoiceRoomEvent.notify(5);
    }

    @Override
    public void onVoiceStart() {
        LogUtil.d(TAG, "onVoiceStart");
        // The playing flag kept in the channel data and the flag sent with notify code 6 are
        // always set together; onVoiceStop mirrors this with false.
        this._ChannelDataInfo.setPlayingVoice(true);
        VoiceRoomEvent.notify(6, true);
    }

    @Override
    public void onVoiceStop() {
        LogUtil.d(TAG, "onVoiceStop");
        this._ChannelDataInfo.setPlayingVoice(false);
        VoiceRoomEvent.notify(6, false);
    }

    @Override
    public void onInviteMemberRes(int result) {
        LogUtil.d(TAG, "OnInviteMemberRes:%d", result);

        dispatchClientEvent(ClientEvent.B_ON_INVITE_MEMBER_RES, result);
    }

    @Override
    public void onSetInviteMemberRes(int result_code) {
        LogUtil.d(TAG, "OnSetInviteMemberRes:" + result_code);

    }

    @Override
    public void onRemoveMemberRes(int result_code) {
        LogUtil.d(TAG, "OnRemoveMemberRes:" + result_code);
    }

    @Override
    public void onAddMember(long uid, long admin) {
        LogUtil.d(TAG, "OnAddMember uid:%d,admin:%d", uid, admin);
        ChannelUser user = _ChannelDataInfo.getUser(uid);
        // An unknown uid is created and added first, so role 100 is always recorded.
        // onRemoveMember, by contrast, only changes users already present, setting them to 25.
        if (user == null) {
            user = new ChannelUser();
            user.uid = uid;
            this._ChannelDataInfo.addUser(user);
        }
        user.setRole(100);
        dispatchClientEvent(ClientEvent.B_ON_ADD_MEMBER, uid, admin);
    }

    @Override
    public void onRemoveMember(long uid, long admin) {
        LogUtil.d(TAG, "onRemoveMember uid:%d,admin:%d", uid, admin);
        ChannelUser user = this._ChannelDataInfo.getUser(uid);
        if (user != null) {
            user.setRole(25);
        }
        dispatchClientEvent(ClientEvent.B_ON_REMOVE_MEMBER, uid, admin);
    }

    @Override
    public void onAddManager(long uid, int role, long nOpUid) {
        LogUtil.d(TAG, "onAddManager,uid:%d,role:%d,admin:%d", uid, role, nOpUid);
        ChannelUser user = this._ChannelDataInfo.getUser(uid);
        if (user != null) {
            user.setRole(role);
        }
        dispatchClientEvent(ClientEvent.B_ON_ADD_MANAGER, uid, nOpUid, role);
    }

    @Override
    public void onRemoveManager(long uid, long nOpUid) {
        LogUtil.d(TAG, "onRemoveManager,uid:%d,admin:%d", uid, nOpUid);
        ChannelUser user = this._ChannelDataInfo.getUser(uid);
        // The event carries the role the user had before it was reset to 100, or 175 when the uid
        // is unknown. For example, a listed user with role 200 yields an event with 200 and is
        // left at role 100.
        int role;
        if (user != null) {
            role = user.getRole();
            user.setRole(100);
        } else {
            role = 175;
        }
        dispatchClientEvent(ClientEvent.B_ON_REMOVE_MANAGER, uid, nOpUid, role);

    }

    @Override
    public void onChannelList(int total, int index, String data) {
        LogUtil.d(TAG, "onChannelList,all:%d,index:%d,str:%s", total, index, data);
        if (mChannelListParser == null) {
            mChannelListParser = new SegmentedTypeParser.SegmentedJsonArrayParser(
                    new SegmentedTypeParser.ParserListener<JSONArray>() {
                        @Override
                        public void onParserDone(JSONArray result) {
                            // The assembled channel list is not stored by this class; it is only
                            // passed along with notify code 2.
                            VoiceRoomEvent.notify(2, result);
                        }
                    });
        }
        mChannelListParser.supply(total, index, data);
    }

    private SegmentedTypeParser mChannelListParser;

    @Override
    public void onAddChannel(long cid, String name, int type, long parent) {
        LogUtil.d(TAG, "onAddChannel,cid:%d,name:%s,type:%d,parent:%d", cid, name, type, parent);
        // Channel additions and removals only change the session's channel tree and post no event.
        this._SessionDataInfo.addChannel(cid, name, type, parent);
    }

    @Override
    public void onRemoveChannel(long channelId) {
        LogUtil.d(TAG, "onRemoveChannel,cid:%d", channelId);
        this._SessionDataInfo.removeChannel(channelId);
    }

    @Override
    public void onUpdateChannel(long cid, String name, int type) {
        LogUtil.d(TAG, "onUpdateChannel,cid:%d,name:%s,type:%d", cid, name, type);

        // When updateChannel returns null for the current channel, a new ChannelInfo is built from
        // this callback's values so the current channel still gets its updated name and type.
        ChannelInfo info = _SessionDataInfo.updateChannel(cid, name, type);
        if (cid == _ChannelDataInfo.cid) {
            if (info == null) {
                info = new ChannelInfo(cid, name, type);
            }
            _ChannelDataInfo.setChannelInfo(info);
            VoiceRoomEvent.notify(41);
        }
    }

    @Override
    public void onEnterChannel(int result, long cid) {
        LogUtil.d(TAG, "onEnterChannel,result:%d,cid:%d", result, cid);
        if (result == 200) {
            //切换频道成功
            this._ChannelDataInfo.cid = cid;
            //重置频道信息
            this._ChannelDataInfo.clear();
            // 根据新的CID重新设置ChannelInfo
            this._ChannelDataInfo.setChannelInfo(_SessionDataInfo.findChannelInfoByCid(cid));

        }
        // Posted for every result, with the cid attached, whether or not the switch succeeded.
        dispatchEvent(ClientEvent.B_ON_ENTER_CHANNEL, result, cid);
    }

    @Override
    public void onChannelUserList(int total, int index, String data) {
        LogUtil.d(TAG, "onChannelUserList,all:%d,index:%d,str:%s", total, index, data);
        if (mChannelUserListParser == null) {
            // Unlike the user-info and member-card parsers, this list adds users to the current
            // channel through addChannelUsers rather than merging them into existing users.
            mChannelUserListParser = new SegmentedTypeParser.SegmentedJsonArrayParser(
                    new SegmentedTypeParser.ParserListener<JSONArray>() {
                        @Override
                        public void onParserDone(JSONArray result) {
                            addChannelUsers(result);
                            VoiceRoomEvent.notifyChannelUserSync();
                        }
                    });
        }
        mChannelUserListParser.supply(total, index, data);
    }

    private SegmentedTypeParser mChannelUserListParser;

    /**
     * Each array entry becomes one ChannelUser added to the current channel's data; a null list
     * adds nothing.
     */
    private void addChannelUsers(JSONArray list) {
        if (list != null) {
            int size = list.length();
            for (int i = 0; i < size; i++) {
                this._ChannelDataInfo.addUser(ChannelUser.fromJson(list.optJSONObject(i)));
            }
        }
    }

    /**
     * Entries that fromJson returns as null are skipped, and updateUserInfos is called only if at
     * least one entry parsed. For example, three entries with one unparseable entry pass two
     * users.
     */
    private void updateChannelUsers(JSONArray list) {
        if (list != null) {
            int size = list.length();
            if (size > 0) {
                List<ChannelUser> users = new ArrayList<ChannelUser>();
                for (int i = 0; i < size; i++) {
                    ChannelUser info = ChannelUser.fromJson(list.optJSONObject(i));
                    if (info != null) {
                        users.add(info);
                    }
                }
                if (users.size() > 0) {
                    this._ChannelDataInfo.updateUserInfos(users);
                }
            }
        }
    }

    /**
     * The dispatchEvent overloads post EventData and are used only for join and enter-channel
     * results; the dispatchClientEvent overloads post ClientEvent for every other event. All of
     * them go through the same default bus.
     */
    private void dispatchEvent(int eType, Object data) {
        bus.post(new EventData(eType, data));
    }

    private void dispatchEvent(int eType, Object data, Object data1) {
        bus.post(new EventData(eType, data, data1));
    }

    private void dispatchClientEvent(int eType, Object data) {
        bus.post(new ClientEvent(eType, data));
    }

    private void dispatchClientEvent(int eType, Object data, Object data1) {
        bus.post(new ClientEvent(eType, data, data1));
    }

    private void dispatchClientEvent(int eType, Object data, Object data1, Object data2) {
        bus.post(new ClientEvent(eType, data, data1, data2));
    }
}
