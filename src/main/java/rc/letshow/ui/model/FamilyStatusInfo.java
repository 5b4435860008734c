/*
 * Holds a user's family membership state: an optional FamilyInfo, a safe-period status with its
 * two timing values, and a result code. The JSON constructor reads everything from a nested data
 * object and converts familyInfo with Gson; the Parcel constructor and writeToParcel move the same
 * five fields in one fixed order.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import org.json.JSONObject;

public class FamilyStatusInfo implements Parcelable {

    public static final int SAFE_STATUS_OUT_PERIOD = 0;
    public static final int SAFE_STATUS_IN_PERIOD = 1;

    private FamilyInfo familyInfo;  // 可能为null,表示没有加入家族
    private int safe_status;   //safe_status == 0，表示不在安全期； safe_status == 1，表示在安全期的 ，客户端的倒计时应该根据last_safe_time和服务器时间对比进行
    private long apply_time;        //申请加入家族时间，客户端倒计时以此为基准
    private long last_safe_time;    //距离申请加入家族，剩下多少time进入安全期。进入安全期后，用时间戳算倒计时
    private int result;

    public FamilyStatusInfo() {

    }

    public FamilyStatusInfo(JSONObject json){
        if (json == null)
            return;
        // Fields come from the nested data object; keys absent from it keep defaults, so
        // safe_status stays 0, SAFE_STATUS_OUT_PERIOD, and familyInfo stays null.
        JSONObject data = json.optJSONObject("data");
        result = data.optInt("result");
        JSONObject familyJson = data.optJSONObject("familyInfo");
        if (familyJson != null) {
            familyInfo = new Gson().fromJson(familyJson.toString(), FamilyInfo.class);
        }
        if (data.has("last_safe_time")) {
            // The value is read as text and parsed with Integer.valueOf, so it may arrive as a
            // JSON number or a numeric string; text that is not a whole number in int range throws
            // NumberFormatException out of the constructor.
            last_safe_time = Integer.valueOf(data.optString("last_safe_time")).intValue();
        }
        if (data.has("safe_status")) {
            safe_status = data.optInt("safe_status");
        }
        if (data.has("apply_time")) {
            apply_time = data.optLong("apply_time");
        }
    }

    protected FamilyStatusInfo(Parcel in) {
        // familyInfo goes first and may be null; writeParcelable and readParcelable carry that
        // null through.
        this.familyInfo = in.readParcelable(FamilyInfo.class.getClassLoader());
        this.safe_status = in.readInt();
        this.apply_time = in.readLong();
        this.last_safe_time = in.readLong();
        this.result = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.familyInfo, flags);
        dest.writeInt(this.safe_status);
        dest.writeLong(this.apply_time);
        dest.writeLong(this.last_safe_time);
        dest.writeInt(this.result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public FamilyInfo getFamilyInfo() {
        return familyInfo;
    }

    public void setFamilyInfo(FamilyInfo familyInfo) {
        this.familyInfo = familyInfo;
    }

    public int getSafe_status() {
        return safe_status;
    }

    public void setSafe_status(int safe_status) {
        this.safe_status = safe_status;
    }

    public long getApply_time() {
        return apply_time;
    }

    /**
     * Returns apply_time unchanged, the same value as getApply_time.
     */
    public long getRightApplyTime(){
        return apply_time;
    }

    /**
     * Takes an int that is widened into the long field, so values outside int range cannot be set
     * here.
     */
    public void setApply_time(int apply_time) {
        this.apply_time = apply_time;
    }

    public long getLast_safe_time() {
        return last_safe_time;
    }

    public void setLast_safe_time(int last_safe_time) {
        this.last_safe_time = last_safe_time;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public static final Creator<FamilyStatusInfo> CREATOR = new Creator<FamilyStatusInfo>() {
        @Override
        public FamilyStatusInfo createFromParcel(Parcel source) {
            return new FamilyStatusInfo(source);
        }

        @Override
        public FamilyStatusInfo[] newArray(int size) {
            return new FamilyStatusInfo[size];
        }
    };
}
