/*
 * Models one entry of a contribution ranking. json2Array reads the "list" array of a response and
 * builds one entry per element through json2Bean, and compareTo orders entries for sorting.
 * Entries also travel as Parcelables, written and read in one fixed field order that differs from
 * the declaration order.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rc.letshow.util.ExceptionLogUtil;

public class RankingInfo implements Parcelable ,Comparable{

    public long uid;
    public int richManLevel;
    public int richManStart;
    public String richManTitle=""; //财富等级
    public int id;
    public int vip;
    public int contribution;
    public String nick="";
    public String image="";

    public static ArrayList<RankingInfo> json2Array(JSONObject jsonObject) {

        ArrayList<RankingInfo>  rankingInfoArrayList = new ArrayList<>();
        // A null object, or one without "list", yields an empty list, never null.
        if (jsonObject != null && jsonObject.has("list")) {

            JSONArray jsonArray = jsonObject.optJSONArray("list");
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {

                // An element that is not a JSON object is logged and skipped, so the result can be
                // shorter than the array.
                try {
                    rankingInfoArrayList.add(json2Bean(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    ExceptionLogUtil.logException(e);
                }
            }

        }
        return rankingInfoArrayList;
    }

    /**
     * Missing keys fall back to the opt defaults, 0 for numbers and an empty string for text.
     */
    public static RankingInfo json2Bean(JSONObject jsonObject){

        RankingInfo rankingInfo = new RankingInfo();
        rankingInfo.uid = jsonObject.optLong("uid");
        rankingInfo.richManLevel = jsonObject.optInt("richManLevel");
        rankingInfo.richManStart = jsonObject.optInt("richManStart");
        rankingInfo.richManTitle = jsonObject.optString("richManTitle");
        rankingInfo.id = jsonObject.optInt("id");
        rankingInfo.vip = jsonObject.optInt("vip");
        rankingInfo.contribution = jsonObject.optInt("contribution");
        rankingInfo.nick = jsonObject.optString("nick");
        rankingInfo.image = jsonObject.optString("image");

        return rankingInfo;
    }

    @Override
    public int compareTo(Object another) {
        RankingInfo anotherRank = (RankingInfo) another;

        // Sorts by contribution, largest first. For 50 against 30, ret is 20 and -20 is returned,
        // so the larger contributor sorts first.
        int ret = this.contribution - anotherRank.contribution;

        return -ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.uid);
        dest.writeInt(this.richManLevel);
        dest.writeInt(this.id);
        dest.writeInt(this.vip);
        dest.writeString(this.nick);
        dest.writeInt(this.contribution);
        dest.writeString(this.richManTitle);
        dest.writeInt(this.richManStart);
        dest.writeString(this.image);
    }

    public RankingInfo() {
    }

    /**
     * Must read in the order writeToParcel writes, which is uid, richManLevel, id, vip, nick,
     * contribution, richManTitle, richManStart, image, and not the declaration order.
     */
    private RankingInfo(Parcel in) {
        this.uid = in.readLong();
        this.richManLevel = in.readInt();
        this.id = in.readInt();
        this.vip = in.readInt();
        this.nick = in.readString();
        this.contribution = in.readInt();
        this.richManTitle = in.readString();
        this.richManStart = in.readInt();
        this.image = in.readString();
    }

    public static final Parcelable.Creator<RankingInfo> CREATOR = new Parcelable.Creator<RankingInfo>() {
        @Override
        public RankingInfo createFromParcel(Parcel source) {
            return new RankingInfo(source);
        }

        @Override
        public RankingInfo[] newArray(int size) {
            return new RankingInfo[size];
        }
    };
}
