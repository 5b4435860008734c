/*
 * Describes one bottom-menu entry by id, tag and icon resource; checked starts false in both
 * constructors because of its field initializer.
 */
package rc.letshow.api.model;

/**
 * 底部菜单对象
 */
public class MenuItemInfo {

    public int                id;
    public String               tag;
    public int                iconRes;
    public boolean            checked = false;

    public MenuItemInfo() {
        super();
    }

    public MenuItemInfo(int id, String tag, int iconRes) {
        this.id = id;
        this.tag = tag;
        this.iconRes = iconRes;
    }
}
