/*
 * Holds one reward item, filled from JSON by setData or rebuilt from an Android Parcel through
 * CREATOR.
 */
package rc.letshow.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 奖励信息
 */
public class RewardGiftInfo implements Parcelable {

    public String url;
    public String name;
    public int    num;
    public int    id;

    /**
     * The count comes from the JSON key qty rather than num; absent keys give 0 or empty strings.
     */
    public void setData(JSONObject jobj){
        url = jobj.optString("url");
        name = jobj.optString("name");
        num = jobj.optInt("qty");
        id = jobj.optInt("id");
    }

    /**
     * CREATOR lets Android rebuild instances through the private Parcel constructor.
     */
    public static final Creator<RewardGiftInfo> CREATOR = new Creator<RewardGiftInfo>()
    {
        @Override
        public RewardGiftInfo createFromParcel(Parcel in)
        {
            return new RewardGiftInfo(in);
        }

        @Override
        public RewardGiftInfo[] newArray(int size)
        {
            return new RewardGiftInfo[size];
        }

    };

    /**
     * Fields are written as url, name, num, id, and the Parcel constructor reads them in that same
     * order; changing one side without the other shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(url);
        parcel.writeString(name);
        parcel.writeInt(num);
        parcel.writeInt(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public RewardGiftInfo(){

    }

    private RewardGiftInfo(Parcel in){
        url = in.readString();
        name = in.readString();
        num = in.readInt();
        id = in.readInt();
    }
}
