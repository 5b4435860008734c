/*
 * Turns gift, flower, follow, guard, egg, lucky-dial and mount requests into JSON commands for the
 * server. Each public method builds a map whose "cmd" entry names the request, adds its arguments
 * as fields, and passes it to one of two sendToServer overloads. These wrap the map in a
 * JSONObject and call PCallServer on the IClientApi given to the constructor. Most commands go to
 * GIFT_PLUGIN_ID, while flower commands and the handshake go to plugin id 2. The need_return flag
 * is passed through as given, and send failures are only logged.
 */
package rc.letshow.api.cores;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.api.constant.PluginConst;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.interfaces.IGiftProtoApi;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.ExceptionLogUtil;

public class GiftProtoApi implements IGiftProtoApi
{
    public static final String TAG = "GiftProtoApi";

    private int _id;

    private IClientApi _client;

    /**
     * Keeps the client that every command goes through; the id is only stored.
     */
    public GiftProtoApi(IClientApi api, int id)
    {
        _client = api;
        _id = id;
    }

    @Override
    public void PSendGift(Integer id,
    Integer num,
    Integer buy)
    {
        LogUtil.d(TAG, "PSendGift,id:%d,num:%d,buy:%d", id, num, buy);

        Map param = new HashMap();
        param.put("cmd", "PSendGift");
        param.put("id", id);
        param.put("num", num);
        // buy is sent next to id and num, and this command asks for a return.
        param.put("buy", buy);
        sendToServer(param, true);
    }

    @Override
    public void PSendFlower(Integer singerUid)
    {
        Map param = new HashMap();
        param.put("cmd", "PSendFlower");
        param.put("singerUid", singerUid);

        // The same uid goes out twice, as singerUid and as uid_onmic.
        param.put("uid_onmic", singerUid);

        // Flower commands target plugin id 2 rather than the gift plugin used by the default
        // overload.
        sendToServer(2, param, true);
    }

    @Override
    public void PGetFlowers(Integer uid,
    Integer cid,
    Integer sid) {
        Map param = new HashMap();
        param.put("cmd", "PGetFlowers");
        param.put("uid", uid);
        param.put("cid", cid);
        param.put("sid", sid);
        sendToServer(2, param, false);
    }


    /**
     * Same PSendFlower cmd and plugin, but keyed by uid, cid and sid instead of singerUid.
     */
    @Override
    public void PSendFlower(Integer uid,
    Integer cid,
    Integer sid) {
        Map param = new HashMap();
        param.put("cmd", "PSendFlower");
        param.put("uid", uid);
        param.put("cid", cid);
        param.put("sid", sid);
        sendToServer(2, param, true);
    }


    @Override
    public void PGetGiftPacket()
    {
        Map param = new HashMap();
        param.put("cmd", "PGetGiftPacket");
        sendToServer(param, false);
    }

    @Override
    public void PFollowSinger(Integer uid,
    Integer singerUid)
    {
        Map param = new HashMap();
        param.put("cmd", "PFollowSinger");
        param.put("uid", uid);
        param.put("singerUid", singerUid);
        sendToServer(param, true);
    }

    @Override
    public void PUnfollowSinger(Integer uid,
    Integer singerUid)
    {
        Map param = new HashMap();
        param.put("cmd", "PUnfollowSinger");
        param.put("uid", uid);
        param.put("singerUid", singerUid);
        sendToServer(param, true);
    }

    @Override
    public void PGetRanking(Integer singerUid)
    {
        Map param = new HashMap();
        param.put("cmd", "PGetRanking");
        param.put("singerUid", singerUid);
        sendToServer(param, true);
    }

    @Override
    public void PInitUser()
    {
        LogUtil.d(TAG, "PInitUser");
        Map param = new HashMap();
        param.put("cmd", "PInitUser");
        sendToServer(param, false);

        // Each user init is followed by a flower handshake, so two commands go out: first to the
        // gift plugin, then to plugin 2.
        PFlowerHandshake();
    }

    @Override
    public void PGetUserInfo()
    {
        LogUtil.d(TAG, "PGetUserInfo");
        Map param = new HashMap();
        param.put("cmd", "PGetUserInfo");
        sendToServer(param, false);

        // Same pairing as PInitUser: the info request first, then a flower handshake.
        PFlowerHandshake();
    }

    @Override
    public void PFlowerHandshake()
    {
        LogUtil.d(TAG, "flower PHandshake");
        Map param = new HashMap();
        // The cmd is PHandshake; only the target plugin id 2 makes it a flower handshake.
        param.put("cmd", "PHandshake");
        sendToServer(2, param, false);
    }

    @Override
    public void PGetVideoSinger()
    {
        Map param = new HashMap();
        param.put("cmd", "PGetVideoSinger");
        sendToServer(param, false);

    }

    @Override
    public void PGetSingerInfo()
    {
        Map param = new HashMap();
        param.put("cmd", "PGetSingerInfo");
        sendToServer(param, false);
    }

    @Override
    public void PLogActiveUser()
    {
        Map param = new HashMap();
        param.put("cmd", "PLogActiveUser");

        // client is sent as the string "1", so the JSON field is a string and not a number.
        param.put("client", "1");
        sendToServer(param, false);

    }

    @Override
    public void PGetGuardApplyInfo()
    {
        Map param = new HashMap();
        param.put("cmd", "PGetGuardApplyInfo");
        sendToServer(param, false);
    }

    @Override
    public void PGetSingerGuard()
    {
        LogUtil.d(TAG, "PGetSingerGuard");
        Map param = new HashMap();
        param.put("cmd", "PGetSingerGuard");
        sendToServer(param, false);
    }

    @Override
    public void PGetGuardApplyList()
    {
        Map param = new HashMap();
        param.put("cmd", "PGetGuardApplyList");
        sendToServer(param, false);
    }

    @Override
    public void PApplySingerGuard(Integer duration)
    {
        Map param = new HashMap();
        param.put("cmd", "PApplySingerGuard");
        param.put("duration", duration);
        sendToServer(param, false);
    }

    @Override
    public void PAcceptGuardApply(Integer id)
    {
        Map param = new HashMap();
        param.put("cmd", "PAcceptGuardApply");
        param.put("id", id);
        sendToServer(param, false);
    }

    @Override
    public void PGetWebSpreadPacket()
    {
        Map param = new HashMap();
        param.put("cmd", "PGetWebSpreadPacket");
        sendToServer(param, false);
    }

    @Override
    public void PGetFaceBookSharePacket()
    {
        Map param = new HashMap();
        param.put("cmd", "PGetFaceBookSharePacket");
        sendToServer(param, false);
    }

    @Override
    public void PGetLuckyDail()
    {
        Map param = new HashMap();
        param.put("cmd", "PGetLuckyDail");
        sendToServer(param, false);
    }

    @Override
    public void PDrawLuckyDail()
    {
        Map param = new HashMap();
        param.put("cmd", "PDrawLuckyDail");
        sendToServer(param, false);
    }

    @Override
    public void PGetLuckySinger()
    {
        Map param = new HashMap();
        param.put("cmd", "PGetLuckySinger");
        sendToServer(param, false);
    }

    @Override
    public void PGetEggInfo()
    {
        Map param = new HashMap();
        param.put("cmd", "PGetEggInfo");
        sendToServer(param, false);
    }

    @Override
    public void PSmashEgg(String egg)
    {
        Map param = new HashMap();
        param.put("cmd", "PSmashEgg");
        param.put("egg", egg);
        sendToServer(param, true);
    }

    /**
     * Not declared by the interface; unlike the one-argument form it adds the uid and a version
     * field of 1, and it still asks for a return.
     */
    public void PSmashEgg(long uid, String egg) {
        Map param = new HashMap();
        param.put("cmd", "PSmashEgg");
        param.put("uid", uid);
        param.put("egg", egg);
        param.put("version",1);
        sendToServer(param, true);
    }

    @Override
    public void PRefreshEgg(Integer force)
    {
        Map param = new HashMap();
        param.put("cmd", "PRefreshEgg");
        // force is sent as given, and a return is requested, as for both egg-smash calls.
        param.put("force", force);
        sendToServer(param, true);
    }

    /**
     * Sent without asking for a return, unlike the egg commands above.
     */
    @Override
    public void POpenGiftBoxNew(long uid,int boxIndex) {
        Map param = new HashMap();
        param.put("cmd", "POpenGiftBoxNew");
        param.put("uid", uid);
        param.put("boxIndex", boxIndex);
        sendToServer(param, false);
    }

    @Override
    public void PInitEnv(Integer toolVersion)
    {
        Map param = new HashMap();
        param.put("cmd", "PInitEnv");
        param.put("toolVersion", toolVersion);
        sendToServer(param, false);
    }

    @Override
    public void PEnterChannel()
    {
        Map param = new HashMap();
        param.put("cmd", "PEnterChannel");
        sendToServer(param, false);
    }

    @Override
    public void PCanCallFans() {
        Map param = new HashMap();
        param.put("cmd", "PCanCallFans");
        sendToServer(param, false);
    }

    @Override
    public void PCallFans() {
        Map param = new HashMap();
        param.put("cmd", "PCallFans");
        sendToServer(param, false);
    }

    @Override
    public void PInitMount(int mountVersion) {
        Map param = new HashMap();
        param.put("cmd", "PInitMount");
        param.put("mountVersion", mountVersion);
        sendToServer(param, false);
    }

    @Override
    public void PBuyMount(int id, int month) {
        Map param = new HashMap();
        param.put("cmd", "PBuyMount");
        param.put("id", id);
        param.put("month", month);
        sendToServer(param, false);
    }

    @Override
    public void PChooseMount(int id) {
        Map param = new HashMap();
        param.put("cmd", "PChooseMount");
        param.put("id", id);
        // Adds a fixed op of "choose" next to the mount id.
        param.put("op", "choose");
        sendToServer(param, false);
    }

    /**
     * Default path for gift plugin commands. Any exception while building the JSON or calling the
     * client is caught and logged, so callers never see a failure.
     */
    private void sendToServer(Map param, Boolean need_return)
    {
        try
        {
            JSONObject _speech = new JSONObject(param);
            _client.PCallServer(PluginConst.GIFT_PLUGIN_ID, _speech, need_return);
        }
        catch (Exception e)
        {
            ExceptionLogUtil.logException(e);
        }
    }

    /**
     * Same as the two-argument form, but the caller picks the plugin id; flower commands pass 2.
     */
    private void sendToServer(int id, Map param, Boolean need_return)
    {
        try
        {
            JSONObject _speech = new JSONObject(param);
            _client.PCallServer(id, _speech, need_return);
        }
        catch (Exception e)
        {
            ExceptionLogUtil.logException(e);
        }
    }

}
