/*
 * Keeps a single shared registry of photo uploads keyed by local file path and relays each
 * upload's progress and result to registered listeners. Each upload call builds one upload URL,
 * starts an HttpUploader per new path, and registers itself as that uploader's callback. Uploader
 * callbacks arrive through a main-looper handler, so listeners are invoked on the main thread.
 * Alongside the task map it keeps two photo lists: the displayed photos and the subset still
 * waiting to finish, which the callbacks and cancel methods trim.
 */
package rc.letshow.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rc.letshow.api.cores.ClientApi;
import rc.letshow.ui.model.LocalAlbumInfo;
import rc.letshow.ui.model.PhotoInfo;
import rc.letshow.util.HttpUtil;

public class AlbumPhotoManager implements OnUploadStateListener {
    private static volatile AlbumPhotoManager ins;
    /**
     * A LinkedHashSet fans callbacks out in registration order and ignores a listener added twice.
     */
    private Set<OnUploadStateListener> listeners = new LinkedHashSet<>();
    /**
     * An entry exists from the start of an upload until its success, failure or cancel, so a
     * second upload call for the same path does nothing while the first is live.
     */
    private Map<String, HttpUploader> tasks = new HashMap<>();
    private ArrayList<PhotoInfo> photos = new ArrayList<>();
    /**
     * Subset of photos still pending; it is trimmed on success or cancel and is what isUploading
     * searches.
     */
    private List<PhotoInfo> uploadingPhotos = new ArrayList<>();

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the locked second check stops two threads from each creating one.
     */
    public static AlbumPhotoManager ins() {
        if(ins == null) {
            synchronized (AlbumPhotoManager.class) {
                if(ins == null) {
                    ins = new AlbumPhotoManager();
                }
            }
        }
        return ins;
    }
    private AlbumPhotoManager() {
    }



    public void addListener(OnUploadStateListener l) {
        listeners.add(l);
    }

    public void removeListener(OnUploadStateListener l) {
        listeners.remove(l);
    }

    public void upload(List<LocalAlbumInfo.LocalImageInfo> images) {
        if (images == null) return;
        // Both upload methods build the same URL: the command string gets the client token tail
        // appended, is base64-encoded, and is appended to the base.
        String zipToken = ClientApi.addUrlTokenTail("cmd=PUploadRawPhoto");
        final String b64 = HttpUtil.base64Encode(zipToken);
        String url = URL_API.BASE + b64;
        for (LocalAlbumInfo.LocalImageInfo image : images) {
            // Paths with a live task are skipped, so passing the same image twice in one list
            // starts a single upload.
            if(tasks.get(image.path)!=null) continue;
            UploadData data = new UploadData();
            data.filePath = image.path;
            data.url = url;
            HttpUploader httpUploader = new HttpUploader(data, this);
            httpUploader.uploadAsync();
            // Uploader callbacks are posted to the main looper, so when this runs on the main
            // thread the entry is stored before onSuccess or onFail can remove it.
            tasks.put(image.path, httpUploader);
        }
    }

    public void upload(PhotoInfo photo) {
        if (photo == null) return;
        String zipToken = ClientApi.addUrlTokenTail("cmd=PUploadRawPhoto");
        final String b64 = HttpUtil.base64Encode(zipToken);
        String url = URL_API.BASE + b64;
        if(tasks.get(photo.filePath)!=null) return;
        UploadData data = new UploadData();
        data.filePath = photo.filePath;
        data.url = url;
        HttpUploader httpUploader = new HttpUploader(data, this);
        httpUploader.uploadAsync();
        tasks.put(photo.filePath, httpUploader);
    }

    public Map<String, HttpUploader> getTasks() {
        return tasks;
    }

    /**
     * Unknown paths are ignored; a known one is stopped and dropped from both the task map and the
     * pending list.
     */
    public void cancel(String filePath) {
        HttpUploader uploader = tasks.get(filePath);
        if(uploader != null) {
            uploader.cancel();
            tasks.remove(filePath);
            removeUploading(filePath);
        }
    }

    /**
     * Listeners get no callback here, because HttpUploader.cancel clears each uploader's own
     * listener.
     */
    public void cancelAll() {
        for (Map.Entry<String, HttpUploader> entry : tasks.entrySet()) {
            entry.getValue().cancel();
        }
        tasks.clear();
        uploadingPhotos.clear();
    }

    @Override
    public void onProgress(String filePath, long readLength, long maxLength) {
        if(listeners.size() > 0) {
            for (OnUploadStateListener l : listeners) {
                l.onProgress(filePath, readLength, maxLength);
            }
        }
    }

    @Override
    public void onSuccess(String filePath, String result) {
        tasks.remove(filePath);
        removeUploading(filePath);
        if(listeners.size() > 0) {
            for (OnUploadStateListener l : listeners) {
                l.onSuccess(filePath, result);
            }
        }
    }

    @Override
    public void onFail(String filePath, int failCode, String result, Exception e) {
        // Only the task entry is dropped here; the photo stays in uploadingPhotos, so isUploading
        // still reports it.
        tasks.remove(filePath);
        if(listeners.size() > 0) {
            for (OnUploadStateListener l : listeners) {
                l.onFail(filePath, failCode, result, e);
            }
        }
    }

    public ArrayList<PhotoInfo> getPhotos() {
        return photos;
    }

    public List<PhotoInfo> getUploadingPhotos() {
        return uploadingPhotos;
    }

    /**
     * Prepends to both lists so new photos appear first, e.g. 3 infos added to a list of 10 land
     * at indexes 0 to 2; returns the count added.
     */
    public int addNeedUpload(List<PhotoInfo> infos) {
        uploadingPhotos.addAll(0, infos);
        photos.addAll(0, infos);
        return infos.size();
    }

    public boolean isUploading(String filePath) {
        for (PhotoInfo photo : uploadingPhotos) {
            if(photo.filePath.equals(filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first photo with this path, so a duplicate entry remains.
     */
    public void removeUploading(String filePath) {
        Iterator<PhotoInfo> iterator = uploadingPhotos.iterator();
        while (iterator.hasNext()) {
            if(iterator.next().filePath.equals(filePath)) {
                iterator.remove();
                break;
            }
        }
    }

    public void addAll(List<PhotoInfo> photos) {
        this.photos.addAll(photos);
    }

    public void removeSelected() {
        Iterator<PhotoInfo> iterator = photos.iterator();
        while (iterator.hasNext()) {
            // Only a flag value of 1 counts as selected.
            if(iterator.next().isSelected == 1) {
                iterator.remove();
            }
        }
    }

    public void clear() {
        photos.clear();
    }

}
