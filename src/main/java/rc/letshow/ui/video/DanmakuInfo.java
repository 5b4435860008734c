/*
 * One danmaku comment, as received or typed; its natural order is by show_time, then create_at.
 */
package rc.letshow.ui.video;

import android.support.annotation.NonNull;

public class DanmakuInfo implements Comparable<DanmakuInfo> {
    public int id;
    public int uid;
    public String content;
    public int show_time;
    public long create_at;
    public boolean isSended;

    /**
     * Uses comparisons rather than subtraction; equal second and creation time compare as 0.
     */
    @Override
    public int compareTo(@NonNull DanmakuInfo o) {
        if (show_time > o.show_time) {
            return 1;
        } else if (show_time < o.show_time) {
            return -1;
        } else if (create_at > o.create_at) {
            return 1;
        } else if (create_at < o.create_at) {
            return -1;
        }
        return 0;
    }
}
