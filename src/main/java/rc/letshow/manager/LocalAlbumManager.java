/*
 * Loads images from the external MediaStore, newest modified first, and groups them into albums by
 * bucket id, caching the result in an insertion-ordered map. A combined album with id ALL (-1) is
 * inserted first and receives every image, so it always lists first. getAlbumInfos and getImages
 * reload only when forced or when the cache is empty. A separate selected list is held only for
 * callers to set and read back.
 */
package rc.letshow.manager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rc.letshow.AppApplication;
import rc.letshow.ui.R;
import rc.letshow.ui.model.LocalAlbumInfo;
import rc.letshow.util.ResourceUtils;

/**
 * 相册管理类
 *
 */
public class LocalAlbumManager {

    private static volatile LocalAlbumManager ins;
    /**
     * Keyed by bucket id, with ALL for the combined album. LinkedHashMap keeps ALL first, then the
     * albums in the order their newest image appears.
     */
    private Map<Integer, LocalAlbumInfo> albumInfoMap;

    private ContentResolver cr;
    private List<LocalAlbumInfo.LocalImageInfo> selected;

    private LocalAlbumManager() {
        albumInfoMap = new LinkedHashMap<>();
        cr = AppApplication.getContext().getContentResolver();
    }

    public static LocalAlbumManager ins() {
        if (ins == null) {
            ins = new LocalAlbumManager();
        }
        return ins;
    }

    /**
     * Adds to albumInfoMap without clearing it, so callers clear it first. When the query returns
     * no rows, nothing is added, not even ALL, so the map stays empty and the next call queries
     * again.
     */
    private void findLocalAlbum() {
        String[] STORE_IMAGES = {
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT

        };
        Cursor cursor = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES,
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            int thumbColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            int bucketThumbColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            int columnIndexOrThrow = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
            int heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
            int thumbId;
            String thumbPath;
            String pathThumb;
            long size;
            int imgHeight;
            int imgWidth;
            LocalAlbumInfo albumInfo;
            LocalAlbumInfo.LocalImageInfo imageInfo;
            // ALL goes into the map before any bucket so that it keeps the first position.
            LocalAlbumInfo allInfo = new LocalAlbumInfo();
            allInfo.id = ALL;
            allInfo.name = ResourceUtils.getString(R.string.all_img);
            allInfo.imageList = new ArrayList<>();
            albumInfoMap.put(ALL, allInfo);
            do {
                pathThumb = cursor.getString(thumbColumn);
                thumbPath = cursor.getString(bucketThumbColumn);
                thumbId = cursor.getInt(bucketIdColumn);
                size = cursor.getLong(columnIndexOrThrow);
                imgWidth = cursor.getInt(widthColumn);
                imgHeight = cursor.getInt(heightColumn);
                // The first row seen for a bucket creates its album, so each album's cover is that
                // bucket's most recently modified image.
                albumInfo = albumInfoMap.get(thumbId);
                if (albumInfo == null) {
                    albumInfo = new LocalAlbumInfo();
                    albumInfo.id = thumbId;
                    albumInfo.cover = "file://" + pathThumb;
                    albumInfo.imageList = new ArrayList<>();
                    albumInfo.name = thumbPath;
                    albumInfoMap.put(thumbId, albumInfo);
                }
                imageInfo = new LocalAlbumInfo.LocalImageInfo();
                imageInfo.path = pathThumb;
                imageInfo.size = size;
                // When MediaStore reports a zero width or height, only the file header is decoded
                // through inJustDecodeBounds, which reads the dimensions without loading pixels. A
                // file that cannot be decoded leaves outWidth and outHeight at -1.
                if (imgWidth == 0 || imgHeight == 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(pathThumb, options);
                    imageInfo.width = options.outWidth;
                    imageInfo.height = options.outHeight;
                } else {
                    imageInfo.width = imgWidth;
                    imageInfo.height = imgHeight;
                }
                // The same LocalImageInfo object is shared by its bucket album and ALL, so a
                // selection flag set in one shows in the other.
                albumInfo.imageList.add(imageInfo);
                allInfo.imageList.add(imageInfo);
            } while (cursor.moveToNext());
            // The list is non-empty here because the loop ran at least once after moveToFirst
            // succeeded. The cover is the newest image overall.
            allInfo.cover = "file://" + allInfo.imageList.get(0).path;
        }
        cursor.close();
    }

    /**
     * Passing force re-queries MediaStore. The returned list is new, so changing it leaves the
     * cache alone, but the album objects inside are shared with the cache.
     */
    public List<LocalAlbumInfo> getAlbumInfos(boolean force) {
        if (force || albumInfoMap.size() == 0) {
            albumInfoMap.clear();
            findLocalAlbum();
        }
        List<LocalAlbumInfo> infos = new ArrayList<>();
        Iterator<LocalAlbumInfo> iterator = albumInfoMap.values().iterator();
        LocalAlbumInfo next;
        while (iterator.hasNext()) {
            next = iterator.next();
            infos.add(next);
        }
        return infos;
    }

    public static final int ALL = -1;

    public List<LocalAlbumInfo.LocalImageInfo> getImages(int albumId) {
        List<LocalAlbumInfo.LocalImageInfo> imageList = new ArrayList<>();
        // With an empty cache, this loads it and returns the album's list as it is. With a loaded
        // cache, every image in the album has its selection flag reset to false, which also clears
        // those images in ALL because the objects are shared. An unknown albumId gives a new empty
        // list; otherwise the cached list itself is returned.
        if (albumInfoMap.size() == 0) {
            getAlbumInfos(true);
            if (albumInfoMap.get(albumId) != null) {
                imageList = albumInfoMap.get(albumId).imageList;
            }
        } else {
            if (albumInfoMap.get(albumId) != null) {
                imageList = albumInfoMap.get(albumId).imageList;
            }
            //重置选中状态
            Iterator<LocalAlbumInfo.LocalImageInfo> iterator = imageList.iterator();
            while (iterator.hasNext()) {
                LocalAlbumInfo.LocalImageInfo next = iterator.next();
                next.isSelected = false;
            }
        }
        return imageList;
    }

    /**
     * True before the first load, or when the last load found no images.
     */
    public boolean needRefresh() {
        return albumInfoMap.isEmpty();
    }

    public List<LocalAlbumInfo.LocalImageInfo> getSelected() {
        return selected;
    }

    public void setSelected(List<LocalAlbumInfo.LocalImageInfo> selected) {
        this.selected = selected;
    }
}
