/*
 * Plain holder for an entry's image, link and title; type starts as TYPE_INFO.
 */
package rc.letshow.ui.model;

public class FindInfo  {
    public static int TYPE_INFO = 0;
    public static int TYPE_BLANK = 1;

    public int type = TYPE_INFO;
    public String img;
    public String url;
    public String title;
    public int needToken; // 是否附带uid和token
}
