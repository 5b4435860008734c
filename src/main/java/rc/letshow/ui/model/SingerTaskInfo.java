/*
 * Models one singer task with its progress, target and reward. json2Array walks the response
 * through data, singerInfo and taskInfo and builds each entry with json2Bean, returning an empty
 * list whenever one of those levels is missing. compareTo orders tasks by id, and the Parcelable
 * methods pass a task across components.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.util.ExceptionLogUtil;

public class SingerTaskInfo implements Parcelable, Comparable {

    public int id;
    public int type;
    public int giftId;
    public int level;
    public int progress;
    public int target;
    public int reward;
    public boolean rewardStatus;//1是亚历可领取奖励

    public static ArrayList<SingerTaskInfo> json2Array(JSONObject jsonObject) {

        ArrayList<SingerTaskInfo>  singerTaskInfoArrayList = new ArrayList<>();
        // A null response, or one without "data", gives an empty list, never null.
        if (jsonObject != null && jsonObject.has("data")){

            // A "data" value that is not an object gives null here, and the empty list is returned.
            jsonObject = jsonObject.optJSONObject("data");

            if (jsonObject == null) return  singerTaskInfoArrayList;

            JSONObject singerInfo = jsonObject.optJSONObject("singerInfo");

            // Without a singerInfo object the loop is skipped and the list stays empty.
            if (singerInfo != null){

                JSONArray jsonArray = singerInfo.optJSONArray("taskInfo");

                if (jsonArray == null) return  singerTaskInfoArrayList;

                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {

                    // A non-object element is logged and skipped, so later elements are still
                    // read.
                    try {
                        singerTaskInfoArrayList.add(json2Bean(jsonArray.getJSONObject(i)));
                    } catch (JSONException e) {
                        ExceptionLogUtil.logException(e);
                    }
                }
            }

        }
        return singerTaskInfoArrayList;
    }

    /**
     * Missing numeric keys become 0.
     */
    public static SingerTaskInfo json2Bean(JSONObject jsonObject){

        SingerTaskInfo singerTaskInfo = new SingerTaskInfo();
        singerTaskInfo.id = jsonObject.optInt("id");
        singerTaskInfo.type = jsonObject.optInt("type");
        singerTaskInfo.level = jsonObject.optInt("level");
        singerTaskInfo.giftId = jsonObject.optInt("giftId");
        singerTaskInfo.target = jsonObject.optInt("target");
        singerTaskInfo.reward = jsonObject.optInt("reward");
        singerTaskInfo.progress = jsonObject.optInt("progress");
        // Only the value 1 counts as claimable. 0, 2 or a missing key all give false.
        singerTaskInfo.rewardStatus = jsonObject.optInt("rewardStatus") == 1 ? true : false;

        return singerTaskInfo;
    }

    @Override
    public int compareTo(Object another) {
        SingerTaskInfo anotherTask = (SingerTaskInfo) another;

        // Sorts by id, smallest first. Ids 4 and 9 give -5, so task 4 sorts first.
        return this.id - anotherTask.id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.type);
        dest.writeInt(this.giftId);
        dest.writeInt(this.level);
        dest.writeInt(this.progress);
        dest.writeInt(this.target);
        dest.writeInt(this.reward);
        // The flag travels as one byte, 1 or 0, and the constructor maps any non-zero byte back to
        // true.
        dest.writeByte(this.rewardStatus ? (byte) 1 : (byte) 0);
    }

    public SingerTaskInfo() {
    }

    /**
     * Reads in the same order writeToParcel writes, so both methods must change together.
     */
    protected SingerTaskInfo(Parcel in) {
        this.id = in.readInt();
        this.type = in.readInt();
        this.giftId = in.readInt();
        this.level = in.readInt();
        this.progress = in.readInt();
        this.target = in.readInt();
        this.reward = in.readInt();
        this.rewardStatus = in.readByte() != 0;
    }

    public static final Parcelable.Creator<SingerTaskInfo> CREATOR = new Parcelable.Creator<SingerTaskInfo>() {
        @Override
        public SingerTaskInfo createFromParcel(Parcel source) {
            return new SingerTaskInfo(source);
        }

        @Override
        public SingerTaskInfo[] newArray(int size) {
            return new SingerTaskInfo[size];
        }
    };
}
