/*
 * Holds one user's profile and live-room data and fills it from three sources: updateInfo merges a
 * server JSON object key by key, updateFrom(PersonInfo) copies another instance, and
 * updateFrom(Parcel) reads the layout that writeToParcel writes so the object can be passed
 * between Android components. Some setters and getters reach outside the object. setArea queries
 * the app's area content provider for a display name. getFace falls back to the contact list cache
 * and then to an address built from the uid, and caches whichever it finds in face. Follow state
 * is a lazily created set of ids that neither the JSON nor the parcel path touches.
 */
package rc.letshow.ui.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.api.model.UserInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.database.RcProvider;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.StringUtils;

public class PersonInfo implements Parcelable {

    public static final String DEFAULT_IMAGE = "/img/default_face.png";

    /**
     * The string constants from here on name the JSON keys that updateInfo checks with has()
     * before reading, so a key missing from the object leaves the matching field as it was.
     */
    public static final String UID = "uid";

    public static final String RICHNUM = "richNum";// 用户的富豪值

    public static final String ISSINGER = "isSinger";// 是否是歌手

    public static final String EXPERIENCE = "experience";// 用户经验值

    public static final String SEX = "sex";// 用户性别

    public static final String ROLE = "sessionRole";// 用户在房间的角色

    public static final String ISFAN = "isFan";// 此用户是否关注了直播中的歌手

    public static final String SIGN = "sign";

    public static final String FACE = "face";

    public static final String FACEID = "faceId";// 用户头像标示

    public static final String AREA = "area";// 用户所在地区

    public static final String NICK = "nick";// 用户昵称

    public static final String SINGLERLEVEL = "singerLevel";// 歌手等级

    public static final String COIN = "coin";// 用户的余额

    public static final String FANS = "fans";// 用户的粉丝

    public static final String ACCOUNT = "account";// 用户展示的id

    /**
     * The key differs from the field it feeds: the boolean under it is stored in accountTemp.
     */
    public static final String ACCOUNTTEMP = "resetAccount"; // 用户展示的id是否为临时id

    public static final String RICHLEVEL = "richLevel";

    public static final String FOCUS = "focus";// 关注数

    public static final String FLOWER = "flower";// 鲜花数

    public static final String SINGERTITLE = "singerTitle";// 歌手称号

    public static final String SID = "sid";// 直播间房间号

    public static final String CID = "cid";// 直播间频道号

    public static final String BIND_SID = "bindSid";

    public static final String BIND_CID = "bindCid";

    public static final String BIRTHDAY = "birthday";

    public static final String MEDAL = "medal";

    public static final String FANS_CLUB_INFO = "fansClubInfo";

    public static final String SINGER_FANS_CLUB_NAME = "singerFansClubName";

    public static final String SINGER_FREE_GIFT_TOTAL = "singerFreeGiftTotal";

    public static final String VIP_LEVEL = "vipLevel";

    /**
     * 用户图库照片数
     */
    public int photoNum;

    private int role;

    private String sign = "";

    private String face = "";
    /**
     * Overwritten on every updateInfo call from the faceLarge key, so it becomes an empty string
     * when the key is absent; getLargeFace then falls back to getFace.
     */
    private String faceLarge;

    private int faceId;

    private String area = "";

    /**
     * Filled by setArea from the provider's area_name column, not from JSON; it keeps its previous
     * value when the lookup finds no row.
     */
    public String areaName = "";

    private String nick = "";

    private int singerLevel;

    private int coin;

    private int fans;

    private String account = "";

    private boolean accountTemp;

    private int richLevel;

    private int focus;// 关注数

    private int flower;// 鲜花数量

    private String singerTitle = "";// 歌手称号

    private long richNum;// 富豪值

    private int isSinger;// 是否是歌手

    private int experience;// 经验值

    private int sex;// 性别

    private int isFan;// 是否是粉丝

    /**
     * getFace narrows this to int for the contact lookup.
     */
    private long uid = 0;// 用户ID

    private long sid = 0;// 直播间标号

    private long cid = 0;// 直播间标号

    private long bindSid = 0;

    private long bindCid = 0;

    public long notifyLastId = 0;// 最后一条系统消息ID

    public String notifyLastText = "";// 消息内容

    private String mobileNum = "";

    /**
     * Raw yyyyMMdd text last accepted by setBirthday; the default matches the default birthday
     * below.
     */
    private String birthdaystr = "19000101";

    /**
     * The deprecated Date(year, month, day) constructor counts the year from 1900 and the month
     * from 0, so this is 1 January 1900 in the default time zone; setBirthday changes this same
     * instance rather than replacing it.
     */
    private Date birthday = new Date(0, 0, 1);

    private List<Medal> listMedal = new ArrayList<>();

    /**
     * Set from the medalHost key on every updateInfo call, becoming an empty string when the key
     * is absent, and carried across a parcel.
     */
    private String medalHost = null;

    /**
     * Null until follow or setFollows runs; isFollow and unfollow treat null as an empty set.
     */
    private Set<Integer> follows;

    private FansClubInfo fansClubInfo;

    private String singerFansClubName;

    private long singerFreeGiftTotal;

    private int vipLevel;

    private int ticketCount;// 直播券

    /**
     * 用户相册
     */
    public List<PhotoPreview> photoPreview = new ArrayList<>();

    /**
     * Starts at 1, which getIsTemp reports as true.
     */
    private int isTemp = 1;

    /**
     * Read from the area_name JSON key on every updateInfo call, independent of areaName, which
     * setArea fills from the provider.
     */
    public String area_name = null;

    /**
     * 判断是否关注
     *
     * @param sid 关注对象id
     * @return true-已关注
     */
    public boolean isFollow(int sid) {
        // Autoboxing makes the int argument match the Integer ids stored by follow; while there is
        // no set, every id counts as not followed.
        return follows != null && follows.contains(sid);
    }

    /**
     * 关注
     */
    public void follow(int uid) {
        if (follows == null) {
            // Created on the first follow, so an object that was never followed keeps follows
            // null.
            follows = new HashSet<>();
        }
        follows.add(uid);
    }

    /**
     * 取消关注
     */
    public void unfollow(int uid) {
        if (follows != null) {
            // With no set there is nothing to remove, so the call does nothing.
            follows.remove(uid);
        }
    }

    public void setFollows(Set<Integer> follows) {
        // The given set is kept as is, not copied, so later follow and unfollow calls also change
        // the caller's set.
        this.follows = follows;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public List<Medal> getMedal() {
        return listMedal;
    }

    public static class Medal {
        public String title;
        public String iconUrl;
        public String imgBig;
        public long endTime;
        public boolean isOpen;
        public String desc;
    }

    public int getIsFan() {
        return isFan;
    }

    public void setIsFan(int isFan) {
        this.isFan = isFan;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getSign() {
        // The stored text stays unchanged; only the returned value passes through
        // StringUtils.filtrateVsmile.
        return StringUtils.filtrateVsmile(sign);
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getFace() {
        // Resolution order: the stored face, then the contact list's image for this uid, then an
        // address built from the uid.
        if (AppUtils.isNotEmpty(face)) {
            return face;
        }
        // The contact lookup takes an int, so a uid above Integer.MAX_VALUE wraps; for example,
        // 2147483648 becomes -2147483648.
        UserInfo userInfo = ContactListManager.ins().getUserInfoByUid((int) uid);
        if (userInfo != null && AppUtils.isNotEmpty(userInfo.getImage())) {
            // Caching the image in face means later calls return at the first check without
            // another lookup.
            face = userInfo.getImage();
        }
        if (AppUtils.isEmpty(face)) {
            // The last resort is also cached; while uid is still 0, the address is built for 0.
            face = String.format(Locale.getDefault(), "http://img.example/userimg.php?uid=%d", uid);
        }
        return face;
    }

    public String getLargeFace() {
        // Falls back to the regular face, including all of getFace's fallbacks, when updateInfo
        // left faceLarge empty.
        if (AppUtils.isNotEmpty(faceLarge)) {
            return faceLarge;
        }
        return getFace();
    }

    public void setFace(String face) {
        this.face = face;
    }

    public int getFaceId() {
        return faceId;
    }

    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        // The id is stored before the lookup, so it is kept even if the query fails.
        this.area = area;
        Context c = AppApplication.getContext();
        Cursor cursor = null;
        try {
            // Runs a synchronous content-provider query on the caller's thread, matching area_id
            // against the given id; updateInfo calls this for every JSON object that carries an
            // area key.
            cursor = c.getContentResolver().query(RcProvider.AREA_CONTENT_URI, null,
                    "area_id=?", new String[]{area}, null);
            // Only the first matching row is used; with no row, areaName keeps its old value.
            if (cursor != null && cursor.moveToFirst()) {
                areaName = cursor.getString(cursor.getColumnIndex("area_name"));
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so updateInfo goes on to its remaining keys.
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released whether or not the query succeeded.
            AppUtils.close(cursor);
        }
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public int getFans() {
        return fans;
    }

    public void setFans(int fans) {
        this.fans = fans;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean isAccountTemp() {
        return accountTemp;
    }

    public void setAccountTemp(boolean accountTemp) {
        this.accountTemp = accountTemp;
    }

    public int getRichLevel() {
        return richLevel;
    }

    public void setRichLevel(int richLevel) {
        this.richLevel = richLevel;
    }

    public int getFocus() {
        return focus;
    }

    public void setFocus(int focus) {
        this.focus = focus;
    }

    public int getFlower() {
        return flower;
    }

    public void setFlower(int flower) {
        this.flower = flower;
    }

    public int getSingerLevel() {
        return singerLevel;
    }

    public void setSingerLevel(int singerLevel) {
        this.singerLevel = singerLevel;
    }

    public String getSingerTitle() {
        return singerTitle;
    }

    public void setSingerTitle(String singerTitle) {
        this.singerTitle = singerTitle;
    }

    public long getRichNum() {
        return richNum;
    }

    public void setRichNum(long richNum) {
        this.richNum = richNum;
    }

    public int getIsSinger() {
        return isSinger;
    }

    public void setIsSinger(int isSinger) {
        this.isSinger = isSinger;
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public long getLiveSid() {
        return sid;
    }

    public void setLiveSid(long sid) {
        this.sid = sid;
    }

    public long getLiveCid() {
        return cid;
    }

    public void setLiveCid(long cid) {
        this.cid = cid;
    }

    public long getBindCid() {
        return bindCid;
    }

    public void setBindCid(long bindCid) {
        this.bindCid = bindCid;
    }

    public long getBindSid() {
        return bindSid;
    }

    public void setBindSid(long bindSid) {
        this.bindSid = bindSid;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getBirthdayString() {
        return birthdaystr;
    }

    public void setBirthday(String birthday) {
        // Null text or text shorter than 8 characters is logged and ignored, leaving both
        // birthdaystr and birthday unchanged; longer text is accepted, but only its first 8
        // characters are parsed.
        if (birthday != null && birthday.length() >= 8) {
            this.birthdaystr = birthday;
            int year = 0;
            int month = 0;
            int date = 0;
            try {
                // The raw text is already stored before parsing. For 19900215 this gives year
                // 1990, month 2 and day 15; a non-numeric part throws and is logged, which leaves
                // that part and any later ones at 0, and those zeros are still applied below.
                year = Integer.valueOf(birthday.substring(0, 4));
                month = Integer.valueOf(birthday.substring(4, 6));
                date = Integer.valueOf(birthday.substring(6, 8));
            } catch (Exception e) {
                ExceptionLogUtil.logException(e);
            }
            // Date.setYear and setMonth take an offset from 1900 and a zero-based month.
            this.birthday.setYear(year - 1900);
            // Worked through for 19900215: setYear(90), setMonth(1) and setDate(15) give 15
            // February 1990.
            this.birthday.setMonth(month - 1);
            this.birthday.setDate(date);
        } else {
            ExceptionLogUtil.logException(new RuntimeException("PersonInfo,setBirthday error!"));
        }
    }

    public String getMobileNum() {
        return mobileNum;
    }

    public void setMobileNum(String mobileNum) {
        this.mobileNum = mobileNum;
    }

    public static class PhotoPreview {
        public int id;
        public String img;
    }

    public void setFansClubInfo(FansClubInfo fansClubInfo) {
        this.fansClubInfo = fansClubInfo;
    }

    public FansClubInfo getFansClubInfo() {
        return fansClubInfo;
    }

    public String getSingerFansClubName() {
        return singerFansClubName;
    }

    public void setSingerFansClubName(String singerFansClubName) {
        this.singerFansClubName = singerFansClubName;
    }

    public long getSingerFreeGiftTotal() {
        return singerFreeGiftTotal;
    }

    public void setSingerFreeGiftTotal(long singerFreeGiftTotal) {
        this.singerFreeGiftTotal = singerFreeGiftTotal;
    }

    public int getVipLevel() {
        return vipLevel;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public static class FansClubInfo {
        public boolean status;
        public int level;
        public String name;
    }

    public boolean getIsTemp() {
        // True only for exactly 1; since the field starts at 1, a new object reads as temporary
        // until a JSON isTemp value or setIsTemp changes it.
        return isTemp == 1;
    }

    public void setIsTemp(int isTemp) {
        this.isTemp = isTemp;
    }

    public int getTicketCount() {
        return ticketCount;
    }

    public void setTicketCount(int ticketCount) {
        this.ticketCount = ticketCount;
    }

    /**
     * Android uses this to rebuild instances from a Parcel; createFromParcel goes through
     * updateFrom(Parcel), which reads in writeToParcel's order.
     */
    public static final Parcelable.Creator<PersonInfo> CREATOR = new Creator<PersonInfo>() {

        @Override
        public PersonInfo createFromParcel(Parcel source) {
            return new PersonInfo(source);
        }

        @Override
        public PersonInfo[] newArray(int size) {
            return new PersonInfo[size];
        }
    };

    public PersonInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PersonInfo(Parcel source) {
        // Delegating keeps the parcel reading order in one place, shared with updateFrom(Parcel)
        // on an existing object.
        updateFrom(source);
    }

    /**
     * Merges rather than replaces: most fields change only when their key is present, so an object
     * holding only nick leaves the others as they were. A null object is ignored.
     */
    public void updateInfo(JSONObject object) {
        if (object == null)
            return;
        // Read without a has() check, so an object lacking the key sets medalHost to an empty
        // string.
        medalHost = object.optString("medalHost");
        if (object.has(UID)) {
            setUid(object.optLong(UID));
        }
        if (object.has(SIGN)) {
            setSign(object.optString(SIGN));
        }
        if (object.has(FACE)) {
            setFace(object.optString(FACE));
        }
        if (object.has(FACEID)) {
            setFaceId(object.optInt(FACEID));
        }
        if (object.has(AREA)) {
            // Goes through setArea, which also looks up areaName in the area provider.
            setArea(object.optString(AREA));
        }
        if (object.has(NICK)) {
            setNick(object.optString(NICK));
        }
        if (object.has(SINGLERLEVEL)) {
            setSingerLevel(object.optInt(SINGLERLEVEL));
        }
        if (object.has(COIN)) {
            setCoin(object.optInt(COIN));
        }
        if (object.has(FANS)) {
            setFans(object.optInt(FANS));
        }
        if (object.has(ACCOUNT)) {
            setAccount(object.optString(ACCOUNT));
        }
        if (object.has(ACCOUNTTEMP)) {
            setAccountTemp(object.optBoolean(ACCOUNTTEMP));
        }
        if (object.has(RICHLEVEL)) {
            setRichLevel(object.optInt(RICHLEVEL));
        }
        if (object.has(FOCUS)) {
            setFocus(object.optInt(FOCUS));
        }
        if (object.has(FLOWER)) {
            setFlower(object.optInt(FLOWER));
        }
        if (object.has(SINGERTITLE)) {
            setSingerTitle(object.optString(SINGERTITLE));
        }
        if (object.has(RICHNUM)) {
            setRichNum(object.optLong(RICHNUM));
        }
        if (object.has(ISSINGER)) {
            setIsSinger(object.optInt(ISSINGER));
        }
        if (object.has(EXPERIENCE)) {
            setExperience(object.optInt(EXPERIENCE));
        }
        if (object.has(SEX)) {
            setSex(object.optInt(SEX));
        }
        if (object.has(ISFAN)) {
            setIsFan(object.optInt(ISFAN));
        }
        if (object.has(MEDAL)) {
            // Replaces the medal list; a value that is not an array reaches setMedal as null,
            // which leaves the list empty.
            setMedal(object.optJSONArray(MEDAL));
        }
        if (object.has(SID)) {
            setLiveSid(object.optLong(SID));
        }
        if (object.has(CID)) {
            setLiveCid(object.optLong(CID));
        }
        if (object.has(BIRTHDAY)) {
            // Routed through setBirthday, so a value shorter than 8 characters is logged and
            // ignored.
            setBirthday(object.optString(BIRTHDAY));
        }
        if (object.has("bindPhone")) {
            setMobileNum(object.optString("bindPhone"));
        }
        if (object.has(PersonInfo.ISTEMP)) {
            setIsTemp(object.optInt(PersonInfo.ISTEMP));
        }
        if (object.has(PersonInfo.BIND_SID)) {
            setBindSid(object.optLong(PersonInfo.BIND_SID));
        }
        if (object.has(PersonInfo.BIND_CID)) {
            setBindCid(object.optLong(PersonInfo.BIND_CID));
        }
        if (object.has(PersonInfo.ROLE)) {
            setRole(object.optInt(PersonInfo.ROLE));
        }
        // The value under this key is read as a nested object; one that is null or not an object
        // is skipped.
        JSONObject fansClubJson = object.optJSONObject(FANS_CLUB_INFO);
        if (fansClubJson != null) {
            FansClubInfo info = new FansClubInfo();
            info.status = fansClubJson.optBoolean("status");
            // When its key is missing, level falls back to -1, status to false and name to an
            // empty string.
            info.level = fansClubJson.optInt("level", -1);
            info.name = fansClubJson.optString("name");
            // Replaced with a new object whenever the key holds an object, and left alone
            // otherwise.
            setFansClubInfo(info);
        }
        if (object.has(PersonInfo.SINGER_FANS_CLUB_NAME)) {
            setSingerFansClubName(object.optString(PersonInfo.SINGER_FANS_CLUB_NAME));
        }
        if (object.has(PersonInfo.SINGER_FREE_GIFT_TOTAL)) {
            setSingerFreeGiftTotal(object.optLong(PersonInfo.SINGER_FREE_GIFT_TOTAL));
        }
        if (object.has(VIP_LEVEL)) {
            setVipLevel(object.optInt(VIP_LEVEL));
        }
        // From here on each field is assigned without a has() check, so a missing key resets it:
        // numbers to 0, strings to an empty string, and photoPreview to an empty list.
        photoNum = object.optInt("photoNum");
        setPhotoPreview(object.optJSONArray("photoPreview"));
        area_name = object.optString("area_name");
        notifyLastId = object.optLong("notifyLastId");

        notifyLastText = object.optString("notifyLastText", "");

        ticketCount = object.optInt("ticketCount", 0);
        faceLarge = object.optString("faceLarge");
    }

    /**
     * 用户相册
     */
    public void setPhotoPreview(JSONArray jarray) {
        // The list is cleared first, then filled in array order. A null array, or an element that
        // is not an object, throws inside the try and ends the loop silently, keeping only the
        // entries added so far.
        try {
            photoPreview.clear();
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jo = jarray.getJSONObject(i);
                PhotoPreview val = new PhotoPreview();
                val.id = jo.optInt("id");
                val.img = jo.optString("img");
                photoPreview.add(val);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Uses the same clear-then-fill pattern as setPhotoPreview, but img, img_big and name are read
     * with getString, so an element missing any of them throws. Earlier medals stay in the list,
     * the rest are dropped, and the message is logged at debug level; endTime defaults to 0 and
     * desc to an empty string.
     */
    public void setMedal(JSONArray jarray) {
        try {
            listMedal.clear();
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jo = jarray.getJSONObject(i);
                Medal medal = new Medal();
                medal.iconUrl = jo.getString("img");
                medal.imgBig = jo.getString("img_big");
                medal.title = jo.getString("name");
                medal.endTime = jo.optLong("endTime", 0);
                medal.desc = jo.optString("desc");
                listMedal.add(medal);
            }
        } catch (Exception e) {
            LogUtil.d("PersonInfo", e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "account " + account + " uid " + uid + " phone " + mobileNum;
    }

    public static final String ISTEMP = "isTemp";

    /**
     * Copies field values from another instance; the medal list, the photo list and the birthday
     * Date are shared by reference, so later changes through either object, such as setBirthday or
     * setMedal, show in both. Fields not assigned here (accountTemp, follows, fansClubInfo,
     * singerFansClubName, singerFreeGiftTotal, vipLevel and isTemp) keep this object's values. A
     * null argument is ignored.
     */
    public void updateFrom(PersonInfo info) {
        if (info == null)
            return;
        faceId = info.faceId;
        singerLevel = info.singerLevel;
        coin = info.coin;
        fans = info.fans;
        richLevel = info.richLevel;
        focus = info.focus;
        flower = info.flower;
        richNum = info.richNum;
        isSinger = info.isSinger;
        experience = info.experience;
        sex = info.sex;
        isFan = info.isFan;
        uid = info.uid;
        sid = info.sid;
        cid = info.cid;
        bindSid = info.bindSid;
        bindCid = info.bindCid;
        role = info.role;
        sign = info.sign;
        face = info.face;
        area = info.area;
        areaName = info.areaName;
        nick = info.nick;
        account = info.account;
        singerTitle = info.singerTitle;
        mobileNum = info.mobileNum;
        birthdaystr = info.birthdaystr;
        birthday = info.birthday;
        listMedal = info.listMedal;
        photoNum = info.photoNum;
        medalHost = info.medalHost;
        photoPreview = info.photoPreview;
        area_name = info.area_name;
        notifyLastId = info.notifyLastId;
        notifyLastText = info.notifyLastText;
        ticketCount = info.ticketCount;
        faceLarge = info.faceLarge;
    }

    /**
     * Must read values in exactly the order and types that writeToParcel writes them; adding,
     * removing or reordering a field on one side without the other shifts every later read.
     */
    public void updateFrom(Parcel source) {
        if (source == null)
            return;
        faceId = source.readInt();
        singerLevel = source.readInt();
        coin = source.readInt();
        fans = source.readInt();
        richLevel = source.readInt();
        focus = source.readInt();
        flower = source.readInt();
        richNum = source.readLong();
        isSinger = source.readInt();
        experience = source.readInt();
        sex = source.readInt();
        isFan = source.readInt();
        uid = source.readLong();
        sid = source.readLong();
        cid = source.readLong();
        bindSid = source.readLong();
        bindCid = source.readLong();
        role = source.readInt();
        sign = source.readString();
        face = source.readString();
        area = source.readString();
        areaName = source.readString();
        nick = source.readString();
        account = source.readString();
        singerTitle = source.readString();
        mobileNum = source.readString();
        birthdaystr = source.readString();
        // The birthday arrives as epoch milliseconds and is set on the existing Date instead of
        // allocating a new one.
        birthday.setTime(source.readLong());
        // Medals and photo previews are not in the parcel; both lists are replaced with new empty
        // ones.
        listMedal = new ArrayList<>();
        medalHost = source.readString();
        photoNum = source.readInt();
        photoPreview = new ArrayList<>();
        area_name = source.readString();
        notifyLastId = source.readLong();
        notifyLastText = source.readString();
        singerFansClubName = source.readString();
        vipLevel = source.readInt();
        singerFreeGiftTotal = source.readLong();
        ticketCount = source.readInt();
        faceLarge = source.readString();
    }

    /**
     * Writes the layout that updateFrom(Parcel) reads; fields left out here, such as follows,
     * fansClubInfo, isTemp and accountTemp, do not travel with the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(faceId);
        dest.writeInt(singerLevel);
        dest.writeInt(coin);
        dest.writeInt(fans);
        dest.writeInt(richLevel);
        dest.writeInt(focus);
        dest.writeInt(flower);
        dest.writeLong(richNum);
        dest.writeInt(isSinger);
        dest.writeInt(experience);
        dest.writeInt(sex);
        dest.writeInt(isFan);
        dest.writeLong(uid);
        dest.writeLong(sid);
        dest.writeLong(cid);
        dest.writeLong(bindSid);
        dest.writeLong(bindCid);
        dest.writeInt(role);
        dest.writeString(sign);
        dest.writeString(face);
        dest.writeString(area);
        dest.writeString(areaName);
        dest.writeString(nick);
        dest.writeString(account);
        dest.writeString(singerTitle);
        dest.writeString(mobileNum);
        dest.writeString(birthdaystr);
        // Written as epoch milliseconds so the reader can restore the Date with setTime.
        dest.writeLong(birthday.getTime());
        dest.writeString(medalHost);
        dest.writeInt(photoNum);
        dest.writeString(area_name);
        dest.writeLong(notifyLastId);
        dest.writeString(notifyLastText);
        dest.writeString(singerFansClubName);
        dest.writeInt(vipLevel);
        dest.writeLong(singerFreeGiftTotal);
        dest.writeInt(ticketCount);
        dest.writeString(faceLarge);
    }

}
