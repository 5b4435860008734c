/*
 * Models a user in contact lists: identity, levels, profile text, role, presence state and group.
 * It can be filled from JSON, or copied from another UserInfo or from a PersonInfo. getNick
 * prefers the remark name when the user is a friend. Equality and hashCode use uid alone. The
 * natural order sorts by role, highest first, and the separate Compareter sorts by state, highest
 * first.
 */
package rc.letshow.api.model;

import android.support.annotation.NonNull;

import java.util.Comparator;

import org.json.JSONObject;

import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.AppUtils;

public class UserInfo implements Comparable<UserInfo>{

    public final static int SECRETART_ID = 10000;
    public final static String SECRETART_ACCOUNT = "braderix_secretary";

    /**
     * Returns a new comparator on each call.
     */
    public static Compareter getCompareter(){
        return new Compareter();
    }

    public static class Compareter implements Comparator<UserInfo>{

        @Override
        public int compare(UserInfo lhs, UserInfo rhs) {
            // Because rhs comes first, the order is descending: lhs 0 against rhs 4 gives 4, so an
            // offline user sorts after an online one.
            return rhs.state - lhs.state;
        }
    }

    public int uid;
    public int sex;
    public int singerLv;
    public int richLv;
    public String remark;// 用户的备注名
    public String sign;
    public String image;
    public String nick;
    public int role;

    /**
     * BUSY -> 繁忙 playing game -> 游戏中 leave -> 离开 online -> 在线
     * */
    public static final int STATE_OFFLINE = 0;
    public static final int STATE_PLAYING_GAME = 1;
    public static final int STATE_LEAVE = 2;
    public static final int STATE_BUSY = 3;
    public static final int STATE_ONLINE = 4;

	public int tryCount = 0;//重试次数
	public int state;
    public int groupId;

    public UserInfo(){}

    /**
     * Missing keys give empty strings or 0 through the opt getters. sex, remark, state and groupId
     * keep their defaults, and role is always set to 25.
     */
    public UserInfo(JSONObject json){
        image = json.optString("image");
        singerLv = json.optInt("singerLv");
        richLv = json.optInt("richLv");
        uid = json.optInt("uid");
        nick = json.optString("nick");
        sign = json.optString("sign");
        role = 25;
    }

    /**
     * Copies profile fields only; uid, remark, state, tryCount and groupId of this object are
     * kept.
     */
    public void update(UserInfo userInfo){
        singerLv = userInfo.singerLv;
        richLv = userInfo.richLv;
        role = userInfo.role;
        image = userInfo.image;
        nick = userInfo.nick;
        sign = userInfo.sign;
        sex = userInfo.sex;
    }

    public void update(PersonInfo personInfo){
        // The cast to int drops any bits outside the int range.
        uid = (int) personInfo.getUid();
        singerLv = personInfo.getSingerLevel();
        richLv = personInfo.getRichLevel();
        role = personInfo.getRole();
        image = personInfo.getFace();
        nick = personInfo.getNick();
        sign = personInfo.getSign();
        sex = personInfo.getSex();
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getNick() {
         // The remark replaces the nick only when it is non-empty and ContactListManager reports
         // this uid as a friend; otherwise the stored nick is returned.
         if(AppUtils.isNotEmpty(remark) &&  ContactListManager.ins().isMyFriend(uid)){
            return remark;
        }
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getSingerLv() {
        return singerLv;
    }

    public void setSingerLv(int singerLv) {
        this.singerLv = singerLv;
    }

    public int getRichLv() {
        return richLv;
    }

    public void setRichLv(int richLv) {
        this.richLv = richLv;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserInfo userInfo = (UserInfo) o;

        // Only uid decides equality, matching hashCode below.
        if (uid != userInfo.uid) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return uid;
    }

    @Override
    public int compareTo(@NonNull UserInfo another) {
        // Negated role difference, so the higher role sorts first: role 200 against 100 gives
        // -100, placing this object ahead.
        return -(role - another.getRole());
    }
}
