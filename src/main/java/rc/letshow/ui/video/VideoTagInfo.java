/*
 * Tag from the tag list; equals compares only id and cate, so tags with different titles still
 * match.
 */
package rc.letshow.ui.video;

public class VideoTagInfo {
    public int id;
    public String title;
    public int cate;

    @Override
    public boolean equals(Object o) {
        if (o instanceof VideoTagInfo) {
            VideoTagInfo item = (VideoTagInfo) o;
            return id == item.id && cate == item.cate;
        }
        return false;
    }
}
