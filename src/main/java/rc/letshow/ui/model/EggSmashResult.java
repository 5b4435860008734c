/*
 * Carries the reply to an egg smash request: a result code, the coin balance, the prize won
 * (value, amount, gift id and name, two display flags) and an updated list of eggs. It is filled
 * from a JSON object or a Parcel and written back to a Parcel in the same field order. The
 * NOT_EXIST, LACK_OF_COINS and COUNTING_DOWN constants mirror the non-zero result codes, and a
 * result of 0 means success.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EggSmashResult implements Parcelable {
    public static final int NOT_EXIST = 126; // 蛋不存在
    public static final int LACK_OF_COINS = 128; //可获金币数不足
    public static final int COUNTING_DOWN = 130; // 活动未开始

    private String cmd; // rsp_egg_smash
    //    result==0:砸蛋成功
    //    result==126:不存在的蛋类型
    //    result==128:可获金币数不足，补充金币后可使用
    //    result==130:活动未开启，不到时间
    private int result;
    private int durationTime; //砸蛋活动的剩余开启时间，秒为单位，换算成分和小时给已方显示
    private int coinBalance;
    private int value; //所获金额数
    private int amount; //所获得奖品的数量
    private int gift; //礼物id
    private String giftName;  //礼物名称
    private boolean showAvator;  // 是否显示头衔
    private boolean mount; // 是否有坐骑(车车)
    private List<Egg> eggs;

    /**
     * A null object leaves all fields at defaults, so result reads 0; absent keys give empty
     * strings, 0 and false rather than errors.
     */
    public EggSmashResult(JSONObject object) {
        if (object == null)
            return;
        cmd = object.optString("cmd");
        result = object.optInt("result");
        coinBalance = object.optInt("coinBalance");
        value = object.optInt("value");
        amount = object.optInt("amount");
        gift = object.optInt("gift");
        giftName = object.optString("giftName");
        showAvator = object.optBoolean("showAvator");
        mount = object.optBoolean("mount");
        durationTime = object.optInt("durationTime");
        JSONArray eggsJsonArray = object.optJSONArray("eggs");
        // Unlike EggInfo, every array slot becomes an Egg: a slot that is not a JSON object yields
        // an Egg whose fields all stay at their defaults. With no eggs array the list stays null.
        if (eggsJsonArray != null) {
            eggs = new ArrayList<>();
            for (int i = 0; i < eggsJsonArray.length(); i++)
                eggs.add(new Egg(eggsJsonArray.optJSONObject(i)));
        }
    }

    public EggSmashResult() {

    }

    /**
     * The read order cmd, result, durationTime, coinBalance, value, amount, gift, giftName, the
     * two flags, then eggs must match writeToParcel exactly, since the Parcel stores values by
     * position.
     */
    protected EggSmashResult(Parcel in) {
        this.cmd = in.readString();
        this.result = in.readInt();
        this.durationTime = in.readInt();
        this.coinBalance = in.readInt();
        this.value = in.readInt();
        this.amount = in.readInt();
        this.gift = in.readInt();
        this.giftName = in.readString();
        // Each flag is one byte; any non-zero byte reads as true, matching the 1 or 0 written in
        // writeToParcel.
        this.showAvator = in.readByte() != 0;
        this.mount = in.readByte() != 0;
        this.eggs = in.createTypedArrayList(Egg.CREATOR);
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getCoinBalance() {
        return coinBalance;
    }

    public void setCoinBalance(int coinBalance) {
        this.coinBalance = coinBalance;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getGift() {
        return gift;
    }

    public void setGift(int gift) {
        this.gift = gift;
    }

    /**
     * durationTime has a getter but no setter, so it only changes through the JSON or Parcel
     * constructors.
     */
    public int getDurationTime() {
        return durationTime;
    }

    public String getGiftName() {
        return giftName;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public boolean isShowAvator() {
        return showAvator;
    }

    public void setShowAvator(boolean showAvator) {
        this.showAvator = showAvator;
    }

    public boolean isMount() {
        return mount;
    }

    public void setMount(boolean mount) {
        this.mount = mount;
    }

    public List<Egg> getEggs() {
        return eggs;
    }

    public void setEggs(List<Egg> eggs) {
        this.eggs = eggs;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cmd);
        dest.writeInt(this.result);
        dest.writeInt(this.durationTime);
        dest.writeInt(this.coinBalance);
        dest.writeInt(this.value);
        dest.writeInt(this.amount);
        dest.writeInt(this.gift);
        dest.writeString(this.giftName);
        dest.writeByte(this.showAvator ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mount ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.eggs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EggSmashResult> CREATOR = new Creator<EggSmashResult>() {
        @Override
        public EggSmashResult createFromParcel(Parcel source) {
            return new EggSmashResult(source);
        }

        @Override
        public EggSmashResult[] newArray(int size) {
            return new EggSmashResult[size];
        }
    };
}
