/*
 * Plain data model for a mount item, filled from a server JSON object or restored from a Parcel so
 * lists of it can travel in a Bundle. Absent JSON keys read as 0 for the int fields and an empty
 * string for the string fields, because optInt and optString supply those defaults.
 */
package rc.letshow.ui.liveroom.mount;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class MountInfo implements Parcelable {
    public int id;
    public String name;
    public String des;
    public String icon;
    public String resource;
    public int type; //type:0：充值钻购买 1：金币购买 2：等级限定购买
    public int source; //数量
    public int price; //金额
    //0普通,1休闲,2vip,3svip,4神豪
    public int special;

    /**
     * Used by CREATOR, which then fills every field itself.
     */
    public MountInfo() {

    }

    public MountInfo(JSONObject jO) {
        id = jO.optInt("id");
        name = jO.optString("name");
        des = jO.optString("des");
        icon = jO.optString("icon");
        resource = jO.optString("resource");
        type = jO.optInt("type");
        source = jO.optInt("source");
        price = jO.optInt("price");
        special = jO.optInt("special");
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel exactly; a new field
        // has to go at the same position in both.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(des);
        dest.writeString(icon);
        dest.writeString(resource);
        dest.writeInt(type);
        dest.writeInt(source);
        dest.writeInt(price);
        dest.writeInt(special);
    }

    public static final Creator<MountInfo> CREATOR = new Creator<MountInfo>() {
        @Override
        public MountInfo createFromParcel(Parcel source) {
            MountInfo mountInfo = new MountInfo();
            mountInfo.id = source.readInt();
            mountInfo.name = source.readString();
            mountInfo.des = source.readString();
            mountInfo.icon = source.readString();
            mountInfo.resource = source.readString();
            mountInfo.type = source.readInt();
            mountInfo.source = source.readInt();
            mountInfo.price = source.readInt();
            mountInfo.special = source.readInt();
            return mountInfo;
        }

        @Override
        public MountInfo[] newArray(int size) {
            return new MountInfo[size];
        }
    };
}
