/*
 * Adds ownership details to a mount: use status, experience and level, expiry and days left, plus
 * sid and cid. It is built either from a JSON object or from a Parcel; when built from JSON,
 * missing keys become 0 or false. writeToParcel writes its own fields before the base class's, and
 * CREATOR reads them back in that same order and ends with the base fields, so both sides must
 * change together.
 */
package rc.letshow.ui.liveroom.mount;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class MyMountInfo extends MountInfo {
    public int status;
    public int experience;
    public int level;
    public int expLevelUp;
    public boolean fullLevel;
    public int expire;
    public int leftDay;
    public int sid;
    public int cid;

    /**
     * Used by CREATOR, which sets every field itself.
     */
    public MyMountInfo() {

    }

    public MyMountInfo(JSONObject jsonObject) {
        // Base fields are read from the same JSON object before the owned-mount fields.
        super(jsonObject);

        status = jsonObject.optInt("status");
        experience = jsonObject.optInt("experience");
        level = jsonObject.optInt("level");
        expLevelUp = jsonObject.optInt("expLevelUp");
        fullLevel = jsonObject.optBoolean("fullLevel");
        expire = jsonObject.optInt("expire");
        leftDay = jsonObject.optInt("leftDay");
        sid = jsonObject.optInt("sid");
        cid = jsonObject.optInt("cid");

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
        dest.writeInt(experience);
        dest.writeInt(level);
        dest.writeInt(expLevelUp);
        // The boolean travels as an int, 1 for true and 0 for false; CREATOR turns only 1 back
        // into true.
        dest.writeInt(fullLevel ? 1 : 0);
        dest.writeInt(expire);
        dest.writeInt(leftDay);
        dest.writeInt(sid);
        dest.writeInt(cid);

        super.writeToParcel(dest, flags);
    }

    /**
     * Typed as a MountInfo creator but always builds a MyMountInfo, so parceled owned mounts come
     * back as the subclass.
     */
    public static final Creator<MountInfo> CREATOR = new Creator<MountInfo>() {
        @Override
        public MyMountInfo createFromParcel(Parcel source) {
            MyMountInfo info = new MyMountInfo();
            info.status = source.readInt();
            info.experience = source.readInt();
            info.level = source.readInt();
            info.expLevelUp = source.readInt();
            info.fullLevel = source.readInt() == 1;
            info.expire = source.readInt();
            info.leftDay = source.readInt();
            info.sid = source.readInt();
            info.cid = source.readInt();
            // From here the reads follow the base write order: id, name, des, icon, resource,
            // type, source, price, special. Any change to MountInfo.writeToParcel must be mirrored
            // here.
            info.id = source.readInt();
            info.name = source.readString();
            info.des = source.readString();
            info.icon = source.readString();
            info.resource = source.readString();
            info.type = source.readInt();
            info.source = source.readInt();
            info.price= source.readInt();
            info.special= source.readInt();
            return info;
        }

        @Override
        public MyMountInfo[] newArray(int size) {
            return new MyMountInfo[size];
        }
    };
}
