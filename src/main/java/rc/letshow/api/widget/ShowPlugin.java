/*
 * Turns replies and pushes from the gift protocol (the R... and B... callbacks of IGiftProtoCB)
 * into updates of the shared ShowDataInfo from AppData, the user's PersonInfo from UserInfoManager
 * and the channel user list, and reposts them as events on the default EventBus. Requests go out
 * through protoApi, and their answers come back into the matching callbacks. A session starts with
 * init(), which calls initEnv() to send the environment and user setup requests and schedules a
 * check every DELAY_CHECK_TIME ms that resends them while _state is still STATE_UNKNOW. RInitUser
 * ends that loop by setting STATE_INIT_USER and sends the follow-up requests, and unInit() cancels
 * any pending check.
 */
package rc.letshow.api.widget;

import android.os.Handler;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.api.cores.GiftProtoApi;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.interfaces.IGiftProtoCB;
import rc.letshow.api.model.BroadcastBaseInfo;
import rc.letshow.api.model.FollowSingerInfo;
import rc.letshow.api.model.GuardInfo;
import rc.letshow.api.model.MountInfo;
import rc.letshow.api.model.Singer;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.api.model.gift.AcceptGuardApplyInfo;
import rc.letshow.api.model.gift.FlowerBdCastItem;
import rc.letshow.api.model.gift.GiftBdCastItem;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.api.model.gift.SendGiftUser;
import rc.letshow.api.model.gift.ShowDataInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.gift.GiftManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.model.EggSmashResult;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.model.RedPackRain;
import rc.letshow.util.EggInfoKeeper;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.GsonTools;
import rc.letshow.util.JSONUtil;

public class ShowPlugin implements IGiftProtoCB {

    public static final String TAG = "ShowPlugin";
    /**
     * Values of _state: init() sets STATE_UNKNOW, RInitUser sets STATE_INIT_USER, and the retry
     * runnable only acts while the value is STATE_UNKNOW.
     */
    public static final int STATE_UNKNOW = 0;
    public static final int STATE_INIT_ENV = 1;
    public static final int STATE_INIT_USER = 2;
    /**
     * Outgoing request channel; its replies arrive in this object's R... methods.
     */
    public GiftProtoApi protoApi = null;
    protected AppData appData = AppData.getInstance();
    EventBus bus = EventBus.getDefault();
    /**
     * Taken once from AppData in the constructor; all packet, singer and score updates below write
     * into this shared instance.
     */
    private ShowDataInfo showData;

    /**
     * Sent with every PInitEnv request; nothing in this class changes it from 0.
     */
    private int _toolVersion = 0;
    private int DELAY_CHECK_TIME = 5000;
    /**
     * Counts retry ticks; only unInit() sets it back to 0, so a second init() without unInit()
     * continues from the old count.
     */
    private int mReTryCount = 0;
    /**
     * A Handler built with no argument is bound to the Looper of the constructing thread, so the
     * retry runnable runs on that thread.
     */
    private Handler mHandler = new Handler();
    private int _state = STATE_UNKNOW;
    /**
     * Becomes true when the first RInitEnv after init() is processed; while true, initEnv() skips
     * PInitEnv and RInitEnv ignores later replies.
     */
    private boolean isInitEnv = false;

    /**
     * Retry check; each call to initEnv() posts it again, so it repeats every DELAY_CHECK_TIME ms
     * until _state leaves STATE_UNKNOW or the limit is hit.
     */
    private Runnable _initEnvRunnable = new Runnable() {
        @Override
        public void run() {
            if (_state == STATE_UNKNOW) {
                mReTryCount++;
                // The count rises before the test, so ticks 1 to 29 resend and tick 30 only logs
                // and stops rescheduling: at most 29 retries, about 150 seconds at 5000 ms.
                if (mReTryCount < 30) {
                    initEnv();
                } else {
                    LogUtil.e(TAG, "initEnv maybe error!");
                }
            }
        }
    };

    public ShowPlugin(IClientApi clientApi) {
        showData = AppData.getInstance().getShowData();
        protoApi = new GiftProtoApi(clientApi, 6);
    }

    /**
     * Resets the session: singer not loaded, current singer rebuilt from the channel's singer
     * summary, and both setup requests sent again.
     */
    public void init() {//初始化数据
        LogUtil.d(TAG, "init,state:%d", _state);
        _state = STATE_UNKNOW;//init state
        showData.isSingerInit = false;
        Singer currentSingerInfo = Singer.from(AppData.getInstance().getChannelData().getCurrentSingerSummary());
        showData.setCurrentSinger(currentSingerInfo);
        // Cleared so that initEnv() sends PInitEnv again and the next RInitEnv is applied rather
        // than ignored.
        isInitEnv = false;
        initEnv();
    }

    /**
     * Stops pending retries; _state is left as is and is only reset by the next init().
     */
    public void unInit() {
        mReTryCount = 0;
        isInitEnv = false;
        mHandler.removeCallbacks(_initEnvRunnable);
    }

    /**
     * Sends PInitUser on every call, but PInitEnv only until an RInitEnv reply has been applied,
     * then arms the next check.
     */
    protected void initEnv() {
        if (!isInitEnv) {
            protoApi.PInitEnv(_toolVersion);
        }
        protoApi.PInitUser();
        mHandler.postDelayed(_initEnvRunnable, DELAY_CHECK_TIME);
    }

    public boolean isFollowSinger() {
        return isFollowSinger(showData.getSingerUid());
    }

    /**
     * Answers from the local follow set kept in the user's PersonInfo, not from the server.
     */
    public boolean isFollowSinger(int uid) {
        return UserInfoManager.getInstance().getMyInfo().isFollow(uid);
    }

    @Override
    public void RSendGift(JSONObject d) {
        try {
            LogUtil.d(TAG, "RSendGift:%s", d.toString());
            int result = d.getInt("result");
            int buy = d.has("buy") ? d.getInt("buy") : 0;
            if (result == 0 && buy == 0) {
                updatePacketData(d.getInt("id"), d.getInt("num"), false);
            }
            if (result == 0) {
                updateCoinBalance(d);//更新余额
            }
            // Posted for failures too, so subscribers see the result code; the gift id is 0 when
            // absent.
            dispatchEvent(ShowEvent.R_SEND_GIFT, result, d.optInt("id"));
        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }
    }

    /**
     * Updates the user's packet. isAdd true adds num to the current count, false sets it to num.
     * An incoming num of 0 removes the entry whichever mode is used. Example: packet holds id 7
     * with num 3; (7, 2, true) gives 5 and (7, 2, false) gives 2. Returns the packet entry when
     * one matched, otherwise the catalogue item, or null when the id is in neither.
     */
    private PropItemInfo updatePacketData(int id, int num, Boolean isAdd) {

        PropItemInfo propItem = null;
        Boolean isUpdateSuccess = false;
        for (int i = 0; i < showData.getPacketData().size(); i++) {
            propItem = showData.getPacketData().get(i);
            if (propItem.id == id) {
                if (isAdd) {
                    propItem.num += num;
                } else {
                    propItem.num = num;
                }
                if (0 == num) {
                    showData.getPacketData().remove(i);
                }
                isUpdateSuccess = true;
                break;
            }
        }

        // Id not in the packet: a copy of the catalogue item is appended with count num, marked
        // usable and in the packet; if the catalogue has no such id, nothing is added.
        if (!isUpdateSuccess) {
            propItem = GiftManager.getInstance().getGiftItem(id);
            if (propItem != null) {
                // the packet holds a copy; the catalogue item itself is returned
                PropItemInfo packetItem = propItem.cloneObj();
                packetItem.canUse = 1;
                packetItem.num = num;
                packetItem.isInPacket = true;
                showData.getPacketData().add(packetItem);
            }
        }

        // The extra value is the id only when an existing entry changed; it is null when an entry
        // was appended or nothing was found.
        dispatchEvent(ShowEvent.B_PACKET_CHANGE, showData.getPacketData(), isUpdateSuccess ? id : null);
        return propItem;
    }

    public void RFlowerHandshake(JSONObject d) {
        LogUtil.d(TAG, "RFlowerHandshake:%s", d.toString());
        dispatchShowEvent(ShowEvent.R_FLOWER_HANDSHAKE, d);
    }

    @Override
    public void RGetFlowers(JSONObject d) {
        LogUtil.d(TAG, "RGetFlowers:%s", d.toString());
        dispatchShowEvent(ShowEvent.B_MY_FLOWER_CHANGE, d);
    }

    @Override
    public void RSendFlower(JSONObject d) {
        try {
            LogUtil.d(TAG, "RSendFlower:%s", d.toString());
            dispatchShowEvent(ShowEvent.R_SEND_FLOWER, d);
        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }
    }

    @Override
    public void RGetGiftPacket(JSONObject d) {
        LogUtil.d(TAG, "RGetGiftPacket:%s", d.toString());
        appData.getShowData().setPacketData(d);
        dispatchEvent(ShowEvent.B_PACKET_CHANGE, showData.getPacketData());
    }

    @Override
    public void RFollowSinger(JSONObject d) {
        try {
            LogUtil.d(TAG, "RFollowSinger:%s", d.toString());
            int result = d.getInt("result");
            if (result == 0) {
                int currentFocus = UserInfoManager.getInstance().getMyInfo().getFocus() + 1;
                UserInfoManager.getInstance().getMyInfo().setFocus(currentFocus);
                int singerUid = d.optInt("singerUid");
                updateFollow(singerUid, true, true);
                dispatchShowEvent(ShowEvent.R_FOLLOW_SINGER, (long) singerUid);
            }
        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }

    }

    @Override
    public void RUnfollowSinger(JSONObject d) {
        try {
            LogUtil.d(TAG, "RUnFollowSinger:%s", d.toString());
            int result = d.getInt("result");
            if (result == 0) {
                // Clamped so the local follow count never drops below 0.
                int currentFocus = Math.max(UserInfoManager.getInstance().getMyInfo().getFocus() - 1, 0);
                UserInfoManager.getInstance().getMyInfo().setFocus(currentFocus);
                int singerUid = d.optInt("singerUid");
                updateFollow(singerUid, false, true);
                dispatchShowEvent(ShowEvent.R_UNFOLLOW_SINGER, (long) singerUid);
            }
        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }

    }

    @Override
    public void RGetRanking(JSONObject d) {
        dispatchEvent(ShowEvent.R_GET_RANKING, d);
    }

    @Override
    public void RInitEnv(JSONObject d) {
        LogUtil.d(TAG, "RInitEnv:%s", d.toString());
        if (!isInitEnv) {
            isInitEnv = true;
            if (d.has("programRoomScore")) {
                long programRoomScore = d.optLong("programRoomScore");
                showData.initProgramRoomScore(programRoomScore);
                updateProgramRoomScore();
            }
            if (d.has("SingerInfo")) {
                try {
                    RGetSingerInfo(d.getJSONObject("SingerInfo"));
                } catch (JSONException e) {
                    ExceptionLogUtil.logException(e);
                }
            }
        }


    }

    @Override
    public void RInitUser(JSONObject d) {
        LogUtil.d(TAG, "RInitUser:%s", "" + d);
        if (d == null) {
            return;
        }
        if (_state == STATE_INIT_USER) {
            return;
        }
        _state = STATE_INIT_USER;//init state
        // These follow-up requests are sent before the payload is parsed, so their replies may
        // arrive in any order relative to the updates below.
        protoApi.PLogActiveUser();
        protoApi.PGetSingerInfo();
        protoApi.PEnterChannel();
        if (AppData.getInstance().getChannelData().bIsMyRoom) { // 我的房间
            protoApi.PCanCallFans(); // 询问是否可以拨打粉丝电话
        }
        // The sections are read in order; a JSON error in one skips the remaining ones, but
        // R_INIT_USER is still posted afterwards.
        try {
            if (d.has("follow")) {
                // isFollowAction is false here, so subscribers can tell a sync at startup from a
                // follow the user just made.
                updateFollow(showData.getSingerUid(), d.getBoolean("follow"), false);
            }
            if (d.has("GiftPacket")) {
                RGetGiftPacket(d.getJSONObject("GiftPacket"));
            }
            if (d.has("UserInfo")) {
                RGetUserInfo(d.getJSONObject("UserInfo"));
            }
            if (d.has("EggInfo")) {
                EggInfoKeeper.getInstance().updateViaJson(d.optJSONObject("EggInfo")); // 砸蛋，更新蛋信息
            }
        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }
        dispatchShowEvent(ShowEvent.R_INIT_USER, null);
    }

    /**
     * Applies coin balance, the user's own channel entry and the follow set from one user info
     * block; an error in one step skips the later steps.
     */
    public void RGetUserInfo(JSONObject d) {
        try {
            LogUtil.d(TAG, "RGetUserInfo:%s", d.toString());
            updateCoinBalance(d);
            updateMyChannelInfo(d);
            updateMyFollows(d);
        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }
    }

    private void updateProgramRoomScore() {
        dispatchShowEvent(ShowEvent.B_PROGRAM_ROOM_SCORE_UPDATE, null);
    }

    /**
     * A missing array leaves the current set untouched; otherwise the set is replaced. optInt
     * yields 0 for non-numeric entries, so those and non-positive ids are dropped, and duplicates
     * collapse. Example: [12, 0, "x", 12] becomes {12}.
     */
    private void updateMyFollows(JSONObject json) {
        JSONArray array = json.optJSONArray("follows");
        if (null == array) {
            return;
        }
        Set<Integer> follows = new HashSet<>();
        int len = array.length();
        for (int i = 0; i < len; i++) {
            int singerId = array.optInt(i);
            if (singerId > 0) {
                follows.add(singerId);
            }
        }
        UserInfoManager.getInstance().getMyInfo().setFollows(follows);
    }

    private void updateMyChannelInfo(JSONObject json) {
        ChannelUser channelUser = ChannelUser.fromJson(json);
        if (channelUser != null) {
            appData.getChannelData().addUser(channelUser);
        }
    }

    @Override
    public void RGetVideoSinger(JSONObject d) {
        LogUtil.d(TAG, "RGetVideoSinger:%s", d.toString());
        dispatchEvent(ShowEvent.R_GET_VIDEO_SINGER, d);
    }

    @Override
    public void RGetSingerInfo(JSONObject d) {
        try {
            LogUtil.d(TAG, "RGetSingerInfo:%s", d.toString());
            Singer mCurrentSinger = showData.getCurrentSinger();
            Singer singer = new Singer();
            singer.uid = d.getInt("uid");
            singer.nick = d.optString("nick", "");
            singer.singerLevel = d.getInt("singerLevel");
            singer.titleLevel = d.getInt("titleLevel");
            singer.charm = d.getInt("charm");
            singer.totalFlower = d.getInt("flower");
            singer.fansCount = d.getInt("fansNum");
            singer.experience = d.getInt("experience");
            singer.experienceLevelUp = d.getInt("experienceLevelUp");
            singer.currentLevelExperience = d.getInt("currentLevelExperience");

            singer.head_image = d.optString("head_image", mCurrentSinger.head_image);

            // A new Singer object replaces the old one, so its guard list starts from whatever
            // Singer gives a new instance until RGetSingerGuard fills it.
            showData.setCurrentSinger(singer);
            showData.isSingerInit = true;
            dispatchShowEvent(ShowEvent.R_GET_SINGER, singer);
            if (d.has("ranks")) {
                JSONArray ranks = d.optJSONArray("ranks");
                //主播综合排名
                dispatchShowEvent(ShowEvent.B_ACTIVITY_RANKS_INIT, ranks);
            }
        } catch (JSONException e) {
            ExceptionLogUtil.logException(e);
        }
    }

    @Override
    public void RLogActiveUser(JSONObject d) {
        LogUtil.d(TAG, "RLogActiveUser:%s", d.toString());
        dispatchEvent(ShowEvent.R_LOG_ACTIVE_USER, d);
    }

    @Override
    public void RGetGuardApplyInfo(JSONObject d) {
        LogUtil.d(TAG, "RGetGuardApplyInfo:%s", d.toString());
        dispatchEvent(ShowEvent.R_GET_GUARD_APPLY_INFO, d);
    }

    @Override
    public void RGetSingerGuard(JSONObject d) {
        LogUtil.d(TAG, "RGetSingerGuard:%s", d.toString());
        JSONArray list = d.optJSONArray("list");
        if (null != list && list.length() > 0) {
            List<GuardInfo> guardList = showData.getCurrentSinger().guardList;
            guardList.clear();
            for (int i = 0; i < list.length(); i++) {
                try {
                    JSONObject item = list.getJSONObject(i);
                    guardList.add(new GuardInfo(item));
                } catch (Exception e) {
                    continue;
                }
            }
            // Sorted by closeLevel, highest first: levels 3, 7, 5 end up as 7, 5, 3.
            Collections.sort(guardList, new Comparator<GuardInfo>() {
                @Override
                public int compare(GuardInfo t0, GuardInfo t1) {
                    return t1.closeLevel - t0.closeLevel;
                }
            });
        }
        dispatchShowEvent(ShowEvent.R_GET_SINGER_GUARD, null);
    }

    @Override
    public void RGetGuardApplyList(JSONObject d) {
        LogUtil.d(TAG, "RGetGuardApplyList:%s", d.toString());
        dispatchEvent(ShowEvent.R_GET_GUARD_APPLY_LIST, d);
    }

    @Override
    public void RApplySingerGuard(JSONObject d) {
        LogUtil.d(TAG, "RApplySingerGuard:%s", d.toString());
        dispatchEvent(ShowEvent.R_APPLY_SINGER_GUARD, d);
    }

    @Override
    public void RAcceptGuardApply(JSONObject d) {
        LogUtil.d(TAG, "RAcceptGuardApply:%s", d.toString());
        dispatchEvent(ShowEvent.R_ACCEPT_GUARD_APPLY, d);
    }

    @Override
    public void RGetFaceBookSharePacket(JSONObject d) {
        LogUtil.d(TAG, "RGetFaceBookSharePacket:%s", d.toString());
        dispatchEvent(ShowEvent.R_GETF_ACEBOOK_SHARE_PACKET, d);
    }

    @Override
    public void RGetLuckyDail(JSONObject d) {
        LogUtil.d(TAG, "RGetLuckyDail:%s", d.toString());
        dispatchEvent(ShowEvent.R_GET_LUCKYDAIL, d);
    }

    @Override
    public void RDrawLuckyDail(JSONObject d) {
        LogUtil.d(TAG, "RDrawLuckyDail:%s", d.toString());
        dispatchEvent(ShowEvent.R_DRAW_LUCKYDAIL, d);
    }

    @Override
    public void RGetLuckySinger(JSONObject d) {
        dispatchEvent(ShowEvent.R_GET_LUCKY_SINGER, d);
    }

    @Override
    public void RGetEggInfo(JSONObject d) {
        dispatchEvent(ShowEvent.R_GET_EGGINFO, d);
    }

    // 砸蛋
    @Override
    public void RSmashEgg(JSONObject d) {
        try {
            LogUtil.d(TAG, "RSmashEgg " + (null == d ? "null" : d.toString()));
            if (null != d) {
                EggSmashResult result = new EggSmashResult(d);
                updatePacketData(result.getGift(), result.getAmount(), true);
                dispatchShowEvent(ShowEvent.EGG_SMASH_RESULT, result);
                if (130 != result.getResult() && 126 != result.getResult() && 128 != result.getResult()) {
                    int coinBalance = result.getCoinBalance();
                    UserInfoManager.getInstance().getMyInfo().setCoin(result.getCoinBalance());
                    dispatchShowEvent(ShowEvent.ON_BALANCE_CHANGE, coinBalance);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 刷新蛋
    @Override
    public void RRefreshEgg(JSONObject d) {
        // The shared egg store is updated before the event, so subscribers reading EggInfoKeeper
        // see the new data.
        EggInfoKeeper.getInstance().updateViaJson(d);
        dispatchEvent(ShowEvent.R_REFRESH_EGG, d);
    }

    @Override
    public void RGetWebSpreadPacket(JSONObject d) {
        dispatchEvent(ShowEvent.R_GET_WEB_SPREAD_PACKET, d);
    }

    /**
     * Three event classes are posted: EventData, ShowEvent and ClientEvent. EventBus delivers by
     * event class, so a subscriber must listen for the class that a given callback uses.
     */
    private void dispatchEvent(int event, Object data, Object other) {
        bus.post(new EventData(event, data, other));
    }

    private void dispatchEvent(int event, Object data) {
        bus.post(new EventData(event, data));
    }

    private void dispatchShowEvent(int event, Object data) {
        bus.post(new ShowEvent(event, data));
    }

    private void dispatchShowEvent(int event, Object data, Object other) {
        bus.post(new ShowEvent(event, data, other));
    }

    private void dispatchClientEvent(int event, Object data) {
        bus.post(new ClientEvent(event, data));
    }

    // ------------------------------------- fans call ----------------------------------------//
    @Override
    public void RCanCallFans(JSONObject d) {
        if (null != d) {
            dispatchShowEvent(ShowEvent.R_CAN_CALL_FANS, d.optInt("result", 1));
        }
    }

    @Override
    public void RCallFans(JSONObject d) {
        if (null != d) {
            dispatchShowEvent(ShowEvent.R_CALL_FANS, d.optInt("result", 0));
        }
    }

    @Override
    public void RInitMount(JSONObject d) {
        if (null != d) {
            dispatchShowEvent(ShowEvent.R_RInitMount, d);
        }
    }

    @Override
    public void RChooseMount(JSONObject d) {
        if (null != d) {
            dispatchShowEvent(ShowEvent.R_RChooseMount, d);
        }
    }

    @Override
    public void RBuyMount(JSONObject d) {
        if (null != d) {
            dispatchShowEvent(ShowEvent.R_RBuyMount, d);
        }
    }
    // ------------------------------------- push ----------------------------------------//


    @Override
    public void BMicOn(JSONObject d) {
        if (d.has("SingerInfo")) {
            try {
                RGetSingerInfo(d.getJSONObject("SingerInfo"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void BMicOff(JSONObject d) {
        long sid = d.optInt("sid");
        long cid = d.optInt("cid");
        ChannelDataInfo channelDataInfo = AppData.getInstance().getChannelData();
        if (sid == channelDataInfo.sid && cid == channelDataInfo.cid) {
            dispatchShowEvent(ShowEvent.B_MIC_OFF, null);
        }
    }

    @Override
    public void BSendGift(JSONObject d) {
        try {
            JSONArray users = d.getJSONArray("users");
            HashMap<Integer, SendGiftUser> userMap = new HashMap<>();
            ChannelDataInfo channelDataInfo = AppData.getInstance().getChannelData();
            for (int i = 0; i < users.length(); i++) {
                SendGiftUser u = new SendGiftUser(users.getJSONObject(i));
                userMap.put(u.uid, u);
                ChannelUser channelUser = channelDataInfo.getUser(u.uid);
                if (channelUser != null) {
                    channelUser.richLevel = u.richLevel;
                    channelUser.vipLevel = u.vipLevel;
                    channelUser.isShowFansClub = u.isShowFansClub;
                    channelUser.fansClubLevel = u.fansClubLevel;
                    channelUser.fansClubName = u.fansClubName;
                }
            }
            JSONArray list = d.getJSONArray("list");
            int sumGiftValue = 0;
            for (int i = 0; i < list.length(); i++) {
                GiftBdCastItem giftItem = new GiftBdCastItem(list.getJSONObject(i));
                // The value is summed before the catalogue check, so unknown gifts still count
                // toward the room score. Example: values 10 and 20 where the second id is unknown
                // post one event and add 30.
                sumGiftValue += giftItem.giftValue;
                giftItem.propItem = GiftManager.getInstance().getGiftItem(giftItem.id);
                if (null == giftItem.propItem) {
                    LogUtil.w(TAG, "BSendGift,item[%d] not found", giftItem.id);
                    continue;
                }
                giftItem.user = userMap.get(giftItem.uid);
                dispatchShowEvent(ShowEvent.B_SEND_GIFT, giftItem);
            }

            // If parsing fails part way, the events already posted stand but no score is added.
            if (sumGiftValue > 0) {
                showData.addProgramRoomScore(sumGiftValue);
                updateProgramRoomScore();
            }

        } catch (Exception e) {
            ExceptionLogUtil.logException(e);
        }
    }


    @Override
    public void BFlower(JSONObject d) {
        FlowerBdCastItem flowerItem = new FlowerBdCastItem(d);
        dispatchShowEvent(ShowEvent.B_SEND_FLOWER, flowerItem);
    }

    @Override
    public void BIntoLiveRoom(JSONObject d) {
        LogUtil.d(TAG, "BIntoLiveRoom " + d);
        ChannelUser channelUser = ChannelUser.fromJson(d);
        AppData.getInstance().getChannelData().addUser(channelUser);
        if (null != channelUser) {
            if (Configure.ins().isLiveShowWelcomes()) {
                dispatchClientEvent(ClientEvent.B_NEW_USER, channelUser);
            }
            if (channelUser.hasMount) {
                MountInfo mountInfo = new MountInfo(d);
                mountInfo.effectImg = channelUser.mountImg;
                dispatchShowEvent(ShowEvent.B_MOUNT_ENTRANCE, mountInfo);
            }
        }
    }

    @Override
    public void BChannelPeopleUpdate(JSONObject d) {
        if (null != d) {
            try {
                JSONArray list = d.optJSONArray("list");
                if (null != list) {
                    int len = list.length();
                    if (len > 0) {
                        List<ChannelUser> users = new ArrayList<>();
                        for (int i = 0; i < len; i++) {
                            ChannelUser channelUser = ChannelUser.fromJson(list.getJSONObject(i));
                            if (null != channelUser) {
                                users.add(channelUser);
                            }
                        }
                        AppData.getInstance().getChannelData().updateUserInfos(users);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void BAcceptGuardApply(JSONObject d) {
        if (null != d) {
            AcceptGuardApplyInfo info = AcceptGuardApplyInfo.fromJson(d);
            if (null != info) {
                dispatchShowEvent(ShowEvent.B_ACCEPT_GUARD_APPLY, info);
            }
        }
    }

    @Override
    public void RJoinInFanclub(JSONObject d) {
        dispatchShowEvent(ShowEvent.B_JOIN_FANS_CLUE, d.optInt("result", -1));
    }

    @Override
    public void ROpenGiftBoxNew(JSONObject d) {
        try {
            JSONObject reward = d.optJSONObject("reward");
            if (null != reward) {
                // id and qty are required even for coin rewards; if either is missing, the
                // exception leads to the null event at the end.
                int id = reward.getInt("id");
                int qty = reward.getInt("qty");
                PropItemInfo itemInfo;
                if ("coin".equalsIgnoreCase(reward.optString("type", "gift"))) { // 金币
                    itemInfo = new PropItemInfo();
                    itemInfo.isCoin = true; // 标识为金币
                    addCoinBalance(qty); // 增加金币余额
                } else { // 普通礼物
                    itemInfo = updatePacketData(id, qty, true);// 修改背包数据
                    if (null != itemInfo) {
                        itemInfo = itemInfo.cloneObj();
                        itemInfo.isCoin = false; // 标识为普通礼物
                    }
                }

                if (null != itemInfo) {
                    itemInfo.num = qty;
                    dispatchShowEvent(ShowEvent.R_OPEN_GIFT_BOX_NEW, itemInfo); // 弹出红包
                    return;
                } else {
                    LogUtil.e(TAG, "ROpenGiftBoxNew cannot find any gift by id:%d", id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when there is no reward, an unknown gift id or an exception, so listeners always
        // get one R_OPEN_GIFT_BOX_NEW per reply.
        dispatchShowEvent(ShowEvent.R_OPEN_GIFT_BOX_NEW, null);
    }

    @Override
    public void BGiftBoxNew(JSONObject d) {
        try {
            // uid and nick fall back to 0 and empty; the box object is required, and without it no
            // event is posted.
            RedPackRain redPack = RedPackRain.fromJson(d.optLong("uid", 0), d.optString("nick", ""), d.getJSONObject("box"));
            if (null != redPack) {
                dispatchShowEvent(ShowEvent.B_GIFT_BOX_NEW, redPack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void BActivityRankChange(JSONObject d) {
        if (null != d) {
            dispatchShowEvent(ShowEvent.B_ACTIVITY_RANK_CHANGE, d);
        }
    }

    @Override
    public void BBroadcast(JSONObject d) {
        LogUtil.d(TAG, "BBroadcast: %s ", d);
        int z = -1;
        switch (JSONUtil.getString(d, "gift.t", "")) {
            case "rocket":
                z = 0;
                break;
        }
        switch (z) {
            case 0:
                dispatchShowEvent(ShowEvent.B_ROCKET, d.optJSONObject("gift").toString());
                break;
        }
    }

    @Override
    public void BFollowSinger(JSONObject d) {
        // The whole push is mapped onto FollowSingerInfo by Gson, so the field names in the JSON
        // must match that class.
        dispatchShowEvent(ShowEvent.B_FOLLOW_SINGER, GsonTools.<FollowSingerInfo>fromJson(d.toString(), FollowSingerInfo.class));
    }

    @Override
    public void BFbShareRoomBroadcast(JSONObject d) {
        LogUtil.d(TAG, "BFbShareRoomBroadcast: %s", d.toString());
        dispatchShowEvent(ShowEvent.B_SHARE_LIVING_ROOM, GsonTools.<BroadcastBaseInfo>fromJson(d.toString(), BroadcastBaseInfo.class));
    }

    /**
     * Changes only the local follow set. The change event is posted just when u is non-zero and is
     * the current room's singer, and it carries whether the user triggered it (true) or it came
     * from a sync (false).
     */
    public void updateFollow(int u, boolean follow, boolean isFollowAction) {
        LogUtil.d(TAG, "updateFollow:%b,fromAction:%b", follow, isFollowAction);
        PersonInfo person = UserInfoManager.getInstance().getMyInfo();
        if (follow) { // 关注
            person.follow(u);
        } else { // 取消关注
            person.unfollow(u);
        }
        if (u != 0 && u == showData.getSingerUid()) {
            dispatchShowEvent(ShowEvent.B_FLOOW_CHANGE, isFollowAction);
        }
    }

    /**
     * Does nothing when coinBalance is absent; a value that is not an int is ignored without an
     * event.
     */
    public void updateCoinBalance(JSONObject d) {
        try {
            if (d.has("coinBalance")) {
                int coinBalance = d.getInt("coinBalance");
                UserInfoManager.getInstance().getMyInfo().setCoin(coinBalance);
                dispatchShowEvent(ShowEvent.ON_BALANCE_CHANGE, coinBalance);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Adds to the locally held balance, so a negative coin lowers it; the new total is posted.
     */
    public void addCoinBalance(int coin) {
        int balance = UserInfoManager.getInstance().getMyInfo().getCoin() + coin;
        UserInfoManager.getInstance().getMyInfo().setCoin(balance);
        dispatchShowEvent(ShowEvent.ON_BALANCE_CHANGE, balance);
    }

    /**
     * Linear search of the current singer's guard list; returns the first match or null.
     */
    public GuardInfo getGuard(int uid) {
        List<GuardInfo> guardList = showData.getCurrentSinger().guardList;
        for (GuardInfo each : guardList) {
            if (each.uid == uid) {
                return each;
            }
        }
        return null;
    }

    public ShowDataInfo getShowData() {
        return showData;
    }


    public void PSmashEgg(long eggId, String greeting) {
        // The outcome arrives later in RSmashEgg.
        protoApi.PSmashEgg(eggId, greeting);
    }

    /**
     * These pushes are accepted but change no state and post no event.
     */
    public void BEnterChannel(JSONObject d) {

    }

    @Override
    public void BSingerLevelUp(JSONObject d) {

    }

    public void BFansRank(JSONObject d) {

    }

    public void BVipChair(JSONObject d) {

    }

    @Override
    public void BHeart(JSONObject d) {

    }


}
