/*
 * Models one user inside a channel: uid, face, member card, nick, levels, role, and fan club and
 * mount details. fromJson builds it from a server object. setRole keeps bOwner and bManager in
 * step with the role, and getName picks the display name. clone copies the fields by hand, and
 * equals uses uid alone.
 */
package rc.letshow.api.model.channel;

import android.graphics.Bitmap;

import org.json.JSONObject;

import rc.letshow.util.AppUtils;

public class ChannelUser implements Cloneable{

    public long uid;
    public String face;
    private String memberCard;//群名片
    private String nick;//平台上注册的名字
    public int grade;//用户等级
    public long jifen;//积分

    /**
     * Changed through setRole so the derived flags follow; clone copies it directly along with the
     * flags.
     */
    private int role;
    public boolean bManager = false;
    public boolean bOwner = false;
    public boolean bBanChat = false;
    public int sex;
    public int richLevel;
    public int vipLevel;
    public boolean hasMount = false;
    public String mountImg;
    public Bitmap mountBitmap;
    public int nobleIdentity; // 贵族身份
    public boolean isShowFansClub; // 粉丝团徽章是否显示
    public boolean isInCurFanClub; // 用户是否加入当前主播的粉丝团
    public String fansClubName; // 粉丝团名称
    public int fansClubLevel; // 粉丝团等级
    public String sign; // 个性签名

    public void setRole(int role){
        this.role = role;
        // 255: owner, 200 and above: manager
        this.bOwner = this.role == 255;
        // Example: role 255 sets both bOwner and bManager, 200 sets only bManager, and 150 sets
        // neither.
        this.bManager = this.role >= 200;
    }

    public int getRole(){
        return role;
    }

    /**
     * A member is any role of 100 or more.
     */
    public boolean isMember(){
        return role >= 100;
    }

    /**
     * Prefers the member card, then the nick, then the uid as text: with an empty card and nick
     * and uid 42, the result is "42".
     */
    public String getName(){
        if(AppUtils.isNotEmpty(memberCard)){
            return memberCard;
        }else if(AppUtils.isNotEmpty(getNick())){
            return getNick();
        }else{
            return uid + "";
        }
    }

    public String getNick() {
        return nick;
    }

    /**
     * Returns this so setters can be chained.
     */
    public ChannelUser setNick(String nick) {
        this.nick = nick;
        return this;
    }

    public String getMemberCard() {
        return memberCard;
    }

    public ChannelUser setMemberCard(String memberCard) {
        this.memberCard = memberCard;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj != null && obj instanceof ChannelUser){
            return uid == ((ChannelUser)obj).uid;
        }
        return false;
    }

    /**
     * Returns null for a null object or any parse error; uid is the only required key. The role
     * goes through setRole, so bOwner and bManager follow it.
     */
    public static ChannelUser fromJson(JSONObject object) {
        try{
            if(object != null){
                ChannelUser user = new ChannelUser();
                // uid is required: if it is missing, getLong throws and the method returns null.
                user.uid = object.getLong("uid");
                if (object.has("sex")) {
                    user.sex = object.optInt("sex");
                }
                // jifen is read only when grade is present.
                if (object.has("grade")) {
                    user.grade = object.optInt("grade");
                    user.jifen = object.optLong("jifen");
                }
                // The member card comes from the "name" key.
                user.setNick(object.optString("nick"));
                user.setMemberCard(object.optString("name"));
                user.richLevel = object.optInt("richLevel");
                user.vipLevel = object.optInt("vipLevel");
                // A missing nobleIdentity becomes -1, not 0.
                user.nobleIdentity = object.optInt("nobleIdentity", -1);
                user.isInCurFanClub = object.optBoolean("inCurFanclub");
                // A "fansClubInfo" that is null or not an object is skipped.
                JSONObject fansClubJson = object.optJSONObject("fansClubInfo");
                if (fansClubJson != null) {
                    user.isShowFansClub = fansClubJson.optBoolean("status");
                    user.fansClubLevel = fansClubJson.optInt("level", 0);
                    user.fansClubName = fansClubJson.optString("name", null);
                }
                user.face = object.optString("face");
                // "role" takes precedence over "roler". With neither key, role stays 0 and both
                // flags stay false.
                if (object.has("role")) {
                    user.setRole(object.optInt("role"));
                } else if (object.has("roler")) {
                    user.setRole(object.optInt("roler"));
                }
                int chooseMount = object.optInt("chooseMount", 0);
                // Only the value 1 counts as having a mount.
                user.hasMount = chooseMount == 1;
                user.mountImg = object.optString("mountImg");
                return user;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies fields by hand; mountBitmap is not copied and keeps its default.
     */
    @Override
    protected ChannelUser clone() throws CloneNotSupportedException {
        // A new instance is built rather than calling super.clone, so the declared exception does
        // not arise here.
        ChannelUser clone = new ChannelUser();
        clone.uid = uid;
        clone.setNick(nick);
        clone.setMemberCard(memberCard);
        clone.sign = sign;
        clone.richLevel = richLevel;
        clone.vipLevel = vipLevel;
        clone.fansClubLevel = fansClubLevel;
        clone.fansClubName = fansClubName;
        clone.isInCurFanClub = isInCurFanClub;
        clone.isShowFansClub = isShowFansClub;
        clone.role = role;
        clone.bBanChat = bBanChat;
        clone.bManager = bManager;
        clone.bOwner = bOwner;
        clone.face = face;
        clone.hasMount = hasMount;
        clone.mountImg = mountImg;
        clone.nobleIdentity = nobleIdentity;
        clone.sex = sex;
        clone.grade = grade;
        clone.jifen = jifen;
        return clone;
    }
}
