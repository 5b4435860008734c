/*
 * Collects one user report: its text, the reporter and reported uids, and an optional image given
 * as a URL or a local path. It is passed between components as a Parcelable. Two comparisons are
 * offered: equals matches every field, while isSameContent matches only the text and the uids.
 */
package rc.letshow.ui.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ReportInfo implements Parcelable {

    private String content;//内容
    private long uidOfReporter;//举报人的uid
    private long uidBeingReported;//被举报人的uid
    private String img;
    private String imageFilePath;

    public ReportInfo() {
    }

    @Override
    public boolean equals(Object obj) {
        // A null or non-ReportInfo object is never equal.
        if (obj == null) return false;
        if (!(obj instanceof ReportInfo)) return false;
        ReportInfo other = (ReportInfo)obj;

        // TextUtils.equals counts two nulls as equal, so reports with no image on either side
        // still match.
        return TextUtils.equals(this.content, other.getContent()) &&
                TextUtils.equals(this.img, other.getImg()) &&
                TextUtils.equals(this.imageFilePath, other.getImageFilePath()) &&
                this.uidBeingReported == other.getUidBeingReported() &&
                this.uidOfReporter == other.getUidOfReporter();
    }

    /**
     * Ignores img and imageFilePath, so the same text against the same user with a different
     * picture still counts as the same report.
     */
    public boolean isSameContent(Object obj){
        if (obj == null) return false;
        if (!(obj instanceof ReportInfo)) return false;
        ReportInfo other = (ReportInfo)obj;

        return TextUtils.equals(this.content, other.getContent()) &&
                this.uidBeingReported == other.getUidBeingReported() &&
                this.uidOfReporter == other.getUidOfReporter();
    }


    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getUidOfReporter() {
        return uidOfReporter;
    }

    public void setUidOfReporter(long uidOfReporter) {
        this.uidOfReporter = uidOfReporter;
    }

    public long getUidBeingReported() {
        return uidBeingReported;
    }

    public void setUidBeingReported(long uidBeingReported) {
        this.uidBeingReported = uidBeingReported;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.content);
        dest.writeLong(this.uidOfReporter);
        dest.writeLong(this.uidBeingReported);
        dest.writeString(this.img);
        dest.writeString(this.imageFilePath);
    }

    /**
     * Reads in the order writeToParcel writes: content, reporter uid, reported uid, img,
     * imageFilePath.
     */
    protected ReportInfo(Parcel in) {
        this.content = in.readString();
        this.uidOfReporter = in.readLong();
        this.uidBeingReported = in.readLong();
        this.img = in.readString();
        this.imageFilePath = in.readString();
    }

    public static final Parcelable.Creator<ReportInfo> CREATOR = new Parcelable.Creator<ReportInfo>() {
        @Override
        public ReportInfo createFromParcel(Parcel source) {
            return new ReportInfo(source);
        }

        @Override
        public ReportInfo[] newArray(int size) {
            return new ReportInfo[size];
        }
    };
}
