/*
 * Keeps one process-wide entry point for joining and leaving sessions, channels and live rooms.
 * Each entry method stores a single pending callback, checks login, then asks the client API to
 * join; the outcome arrives later as an EventData delivered on the main thread through EventBus.
 * The event handler records the joined sid and cid, completes the stored callback once, and opens
 * the voice room or the live room screen. enterChannel only proceeds after a join event has set
 * mSid and the channel state is 3.
 */
package rc.letshow.manager;

import android.app.Activity;
import android.content.Intent;

import de.greenrobot.event.EventBus;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.Utils;
import rc.letshow.controller.LoginController;
import rc.letshow.response.NResponse;
import rc.letshow.response.RcCallback;
import rc.letshow.response.RcException;
import rc.letshow.ui.R;
import rc.letshow.ui.liveroom.fullscreen.FullScreenBroadcastRoomActivity;
import rc.letshow.ui.liveroom.fullscreen.FullScreenLiveRoomActivity;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.voiceroom.VoiceRoomActivity;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.TipHelper;

/**
 * 加入频道管理
 */
public class SessionEntryManager {
    private static final String TAG = "SessionEntryManager";
    /**
     * Created on the first getInstance call and kept for the life of the process, staying
     * registered with EventBus.
     */
    private static SessionEntryManager INSTANCE;
    /**
     * Ids of the joined session, copied from channel data when event 1003 arrives and reset to 0
     * before a join, on failure 1007 and on leave; enterChannel reads mSid as proof that a session
     * is joined.
     */
    private long mCid = 0;
    private long mSid = 0;

    /**
     * Only one request is tracked: each entry method overwrites this before anything else, so an
     * earlier request still waiting loses its callback.
     */
    private RcCallback<NResponse> mServerEntryCallback;
    /**
     * Keys that pair timingBegin with timingEnd; the event handler picks a key by isLiveRoom on
     * the joined channel.
     */
    private static final String TIMING_ENTER_VOICE_ROOM = "SEM_T_EVR";
    private static final String TIMING_ENTER_LIVING_ROOM = "SEM_T_ENTER_LIVING_ROOM";

    public static SessionEntryManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SessionEntryManager();
        }
        return INSTANCE;
    }

    private SessionEntryManager() {
        // Without registering, the onEventMainThread handlers would never receive join results and
        // no callback would complete.
        EventBus.getDefault().register(this);
    }

    /**
     * 进入直播间
     */
    public void enterShowRoom(SingerSummary singerSummary, RcCallback<NResponse> callback) {
        // Stored before the login check so that checkLoginState can report its failure through
        // this callback.
        mServerEntryCallback = callback;
        if (!checkLoginState()) return;
        // A sid of 0 means the singer is not live; the request fails with -1 and a tip.
        if (singerSummary.sid != 0) {
            AppData.getInstance().getChannelData().setCurrentSingerSummary(singerSummary);

            PersonInfo myInfo = UserInfoManager.getInstance().getMyInfo();
            boolean bmyRoom = false;
            if (myInfo != null) {
                bmyRoom = (myInfo.getUid() == singerSummary.uid);
            }
            // True only when the current user is the singer and the summary is a broadcast; the
            // event handler uses it to choose the broadcast screen over the viewer screen.
            AppData.getInstance().getChannelData().bIsMyRoom = (bmyRoom && singerSummary.isBroadcast);
            // Cleared so a stale sid cannot satisfy enterChannel until the join is confirmed by
            // event 1003.
            mCid = 0;
            mSid = 0;
            FirebaseAnalyticsManager.getInstance().timingBegin(TIMING_ENTER_LIVING_ROOM);
            // The result is asynchronous and comes back as event 1003 or 1007.
            getClientApi().PJoinChannel(singerSummary.sid, singerSummary.cid, true);
        } else {
            TipHelper.showShort(R.string.singer_not_living);
            callbackWithError(-1, "enterShowRoom error : sid==0");
        }
    }

    /**
     * 语音直播间加入视频直播间
     */
    public void voiceRoomToShowRoom(SingerSummary singerSummary, RcCallback<NResponse> callback) {
        mServerEntryCallback = callback;
        if (!checkLoginState()) return;
        ChannelDataInfo channeData = AppData.getInstance().getChannelData();
        // State 3 is treated as joined here and in isInSession and isInChannel.
        if (channeData.sid != 0 && channeData.state == 3) {
            SingerSummary info = null;
            if (singerSummary != null) {
                info = singerSummary;
            } else {
                info = new SingerSummary();
            }
            // Rebuilds the summary from the current channel, using the first mic user as the
            // singer.
            info.sid = channeData.sid;
            info.cid = channeData.cid;
            info.people = "";
            long uid = channeData.firstMicUid();
            ChannelUser user = channeData.getUser(uid);
            info.uid = (int) uid;
            if (user != null) {
                info.nick = user.getName();
            }
            AppData.getInstance().getChannelData().setCurrentSingerSummary(info);
            AppData.getInstance().getChannelData().bIsMyRoom = false;
            getClientApi().PVoiceRoomToShowRoom();
        } else {
            callbackWithError(-1, "enterShowRoom error : sid==0");
        }

    }

    /**
     * 直播间退频道
     */
    public void leaveShowRoom() {
        leaveSession();
    }

    /**
     * 进群
     */
    public void enterSession(long shangshanId, RcCallback<NResponse> callback) {
        mServerEntryCallback = callback;
        if (!checkLoginState()) return;
        if (shangshanId != 0) {
            // Already in this session: opens the voice room and reports 200 without a server call.
            if (isInSession(shangshanId)) {
                gotoVoiceRoom();
                callbackWithSuccess(200, "success");
                return;
            }
            mCid = 0;
            mSid = 0;
            FirebaseAnalyticsManager.getInstance().timingBegin(TIMING_ENTER_VOICE_ROOM);
            // Joins by session id alone with cid 0; the outcome arrives as event 1003 or 1007.
            getClientApi().PJoinChannel(shangshanId, 0, false);
        } else {
            callbackWithError(-3, "enterSession error : sid==0");
        }
    }

    /**
     * 进语音频道
     */
    public void enterChannel(long cid, String pwd, RcCallback<NResponse> callback) {
        mServerEntryCallback = callback;
        if (!checkLoginState()) return;
        if (isInChannel(cid)) {
            gotoVoiceRoom();
            callbackWithSuccess(200, "success");
            return;
        }
        int state = AppData.getInstance().getChannelData().state;
        // For example, after enterSession(123) and event 1003, mSid is 123 and state is 3, so the
        // switch is sent; its result arrives as event 1056.
        if (mSid != 0 && state == 3) {
            getClientApi().enterChannel(cid, pwd);
        } else {
            callbackWithError(-2, "enterChannel error : sid==" + mSid + ",state:" + state);
        }
    }

    /**
     * 退群
     */
    public void leaveSession() {
        mCid = 0;
        mSid = 0;
        // The pending callback is dropped without being invoked, so a request still waiting never
        // completes.
        mServerEntryCallback = null;
        getClientApi().PLeaveChannel();
    }

    /**
     * 是否在群中
     */
    public boolean isInSession(long shangshan) {
        ChannelDataInfo channeData = AppData.getInstance().getChannelData();
        // With no session, any argument returns false; without this guard isInSession(0) would
        // match an empty channel whose sid is 0.
        if (channeData.sid == 0) return false;
        return shangshan == channeData.sid && channeData.state == 3;
    }

    /**
     * 是否在群中
     */
    public boolean isInSession(long shangshan, long cid) {
        ChannelDataInfo channeData = AppData.getInstance().getChannelData();
        if (channeData.sid == 0) return false;
        return shangshan == channeData.sid && cid == channeData.cid && channeData.state == 3;
    }

    /**
     * 是否在频道中
     */
    public boolean isInChannel(long cid) {
        ChannelDataInfo channeData = AppData.getInstance().getChannelData();
        // Same guard: isInChannel(0) would otherwise match cid 0 while outside any session.
        if (channeData.sid == 0) return false;
        return cid == channeData.cid && channeData.state == 3;
    }

    /**
     * 是否在频道中
     */
    public boolean isInChannel(long shangshan, long cid) {
        return isInSession(shangshan, cid);
    }

    public void onEventMainThread(EventData eventData) {
        // Type 1003 is a successful join; the callback fires before any screen is opened.
        if (eventData.type == 1003) {
            ChannelDataInfo channeData = AppData.getInstance().getChannelData();
            mSid = channeData.sid;
            mCid = channeData.cid;

            callbackWithSuccess((Integer) eventData.data, "success");
            // The room kind decides both the timing key ended and which activity starts.
            if (channeData.isLiveRoom()) {
                FirebaseAnalyticsManager.getInstance().timingEnd(TIMING_ENTER_LIVING_ROOM, "直播间",
                        channeData.bIsMyRoom ? "进开播间" : "进直播间", "成功");
                Activity activity = ActivityManager.topActivity();
                if (activity != null) {
                    Intent intent = null;
                    if (channeData.bIsMyRoom) {
                        intent = new Intent(activity, FullScreenBroadcastRoomActivity.class);
                    } else {
                        intent = new Intent(activity, FullScreenLiveRoomActivity.class);
                    }
                    // Brings an existing instance of the activity forward instead of stacking
                    // another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                }
            } else {
                LogUtil.d(TAG, "voice room Join,sid:%d,cid:%d", mSid, mCid);
                FirebaseAnalyticsManager.getInstance().timingEnd(TIMING_ENTER_VOICE_ROOM, "语音群", "enterVoiceRoom", "SUC");
                gotoVoiceRoom();
            }
        } else if (eventData.type == 1007) {
            // Type 1007 is a failed join; the ids are cleared so enterChannel will refuse until a
            // new join succeeds.
            mSid = 0;
            mCid = 0;
            LogUtil.d(TAG, "join channel fail:" + eventData.data);
            callbackWithError((Integer) eventData.data, "join channel fail:" + eventData.data);

            ChannelDataInfo channeData = AppData.getInstance().getChannelData();
            if (channeData.isLiveRoom()) {
                FirebaseAnalyticsManager.getInstance().timingEnd(TIMING_ENTER_LIVING_ROOM, "直播间",
                        channeData.bIsMyRoom ? "进开播间" : "进直播间", "失败");
            } else {
                FirebaseAnalyticsManager.getInstance().timingEnd(TIMING_ENTER_VOICE_ROOM, "语音群", "进入", "FAIL");

                // Looks up the string named enter_session_error_ plus the code, falling back to
                // enter_session_error_0; for code 5 the field enter_session_error_5 is tried. Live
                // room failures show no tip here.
                int errorcode = (Integer) eventData.data;
                String errorStr = "enter_session_error_" + errorcode;
                int errorStrId = Utils.getStaticIntValue(R.string.class, errorStr, R.string.enter_session_error_0);
                TipHelper.showShort(errorStrId);
            }
        } else if (eventData.type == 1056) {
            // Type 1056 is a channel switch result; data holds the code and, on 200, tag holds the
            // new cid.
            int errorcode = (Integer) eventData.data;
            if (errorcode == 200) {
                mCid = (Long) eventData.tag;
                callbackWithSuccess(errorcode, "success");
            } else {
                String errorStr = "enter_channel_error_" + errorcode;
                // -1 marks a missing resource, in which case the generic message formats the code
                // in.
                int errorStrId = Utils.getStaticIntValue(R.string.class, errorStr, -1);
                if (errorStrId != -1) {
                    TipHelper.showShort(errorStrId);
                } else {
                    TipHelper.showShort(ResourceUtils.getString(R.string.enter_channel_error_0, errorcode));
                }
                callbackWithError(errorcode, "fail");
            }
        }
    }

    public void onEventMainThread(ClientEvent clientEvent) {
        // Only reads the event type and takes no action.
        int type = clientEvent.type;
    }

    /**
     * 跳转到语音房间界面
     */
    private void gotoVoiceRoom() {
        LogUtil.d(TAG, "gotoVoiceRoom");
        // With no top activity nothing starts, though the callback may already have been
        // completed.
        Activity activity = ActivityManager.topActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, VoiceRoomActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
    }

    /**
     * Returns false when not logged in, starting a login restore only if none is in progress,
     * showing a tip and failing the pending callback with -1.
     */
    private boolean checkLoginState() {
        if (!AppApplication.getContext().isLogined()) {
            if (!LoginController.getInstance().isLogining()) {
                LoginController.getInstance().restoreLogin();
            }
            int errorStrId = R.string.logining_tip;
            TipHelper.showShort(errorStrId);
            callbackWithError(-1, "error: communicate server without login");
            return false;
        }
        return true;
    }

    private IClientApi getClientApi() {
        return WidgetApp.getInstance().getClientApi();
    }

    private void callbackWithError(int cbcode, String msg) {
        LogUtil.d(TAG, "callbackWithError:%s", msg);
        // The null check and reset make each request complete at most once; later events with
        // nothing pending are only logged.
        if (mServerEntryCallback != null) {
            mServerEntryCallback.onError(new RcException(cbcode, msg));
            mServerEntryCallback = null;
        }
    }

    private void callbackWithSuccess(int cbcode, String msg) {
        LogUtil.d(TAG, "callbackWithSuccess:%d,msg:%s", cbcode, msg);
        if (mServerEntryCallback != null) {
            NResponse responseData = new NResponse(cbcode, msg);
            mServerEntryCallback.onSuccess(responseData);
            mServerEntryCallback = null;
        }
    }
}
