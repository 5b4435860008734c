/*
 * Groups a video with its labels and singer info; isThumbUp and getThumbUpNums read the nested
 * video and give false and 0 when it is null.
 */
package rc.letshow.ui.video;

import java.util.List;

public class VideoInfo {

    public VideoIndexInfo video;

    public List<Label> labels;

    public SingerInfo singerInfo;

    public boolean isThumbUp() {
        return video != null && video.is_praise == 1;
    }

    public int getThumbUpNums() {
        return video == null ? 0 : video.praise_count;
    }

    public static class SingerInfo {
        public int uid;
        public String name;
        public String face;
        public int isFan;
        public int singerLevel;
        public int vipLevel;
        public int richLevel;
    }

    public static class Label {
        public int label_id;
        public String title;
    }
}
