/*
 * Loads the face configuration asset into the face list held by the client data, as a queued Task.
 */
package rc.letshow.task;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.common.task.Task;
import rc.letshow.common.utils.LogUtil;

/**
 * Loads the emoji table (assets/FACE_CONFIG, lines "id,tip,file") and the cmoji pages into the
 * client's FaceList, off the main thread at start-up.
 */
public class LoadFaceInfoTask extends Task {
    public static final String TAG = "LoadFaceInfoTask";
    public static final String FACE_CONFIG = "face_config.txt";

    @Override
    protected void doTask() {
        // The boolean result is only logged. A failed load is neither retried nor reported further
        // by this task.
        boolean ok = AppData.getInstance().getClientData().getFaceList()
                .loadConfigFile(AppApplication.getContext(), FACE_CONFIG);
        LogUtil.d(TAG, "load %s: %b", FACE_CONFIG, ok);
    }
}
