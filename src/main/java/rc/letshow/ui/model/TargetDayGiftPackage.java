/*
 * Represents the reward bundle for reaching a number of sign-in days: a target day count, a claim
 * status and the gifts it contains. toBean builds the gift list from the "list" array through
 * SignInGift.toBean, and compareTo sorts bundles by day count. The Parcelable methods pass the
 * whole bundle, gifts included.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 目标天数的礼包（礼包包含的礼物列表）
 */

public class TargetDayGiftPackage implements Parcelable, Comparable<TargetDayGiftPackage> {

    public static final int STATUS_UNGET = 0;// 未领取
    public static final int STATUS_GETED = 1;// 已领取
    public int targetDays;// 目标天数
    public int status;// 领取状态(0:未领取,1:已领取)
    public List<SignInGift> giftList;// 礼物列表

    public static TargetDayGiftPackage toBean(JSONObject jsonObject){

        TargetDayGiftPackage singInGiftPacket = new TargetDayGiftPackage();

        try {
            singInGiftPacket.targetDays = jsonObject.optInt("targetDays");
            // A missing status counts as 1, STATUS_GETED.
            singInGiftPacket.status = jsonObject.optInt("status", 1);

            singInGiftPacket.giftList = new ArrayList<>();
            // Without "list" the gift list stays empty. A non-array value throws while the loop is
            // set up, the exception is caught, and the bundle keeps whatever was already read.
            if (jsonObject.has("list")){

                JSONArray giftArray = jsonObject.optJSONArray("list");

                int size = giftArray.length();

                for (int i = 0; i < size; i++) {
                    singInGiftPacket.giftList.add(SignInGift.toBean(giftArray.optJSONObject(i)));
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return singInGiftPacket;
    }

    @Override
    public int compareTo(TargetDayGiftPackage another) {
        // Sorts by day count, smallest first. Targets 3 and 7 give -4, so the 3-day bundle sorts
        // first.
        return this.targetDays - another.targetDays;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.targetDays);
        dest.writeInt(this.status);
        dest.writeList(this.giftList);
    }

    public TargetDayGiftPackage() {
    }

    protected TargetDayGiftPackage(Parcel in) {
        this.targetDays = in.readInt();
        this.status = in.readInt();

        // readList appends to an existing list, so one is created first. SignInGift's class loader
        // lets the Parcelable elements be rebuilt.
        this.giftList = new ArrayList<>();
        in.readList(this.giftList, SignInGift.class.getClassLoader());
    }

    public static final Parcelable.Creator<TargetDayGiftPackage> CREATOR = new Parcelable.Creator<TargetDayGiftPackage>() {
        @Override
        public TargetDayGiftPackage createFromParcel(Parcel source) {
            return new TargetDayGiftPackage(source);
        }

        @Override
        public TargetDayGiftPackage[] newArray(int size) {
            return new TargetDayGiftPackage[size];
        }
    };
}
