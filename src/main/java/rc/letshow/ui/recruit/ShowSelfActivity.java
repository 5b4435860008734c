/*
 * Lets the user record an audition video and upload it. Tapping the add-video view checks the
 * camera, audio and phone-state permissions. If any is missing it asks for all three, and the
 * recorder opens only once they are granted. The recorder's result fills mVideoFile and shows the
 * cover image as a thumbnail. Submit needs that path: it opens a FileUploadDialog that reports
 * back through this activity's listener methods. A server result of 0 posts a UIEvent and shows a
 * dialog whose button finishes the activity.
 */
package rc.letshow.ui.recruit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.HttpUploader;
import rc.letshow.http.URL_API;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.ParentActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.dialog.FileUploadDialog;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.ui.fragments.VideoRecorderFragment;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.PermissionUtils;
import rc.letshow.util.TipHelper;

public class ShowSelfActivity extends ParentActivity implements FileUploadDialog.OnFileUploadStateListener {
    private static final String TAG = "ShowSelfActivity";
    /**
     * Request code for the runtime permission prompt, matched in onRequestPermissionsResult; it is
     * separate from REQUEST_RECORD_VIDEO, which is matched in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_RECORD_VIDEO = 123;

    /**
     * Request code for the recorder screen started in showVideoRecorder.
     */
    private static final int REQUEST_RECORD_VIDEO = 128;

    /**
     * Intent extra key; its string value is the page opened when the demo view is tapped.
     */
    public static final String URL_MV_DEMO = "URL_MV_DEMO";
    /**
     * Kept in a field so the dialog's own button listener can dismiss it before finishing.
     */
    private AlertDialog confirmDialog = null;

    private String mUrlMvDemo;
    /**
     * Path returned by the recorder, null until a recording comes back with RESULT_OK; submit
     * refuses to upload while it is empty.
     */
    private String mVideoFile;
    /**
     * Only used to decode the thumbnail shown on the add-video view.
     */
    private String mVideoCoverFile;


    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setContentView(R.layout.act_show_self);
        setTitle(R.string.show_self);

        Intent intent = getIntent();
        // If the extra is absent, mUrlMvDemo stays null and is handed to openWeb as null.
        if (null != intent) {
            mUrlMvDemo = intent.getStringExtra(URL_MV_DEMO);
        }
    }

    public void onClick(View v) {
        // Views are told apart by id; any other id does nothing.
        switch (v.getId()) {
            case R.id.iv_add_video:
                final String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
                // All three permissions are requested together when any one is missing. The method
                // returns here, and onRequestPermissionsResult opens the recorder only if the
                // grant succeeds.
                if (!PermissionUtils.hasSelfPermissions(this, permissions)) {
                    ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_RECORD_VIDEO);
                    return;
                }

                showVideoRecorder();
                break;
            case R.id.btn_submit:
                // isEmpty covers both null, meaning nothing recorded yet, and an empty path.
                if (TextUtils.isEmpty(mVideoFile)) {
                    TipHelper.showShort(R.string.pls_record_first);
                    return;
                }
                startUpload();
                break;

            case R.id.iv_video_demo:
                AppUtils.openWeb(mUrlMvDemo, "", false, false, false);
                break;
        }
    }

    private void startUpload() {
        // The command string gets ClientApi's token tail, the whole is base64 encoded, and the
        // result is appended to URL_API.BASE to form the upload URL.
        String path = "cmd=PApplyMvForApp";
        String token = ClientApi.addUrlTokenTail(path);
        String encode = HttpUtil.base64Encode(token);
        // The dialog performs the upload of mVideoFile; the outcome arrives in onSuccess or onFail
        // on this activity.
        FileUploadDialog fileUploadDialog = FileUploadDialog.newInstance(URL_API.BASE + encode, "mv", mVideoFile, null, 120000, false);
        fileUploadDialog.setOnUploadStateListener(this);
        fileUploadDialog.show(getSupportFragmentManager(), "FileUploadDialog");

    }

    @Override
    public void onSuccess(HttpUploader uploader, String url, String result) {
        // code starts at -1, so a response that is not JSON, or lacks "result", shows "-1" in the
        // failure tip. For example {"result":3} shows the submit_failed text followed by ":3".
        int code = -1;
        try {
            JSONObject jsonObject = new JSONObject(result);
            code = jsonObject.optInt("result", -1);
            if (code == 0) {
                // Other subscribers are notified with UIEvent 5011, which carries no data, before
                // the success dialog appears.
                EventBus.getDefault().post(new UIEvent(5011, null));
                showSuccessDialog();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        TipHelper.showShort(getString(R.string.submit_failed) + ":" + code);
    }

    @Override
    public void onFail(HttpUploader uploader, String url, int errorCode, String errorReason, Exception e) {
        // The exception may be absent; the user only sees errorCode.
        if (null != e) {
            e.printStackTrace();
        }
        TipHelper.showShort(getString(R.string.submit_failed) + ":" + errorCode);
    }

    @Override
    public void onProgress(HttpUploader uploader, String url, long current, long count) {

    }

    private void showSuccessDialog() {
        // The dialog has an empty title and a single confirm button, which closes this screen.
        confirmDialog = Alert.show(this, "",
                getString(R.string.submit_record_success), getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (confirmDialog != null) {
                            confirmDialog.dismissAllowingStateLoss();
                        }
                        // 返回上一个页面
                        finish();
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RECORD_VIDEO:
                // The recorder opens only when PermissionUtils accepts grantResults; otherwise a
                // long tip says the permission was denied.
                boolean success = PermissionUtils.verifyPermissions(grantResults);
                if (success) {
                    LogUtil.e(TAG, "PERMISSION_REQUEST_RECORD_VIDEO:" + "SUCC");
                    showVideoRecorder();
                } else {
                    LogUtil.e(TAG, "PERMISSION_REQUEST_RECORD_VIDEO:" + "error");
                    TipHelper.showLong(R.string.permission_request_denied);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_RECORD_VIDEO:
                // A cancelled or data-less result leaves any earlier recording in place, so it can
                // still be submitted.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    mVideoFile = data.getStringExtra("RESULT_VIDEO");
                    mVideoCoverFile = data.getStringExtra("RESULT_VIDEO_COVER");
                    LogUtil.e(TAG, "FILE:%s", mVideoFile);

                    // decodeFile returns null for a missing or unreadable cover, and then the
                    // add-video image is left unchanged.
                    Bitmap bitmap = BitmapFactory.decodeFile(mVideoCoverFile);
                    if (null != bitmap) {
                        ((ImageView) $(R.id.iv_add_video)).setImageBitmap(bitmap);
                    }
                }
                break;
        }
    }

    private void showVideoRecorder() {
        Intent intent = new Intent();
        intent.setClass(this, FragmentHolderActivity.class);
        intent.putExtra("ACTION_BAR_VISIBLE", false);
        // The fragment class travels as a Serializable extra. The recorder's answer comes back
        // under RESULT_VIDEO and RESULT_VIDEO_COVER, tagged with REQUEST_RECORD_VIDEO.
        intent.putExtra("FRAGMENT", VideoRecorderFragment.class);
        startActivityForResult(intent, REQUEST_RECORD_VIDEO);
    }
}
