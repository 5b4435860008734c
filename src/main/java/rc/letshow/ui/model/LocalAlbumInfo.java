/*
 * Plain album holder: id, name, cover and LocalImageInfo entries, each with path, name, size,
 * width, height and a selection flag.
 */
package rc.letshow.ui.model;

import java.util.List;

/**
 * 本地相册数据model
 */
public class LocalAlbumInfo {

    public int id;
    public String name;
    public String cover;
    public List<LocalImageInfo> imageList;

    public static class LocalImageInfo {
        public String path;
        public String name;
        public long size;
        public int width;
        public int height;
        public boolean isSelected;

    }
}
