/*
 * Drives a user report from the UI. The static helper posts an event that opens the report options
 * dialog for a uid. reportProcess fills a ReportInfo and queues a background task that tries to
 * grab a frame of the playing live video as a JPEG. That task then always hands the info to a
 * reused Reporter. The user sees a success tip one second later whatever the server answers.
 */
package rc.letshow.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.example.miravideo.SimpleMiraVideo;

import de.greenrobot.event.EventBus;

import rc.letshow.AppApplication;
import rc.letshow.AppCacheDir;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.task.Task;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.ReportOptionsFragment;
import rc.letshow.ui.liveroom.base.BaseLiveRoomActivity;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.model.ReportInfo;

public class ReportUi implements Reporter.OnReportListener {

    private Reporter reporter;

    /**
     * The uid travels to the dialog in the event's tag bundle under the key "uid".
     */
    public static void showReportOptionsDialog(long uid) {
        ShowEvent showEvent = new ShowEvent(
                2088, ReportOptionsFragment.class);
        Bundle bundle = new Bundle();
        bundle.putLong("uid", uid);
        showEvent.tag = bundle;
        EventBus.getDefault().post(showEvent);
    }

    public void reportProcess(final String content, final long singerUid) {
        final ReportInfo reportInfo = new ReportInfo();
        reportInfo.setContent(content);
        // -1 is sent as the reporter uid when no one is logged in.
        reportInfo.setUidOfReporter(getReporterUid());
        reportInfo.setUidBeingReported(singerUid);
        // The timestamp string names the snapshot file and is also sent as the "img" parameter and
        // as the uploaded file's name.
        reportInfo.setImg(System.currentTimeMillis()+"");


        Task task = new Task(4127) {
            @Override
            protected void doTask() {
                try {
                    Activity actualTopActivity = ActivityManager.getInstance().getActualTopActivity();
                    // A snapshot is attempted only when the top activity is a live room that is
                    // not finishing and its video view is playing; otherwise the report goes
                    // without an image.
                    if (actualTopActivity != null && !actualTopActivity.isFinishing()) {
                        if (actualTopActivity instanceof BaseLiveRoomActivity) {
                            BaseLiveRoomActivity theActivity = (BaseLiveRoomActivity) actualTopActivity;

                            View view = theActivity.$(R.id.miraVideo);
                            if (view != null && view instanceof SimpleMiraVideo) {
                                SimpleMiraVideo simpleMiraVedio = (SimpleMiraVideo) view;
                                if (simpleMiraVedio.isPlaying()) {
                                    int width = 400;
                                    int height = -1;
                                    Bitmap bitmap = ImageUtil.loadBitmap(simpleMiraVedio.getRenderView(), width, height);
                                    if (bitmap != null) {

                                        // The path is the cache directory, the timestamp and
                                        // ".jpg".
                                        String path = AppCacheDir.getImageCacheDir(AppApplication.getContext()) + reportInfo.getImg()+".jpg";
                                        // Collapses any doubled slash, for example "a//b/123.jpg"
                                        // becomes "a/b/123.jpg".
                                        path = path.replaceAll("//", "/");
                                        // Saved at quality 80; the bitmap is recycled right after
                                        // because nothing else uses it.
                                        boolean result = ImageUtil.saveBitmapTo(bitmap, path, 80);
                                        bitmap.recycle();
                                        if (result) {
                                            LogUtil.e("ReportUi", "saveBitmapTo:" + path);
                                            // The path is set only after a successful save, and
                                            // Reporter uploads the file only when this path is
                                            // non-null.
                                            reportInfo.setImageFilePath(path);                                        }
                                    }
                                }

                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The report is sent even when the capture throws, just without an image.
                    report(reportInfo);
                }
            }
        };

        // If the task manager rejects the task, nothing is sent and the failure only reaches
        // onReportResult, which logs it.
        boolean succ = TaskManager.getInstance().addTask(task);

        if (!succ) {
            onReportResult(Reporter.REPORT_RESULT_UNKNOWN_ERROR);
        }
    }

    /**
     * A single Reporter is created lazily and reused, so its per-instance memory of the last
     * report carries across calls from this object.
     */
    private void report(ReportInfo reportInfo) {
        if (reporter == null) {
            reporter = new Reporter();
        }
        reporter.report(reportInfo, this);
        //不等举报结果，直接提示成功
        AppApplication.getContext().runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                TipHelper.showShort(R.string.report_result_success);
            }
        }, 1000);
    }

    @Override
    public void onReportResult(int result) {
        LogUtil.d("onReportResult", "result: " + result);
    }

    private long getReporterUid() {
        PersonInfo myInfo = UserInfoManager.getInstance().getMyInfo();
        return myInfo == null ? -1 : myInfo.getUid();
    }
}
