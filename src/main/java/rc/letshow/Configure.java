/*
 * Keeps the app's persistent settings and small caches in one private SharedPreferences file,
 * reached through a single instance created up front and returned by ins(). Most methods are
 * getter and setter pairs that read or write one key, and every write commits before it returns.
 * Keys passed through USERKEY get the uid given to init as a prefix, so those values are kept per
 * user; the other keys are shared by every account on the device. Token info, phone region, recent
 * gifts, cached user info and server addresses are stored as JSON or delimited text. They are
 * parsed back on read, with fallbacks when the stored text is missing or cannot be parsed.
 */
package rc.letshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.api.constant.PluginConst;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.utils.PhoneMisc;
import rc.letshow.ui.R;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.model.PhoneRegion;
import rc.letshow.ui.model.TipFollowInfo;
import rc.letshow.util.GsonTools;
import rc.letshow.util.Util;

/**
 * Every setter calls commit rather than apply, so the write reaches disk on the calling thread
 * before the method returns.
 */
public class Configure {
    /**
     * Each constant's value is the stored key name, and some differ from their constant name, as
     * COFING_CREATE_SHORTCUT does. Changing a value orphans whatever was saved under the old key.
     */
    public static final String CONFIG_LAST_ACCOUNT = "CONFIG_LAST_ACCOUNT";
    public static final String CONFIG_LAST_PASSWORD = "CONFIG_LAST_PASSWORD";
    public static final String CONFIG_LAST_LOGIN_TYPE = "CONFIG_LAST_LOGIN_TYPE";
    public static final String CONFIG_LAST_TOKEN_INFO = "CONFIG_LAST_TOKEN_INFO";
    public static final String COFING_CREATE_SHORTCUT="COFING_CREATE_SHORTCUT2";
    public static final String RANDOM_DEVICE_ID = "RANDOM_DEVICE_ID";
    public static final String PHONE_IMEI = "PHONE_IMEI";
    public static final String TIP_FOLLOW_SINGER_IDS = "TIP_FOLLOW_SINGER_IDS";
    public static final String ACCOUNT_MANAGER_TIP = "ACCOUNT_MANAGER_TIP";
    public static final String USERINFO_UID_LIST = "USERINFO_UID_LIST";
    public static final String CONFIG_AREA_INFO_INIT = "CONFIG_AREA_INFO_INIT";
    public static final String CONFIG_PHONE_AREA = "CONFIG_PHONE_AREA";
    public static final String CONFIG_LAST_PHONE_REGION = "CONFIG_LAST_PHONE_REGION";
    public static final String CONFIG_SHOW_SPLASH = "CONFIG_SHOW_SPLASH";
    public static final String CONFIG_SHOW_QRCODE_HINT = "CONFIG_SHOW_QRCODE_HINT";
    public static final String CONFIG_SHOW_VOICE_ROOM_ENTRY_HINT = "CONFIG_SHOW_VOICE_ROOM_ENTRY_HINT";
    public static final String CONFIG_LAST_ACCESS_SHOW_CARD_CENTER = "CONFIG_LAST_ACCESS_SHOW_CARD_CENTER";
    public static final String CONFIG_LAST_VERSION_CODE = "CONFIG_LAST_VERSION_CODE";
    public static final String CONFIG_LAST_AD_INFO = "CONFIG_LAST_AD_INFO";
    public static final String CONFIG_HOME_LIST_MODLE = "CONFIG_HOME_LIST_MODLE";
    public static final String CONFIG_UTM_SOURCE = "CONFIG_UTM_SOURCE";
    public static final String CONFIG_FCM_TOKEN = "CONFIG_FCM_TOKEN";
    public static final String CONFIG_INIT_DATABASE = "CONFIG_INIT_DATABASE";
    public static final String CONFIG_USE_LOCAL_SERVER = "CONFIG_USE_LOCAL_SERVER";
    public static final String CONFIG_APPLICATION_LANGUAGE = "CONFIG_APPLICATION_LANGUAGE";
    public static final String CONFIG_TEMP_GIFT_DATA = "CONFIG_TEMP_GIFT_DATA";
    public static final String CONFIG_LBS_ADDRESSES = "CONFIG_LBS_ADDRESSES";
    public static final String CONFIG_INSTALL_FLAG = "CONFIG_INSTALL_FLAG";
    public static final String CONFIG_INSTALL_DAY = "CONFIG_INSTALL_DAY";
    public static final String CONFIG_STAY_DAY = "CONFIG_STAY_DAY";  // 留存天数
    public static final String UPDATE_DOWNLOAD_APK_ID = "UPDATE_DOWNLOAD_APK_ID";

    public static final String FEEDBACK_TEMP = "FEEDBACK_TEMP";
    public static final String SETTING_MSG_SHAKE_KEY = "setting_msg_shake";
    public static final String SETTING_MSG_PUSH_KEY = "setting_msg_push";
    public static final String SETTING_MSG_BELL_KEY = "setting_msg_bell";
    public static final String IS_SECRETARY_SAY_HLLOW = "IS_SECRETARY_SAY_HLLOW";
    public static final String SYSTEM_MSG_LAST_ID = "SYSTEM_MSG_LAST_ID";
    public static final String LIVE_GIFT_ANIMATION = "gift_animation";
    public static final String LIVE_GIFT_CHAT_TIPS = "gift_chat_tips";
    public static final String LIVE_IN_BACKGROUND = "live_in_background";
    public static final String LIVE_MOUNT_ANIMATION = "mount_animation";

    /**
     * 是否展示欢迎用户
     */
    public static final String LIVE_SHOW_WELCOMES = "live_show_welcomes";
    // 缓存用户的最近礼物
    public static final String LIVE_RECENT_GIFTS = "LIVE_RECENT_GIFTS";
    public static final String LIVE_SHOW_SCREEN_SWITCH = "LIVE_SHOW_SCREEN_SWITCH";
    /**
     * 用户是否打开过google play商店
     */
    public static final String HAVE_LANCHE_GOOGLE_PLAY_STORE = "HAVE_LANCHE_GOOGLE_PLAY_STORE";
    /**
     *  im 消息id
     */
    public static final String IM_MSG_LAST_ID = "IM_MSG_LAST_ID";
    public static final String LIVE_SHOW_FOLLOW_AND_SHARE = "LIVE_SHOW_FOLLOW_AND_SHARE";

    public static final String LANG_ZH = "zh";
    public static final String LANG_EN = "en";
    public static final String LANG_RU = "ru";
    public static final String LANG_TW = "tw";

    public static final String FLAG_SHOW_FREE_MIC_TIP_DATE = "FLAG_SHOW_FREE_MIC_TIP_DATE";

    /**
     * Created when the class is first loaded, so AppApplication.getContext() must already return a
     * context the first time Configure is touched.
     */
    private static Configure g_config = new Configure();
    private SharedPreferences _spf;
    /**
     * 0 means no user has been set, and USERKEY then leaves keys without a prefix.
     */
    private long uid = 0;
    /**
     * Cache for isLiveShowWelcomes; null means the value has not yet been read from storage. It is
     * filled on the first read and after that changes only through setLiveShowWelcomes, so a later
     * init with another uid does not reload it.
     */
    private Boolean isShowWelcome = null;

    private Configure() {
        Context app = AppApplication.getContext();
        // One file, named after the package and opened in MODE_PRIVATE, holds every setting in
        // this class.
        _spf = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    public static Configure ins() {
        return g_config;
    }

    /**
     * 保存手机IMEI
     */
    public void savePhoneIMEI(String imei) {
        // A null or empty IMEI is ignored, so any value saved earlier stays in place.
        if (!TextUtils.isEmpty(imei)) {
            SharedPreferences.Editor editor = _spf.edit();
            editor.putString(PHONE_IMEI, imei);
            editor.commit();
        }
    }

    /**
     * 获取手机IMEI
     */
    public String getPhoneIMEI() {
        // Returns null when no IMEI has ever been saved.
        return _spf.getString(PHONE_IMEI, null);
    }

    /**
     * 获取手机的随机ID
     */
    public String getRandomDeviceId() {
        // The id is generated on the first request and stored, so every later call returns the
        // same UUID until the stored preferences are cleared. The empty default sends a missing
        // key down the generation path.
        String id = _spf.getString(RANDOM_DEVICE_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = _spf.edit();
            editor.putString(RANDOM_DEVICE_ID, id);
            editor.commit();
        }

        return id;
    }

    /**
     * 保存最后一次登录的模式
     */
    public void saveLastLoginType(int type) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putInt(CONFIG_LAST_LOGIN_TYPE, type);
        editor.commit();
    }

    /**
     * 获取最后一次登录的模式
     */
    public int getLastLoginType() {
        // Returns -1 when no login type has been saved.
        return _spf.getInt(CONFIG_LAST_LOGIN_TYPE, -1);
    }

    /**
     * 保存用户上次登录成功时的TokenInfo信息
     */
    public void saveLastTokenInfo(TokenInfo tokenInfo) {

        String strJSON = "";
        // A null token, or one with uid <= 0, stores an empty string, which getLastTokenInfo reads
        // back as null; clear() writes the same empty value.
        if (tokenInfo != null && tokenInfo.uid > 0) {
            strJSON = new Gson().toJson(tokenInfo, TokenInfo.class);
        }
        SharedPreferences.Editor editor = _spf.edit();
        editor.putString(CONFIG_LAST_TOKEN_INFO, strJSON);
        editor.commit();
    }

    /**
     * 获取用户上次登录成功时的TokenInfo信息
     */
    public TokenInfo getLastTokenInfo() {
        String strJSON = _spf.getString(CONFIG_LAST_TOKEN_INFO, null);
        // Both a missing value and one Gson cannot parse end in a null result; a parse failure is
        // only logged.
        if (!TextUtils.isEmpty(strJSON)) {
            try {
                return new Gson().fromJson(strJSON, TokenInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 保存上次手机注册的地区
     */
    public void saveLastPhoneRegion(PhoneRegion region) {
        String json = GsonTools.toJson(region);
        SharedPreferences.Editor editor = _spf.edit();
        editor.putString(CONFIG_LAST_PHONE_REGION, json);
        editor.commit();
    }

    /**
     * 获取上次手机注册的地区
     *
     * @return
     */
    public PhoneRegion getLastPhoneRegion() {
        String json = _spf.getString(CONFIG_LAST_PHONE_REGION, "");
        PhoneRegion region = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                region = GsonTools.fromJson(json, PhoneRegion.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When nothing is stored or it fails to parse, the "TW" region is looked up and saved, so
        // the next read takes the refresh branch instead.
        if (region == null) {
            region = PhoneMisc.getPhoneRegionByCountryCode("TW");
            saveLastPhoneRegion(region);
        } else {
            // 刷新地区信息
            PhoneRegion temp = PhoneMisc.getPhoneRegionByCountryCode(region.countryCode.toUpperCase());
            if (temp != null) {
                region = temp;
            }
        }
        return region;
    }

    /**
     * 获取utm_source 追踪代码
     * @return
     */
    public String getUtmSource() {
        // Returns an empty string, not null, when no tracking code has been saved.
        return _spf.getString(CONFIG_UTM_SOURCE, "");
    }

    /**
     * 保存utm_source追踪代码
     * @param utmSource
     */
    public void setUtmSource(String utmSource) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putString(CONFIG_UTM_SOURCE, utmSource);
        editor.commit();
    }

    public String getLastAccount() {
        return _spf.getString(CONFIG_LAST_ACCOUNT, "");
    }

    public String getLastPassword() {
        return _spf.getString(CONFIG_LAST_PASSWORD, "");
    }

    public void saveLastAccount(String account, String password) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putString(CONFIG_LAST_ACCOUNT, account);
        // Account and password are written in one commit, so they always change together.
        editor.putString(CONFIG_LAST_PASSWORD, password);
        editor.commit();
    }

    /**
     * 地区信息是否有初始化
     *
     * @return
     */
    public boolean isAreaInfoInit() {
        return _spf.getBoolean(CONFIG_AREA_INFO_INIT, false);
    }

    public void setAreaInfoInit(boolean init) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(CONFIG_AREA_INFO_INIT, init);
        editor.commit();
    }

    public String getPhoneArea() {
        // Returns null when no area has been saved.
        return _spf.getString(CONFIG_PHONE_AREA, null);
    }

    public void setPhoneArea(String area) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putString(CONFIG_PHONE_AREA, area);
        editor.commit();
    }

    /**
     * 创建快捷方式
     *
     * @param enable
     */
    public void setEnableCreateShortCut(boolean enable) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(COFING_CREATE_SHORTCUT, enable);
        editor.commit();
    }

    public boolean isEnableCreateShortCut() {
        // Defaults to true, so shortcut creation stays enabled until it is explicitly set to
        // false.
        return _spf.getBoolean(COFING_CREATE_SHORTCUT, true);
    }

    public void saveUserInfoJsonString(long uid, String userInfo) {
        // Cached uids are kept as one string of bracketed ids, such as "[123][45]". Each user's
        // info string is stored under its bare uid as the key, with no prefix.
        String uidList = _spf.getString(USERINFO_UID_LIST, "");

        String uidStr = "" + uid;
        // The brackets prevent partial matches. With "[123]" stored, uid 12 searches for "[12]",
        // finds nothing, and the list becomes "[123][12]". Saving a uid that is already listed
        // only overwrites its info.
        if (uidList.indexOf("[" + uidStr + "]") < 0) {
            uidList = uidList + "[" + uidStr + "]";
        }

        SharedPreferences.Editor editor = _spf.edit();
        editor.putString(USERINFO_UID_LIST, uidList);
        editor.putString(uidStr, userInfo);
        editor.commit();
    }

    public int getUserInfoCacheUIDS(LongSparseArray<PersonInfo> outList, boolean asc) {
        String prifix = "[";
        String suffix = "]";
        String uidList = _spf.getString(USERINFO_UID_LIST, "");

        // Splitting "[123][45]" on "]" gives "[123" and "[45", because split drops the trailing
        // empty part. Removing "[" then leaves the keys "123" and "45".
        String[] uids = uidList.split(suffix);
        ArrayList<Long> userids = new ArrayList<Long>();

        for (int i = 0; i < uids.length; i++) {
            String tempUid = uids[i].replace(prifix, "");
            // A uid with no stored entry reads "", which JSONObject rejects. The JSONException is
            // logged and that uid is skipped.
            String strJSON = _spf.getString(tempUid, "");
            try {
                PersonInfo info = new PersonInfo();
                info.updateInfo(new JSONObject(strJSON));
                // Entries are keyed by the uid parsed from the stored JSON, not by the string
                // taken from the list.
                outList.put(info.getUid(), info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Returns the number of list segments, which can be larger than the number of entries put
        // into outList when some fail to parse.
        return uids.length;
    }

    /**
     * 保存临时礼物数据
     *
     * @param uid
     * @param data
     */
    public void saveTempGiftData(String uid, JSONObject data) {
        if (data != null) {
            SharedPreferences.Editor editor = _spf.edit();
            // The key is built as CONFIG_TEMP_GIFT_DATA + "_" + uid without USERKEY; uid "45"
            // gives "CONFIG_TEMP_GIFT_DATA_45". A null data argument is skipped and the earlier
            // value is kept.
            editor.putString(CONFIG_TEMP_GIFT_DATA+"_"+uid, data.toString());
            editor.commit();
        }
    }

    /**
     * 获取临时礼物数据
     *
     * @param uid
     */
    public JSONObject getTempGiftData(String uid) {
        String json =  _spf.getString(CONFIG_TEMP_GIFT_DATA+"_"+uid, null);
        // A missing or unparsable value gives null, and parse errors are swallowed.
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    public String getApplicationLanguage() {
        String lang = _spf.getString(CONFIG_APPLICATION_LANGUAGE, null);
        // On the first call with nothing stored, the language comes from the R.string.lang
        // resource. It is saved through setApplicationLanguage, which also updates AppData and may
        // post the language-changed event.
        if (TextUtils.isEmpty(lang)) {
            Context context = AppApplication.getContext();
            lang = context.getResources().getString(R.string.lang);
            setApplicationLanguage(lang);
        }
        return lang;
    }

    public void setApplicationLanguage(String lang) {
        if (!TextUtils.isEmpty(lang)) {
            SharedPreferences.Editor editor = _spf.edit();
            editor.putString(CONFIG_APPLICATION_LANGUAGE, lang);
            editor.commit();

            // AppData's current language is read before it is overwritten, so the event fires only
            // on a real change. The comparison ignores case: switching from "en" to "EN" posts
            // nothing.
            String currentlang = AppData.getInstance().getLang();
            AppData.getInstance().setLang(lang);
            if (!lang.equalsIgnoreCase(currentlang)) {
                EventBus.getDefault().post(new ShowEvent(ShowEvent.APP_LANGUAGE_CHANGED, lang));
            }
        }
    }

    public boolean checkTipedFolowId() {
        boolean isExpired = false;
        // Compares only the day-of-year number. When the stored day differs from today's, the
        // stored ids are removed and true is returned, so the tipped ids last for one day.
        int curDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        TipFollowInfo info = getTipedFollowIds();
        if (info.day != curDay) {
            isExpired = true;
            SharedPreferences.Editor editor = _spf.edit();
            editor.remove(TIP_FOLLOW_SINGER_IDS);
            editor.commit();
        }

        return isExpired;
    }

    public void putTipedFollowId(int id) {
        // Read, modify, write: loads the current info, or a fresh object when none is stored, adds
        // the id, and saves the whole object back as JSON.
        TipFollowInfo tipFollowInfo = getTipedFollowIds();
        tipFollowInfo.tipedIds.add(id);

        String strJson = GsonTools.toJson(tipFollowInfo);
        SharedPreferences.Editor editor = _spf.edit();
        editor.putString(TIP_FOLLOW_SINGER_IDS, strJson);
        editor.commit();
    }

    public TipFollowInfo getTipedFollowIds() {
        String strJosn = _spf.getString(TIP_FOLLOW_SINGER_IDS, null);
        // A missing value, an unparsable one, or a null parse result all return a new
        // TipFollowInfo, so callers never receive null.
        if (strJosn != null) {
            try {
                TipFollowInfo _info = GsonTools.fromJson(strJosn, TipFollowInfo.class);
                if (_info != null) {
                    return _info;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new TipFollowInfo();
    }

    public Boolean isAccountManagerTiped() {
        return _spf.getBoolean(ACCOUNT_MANAGER_TIP, false);
    }

    public void setAccountManagerTiped() {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(ACCOUNT_MANAGER_TIP, true);
        editor.commit();
    }

    public void setShowQrcodeHintDisabled() {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(CONFIG_SHOW_QRCODE_HINT, false);
        editor.commit();
    }

    public boolean isShowQrcodeHintEnabled() {
        return _spf.getBoolean(CONFIG_SHOW_QRCODE_HINT, true);
    }

    public void setShowVoiceRoomEntryHintDisabled() {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(CONFIG_SHOW_VOICE_ROOM_ENTRY_HINT, false);
        editor.commit();
    }

    public boolean isVoiceRoomEntryHintEnabled() {
        return _spf.getBoolean(CONFIG_SHOW_VOICE_ROOM_ENTRY_HINT, true);
    }

    public long getLastAccessShowCardCenter() {
        long value = 0;
        try {
            // getLong throws ClassCastException when the key holds a value of another type. The
            // exception is caught here and 0 is returned. The key is per user through USERKEY.
            value = _spf.getLong(USERKEY(CONFIG_LAST_ACCESS_SHOW_CARD_CENTER), 0);
        } catch (Exception ignore) {
        }
        return value;
    }

    public void setLastAccessShowCardCenter(long value) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putLong(USERKEY(CONFIG_LAST_ACCESS_SHOW_CARD_CENTER), value);
        editor.commit();
    }

    public int getLastVersionCode() {
        // 320000 is returned until setLastVersionCode stores a value.
        return _spf.getInt(CONFIG_LAST_VERSION_CODE, 320000);
    }

    public void setLastVersionCode(int versionCode) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putInt(CONFIG_LAST_VERSION_CODE, versionCode);
        editor.commit();
    }

    public String getLastADInfo() {
        // Returns null when no ad info has been saved.
        return _spf.getString(CONFIG_LAST_AD_INFO, null);
    }

    public void setLastADInfo(String json) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putString(CONFIG_LAST_AD_INFO, json);
        editor.commit();
    }

    /**
     * 首页直播间列表模式
     * @return
     */
    public boolean isHomeListMultiRow() {
        return _spf.getBoolean(CONFIG_HOME_LIST_MODLE, false);
    }

    /**
     * 设置首页直播间列表模式
     */
    public void setHomeListMultiRow(boolean isMultiRow) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(CONFIG_HOME_LIST_MODLE, isMultiRow);
        editor.commit();
    }

    /**
     * 保存FCM token
     * @param token
     */
    public void setFCMToken(String token) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putString(CONFIG_FCM_TOKEN, token);
        editor.commit();
    }

    /**
     * 获取FCM toekn
     * @return
     */
    public String getFCMToken() {
        // Returns null until a token has been saved.
        return _spf.getString(CONFIG_FCM_TOKEN, null);
    }

    /**
     * 数据库是否初始化完毕
     * @return
     */
    public boolean isDatabaseInited() {
        return _spf.getBoolean(CONFIG_INIT_DATABASE, false);
    }

    /**
     * 设置数据库是否初始化完毕
     */
    public void setDatabaseInited(boolean inited) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(CONFIG_INIT_DATABASE, inited);
        editor.commit();
    }

    /**
     * 允许使用内网通讯
     * @return
     */
    public boolean isUseLocalServer() {
        return _spf.getBoolean(CONFIG_USE_LOCAL_SERVER, false);
    }

    /**
     * 设置是否使用内网通讯
     */
    public void setUseLocalServer(boolean enable) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(CONFIG_USE_LOCAL_SERVER, enable);
        editor.commit();
    }

    public int getShowFreeMicTipsDate() {
        // Returns -1 when no day has ever been saved.
        return _spf.getInt(FLAG_SHOW_FREE_MIC_TIP_DATE, -1);
    }

    public void setShowFreeMicTipsDate(int dateOfYear) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putInt(FLAG_SHOW_FREE_MIC_TIP_DATE, dateOfYear);
        editor.commit();
    }
    /**
     * 获取是否打开过google play的状态
     * @return
     */
    public boolean isLaunchGooglePlayStore() {
        // Stored under USERKEY, as are the tip, message, feedback and live settings below. Each
        // logged-in uid therefore has its own value, and before init, or with uid 0, the key
        // without a prefix is used.
        return _spf.getBoolean(USERKEY(HAVE_LANCHE_GOOGLE_PLAY_STORE), false);
    }
    /**
     * 设置是否打开过google play的状态
     */
    public void setLaunchGooglePlayStore(boolean launch) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(HAVE_LANCHE_GOOGLE_PLAY_STORE), launch);
        editor.commit();
    }
    /**
     * 获取im消息ID
     * @return
     */
    public long getLastIMMsgId() {
        // Starts at 0 for a user who has no stored id.
        return _spf.getLong(USERKEY(IM_MSG_LAST_ID), 0L);
    }
    /**
     * 设置im消息ID
     */
    public void setLastIMMsgId(long id) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putLong(USERKEY(IM_MSG_LAST_ID), id);
        editor.commit();
    }

    /**
     * 粉丝团礼物提示
     */
    public static final String FLAG_SHOW_FANS_CLUB_GIFTS_TIPS = "FLAG_SHOW_FANS_CLUB_GIFTS_TIPS";
    public boolean isShowFansClubGiftsTips() {
        return _spf.getBoolean(USERKEY(FLAG_SHOW_FANS_CLUB_GIFTS_TIPS), false);
    }
    public void setShowFansClubGiftsTips(boolean hint) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(FLAG_SHOW_FANS_CLUB_GIFTS_TIPS), hint);
        editor.commit();
    }

    public static final String FLAG_SHOW_LIVE_ROOM_GUIDE_TIPS = "FLAG_SHOW_LIVE_ROOM_GUIDE_TIPS";
    public boolean isShowLiveRoomGuideTips() {
        return _spf.getBoolean(USERKEY(FLAG_SHOW_LIVE_ROOM_GUIDE_TIPS), true);
    }
    public void setShowLiveRoomGuideTips(boolean hint) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(FLAG_SHOW_LIVE_ROOM_GUIDE_TIPS), hint);
        editor.commit();
    }
    /**
     * 普通礼物提示
     */
    public static final String FLAG_SHOW_GIFTS_TIPS = "FLAG_SHOW_GIFTS_TIPS";
    public boolean isShowGiftsTips() {
        return _spf.getBoolean(USERKEY(FLAG_SHOW_GIFTS_TIPS), true);
    }
    public void setShowGiftsTips(boolean hint) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(FLAG_SHOW_GIFTS_TIPS), hint);
        editor.commit();
    }
    /**
     * 背包礼物提示
     */
    public static final String FLAG_SHOW_PACKAGE_GIFTS_TIPS = "FLAG_SHOW_PACKAGE_GIFTS_TIPS";
    public boolean isShowPackageGiftsTips() {
        return _spf.getBoolean(USERKEY(FLAG_SHOW_PACKAGE_GIFTS_TIPS), true);
    }
    public void setShowPackageGiftsTips(boolean hint) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(FLAG_SHOW_PACKAGE_GIFTS_TIPS), hint);
        editor.commit();
    }
    /**
     * 获取缓存的反馈信息
     */
    public String getTempFeedbackSaved() {
        // Unsent feedback text is kept per user, and an empty string is returned when nothing was
        // saved.
        return _spf.getString(USERKEY(FEEDBACK_TEMP),"");
    }
    /**
     * 保存反馈信息
     * @param feedback
     */
    public void saveTempFeedback(String feedback) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putString(USERKEY(FEEDBACK_TEMP),feedback);
        editor.commit();
    }

    public Boolean getSettingMsgShake() {
        return _spf.getBoolean(USERKEY(SETTING_MSG_SHAKE_KEY), true);
    }
    public void setSettingMsgShake(boolean enabled) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(SETTING_MSG_SHAKE_KEY), enabled);
        editor.commit();
    }

    public Boolean getSettingMsgPush() {
        return _spf.getBoolean(USERKEY(SETTING_MSG_PUSH_KEY), true);
    }
    public void setSettingMsgPush(boolean enabled) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(SETTING_MSG_PUSH_KEY), enabled);
        editor.commit();
    }

    public Boolean getSettingMsgBell() {
        return _spf.getBoolean(USERKEY(SETTING_MSG_BELL_KEY), true);
    }
    public void setSettingMsgBell(boolean enabled) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(SETTING_MSG_BELL_KEY), enabled);
        editor.commit();
    }

    public Boolean isSecretarySayHollow(){
        return _spf.getBoolean(USERKEY(IS_SECRETARY_SAY_HLLOW), false);
    }
    public void setSecretarySayHollow(boolean has){
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(IS_SECRETARY_SAY_HLLOW), has);
        editor.commit();
    }
    public long getLastSysMsgId(){
        return _spf.getLong(USERKEY(SYSTEM_MSG_LAST_ID), 0);
    }
    public void setLastSysMsgId(long id){
        SharedPreferences.Editor editor = _spf.edit();
        editor.putLong(USERKEY(SYSTEM_MSG_LAST_ID), id);
        editor.commit();
    }
    public boolean isEnableLiveGiftAnimation() {
        // Defaults to false, unlike most neighbouring live settings, which default to true.
        return _spf.getBoolean(USERKEY(LIVE_GIFT_ANIMATION), false);
    }
    public void setLiveGiftAnimationEnable(boolean enable) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(LIVE_GIFT_ANIMATION), enable);
        editor.commit();
    }

    /**
     * 是否需要在直播室启动礼物tips
     * @return
     */
    public boolean isEnableLiveGiftChatTips() {
        return _spf.getBoolean(USERKEY(LIVE_GIFT_CHAT_TIPS), true);
    }
    public void setLiveGiftChatTipsEnable(boolean enable) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(LIVE_GIFT_CHAT_TIPS), enable);
        editor.commit();
    }

    /**
     * 是否在后台开启直播
     * @return
     */
    public boolean isLiveInBackgroundEnable() {
        return _spf.getBoolean(USERKEY(LIVE_IN_BACKGROUND), true);
    }

    public void setLiveInBackgroundEnable(boolean enable) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(LIVE_IN_BACKGROUND), enable);
        editor.commit();
    }

    public boolean isEnableLiveMountAnimation() {
        return _spf.getBoolean(USERKEY(LIVE_MOUNT_ANIMATION), true);
    }
    public void setLiveMountAnimationEnable(boolean enable) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(LIVE_MOUNT_ANIMATION), enable);
        editor.commit();
    }

    public boolean isLiveShowWelcomes() {
        if (isShowWelcome == null) {
            // Storage is read only on the first call; after that the cached value is returned.
            isShowWelcome = _spf.getBoolean(USERKEY(LIVE_SHOW_WELCOMES), true);
        }
        return isShowWelcome;
    }
    public void setLiveShowWelcomes(boolean isShowWelcome) {
        // The cache is updated before the write, so isLiveShowWelcomes reflects the new value at
        // once.
        this.isShowWelcome = isShowWelcome;
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(LIVE_SHOW_WELCOMES), isShowWelcome);
        editor.commit();
    }
    public boolean isShowScreenSwitch(){
        // Not passed through USERKEY, so this flag is shared by all accounts on the device, unlike
        // the live settings around it.
        return _spf.getBoolean(LIVE_SHOW_SCREEN_SWITCH,true);
    }
    public void setShowScreenSwitch(boolean show){
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(LIVE_SHOW_SCREEN_SWITCH,show);
        editor.commit();
    }
    /**
     * 获取是否开启关注与分享
     * @return
     */
    public boolean isLiveShowFollowAndShareInfo() {
        return _spf.getBoolean(USERKEY(LIVE_SHOW_FOLLOW_AND_SHARE), true);
    }
    /**
     * 设置是否关注与分享
     */
    public void setLiveShowFollowAndShareInfo(boolean enable) {
        SharedPreferences.Editor editor = _spf.edit();
        editor.putBoolean(USERKEY(LIVE_SHOW_FOLLOW_AND_SHARE), enable);
        editor.commit();
    }

    /**
     * 获取缓存的最近礼物列表
     * @return
     */
    public ArrayList<PropItemInfo> getRecentGiftList() {
        // The "[]" default gives an empty list when nothing is stored.
        String json = _spf.getString(USERKEY(LIVE_RECENT_GIFTS), "[]");
        ArrayList<PropItemInfo> list = new ArrayList<PropItemInfo>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                // Each element is parsed by PropItemInfo.toBean. Any exception ends the loop, and
                // the items parsed before it are kept.
                JSONObject object = jsonArray.getJSONObject(i);
                PropItemInfo info = new PropItemInfo();
                info.toBean(object);
                list.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (list.size() > 1) {
            // Sorts by timeStamp in descending order, so the newest gift comes first.
            Collections.sort(list, new Comparator<PropItemInfo>(){
                @Override
                public int compare(PropItemInfo lhs, PropItemInfo rhs) {
                    return (int)(rhs.timeStamp  - lhs.timeStamp);
                }
            });
        }



        return list;
    }

    /**
     * 保存最近礼物列表
     * @param list
     */
    public void saveRecentGiftList(ArrayList<PropItemInfo> list) {
        SharedPreferences.Editor editor = _spf.edit();

        // Builds JSON array text by joining each item's toString output with commas.
        // getRecentGiftList reads the elements back with getJSONObject, so toString must produce a
        // JSON object for the list to survive a round trip.
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (PropItemInfo info : list) {
            builder.append(info.toString());
            builder.append(',');
        }

        if (list != null && list.size() > 0) {
            // Removes the trailing comma: two items give "[a,b]" rather than "[a,b,]", and an
            // empty list stays "[]".
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append(']');

        editor.putString(USERKEY(LIVE_RECENT_GIFTS), builder.toString());
        editor.commit();
    }
    public static final String GA_REPORT_TIME = "ga_report_time";
    public int getGaReportCount() {
         // The count is the number of distinct days recorded for the current user.
         return _spf.getStringSet(USERKEY(GA_REPORT_TIME),new HashSet<String>()).size();
    }
    /**
     * 增加报告上报天数
     */
    public int addGaReportCount() {
        // Copied into a new HashSet because the set returned by getStringSet must not be modified.
        // Passing a fresh set also lets putStringSet store the change.
        Set<String> strings = new HashSet<String>(_spf.getStringSet(USERKEY(GA_REPORT_TIME),new HashSet<String>()));
        // A two-digit year-month-day string, so repeated calls on the same day add nothing.
        String date=new SimpleDateFormat("yy-MM-dd").format(new Date());
        int idx = strings.size();
        strings.add(date);
        int idx2 = strings.size();
        // An unchanged size means today is already recorded: nothing is written and the old count
        // is returned. With 3 days stored, the first call today writes and returns 4, and a second
        // call returns 4 without writing.
        if(idx == idx2) {
            return idx;
        }
        SharedPreferences.Editor editor = _spf.edit();
        editor.putStringSet(USERKEY(GA_REPORT_TIME),strings);
        editor.commit();
        return idx2;
    }

    /**
     * @return 获取LBS服务器地址
     */
    public String[] getLastLbsAddress() {
        // When USE_LOCAL is set, the fixed local list is returned and setLastLbsAddress does
        // nothing.
        if (PluginConst.USE_LOCAL) {
            return PluginConst.LBS_LOCAL;
        }

        String configADDY = _spf.getString(CONFIG_LBS_ADDRESSES, null);
        if (!TextUtils.isEmpty(configADDY)) {
            try {
                // Addresses are stored joined by ';', so "A;B" is read back as ["A", "B"].
                return configADDY.split(";");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With nothing stored, the default PluginConst.LBS list is returned.
        return PluginConst.LBS;
    }

    /**
     * @param addresses 设置LBS服务器地址
     */
    public void setLastLbsAddress(String[] addresses) {
        if (PluginConst.USE_LOCAL) {
            return;
        }

        // A null or empty array is ignored, and the previously stored list stays.
        if (addresses != null && addresses.length > 0) {
            StringBuilder builder = new StringBuilder();
            for (String addr : addresses) {
                builder.append(addr);
                builder.append(';');
            }
            // Removes the trailing ';' so that ["A", "B"] is stored as "A;B", the form
            // getLastLbsAddress splits.
            builder.deleteCharAt(builder.length()-1);

            SharedPreferences.Editor editor = _spf.edit();
            editor.putString(CONFIG_LBS_ADDRESSES, builder.toString());
            editor.commit();
        }
    }

    /**
     * 保存版本名称
     * @param versionName
     */
    public void setAppVersionName(String versionName) {
        SharedPreferences.Editor editor = _spf.edit();
        // A literal key that is not among the constants above; it is shared by all users.
        editor.putString("APP_VERSION_NAME", versionName);
        editor.commit();
    }

    /**
     * 获取版本名称
     * @return
     */
    public String getAppVersionName() {
        return _spf.getString("APP_VERSION_NAME", "");
    }

    /**
     * 保存UID
     *
     * @param uid
     */
    public void init(long uid) {
        // Sets the uid that USERKEY uses as a prefix. It must run before the per-user getters and
        // setters, or they read and write keys without a prefix. It does not reset the cached
        // welcome flag.
        this.uid = uid;
    }

    public long getUid() {
        return uid;
    }

    public String USERKEY(String key) {
        String ret = key;
        // With uid 1234, the key "gift_animation" becomes "1234_gift_animation". With uid 0 or
        // below, the key is returned unchanged and points to one shared slot.
        if (uid > 0) {
            ret = uid + "_" + key;
        }
        return ret;
    }

    /**
     * 设定用户已经安装了一次
     *
     */
    public void setFirstInstalled() {
        // Clears the first-install flag and records the day from Util.getToday in a single commit,
        // so isFirstInstall and getInstalledDay change together.
        _spf.edit()
                .putBoolean(CONFIG_INSTALL_FLAG, false)
                .putInt(CONFIG_INSTALL_DAY, Util.getToday())
                .commit();
    }

    /**
     * 获取安装日期
     * @return
     */
    public int getInstalledDay() {
        // Returns 0 when setFirstInstalled has never run.
        return _spf.getInt(CONFIG_INSTALL_DAY, 0);
    }

    /**
     * 获取留存天数
     * @return
     */
    public int getSendStayDay() {
        // Returns 0 until setSendStayDay stores a value.
        return _spf.getInt(CONFIG_STAY_DAY, 0);
    }

    /**
     * 设置发送留存天数
     * @param pregeDay
     */
    public void setSendStayDay(int pregeDay) {
        _spf.edit().putInt(CONFIG_STAY_DAY, pregeDay).commit();
    }

    /**
     * 查看用户是否第一次安装
     *
     * @return
     */
    public boolean isFirstInstall() {
        // Defaults to true, so a device with no stored flag counts as a first install.
        return _spf.getBoolean(CONFIG_INSTALL_FLAG, true);
    }

    public void clear() {
        SharedPreferences.Editor editor = _spf.edit();
        // Blanks the account, password and token instead of removing the keys. The empty token
        // reads back as null, and the account and password getters return "". Per-user keys and
        // all other settings are left untouched.
        editor.putString(CONFIG_LAST_ACCOUNT, "");
        editor.putString(CONFIG_LAST_PASSWORD, "");
        editor.putString(CONFIG_LAST_TOKEN_INFO, "");
        editor.commit();
    }
}
