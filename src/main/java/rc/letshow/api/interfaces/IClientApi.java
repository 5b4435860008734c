/*
 * Declares the client-side operations a session layer must offer: login by account, token or
 * guest, session restore, channel entry, queue control, manager and favourite changes, permission
 * checks, text and voice moderation, raw PCM voice transfer and several HTTP-backed queries.
 * Because it extends HttpJsonTask.HttpResponseHandler, every implementation is itself a receiver
 * of HTTP JSON responses. The calls that take their own handler parameter let the caller choose
 * where a given response goes instead.
 */
package rc.letshow.api.interfaces;

import java.util.Map;

import org.json.JSONObject;

import rc.letshow.api.model.channel.ChannelPermissions;
import rc.letshow.api.model.facebook.FacebookMyInfo;
import rc.letshow.common.task.HttpJsonTask;

public interface IClientApi extends HttpJsonTask.HttpResponseHandler {

    public void onGetFBInfo(FacebookMyInfo myInfo);
    public void resetState();
    public void changeStyle(int styleType);
    public void syncSessList();
    public void loginByAccount(String account, String password, int type);
    public void loginByAccountUnCheck(String account, String password, int type);
    public void loginByToken(long uid, String token, int type);
    public void loginByGuest();
    public void loginRestoreByAccount(String account, String password, int type);
    public void loginRestoreByToken(long uid, String token, int type);
    public boolean tryRestoreLogin();
    public boolean isLogined();
    public void logout();
    public void getUserSessInfo(long uid);
    public void startTalking();
    public void stopTalking();
    public void enterChannel(long cid, String channelPass);
    public void enableVoice(long uid, long cid);
    public void disableVoice(long uid, long cid);
    public void kickOffQueue(long uid);
    public void topQueue(long uid);
    /**
     * topOrBottom picks which end of the queue the user is moved to.
     */
    public void moveQueue(long uid, boolean topOrBottom);
    public void leaveQueue();
    public void addManager(long uid, int role);
    public void removeManager(long uid);
    public void removeMember();
    public void removeMemberByUid(long uid);
    public void addFavor(long uid);
    public void removeFavor(long uid);
    /**
     * Each check returns a nested ChannelPermissions type for the given channel, so callers branch
     * on a permission value rather than a plain boolean.
     */
    public ChannelPermissions.TextPerm checkTextPerm(long channelId);
    public ChannelPermissions.VoicePerm checkVoicePerm(long channelId);
    public ChannelPermissions.JoinChannelPerm checkJoinChannelPerm(long channelId);
    public ChannelPermissions.JoinQueuePerm checkJoinQueuePerm(long channelId);

    public void PSendText(String text);
    public void PClearQueue();
    public void PDisableQueue(boolean disable);
    public void PDisableText(long uid, long cid);
    public void PEnableText(long uid, long cid);
    public boolean PIsDisableText(long uid, long cid);
    public void PMuteQueue(boolean mute);
    public void PKickOff(long uid, String channelId, long topUid);
    public void PAccepteInviteMember(long channelId);
    public void PRejectInviteMember(long channelId);
    public void PVoiceRoomToShowRoom();
    public boolean PisDisableVoice(long uid, long cid);
    public void PDelHeadPhoto(long channelId);
    public void PUpdateHeadPhoto(long channelId, String headimg);
    /**
     * Four separate int settings tune the text limit for one channel.
     */
    public void setTextLimit(long channelId, int disableTime, int triggerTimes,
                             int triggerCount, int triggerForever);
    public void PSyncQueue();
    public void PGetNotice(HttpJsonTask.HttpResponseHandler handler);
    public void doubleTimeQueue();
    public void PSetUserInfo(Map<String, Object> param, HttpJsonTask.HttpResponseHandler handler);
    /**
     * pcmLen gives how many bytes of pcmBuff hold samples, so the array may be longer than the
     * data; maxLen bounds what getVoiceData may write into pcmBuff.
     */
    public void putVoiceData(byte[] pcmBuff, int pcmLen);
    public boolean getVoiceData(byte[] pcmBuff, int maxLen);
    /**
     * isNeedAck is a boxed Boolean, so callers may pass null as well as true or false.
     */
    public void PCallServer(int cmdId, JSONObject content, Boolean isNeedAck);
    public void PQueryShowCard(Map<String, Object> param, HttpJsonTask.HttpResponseHandler handler);
    public void PBuyShowCard(Map<String, Object> param, HttpJsonTask.HttpResponseHandler handler);
    public void PQueryDailyShowCardGift(Map<String, Object> param, HttpJsonTask.HttpResponseHandler handler);
    public void PGetDailyShowCardGift(Map<String, Object> param, HttpJsonTask.HttpResponseHandler handler);
    public void PInviteMember(long channelId, String nick);
    public void PJoinChannel(long sid, long cid, boolean isLiveRoom);
    public void PLeaveChannel();
    /**
     * Unlike the other calls that take a handler, this one also returns an int.
     */
    public int  PLoadMoreData(Map<String, Object> param, HttpJsonTask.HttpResponseHandler handler);
    public void PJoinQueue();
}
