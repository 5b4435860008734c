/*
 * Uploads chat images through one shared instance. Each ChatInfo with a file path gets its own
 * HttpUploader, queued on a shared executor and stored in tasks under that path so it can be
 * checked or cancelled. Before its first step, each upload compresses the image to fit 1000x1000
 * and builds a PUT URL from the user id, the session key and the file's MD5. Progress updates the
 * TextView registered for the send id, and success or failure clears that id's entries, then tells
 * every added listener.
 */
package rc.letshow.ui.im.utils;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rc.letshow.AppData;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.Utils;
import rc.letshow.http.HttpUploader;
import rc.letshow.http.OnUploadStateListener;
import rc.letshow.http.UploadData;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.im.model.ChatInfo;
import rc.letshow.ui.model.LocalAlbumInfo;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ImageUtil;
import rc.letshow.util.Response;
import rc.letshow.util.ResponseParser;

public class IMImageUploader implements OnUploadStateListener, HttpUploader.OnBeforeUpload {
    public static final String IM_UPLOAD_URL = "https://img.example/user/uploadchatimg.php?uid=%d&param=%s&filename=%s&rs_format=1&md5=%s";
    public static final int MAX_IMAGE_WIDTH = 1000;
    public static final int MAX_IMAGE_HEIGHT = 1000;
    /**
     * A single worker thread runs the queued uploads one after another, in the order they were
     * submitted.
     */
    public static final ExecutorService SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();

    public List<LocalAlbumInfo.LocalImageInfo> selected = new ArrayList<>();
    /**
     * Volatile so that the check in ins() outside the lock never sees a half-built instance.
     */
    private volatile static IMImageUploader ins;
    private Map<String, ProgressViewContaner> sendingViewMap = Collections.synchronizedMap(new HashMap<String, ProgressViewContaner>()); // path, ProgressViewContaner
    private Map<String, HttpUploader> tasks = Collections.synchronizedMap(new HashMap<String, HttpUploader>()); //path, task
    /**
     * A plain LinkedHashSet: listeners are told in the order they were added, and adding the same
     * one twice has no effect.
     */
    private Set<OnUploadStateListener> listeners = new LinkedHashSet<>();

    private IMImageUploader() {

    }

    public static IMImageUploader ins() {
        if (ins == null) {
            synchronized (IMImageUploader.class) {
                if (ins == null) {
                    ins = new IMImageUploader();
                }
            }
        }
        return ins;
    }

    public void addListener(OnUploadStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OnUploadStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * @param sendId     上传时的唯一标识符
     * @param tvProgress 进度TextView
     */
    public void putSendingView(String sendId, TextView tvProgress, View progressMask) {
        sendingViewMap.put(sendId, new ProgressViewContaner(tvProgress, progressMask));
    }

    public void send(List<ChatInfo> infos) {
        if (AppUtils.isEmpty(infos)) return;
        for (ChatInfo info : infos) {
            send(info);
        }
    }

    public void send(ChatInfo info) {
        if (info == null || AppUtils.isEmpty(info.sendFilePath))       {
            return;
        }
        UploadData data = new UploadData();
        data.filePath = info.sendFilePath;
        HttpUploader uploader = new HttpUploader(data, this);
        uploader.setResponseParser(new ResponseParser() {
            // Set by setResponse and read by isSuccess. Only a retcode of 200 counts, so a reply
            // without retcode reads as 0 and fails.
            boolean isSuccess = false;

            @Override
            public void setResponse(String content) {
                Response resp = new Response(content);
                int ret = resp.getInt("retcode", 0);
                isSuccess = ret == 200;
            }

            @Override
            public boolean isSuccess() {
                return isSuccess;
            }
        });
        uploader.setMethod("PUT");
        uploader.isNeedContentType(false);
        uploader.setOnBeforeUploadListener(this);
        uploader.setReadTimeout(20000);
        uploader.uploadInExecutor(SINGLE_EXECUTOR);
        // The uploader is stored under the source file path, which is the key hasTaks and
        // cancelTask look up.
        tasks.put(info.sendFilePath, uploader);
    }

    public boolean hasTaks(String path) {
        // False for an empty path, or when no task is stored under the path.
        return AppUtils.isEmpty(path) ? false : (tasks.get(path) == null ? false : true);
    }

    public boolean cancelTask(String path) {
        if (AppUtils.isEmpty(path)) return false;
        // The entry is removed before cancel, so hasTaks returns false for this path right away.
        HttpUploader task = tasks.remove(path);
        if (task != null) {
            task.cancel();
            return true;
        }
        return false;
    }


    @Override
    public UploadData onBeforeUpload(UploadData data, int index) {
        // Only at index 0, so the compression and the URL build happen once per upload.
        if (index == 0) {
            data.compressedFilePath = ImageUtil.compressIfNeed(data.filePath, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
            buildImUploadUrl(data);
        }
        return data;
    }

    private void buildImUploadUrl(UploadData data) {
        // The MD5 of the file to be uploaded is used both as its file name and as the md5 query
        // value.
        String md5 = Utils.md5sum(new File(data.getUploadFilePath())).toLowerCase();
        long myUid = UserInfoManager.getInstance().getMyUid();
        String key = AppData.getInstance().getSessKey();
        data.fileName = md5;
        // Locale.US keeps the formatted user id in ASCII digits whatever the device locale.
        data.url = String.format(Locale.US, IM_UPLOAD_URL, myUid, key, md5, md5);
        // the session key is masked in the log
        LogUtil.d("IMImageUploader", "uploadTo " + String.format(Locale.getDefault(), IM_UPLOAD_URL, myUid, "***", md5, md5));
    }

    @Override
    public void onProgress(String sendId, long progress, long total) {
        ProgressViewContaner ppc = sendingViewMap.get(sendId);
        // For example, 512 of 2048 bytes gives 0.25 * 100, which is 25.
        int ratio = (int) (progress * 1f / total * 100);
        // The view is updated only while its tag still matches this send id, so a view that now
        // shows another message keeps its own text.
        if (ppc != null && sendId != null && sendId.equals(ppc.tvProgress.getTag())) {
            // 100 is shown as 99, so the view never reads as complete before onSuccess arrives.
            int show = ratio == 100 ? ratio - 1 : ratio;
            ppc.tvProgress.setText(show + "%");
        }
    }

    @Override
    public void onSuccess(String sendId, String response) {
        // The view and task entries are dropped before listeners are told, so a listener that
        // calls hasTaks with this id gets false.
        sendingViewMap.remove(sendId);
        tasks.remove(sendId);
        if (listeners.size()>0) {
            for (OnUploadStateListener l : listeners) {
                l.onSuccess(sendId, response);
            }
        }
    }

    @Override
    public void onFail(String sendId, int statusCode, String response, Exception e) {
        sendingViewMap.remove(sendId);
        tasks.remove(sendId);
        if (listeners.size()>0) {
            for (OnUploadStateListener l : listeners) {
                l.onFail(sendId, statusCode, response, e);
            }
        }
    }

    /**
     * Holds the progress text and mask views registered for one send id.
     */
    private class ProgressViewContaner {
        public TextView tvProgress;
        public View progressMask;

        public ProgressViewContaner(TextView tvProgress, View progressMask) {
            this.tvProgress = tvProgress;
            this.progressMask = progressMask;
        }
    }
}
