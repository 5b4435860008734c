/*
 * Shows the signed-in user's avatar, nickname, sex and fans-club badge, and lets the user change
 * each one. For a new avatar, PhotoUtil picks and crops a photo and then calls onCroped. tryUpload
 * saves the path and checks storage permission. uploadIconWithPermission validates the file, opens
 * a loading dialog, queues upload task 4033 and starts a 60-second timeout. Either the task's
 * response handler or the timeout ends the upload and may offer a retry. A sex change is sent
 * through the client API, and the views refresh when EventBus delivers a ClientEvent. The methods
 * share userInfo, uploadImageUri and uploadDialog.
 */
package rc.letshow.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.http.URL_API;
import rc.letshow.manager.AccountManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.UploadIconTask;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.fragments.UserInfoNickFragment;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.PermissionUtils;
import rc.letshow.util.PhotoUtil;
import rc.letshow.util.TipHelper;
import rc.letshow.util.UiUtils;
import rc.letshow.util.ViewInject;
import rc.letshow.util.ViewUtils;

public class UserInfoSettingActivity extends ParentActivity implements PhotoUtil.OnPhotoResult {

    /**
     * Request code for the storage permission asked for in tryUpload; onRequestPermissionsResult
     * matches it to resume the pending upload.
     */
    public static final int REQUEST_STORAGE = 9002;

    @ViewInject(id = R.id.iv_avatar)
    private AvatarView iv_avatar;

    @ViewInject(id = R.id.tv_nick)
    private TextView tv_nick;

    @ViewInject(id = R.id.tv_sex)
    private TextView tv_sex;

    @ViewInject(id = R.id.iv_fans_lv)
    private ImageView iv_fans_lv;

    @ViewInject(id = R.id.tv_fans_lv)
    private TextView tv_fans_lv;

    private PhotoUtil photoUtil;
    private PersonInfo userInfo;
    /**
     * Loading dialog for an upload in progress; endUpload or cancelUploadIcon dismiss it and set
     * it back to null.
     */
    private DialogFragment uploadDialog;
    /**
     * Local path of the cropped image most recently passed to tryUpload, kept so the retry button
     * can upload the same file again; the empty start value counts as no file in
     * uploadIconWithPermission.
     */
    private String uploadImageUri = "";

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setContentView(R.layout.act_user_info_setting);
        addLoginLoadingView();
        ViewUtils.bindViewIds(this);

        photoUtil = new PhotoUtil(this, this);
        // With auto-crop on, a picked photo is cropped before onCroped receives its path.
        photoUtil.setAutoCrop(true);

        // Needed for onEventMainThread to receive client events; onActivityDestroy unregisters.
        EventBus.getDefault().register(this);

        // The same PersonInfo object is read by bindData and changed by the upload handler, so a
        // later bindData shows whatever it holds at that time.
        userInfo = UserInfoManager.getInstance().getMyInfo();
        setTitle(R.string.user_info_setting);
        bindData();

        View fans_lv_box = findViewById(R.id.box_fans_lv);
        fans_lv_box.setVisibility(View.GONE);
    }

    private void bindData() {
        ImageLoader.getInstance().displayImage(userInfo.getFace(), iv_avatar);
        tv_nick.setText(userInfo.getNick());
        // Only the value 1 shows as man; any other value, including 0, shows as woman.
        tv_sex.setText(userInfo.getSex() == 1 ? R.string.sex_man : R.string.sex_woman);

        PersonInfo.FansClubInfo fci = userInfo.getFansClubInfo();
        // The badge needs both a non-null club info and a true status; otherwise the image is
        // hidden and a placeholder text is shown.
        if (fci != null && fci.status) {// 已开通粉丝团
            iv_fans_lv.setImageBitmap(UiUtils.createFansLevelBitmap(this, 0, fci.level, fci.name));
            iv_fans_lv.setVisibility(View.VISIBLE);
            tv_fans_lv.setText("");
        } else {
            iv_fans_lv.setVisibility(View.GONE);
            tv_fans_lv.setText(R.string.you_have_no_fans_level);
        }
    }

    /**
     * Handles clicks on the setting rows by view id; any other id does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.box_avatar:
                if (photoUtil != null) {
                    photoUtil.showGetPhotoDialog();
                }
                break;
            case R.id.box_nick:
                // The nickname editor is added over the content view and pushed on the back stack,
                // so onBackPressed pops it first; commitAllowingStateLoss lets the commit go
                // through even after state has been saved.
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_left_in,R.anim.slide_right_out, R.anim.slide_left_in, R.anim.slide_right_out)
                        .add(android.R.id.content, UserInfoNickFragment.newInstance(getString(R.string.nick), userInfo.getUid()))
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                break;
            case R.id.box_sex:
                showDialogSex();
                break;
            case R.id.box_fans_lv:
                AppUtils.openWeb("https://app.example/appNew/fansGroup/level.php", getString(R.string.fans_level), true);
                break;
            default:
                break;
        }
    }

    /**
     * Man is item 0 and woman is item 1, and the value sent is 1 - which: tapping man (0) sends
     * "1" and woman (1) sends "0". This matches bindData, where 1 reads as man.
     */
    private void showDialogSex() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        String[] sexArr = new String[2];
        sexArr[0] = getString(R.string.sex_man);
        sexArr[1] = getString(R.string.sex_woman);
        ab.setItems(sexArr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The loading view stays up until a 1019 or 1035 event arrives; only an exception
                // raised while sending hides it here.
                showLoading(true);
                try {
                    Map<String, Object> params = new HashMap<String, Object>(2);
                    params.put("sex", String.valueOf(1 - which));
                    params.put("uid", UserInfoSettingActivity.this.userInfo.getUid());
                    WidgetApp.getInstance().getClientApi().PSetUserInfo(params, null);
                } catch (Exception e) {
                    showLoading(false);
                }
            }
        });
        ab.show();
    }

    /**
     * EventBus delivers these on the main thread. Type 1019 hides loading and rebinds the views
     * from userInfo, type 1035 only hides loading, and other types are ignored.
     */
    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case 1019:
                showLoading(false);
                bindData();
                break;

            case 1035:
                showLoading(false);
                break;
        }
    }

    /**
     * If this runs before a response arrives, it cancels the task and shows the retry dialog with
     * -1, the same message as a network error.
     */
    private Runnable uploadTimeout = new Runnable() {
        @Override
        public void run() {
            cancelUploadIcon();
            showRetryDialog(-1);
        }
    };

    /**
     * Removing the pending timeout here keeps it from firing after a response; a result of 0
     * closes everything without a dialog.
     */
    private void endUpload(int ret) {
        if (uploadDialog != null && uploadDialog.isAdded()) {
            uploadDialog.dismissAllowingStateLoss();
            uploadDialog = null;
        }
        iv_avatar.removeCallbacks(uploadTimeout);
        if (ret != 0) {
            showRetryDialog(ret);
        }
    }

    @Override
    public void onBackPressed() {
        // Fragments on the back stack, such as the nickname editor, are popped before the activity
        // handles back itself.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (photoUtil == null) {
            return;
        }
        // PhotoUtil drives the pick-and-crop flow from these results and ends it by calling
        // onCroped.
        photoUtil.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPhotoResult(Uri photo) {
        return false;
    }

    /**
     * callback after PhotoUtil finish resize
     */
    @Override
    public void onCroped(String path) {
        tryUpload(path);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When verifyPermissions rejects the grant results, the request is dropped with no
        // message.
        if (!PermissionUtils.verifyPermissions(grantResults)) {
            return;
        }
        // Code 9001 is handed to PhotoUtil to continue its own flow; REQUEST_STORAGE resumes the
        // upload of uploadImageUri.
        if (requestCode == 9001) {
            // permission is granted after native dialog show
            if (photoUtil != null) {
                photoUtil.onRequestPermissionsResult();
            }
        } else if (requestCode == REQUEST_STORAGE) {
            uploadIconWithPermission();
        }
    }

    private void uploadIconWithPermission() {
        File file = null;
        if (AppUtils.isNotEmpty(uploadImageUri)) {
            file = new File(uploadImageUri);
        }
        // An empty path, a missing file or a zero-byte file only shows the fail_to_getphoto tip,
        // and no upload starts.
        if (file == null || !file.exists() || file.length() <= 0) {
            TipHelper.showShort(R.string.fail_to_getphoto, Gravity.CENTER);
            return;
        }

        // The dialog is created on a later pass of the UI loop, so uploadIcon has already queued
        // the task before uploadDialog is set.
        iv_avatar.post(new Runnable() {
            @Override
            public void run() {
                uploadDialog = Alert.showNoCancelableLoading(context, getString(R.string.uploading), null);
            }
        });

        uploadIcon();

        // Posted on iv_avatar so that endUpload and onActivityDestroy can cancel it through the
        // same view.
        iv_avatar.postDelayed(uploadTimeout, 60000);
    }

    public void cancelUploadIcon() {
        // 4033 is the id uploadIcon gives its task. This method does not remove the timeout,
        // because the timeout itself calls it.
        TaskManager.getInstance().delTask(4033);
        if (uploadDialog != null && uploadDialog.isAdded()) {
            uploadDialog.dismissAllowingStateLoss();
            uploadDialog = null;
        }
    }

    /**
     * Turns the result code into a bracketed reason inside upload_icon_error; for example, 2062
     * gives "(" + image_too_big + ")", and any unlisted code gives an empty reason. The confirm
     * button calls tryUpload again with the saved path, so the permission check runs again.
     */
    private void showRetryDialog(final int ret) {
        String strErr = "";
        switch (ret) {
            case -3:
                strErr = "(" + getString(R.string.fail_to_getphoto) + ")";
                break;
            case -1:
                strErr = "(" + getString(R.string.net_error) + ")";
                break;
            case -2:
                strErr = "(" + getString(R.string.server_error) + ")";
                break;
            case 2064:
                strErr = "(" + getString(R.string.request_error) + ")";
                break;
            case 2061:
                strErr = "(" + getString(R.string.image_format_error) + ")";
                break;
            case 2062:
                strErr = "(" + getString(R.string.image_too_big) + ")";
                break;
        }

        String msg = String.format(getString(R.string.upload_icon_error), strErr);
        final rc.letshow.ui.dialog.AlertDialog dialog = Alert.show(this, getString(R.string.error), msg, getString(R.string.confirm), getString(R.string.cancel), null, null);
        dialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                tryUpload(uploadImageUri);
            }
        });
    }

    /**
     * real upload icon
     */
    private void uploadIcon() {
        // The command gets ClientApi's token tail, and the whole string is Base64-encoded and
        // appended to the base URL.
        String url = ClientApi.addUrlTokenTail("cmd=PUpdateHeadPhoto");
        url = URL_API.BASE + HttpUtil.base64Encode(url);
        // Collapses doubled slashes, so "/storage//a.jpg" becomes "/storage/a.jpg".
        String fileLocalPath = uploadImageUri.replaceAll("//", "/");
        UploadIconTask task = new UploadIconTask(4033, url, fileLocalPath);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskId, int statusCode, JSONObject res) {
                int ret;
                if (res != null) {
                    // When the result field is missing, optInt reads it as 0, which counts as
                    // success.
                    ret = res.optInt("result");
                    if (ret == 0) {
                        try {
                            JSONObject data = res.optJSONObject("data");
                            String imgUrl = data.optString("img");
                            // Stores the new face URL and saves it through AccountManager. Then it
                            // clears the cache entries for the per-uid image address, so later
                            // loads fetch the new picture, and shows the local file in the avatar
                            // view.
                            userInfo.setFace(imgUrl);
                            AccountManager.ins().update(userInfo);
                            imgUrl = String.format(Locale.getDefault(), "https://app.example/userimg.php?uid=%d", userInfo.getUid());
                            ImageLoader.getInstance().getDiskCache().remove(imgUrl);
                            ImageLoader.getInstance().getMemoryCache().remove(imgUrl);
                            ImageLoader.getInstance().displayImage("file://" + uploadImageUri, iv_avatar);
                        } catch (Exception e) {
                            ExceptionLogUtil.logException(e);
                        }
                    }
                } else {
                    // A null body maps to the retry dialog's codes: -2 shows server_error and -1
                    // shows net_error.
                    if (statusCode == 200) {//返回非JSON数据，Web服务器错误
                        ret = -2;
                    } else {//请求发生在服务器之前
                        ret = -1;
                    }
                }
                // Runs for every response, success or failure. Event 1018 carries the local file
                // URI and the result code to other subscribers.
                endUpload(ret);
                EventBus.getDefault().post(new ClientEvent(1018,
                        "file://" + uploadImageUri,
                        ret));
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    private void tryUpload(final String uri) {
        // Saves the path first, because the permission callback and the retry dialog both read it
        // from the field.
        uploadImageUri = uri;
        if (PermissionUtils.hasSelfPermissions(this, "android.permission.READ_EXTERNAL_STORAGE")) {
            uploadIconWithPermission();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, REQUEST_STORAGE);
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        EventBus.getDefault().unregister(this);
        iv_avatar.removeCallbacks(uploadTimeout);
        TaskManager.getInstance().delTask(4033);
        if (photoUtil != null) {
            photoUtil.gc();
        }
    }
}
