/*
 * Holds one photo entry with remote image URLs, a local file path, an upload state and a selection
 * flag, and passes it between Android components as a Parcelable. getImg picks a single
 * displayable address from those sources. The parcel writer and the Parcel constructor must use
 * the same field order.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import rc.letshow.util.AppUtils;

public class PhotoInfo implements Parcelable {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_UPLOADING = 1;
    public static final int STATE_UPLOAD_ERR = 2;
    public int id;
    public String img;
    public String time;
    public String img_big;
    public String filePath;

    public int state;
    public int isSelected;


    public String getImg() {
        if (AppUtils.isNotEmpty(img_big)) {
            return img_big;
        } else if (AppUtils.isNotEmpty(img)) {
            return img;
        } else if (AppUtils.isNotEmpty(filePath)) {
            return "file://"+filePath;
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.img);
        dest.writeString(this.time);
        dest.writeString(this.img_big);
        dest.writeString(this.filePath);
        dest.writeInt(this.state);
        dest.writeInt(this.isSelected);
    }

    public PhotoInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or reordering a field
     * needs the same change in both methods.
     */
    protected PhotoInfo(Parcel in) {
        this.id = in.readInt();
        this.img = in.readString();
        this.time = in.readString();
        this.img_big = in.readString();
        this.filePath = in.readString();
        this.state = in.readInt();
        this.isSelected = in.readInt();
    }

    public static final Parcelable.Creator<PhotoInfo> CREATOR = new Parcelable.Creator<PhotoInfo>() {
        @Override
        public PhotoInfo createFromParcel(Parcel source) {
            return new PhotoInfo(source);
        }

        @Override
        public PhotoInfo[] newArray(int size) {
            return new PhotoInfo[size];
        }
    };
}
