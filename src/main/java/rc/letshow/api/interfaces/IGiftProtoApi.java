/*
 * Declares the outgoing requests of the gift protocol, covering flowers, gifts, follows, mounts,
 * guards, eggs, the lucky dial and packets. Every method returns void, so any reply arrives
 * separately, and IGiftProtoCB declares R-prefixed handlers whose names match many of these
 * P-prefixed calls.
 */
package rc.letshow.api.interfaces;

public interface IGiftProtoApi {

    public void PInitUser();
    public void PInitEnv(Integer platform);
    public void PEnterChannel();
    /**
     * PSendFlower is overloaded: one form takes singer, channel and type, the other only the
     * singer.
     */
    public void PSendFlower(Integer singerId, Integer channelId, Integer type);
    public void PSendFlower(Integer singerId);
    public void PFlowerHandshake();
    public void PGetFlowers(Integer offset, Integer count, Integer order);
    public void PGetSingerInfo();
    public void PGetUserInfo();
    public void PSendGift(Integer giftId, Integer num, Integer singerId);
    public void PFollowSinger(Integer singerId, Integer puid);
    public void PUnfollowSinger(Integer singerId, Integer puid);
    public void PGetRanking(Integer rankType);
    /**
     * The mount calls take primitive int, while most other calls take boxed Integer values that
     * may be null.
     */
    public void PInitMount(int mount);
    public void PBuyMount(int mount, int expire);
    public void PChooseMount(int mount);
    public void PAcceptGuardApply(Integer singerId);
    public void PGetGuardApplyList();
    public void PSmashEgg(String eggId);
    public void PGetEggInfo();
    public void PRefreshEgg(Integer costPoint);
    public void PGetLuckyDail();
    public void PGetLuckySinger();
    public void POpenGiftBoxNew(long id, int type);
    public void PDrawLuckyDail();
    public void PGetVideoSinger();
    public void PCanCallFans();
    public void PCallFans();
    public void PGetGuardApplyInfo();
    public void PGetGiftPacket();
    public void PGetFaceBookSharePacket();
    public void PGetWebSpreadPacket();
    public void PApplySingerGuard(Integer sid);
    public void PLogActiveUser();
    public void PGetSingerGuard();

}
