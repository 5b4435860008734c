/*
 * Holds the sign-in setup: the cost of a make-up sign-in, the daily rewards, and the rewards for
 * reaching target day counts. toBean builds both lists from the "list" and "packets" arrays and
 * sorts each one in ascending order. The Parcel constructor sorts again after reading, so the
 * lists come out ordered on either path.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 签到信息
 */

public class SignInInfo implements Parcelable{
    public int repSingInCost;//补签花费RBees
    public List<DailySignInGift> dailySignInGiftList;// 每日签到礼物列表
    public List<TargetDayGiftPackage> targetDayGiftPackageList;// 目标天数礼包奖励配置列表

    public static SignInInfo toBean(JSONObject jsonObject){

        SignInInfo signInInfo = new SignInInfo();

        try {

            // A missing repSingInCost defaults to 5.
            signInInfo.repSingInCost = jsonObject.optInt("repSingInCost", 5);

            // 解析每日礼物列表
            signInInfo.dailySignInGiftList = new ArrayList<>();

            // Without the key the list stays empty rather than null.
            if (jsonObject.has("list")){

                JSONArray dailySignInGiftArray = jsonObject.optJSONArray("list");

                int size = dailySignInGiftArray.length();

                for (int i = 0; i < size; i++) {

                    signInInfo.dailySignInGiftList.add(DailySignInGift.toBean(dailySignInGiftArray.optJSONObject(i)));
                }
                //升序
                Collections.sort(signInInfo.dailySignInGiftList);
            }


            // 解析礼物列表
            signInInfo.targetDayGiftPackageList = new ArrayList<>();
            // TargetDayGiftPackage sorts by targetDays, so packets for 7, 3 and 15 days end up as
            // 3, 7, 15.
            if (jsonObject.has("packets")){

                JSONArray giftArray = jsonObject.optJSONArray("packets");

                int size = giftArray.length();

                for (int i = 0; i < size; i++) {
                    signInInfo.targetDayGiftPackageList.add(TargetDayGiftPackage.toBean(giftArray.optJSONObject(i)));
                }
                //升序
                Collections.sort(signInInfo.targetDayGiftPackageList);
            }


        } catch (Exception e) {
            // If "list" or "packets" holds something other than an array, the null array throws.
            // The catch then returns the partly built object, in which a later list can still be
            // null.
            e.printStackTrace();
        }

        return signInInfo;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.repSingInCost);
        dest.writeList(this.dailySignInGiftList);
        dest.writeList(this.targetDayGiftPackageList);
    }

    public SignInInfo() {
    }

    /**
     * Both lists are rebuilt from the parcel using their element class loaders, then sorted as in
     * toBean.
     */
    protected SignInInfo(Parcel in) {
        this.repSingInCost = in.readInt();

        this.dailySignInGiftList = new ArrayList<>();
        in.readList(this.dailySignInGiftList, DailySignInGift.class.getClassLoader());

        this.targetDayGiftPackageList = new ArrayList<>();
        in.readList(this.targetDayGiftPackageList, TargetDayGiftPackage.class.getClassLoader());

        //升序
        Collections.sort(dailySignInGiftList);
        Collections.sort(targetDayGiftPackageList);
    }

    public static final Parcelable.Creator<SignInInfo> CREATOR = new Parcelable.Creator<SignInInfo>() {
        @Override
        public SignInInfo createFromParcel(Parcel source) {
            return new SignInInfo(source);
        }

        @Override
        public SignInInfo[] newArray(int size) {
            return new SignInInfo[size];
        }
    };
}
