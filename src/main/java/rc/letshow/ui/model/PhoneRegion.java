/*
 * Holds three strings (an area name, an area number and a country code), built from a JSON object
 * by fromJson or rebuilt from a Parcel, with equality decided by country code alone.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PhoneRegion implements Parcelable {

    public String areaName;

    public String areaNumber;

    public String countryCode;

    public PhoneRegion() {

    }

    public PhoneRegion(String areaName, String areaNumber, String countryCode) {
        this.areaName = areaName;
        this.areaNumber = areaNumber;
        this.countryCode = countryCode;
    }

    /**
     * Returns null for a null object, or when any of the three keys is missing or null, because
     * getString throws and the partly filled object is then discarded.
     */
    public static PhoneRegion fromJson(JSONObject jObj) {
        PhoneRegion phoneRegion = null;
        if (jObj != null) {
            try {
                phoneRegion = new PhoneRegion();
                phoneRegion.areaName = jObj.getString("areaName");
                phoneRegion.areaNumber = jObj.getString("areaNumber");
                phoneRegion.countryCode = jObj.getString("countryCode");
            } catch (Exception e) {
                e.printStackTrace();
                phoneRegion = null;
            }
        }
        return phoneRegion;
    }

    @Override
    public boolean equals(Object obj) {
        // Two regions with the same countryCode are equal even when their names and numbers
        // differ.
        if(obj == null || !(obj instanceof PhoneRegion)) return false;
        return countryCode.equals(((PhoneRegion) obj).countryCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor below, which reads the same three strings in
     * turn.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.areaName);
        dest.writeString(this.areaNumber);
        dest.writeString(this.countryCode);
    }

    protected PhoneRegion(Parcel in) {
        this.areaName = in.readString();
        this.areaNumber = in.readString();
        this.countryCode = in.readString();
    }

    /**
     * Android uses this to rebuild regions from a Parcel through the protected constructor.
     */
    public static final Creator<PhoneRegion> CREATOR = new Creator<PhoneRegion>() {
        @Override
        public PhoneRegion createFromParcel(Parcel source) {
            return new PhoneRegion(source);
        }

        @Override
        public PhoneRegion[] newArray(int size) {
            return new PhoneRegion[size];
        }
    };
}
