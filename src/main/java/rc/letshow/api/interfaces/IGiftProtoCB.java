/*
 * Declares the callbacks of the gift protocol, each receiving a decoded JSONObject payload.
 * R-prefixed methods pair by name with requests in IGiftProtoApi, such as RSendGift with
 * PSendGift. B-prefixed methods sit beside them, and some share a name with a request, so one
 * action can reach an implementation through two callbacks.
 */
package rc.letshow.api.interfaces;

import org.json.JSONObject;

public interface IGiftProtoCB {

    public void RInitUser(JSONObject data);
    public void RInitEnv(JSONObject data);
    public void BChannelPeopleUpdate(JSONObject data);
    public void BActivityRankChange(JSONObject data);
    public void BIntoLiveRoom(JSONObject data);
    public void BBroadcast(JSONObject data);
    /**
     * RSendFlower pairs with PSendFlower, while BFlower is the separate B-prefixed callback for
     * flowers.
     */
    public void RSendFlower(JSONObject data);
    public void BFlower(JSONObject data);
    public void RGetFlowers(JSONObject data);
    public void RGetSingerInfo(JSONObject data);
    public void BHeart(JSONObject data);
    /**
     * RSendGift and BSendGift both exist, so a gift can reach an implementation through either
     * callback.
     */
    public void RSendGift(JSONObject data);
    public void BSendGift(JSONObject data);
    public void RFollowSinger(JSONObject data);
    public void BFollowSinger(JSONObject data);
    public void RUnfollowSinger(JSONObject data);
    public void RGetRanking(JSONObject data);
    public void RInitMount(JSONObject data);
    public void RBuyMount(JSONObject data);
    public void RChooseMount(JSONObject data);
    /**
     * RApplySingerGuard pairs with PApplySingerGuard, and BAcceptGuardApply sits beside
     * RAcceptGuardApply.
     */
    public void RApplySingerGuard(JSONObject data);
    public void RAcceptGuardApply(JSONObject data);
    public void BAcceptGuardApply(JSONObject data);
    public void RGetGuardApplyList(JSONObject data);
    public void RSmashEgg(JSONObject data);
    public void RGetEggInfo(JSONObject data);
    public void RRefreshEgg(JSONObject data);
    public void RGetLuckyDail(JSONObject data);
    public void RGetLuckySinger(JSONObject data);
    public void ROpenGiftBoxNew(JSONObject data);
    public void BGiftBoxNew(JSONObject data);
    public void RDrawLuckyDail(JSONObject data);
    public void RGetVideoSinger(JSONObject data);
    public void RCanCallFans(JSONObject data);
    public void RCallFans(JSONObject data);
    public void RGetGuardApplyInfo(JSONObject data);
    public void BFbShareRoomBroadcast(JSONObject data);
    public void RGetGiftPacket(JSONObject data);
    /**
     * The spelling matches PGetFaceBookSharePacket in IGiftProtoApi.
     */
    public void RGetFaceBookSharePacket(JSONObject data);
    public void RGetWebSpreadPacket(JSONObject data);
    public void BSingerLevelUp(JSONObject data);
    public void RLogActiveUser(JSONObject data);
    public void RGetSingerGuard(JSONObject data);
    public void BMicOff(JSONObject data);
    public void BMicOn(JSONObject data);
    /**
     * RJoinInFanclub has no P-prefixed counterpart in IGiftProtoApi.
     */
    public void RJoinInFanclub(JSONObject data);

}
