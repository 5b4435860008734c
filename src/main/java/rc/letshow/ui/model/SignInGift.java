/*
 * Represents one sign-in reward, which can be a gift, a vehicle or a medal, and passes it as a
 * Parcelable. toBean reads the type first and then chooses which JSON keys fill the shared id,
 * num, img and name fields. So the meaning of num and name depends on type.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SignInGift implements Parcelable {
    public static final int TYPE_GIFT = 1; // 礼物
    public static final int TYPE_VIP = 2; // 座驾
    public static final int TYPE_MEDAL = 3; // 勋章
    public int type;// 类型, 1:礼物, 2:座驾, 3:勋章
    public int id;// 礼物ID
    public int num;// 礼物数量
    public int status;// 状态(0:进行中,1:未进行)
    public String img;// 图片
    public String name;// 名称
    public int isRandom;// 1 随机发放，0固定

    public static SignInGift toBean(JSONObject jObject) {

        SignInGift signInGift = new SignInGift();
        try {

            // A missing type counts as a gift. A type other than 1, 2 or 3 matches no case and
            // leaves the other fields at their defaults.
            signInGift.type = jObject.optInt("type", 1);

            switch (signInGift.type) {

                case SignInGift.TYPE_GIFT:

                    signInGift.id = jObject.optInt("giftId", 0);
                    signInGift.num = jObject.optInt("giftQty", 0);
                    signInGift.img = jObject.optString("img");
                    signInGift.name = jObject.optString("name");
                    signInGift.isRandom = jObject.optInt("isRandom", 0);

                    break;
                case SignInGift.TYPE_VIP:

                    // For a vehicle, num holds the number of days and defaults to 1, name takes
                    // the tips text, and id stays 0.
                    signInGift.num = jObject.optInt("days", 1);
                    signInGift.img = jObject.optString("img");
                    signInGift.name = jObject.optString("tips");

                    break;
                case SignInGift.TYPE_MEDAL:

                    // For a medal, id is the badge id and num again holds the number of days.
                    signInGift.id = jObject.optInt("badgeId", 0);
                    signInGift.num = jObject.optInt("days", 1);
                    signInGift.img = jObject.optString("img");
                    signInGift.name = jObject.optString("tips");

                    break;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // The object is returned even when parsing throws, for example on a null jObject, so a
        // caller gets a partly filled reward rather than null.
        return signInGift;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.id);
        dest.writeInt(this.num);
        dest.writeInt(this.status);
        dest.writeString(this.img);
        dest.writeString(this.name);
        dest.writeInt(this.isRandom);
    }

    public SignInGift() {
    }

    /**
     * Field order must mirror writeToParcel.
     */
    protected SignInGift(Parcel in) {
        this.type = in.readInt();
        this.id = in.readInt();
        this.num = in.readInt();
        this.status = in.readInt();
        this.img = in.readString();
        this.name = in.readString();
        this.isRandom = in.readInt();
    }

    public static final Parcelable.Creator<SignInGift> CREATOR = new Parcelable.Creator<SignInGift>() {
        @Override
        public SignInGift createFromParcel(Parcel source) {
            return new SignInGift(source);
        }

        @Override
        public SignInGift[] newArray(int size) {
            return new SignInGift[size];
        }
    };
}
