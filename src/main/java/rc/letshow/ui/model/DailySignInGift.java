/*
 * Holds one day's entry: its day index, a status from the STATUS_ constants, and the SignInGift
 * items for that day. toBean builds it from JSON, the Parcel constructor and writeToParcel carry
 * it between components, and compareTo sorts days by dayIndex ascending.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailySignInGift implements Parcelable ,Comparable<DailySignInGift>{

    public static final int STATUS_SIGN_FUTURE = 0;
    public static final int STATUS_TO_SIGN =1;
    public static final int STATUS_SIGNED = 2;
    public static final int STATUS_UNSIGN = 3;
    public int dayIndex;
    public int status;
    public List<SignInGift> gifts = new ArrayList<SignInGift>();

    @Override
    public int compareTo(DailySignInGift another) {
        return  this.dayIndex - another.dayIndex;
    }

    public static DailySignInGift toBean(JSONObject obj){
        DailySignInGift sign = new DailySignInGift();
        // Any exception while reading gifts stops the loop but keeps the gifts already added, and
        // the partly filled object is still returned.
        try{
            // A missing dayIndex defaults to 1 and a missing status to 0, STATUS_SIGN_FUTURE.
            sign.dayIndex = obj.optInt("dayIndex",1);
            sign.status = obj.optInt("status");
            JSONArray array = obj.optJSONArray("gifts");
            if (array != null){
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject object = array.getJSONObject(i);
                    sign.gifts.add(SignInGift.toBean(object));
                }
            }

        }catch (Exception e){

        }
        return sign;
    }

    public static final Parcelable.Creator<DailySignInGift> CREATOR = new Parcelable.Creator<DailySignInGift>() {
        @Override
        public DailySignInGift createFromParcel(Parcel source) {
            return new DailySignInGift(source);
        }

        @Override
        public DailySignInGift[] newArray(int size) {
            return new DailySignInGift[size];
        }
    };



    public DailySignInGift(){
    }


    /**
     * Reads in the same order writeToParcel writes: dayIndex, status, then the gifts list.
     */
    protected DailySignInGift(Parcel in) {
        this.dayIndex = in.readInt();
        this.status = in.readInt();
        this.gifts = new ArrayList<SignInGift>();
        in.readList(this.gifts, SignInGift.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.dayIndex);
        dest.writeInt(this.status);
        dest.writeList(this.gifts);
    }
}
