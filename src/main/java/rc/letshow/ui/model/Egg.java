/*
 * Holds one egg kind: a type string matching one of the TYPE_ constants, a price with its
 * priceType, and a bestBonus. It can be built from a JSON object, from explicit values, or from a
 * Parcel, and is written to a Parcel in the same field order it is read.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Egg implements Parcelable {

    public static final String TYPE_BRONZE = "bronze";
    public static final String TYPE_SILVER = "silver";
    public static final String TYPE_GLOD = "glod";
    public static final String TYPE_PREMIUM = "premium";

    private String type;
    private int price;
    private int priceType;
    private int bestBonus;


    public Egg(JSONObject eggJson){
        // A null JSON object leaves every field at its default, type null and the numbers 0;
        // absent keys give an empty type string and 0 values instead.
        if (eggJson == null)
            return;
        type = eggJson.optString("type");
        price = eggJson.optInt("price");
        priceType = eggJson.optInt("priceType");
        bestBonus = eggJson.optInt("bestBonus");
    }

    public Egg(String type, int price, int priceType, int bestBonus){
        this.type = type;
        this.price = price;
        this.priceType = priceType;
        this.bestBonus = bestBonus;
    }


    public Egg(){

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public int getBestBonus() {
        return bestBonus;
    }

    public void setBestBonus(int bestBonus) {
        this.bestBonus = bestBonus;
    }

    /**
     * Field order here must stay in step with writeToParcel, since the Parcel holds values by
     * position only.
     */
    protected Egg(Parcel in) {
        this.type = in.readString();
        this.price = in.readInt();
        this.priceType = in.readInt();
        this.bestBonus = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeInt(this.price);
        dest.writeInt(this.priceType);
        dest.writeInt(this.bestBonus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Egg> CREATOR = new Creator<Egg>() {
        @Override
        public Egg createFromParcel(Parcel source) {
            return new Egg(source);
        }

        @Override
        public Egg[] newArray(int size) {
            return new Egg[size];
        }
    };
}
