/*
 * The family bean: a family as the server's
 * family commands send it (read with Gson), shown by the family pages' bindings and handed to the
 * bind page in an Intent.
 */
package rc.letshow.ui.model;

import android.databinding.BaseObservable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * No setters exist: Gson fills the private fields by reflection and the Parcel constructor fills
 * them on the receiving side, so nothing here calls notifyPropertyChanged and bindings see only
 * the values present when they bind.
 */
public class FamilyInfo extends BaseObservable implements Parcelable {
    private String sid;
    /** The number shown instead of sid when set. */
    private String asid;
    private String name;
    private String photo;
    /** Uid of the family's owner, as text. */
    private String owner;
    /**
     * Gson matches JSON keys to field names as written by default, so renaming this field would
     * stop it from being filled.
     */
    private String owner_nick;
    /** Members of the family's session. */
    private int amount;
    /** Singers bound to the family, as text. */
    private String singerAmount;
    private String familyTypeName;

    public FamilyInfo() {
    }

    /**
     * Must read in exactly the order writeToParcel writes; a field added at a different position
     * in one of the two shifts every later value.
     */
    protected FamilyInfo(Parcel in) {
        sid = in.readString();
        asid = in.readString();
        name = in.readString();
        photo = in.readString();
        owner = in.readString();
        owner_nick = in.readString();
        // amount is the only int, so it is read with readInt at the same place writeInt wrote it.
        amount = in.readInt();
        singerAmount = in.readString();
        familyTypeName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sid);
        dest.writeString(asid);
        dest.writeString(name);
        dest.writeString(photo);
        dest.writeString(owner);
        dest.writeString(owner_nick);
        dest.writeInt(amount);
        dest.writeString(singerAmount);
        dest.writeString(familyTypeName);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Parcelable requires a public static field named CREATOR; unparcelling finds it by that name
     * to rebuild the object.
     */
    public static final Creator<FamilyInfo> CREATOR = new Creator<FamilyInfo>() {
        @Override
        public FamilyInfo createFromParcel(Parcel source) {
            return new FamilyInfo(source);
        }

        @Override
        public FamilyInfo[] newArray(int size) {
            return new FamilyInfo[size];
        }
    };

    public String getSid() {
        return sid;
    }

    public String getAsid() {
        return asid;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getOwner() {
        return owner;
    }

    public String getOwner_nick() {
        return owner_nick;
    }

    public int getAmount() {
        return amount;
    }

    public String getSingerAmount() {
        return singerAmount;
    }

    public String getFamilyTypeName() {
        return familyTypeName;
    }
}
