/*
 * Stores one saved login account, with its password kept in encoded form and its PhoneRegion
 * persisted as a JSON string through the nested Converter, a greenDAO PropertyConverter.
 * getPassword and setPassword pass the value through StringUtils.decode and StringUtils.encode, so
 * the password field holds the encoded text once set through the setter. Accounts sort by
 * recordTime, oldest first, and isOverdue treats a record older than fifteen days as expired.
 */
package rc.letshow.ui.model;

import android.support.annotation.NonNull;

import org.greenrobot.greendao.converter.PropertyConverter;

import rc.letshow.util.AppUtils;
import rc.letshow.util.GsonTools;
import rc.letshow.util.StringUtils;

public class AccountInfo implements Comparable<AccountInfo> {

    public int type = -1;

    public long uid;

    public String account;

    public String face;

    public String nick;

    public String password;

    public long recordTime;

    public PhoneRegion region;

    /**
     * Stores password exactly as given, unlike setPassword, so callers pass the already encoded
     * text here.
     */
    public AccountInfo(int type, long uid, String account, String face, String nick,
            long recordTime, PhoneRegion region, String password) {
        this.type = type;
        this.uid = uid;
        this.account = account;
        this.face = face;
        this.nick = nick;
        this.recordTime = recordTime;
        this.region = region;
        this.password = password;
    }

    public AccountInfo() {
    }

    public String getPassword() {
        return StringUtils.decode(password);
    }

    public void setPassword(String password) {
        this.password = StringUtils.encode(password);
    }

    /**
     * Orders by recordTime ascending, so a list sorted with this ordering ends with the most
     * recent record.
     */
    @Override
    public int compareTo(@NonNull AccountInfo another) {
        if(recordTime > another.recordTime) {
            return 1;
        } else if(recordTime < another.recordTime) {
            return -1;
        } else {
            return 0;
        }
    }

    public static class Converter implements PropertyConverter<PhoneRegion, String> {

        @Override
        public PhoneRegion convertToEntityProperty(String databaseValue) {
            try {
                if (AppUtils.isNotEmpty(databaseValue)) {
                    return GsonTools.fromJson(databaseValue, PhoneRegion.class);
                } else {
                    return null;
                }
            } catch (Exception e) {

            }
            return  null;
        }

        @Override
        public String convertToDatabaseValue(PhoneRegion entityProperty) {
            // A null region is stored as the empty string, which convertToEntityProperty maps back
            // to null.
            if(entityProperty == null) {
                return "";
            } else {
                return GsonTools.toJson(entityProperty);
            }
        }
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getUid() {
        return this.uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getAccount() {
        return this.account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getFace() {
        return this.face;
    }

    public void setFace(String face) {
        this.face = face;
    }

    public String getNick() {
        return this.nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public long getRecordTime() {
        return this.recordTime;
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }

    public PhoneRegion getRegion() {
        return this.region;
    }

    public void setRegion(PhoneRegion region) {
        this.region = region;
    }

    public boolean isOverdue() {
        // 15*24*60*60*1000 is 1,296,000,000 ms, fifteen days, which still fits in an int; a
        // recordTime of 0 therefore always reads as overdue.
        return System.currentTimeMillis() - recordTime > 15*24*60*60*1000;
    }
}
