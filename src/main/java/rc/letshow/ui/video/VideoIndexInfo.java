/*
 * Holds one entry of the video grid, filled from JSON, where SerializedName maps some server keys
 * to other field names; event entries use the event_ fields instead of the video fields.
 */
package rc.letshow.ui.video;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class VideoIndexInfo implements Comparable<VideoIndexInfo> {

    public int id;

    public int uid;

    @SerializedName("title")
    public String name;

    @SerializedName("create_time")
    public long publicTime;

    @SerializedName("play_count")
    public int playNums;

    @SerializedName("comment_count")
    public int dmNums;

    @SerializedName("cover_img")
    public String face;

    public String path;

    public int duration;

    public String desc;

    public int praise_count;

    public int is_praise;

    public int classify_id;

    public int is_top;

    public int event;

    public int event_id;

    public String event_title;

    public String event_img;

    /**
     * Orders entries with a higher is_top first. Example: for is_top 1 against 0, 0 - 1 = -1, so
     * the topped entry sorts earlier.
     */
    @Override
    public int compareTo(@NonNull VideoIndexInfo o) {
        return o.is_top - is_top;
    }

}
