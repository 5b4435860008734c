/*
 * Holds one variety-show entry: id, title, record time, image, show count, needToken value and
 * URL.
 */
package rc.letshow.api.model;

public class VarietyInfo {
    public int id;
    public String title;
    public String record_time;
    public String image_url;
    public int show_count;
    public int needToken;
    public String url;
}
