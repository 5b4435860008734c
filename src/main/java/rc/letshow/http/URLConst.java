/*
 * Holds fixed server addresses for the app's web pages and API as string constants. Most are built
 * by prefixing a relative path to DOMAIN, so changing DOMAIN moves all of them together. Those
 * ending in a question mark expect the caller to append a query string.
 */
package rc.letshow.http;

import rc.letshow.api.constant.PluginConst;

/**
 *
 * 网络地址
 */
public class URLConst {
    public static final String DOMAIN = "https://ru.live-app.example/";

    public static final String API_HTTPS = DOMAIN + "mobile_api.php?param=";
    public static final String API_LOCAL = "http://192.168.50.18/local-site/mobile_api.php?param=";
    /**
     * Picked once at class load by the plugin flag: the local base when it is set, otherwise the
     * HTTPS base.
     */
    public static final String API = (PluginConst.USE_LOCAL ? API_LOCAL : API_HTTPS);
    public static final String RAIDPAY_URL =  "https://pay.live-app.example/index.php?";
    public static final String USER_AGREEMENT =  "http://www.voice-app.example/agreement.html";
    public static final String BROADCAST_AGREEMENT = DOMAIN + "appNew/agreement.php?";
    public static final String GIFTS_RANK = DOMAIN + "appNew/giftsRank/index.php?";
    public static final String SINGER_GIFT_RANK = DOMAIN + "appNew/singerRank/index.php";
    public static final String COVER_RANK = DOMAIN + "appNew/coverRank/index.php?";
    public static final String FANS_RANK = DOMAIN + "appNew/fansRank/index.php?";
    public static final String BONUS_POOL = DOMAIN + "appNew/bonusPool/index.php?";
    public static final String LIVE_GUIDE = DOMAIN + "appNew/liveGuide/index.php";
    public static final String FAQ_BIND_FAMILY = DOMAIN + "appNew/faq/familyBind/index.php";
    public static final String WALLET = DOMAIN + "appNew/wallet/index.php";//钱包
    public static final String AD_FOR_APP_STAT = DOMAIN + "ad_for_app/stat.php?";
    public static final String NEW_EGG = DOMAIN + "appNew/egg2/index.php?";//扭蛋机2
    public static final String URL_FANS_CLUB_FANS = DOMAIN + "appNew/fansGroup/fans.php";
    public static final String URL_FANS_CLUB_LEVEL = DOMAIN + "appNew/fansGroup/level.php";
    public static final String GUARD_OPEN = DOMAIN + "appNew/guard/open.php?";  //守护开通列表
    /**
     * A directory prefix; callers append an image file name.
     */
    public static final String MOUNT_IMAGE_URL =  DOMAIN + "image/mount/";
    public static final String MOBILE_API_URL = DOMAIN + "mobile_api.php";
    public static final String QR_CODE_HELP = "http://s.live-app.example/login/faq/index.php";//二维码帮助页
    public static final String GET_REGION_URL = DOMAIN + "get_region.php"; //获取区号
    public static final String GET_AREA_INFO = DOMAIN + "get_region.php?cmd=getAreaInfo";
    public static final String URL_MY_TICKETS = DOMAIN + "appNew/ticket/index.php";

    public static final String API_VERSION ="1.0";

    /**
     * Ends with the uid parameter name, so callers append the user id to form a complete share
     * link.
     */
    public static final String URL_LIVEROOM_SHARE = DOMAIN + "index.php?c=appLive&a=shareLive&uid=";
}
