/*
 * Guides the user through a three-step identity application: confirm a phone number, fill in real
 * name, ID number and a photo, then wait for review. If the profile has no mobile number,
 * BindPhoneController binds one; otherwise an SMS code is requested and checked against a hash the
 * server returns. Each step panel carries its step indicator as its view tag, so translate() can
 * slide from one panel to the next and move the selected indicator with it. Submitting needs
 * storage permission and hands the photo to FileUploadDialog. That dialog's success callback shows
 * the waiting panel and sets RESULT_OK for the calling screen.
 */
package rc.letshow.ui.recruit;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.Utils;
import rc.letshow.controller.BindPhoneController;
import rc.letshow.http.HttpUploader;
import rc.letshow.http.URL_API;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.ParentActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.FileUploadDialog;
import rc.letshow.ui.listeners.BaseTextWatcher;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.PermissionUtils;
import rc.letshow.util.PhotoUtil;
import rc.letshow.util.Response;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;
import rc.letshow.util.ViewInject;
import rc.letshow.util.ViewUtils;

public class RealityIdentityActivity extends ParentActivity implements BindPhoneController.OnBindFinished,
        PhotoUtil.OnPhotoResult, FileUploadDialog.OnFileUploadStateListener {

    @ViewInject(id = R.id.tv_indicator_1)
    private TextView tv_indicator_1;

    @ViewInject(id = R.id.tv_indicator_2)
    private TextView tv_indicator_2;

    @ViewInject(id = R.id.tv_indicator_3)
    private TextView tv_indicator_3;

    @ViewInject(id = R.id.box_fill_info)
    private View box_fill_info;

    @ViewInject(id = R.id.box_wait)
    private View box_wait;

    @ViewInject(id = R.id.edt_real_name)
    private EditText edt_real_name;

    @ViewInject(id = R.id.edt_idcard_number)
    private EditText edt_idcard_number;

    @ViewInject(id = R.id.iv_add_pic)
    private ImageView iv_add_pic;

    @ViewInject(id = R.id.btn_submit)
    private Button btn_submit;

    private BindPhoneController bindPhoneController;

    private PersonInfo myInfo;
    private View box_verify_phone;
    private View box_bind_phone;

    /**
     * The photo file to send. onPhotoResult sets it only when the file exists and is non-empty;
     * while it is null the submit button stays disabled.
     */
    private File imageToUpload;

    /**
     * inAnim and outAnim are shared by every panel change, and translate() replaces outAnim's
     * listener on each call.
     */
    private Animation inAnim;

    private Animation outAnim;

    private Button btn_vp_send_captcha;

    private Button btn_vp_complete;

    private EditText edt_vp_captcha;

    private PhotoUtil photoUtil;
    /**
     * Hash returned by the server with the last successful code request. It stays null until such
     * a response arrives, and checkVerifyCode compares against it.
     */
    private String verifyCode;
    /**
     * Created lazily by startCountDownTimer and reused on later sends; cancelCountDownTimer
     * cancels it and sets it back to null.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Kept distinct from PhotoUtil.REQUEST_CAMERA so onRequestPermissionsResult can tell which
     * request was answered.
     */
    public static final int REQUEST_STORAGE = 9002;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.act_reality_identity);
        addLoginLoadingView();
        setTitle(R.string.reality_identity);
        ViewUtils.bindViewIds(this);

        // initView reads myInfo, so without a valid logged-in user the app is restarted and this
        // screen closes instead.
        if (initData()) {
            initView();
        } else {
            TipHelper.showShort(R.string.app_error_and_retry);
            AppApplication.getContext().restart(this, null);
            finish();
        }
    }

    private void initView() {
        // An empty number or the literal "0" both count as unbound, which shows the bind flow from
        // the ViewStub instead of the code check.
        if (AppUtils.isEmpty(myInfo.getMobileNum()) || myInfo.getMobileNum().equals("0")) {
            //未绑定手机号时
            box_bind_phone = ((ViewStub) $(R.id.box_bind_phone)).inflate();
            box_bind_phone.setPadding(Util.dip2px(this, 12), 0, Util.dip2px(this, 12), 0);
            bindPhoneController = new BindPhoneController(this);
            bindPhoneController.setTitleId(R.string.reality_identity);
            bindPhoneController.init(false);
            bindPhoneController.setListener(this);
        } else {
            box_verify_phone = $(R.id.box_verify_phone);
            box_verify_phone.setVisibility(View.VISIBLE);
            bind(R.id.tv_bind_phone, getString(R.string.current_bind_phone_, myInfo.getMobileNum()));

            btn_vp_send_captcha = (Button) $(R.id.btn_vp_send_captcha);
            btn_vp_complete = (Button) $(R.id.btn_vp_complete);
            edt_vp_captcha = (EditText) $(R.id.edt_vp_captcha);
            edt_vp_captcha.addTextChangedListener(new BaseTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // The complete button is enabled only at exactly six characters, so "12345"
                    // keeps it disabled and "123456" enables it.
                    btn_vp_complete.setEnabled(s.length() == 6);
                }
            });
        }

        // Only one of the two phone panels exists, depending on the branch above. The tags are
        // read by translate() to update the step indicators.
        if (box_bind_phone != null)
            box_bind_phone.setTag(tv_indicator_1);
        if (box_verify_phone != null)
            box_verify_phone.setTag(tv_indicator_1);
        box_fill_info.setTag(tv_indicator_2);
        box_wait.setTag(tv_indicator_3);

        edt_idcard_number.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitBtnState();
            }
        });

        edt_real_name.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitBtnState();
            }
        });
    }

    private boolean initData() {
        myInfo = UserInfoManager.getInstance().getMyInfo();
        // A missing profile or a uid of zero or less makes onActivityCreate restart the app.
        if (myInfo == null || myInfo.getUid() <= 0) {
            return false;
        }

        inAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
        outAnim = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
        // Fill-after keeps each panel at the animation's end position instead of snapping back
        // when the animation stops.
        inAnim.setFillAfter(true);
        outAnim.setFillAfter(true);

        photoUtil = new PhotoUtil(this, this);

        return true;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_add_pic:
                if (photoUtil != null) {
                    photoUtil.showGetPhotoDialog();
                }
                break;
            case R.id.tv_show_self:
                AppUtils.startActivity(RealityIdentityActivity.this, ShowSelfActivity.class);
                // Opens the showcase screen and leaves this one.
                finish();
                break;
            case R.id.btn_complete:
                finish();
                break;
            case R.id.btn_submit:
                // If permission is missing, a request is sent instead, and submit() runs later
                // from onRequestPermissionsResult once it is granted.
                if (checkStoragePermission()) {
                    submit();
                }
                break;
            case R.id.btn_vp_complete:
                // The timer is cancelled only on a match; after a wrong code it keeps counting so
                // the resend button stays locked.
                if (checkVerifyCode()) {
                    cancelCountDownTimer();
                }
                break;
            case R.id.btn_vp_send_captcha:
                // The request is sent first and the countdown starts at once; a failed response
                // stops the timer again from inside the handler.
                getVerifyCode();
                startCountDownTimer();
                break;
        }
    }

    private boolean checkStoragePermission() {
        if (!PermissionUtils.hasSelfPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Storage permission has not been granted. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            return false;
        }

        return true;
    }

    /**
     * The query is built as cmd, then the token tail, then name and id_number. The whole string is
     * then base64-encoded and appended to the base URL. The photo path goes to the dialog under
     * the field name "img".
     */
    private void submit() {
        String url = "cmd=PApplyForApp";
        url = ClientApi.addUrlTokenTail(url);
        url = HttpUtil.addParam(url, "name", edt_real_name.getText().toString());
        url = HttpUtil.addParam(url, "id_number", edt_idcard_number.getText().toString());
        url = HttpUtil.base64Encode(url);
        url = URL_API.BASE + url;

        final FileUploadDialog dialog = FileUploadDialog.newInstance(url, "img",
                imageToUpload.getAbsolutePath(), null, 60 * 1000, false);
        dialog.setOnUploadStateListener(this);
        // Showing the dialog is deferred by posting to the button, so it runs on a later pass of
        // the main loop instead of inside the current callback.
        btn_submit.post(new Runnable() {
            @Override
            public void run() {
                dialog.show(getSupportFragmentManager(), "FileUploadDialog");
            }
        });
    }

    @Override
    public void onFail(HttpUploader uploader, String key, int code, String msg, Exception e) {
        // The failure toast appends the numeric code, for example "<submit_failed>:500".
        TipHelper.showShort(getString(R.string.submit_failed) + ":" + code);
    }

    @Override
    public void onProgress(HttpUploader uploader, String key, long progress, long total) {

    }

    @Override
    public void onSuccess(HttpUploader uploader, String key, String response) {
        Response resp = new Response(response);
        LogUtil.d("RecruitActivity", "HttpResponse_PApplyForApp: %s", resp.result);
        if (resp.isSuccess()) {
            // Moving to the waiting panel and setting RESULT_OK lets RecruitActivity mark the
            // identity step as checking without reloading.
            translate(box_fill_info, box_wait);
            setResult(RESULT_OK);
        } else {
            TipHelper.showShort(getString(R.string.submit_failed) + ":" + resp.code);
        }
    }

    private void updateSubmitBtnState() {
        // Names or ID numbers made only of spaces trim to length 0 and keep the button disabled.
        // Both text watchers and onPhotoResult call this method, so any change re-evaluates it.
        btn_submit.setEnabled(edt_real_name.getText().toString().trim().length() > 0 &&
                edt_idcard_number.getText().toString().trim().length() > 0 &&
                imageToUpload != null);
    }

    private boolean checkVerifyCode() {
        // The typed code is hashed with a fixed prefix and compared, ignoring case, with the hash
        // stored from the server response.
        String sha256 = Utils.sha256Crypto("verifycode!@#$+" + edt_vp_captcha.getText().toString());
        if (sha256.equalsIgnoreCase(verifyCode)) {
            translate(box_verify_phone, box_fill_info);
            return true;
        } else {
            TipHelper.showShort(R.string.check_code_err);
            return false;
        }
    }

    private void cancelCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
            // Removing task 4112 drops any pending code request so its handler does not run after
            // the timer is gone.
            TaskManager.getInstance().delTask(4112);
        }
    }

    private void getVerifyCode() {
        // The query starts from an empty string with only the cmd parameter; the token tail is
        // added before the whole query is base64-encoded.
        String urlPath = HttpUtil.base64Encode(ClientApi.addUrlTokenTail(HttpUtil.addParam("", "cmd", "PGetPhoneVerifyCodeByUser")));
        urlPath = URL_API.BASE + urlPath;
        // Task ID 4112 is the same one cancelCountDownTimer and the timer's onFinish remove from
        // TaskManager.
        HttpJsonTask httpJsonTask = new HttpJsonTask(4112, urlPath);
        httpJsonTask.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskID, int respCode, JSONObject obj) {
                Response resp = new Response(obj);
                LogUtil.d("RecruitActivity", "HttpResponse_PGetPhoneVerifyCodeByUser: %s", resp.result);
                if (resp.isSuccess()) {
                    TipHelper.showShort(R.string.captcha_send_success);
                    verifyCode = resp.getString("validate", null);
                } else {
                    // On failure the timer is cancelled and onFinish is called directly, so the
                    // send button is re-enabled at once instead of after the countdown.
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                        mCountDownTimer.onFinish();
                    }

                    TipHelper.showDataErrorTip();
                }
            }
        });

        TaskManager.getInstance().addTask(httpJsonTask);
    }

    private void startCountDownTimer() {
        btn_vp_send_captcha.setEnabled(false);
        if (mCountDownTimer == null) {
            // The timer runs 59 s with 500 ms ticks. Integer division plus 1 rounds up: 58600 ms
            // gives 58 + 1 = 59, and 59000 ms would give 60, which is clamped to 59.
            mCountDownTimer = new CountDownTimer(59000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int leftSec = (int) (millisUntilFinished / 1000) + 1;
                    if (leftSec > 59) {
                        leftSec = 59;
                    }

                    btn_vp_send_captcha.setText(getString(R.string.resend_captcha, leftSec));
                }

                @Override
                public void onFinish() {
                    // When the countdown ends, an unanswered code request is dropped so a fresh
                    // send starts clean.
                    TaskManager.getInstance().delTask(4112);
                    btn_vp_send_captcha.setEnabled(true);
                    btn_vp_send_captcha.setText(R.string.send_captcha);
                }
            };
        }

        // start() on an existing timer restarts the countdown from 59 s.
        mCountDownTimer.start();
    }

    @Override
    public void onBindFinished(int errCode, String errMsg, String content) {
        // Only error code 0 advances to the fill-in panel; any other result leaves the bind panel
        // showing.
        if (errCode == 0) {
            translate(box_bind_phone, box_fill_info);
        }
    }

    /**
     * The leaving view keeps its visibility during the slide-out and is set to GONE only when
     * outAnim ends. The entering view is made visible immediately so both panels animate together.
     */
    private void translate(final View gone, View show) {
        outAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                gone.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        gone.startAnimation(outAnim);
        show.setVisibility(View.VISIBLE);
        show.startAnimation(inAnim);
        // If either view has no tag, the cast or the dereference throws and the remaining
        // indicator updates are skipped.
        try {
            View v1 = (View) gone.getTag();
            View v2 = (View) show.getTag();
            v1.setEnabled(true);
            v1.setSelected(false);
            v2.setEnabled(true);
            v2.setSelected(true);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // The bind controller gets the first chance to consume back presses for its own steps.
        if (bindPhoneController != null && bindPhoneController.onBackPressed()) {
            return;
        }

        // Leaving from the fill-in panel asks for confirmation first; from any other panel back
        // works as usual.
        if (box_fill_info.getVisibility() == View.VISIBLE) {
            Alert.Builder builder = new Alert.Builder(this).content(R.string.tip_stop_reality_identity)
                    .rightListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RealityIdentityActivity.this.finish();
                        }
                    });

            builder.showDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        if (bindPhoneController != null) {
            bindPhoneController.gc();
        }

        if (photoUtil != null) {
            photoUtil.gc();
            photoUtil = null;
        }

        // Stops the countdown and drops a pending code request so neither calls back into this
        // destroyed activity.
        cancelCountDownTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (photoUtil != null) {
            photoUtil.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denied permission ends here silently, with no retry or message.
        if (!PermissionUtils.verifyPermissions(grantResults)) {
            return;
        }

        // 9001: camera permission requested by PhotoUtil
        if (requestCode == PhotoUtil.REQUEST_CAMERA) {
            if (photoUtil != null) {
                photoUtil.onRequestPermissionsResult();
            }
        } else if (requestCode == REQUEST_STORAGE) {
            // Once storage access is granted, the submit that was blocked by
            // checkStoragePermission runs again.
            submit();
        }
    }

    @Override
    public boolean onPhotoResult(Uri uri) {
        File file = null;
        // A null URI clears the previous choice and restores the placeholder image.
        if (uri == null) {
            imageToUpload = null;
            TipHelper.showShort(R.string.fail_to_getphoto);

            iv_add_pic.setImageResource(R.drawable.ic_add_pic);
            updateSubmitBtnState();
            return true;
        } else if (uri.toString().startsWith("content://")) {
            String realPathFromURI = AppUtils.getRealPathFromURI(uri, this);
            if (AppUtils.isNotEmpty(realPathFromURI)) {
                file = new File(realPathFromURI);
            }
        } else {
            file = new File(uri.getPath());
        }

        // Only an existing file with a length greater than 0 is accepted for upload.
        if (file != null && file.exists() && file.length() > 0) {
            imageToUpload = file;
        } else {
            imageToUpload = null;
            TipHelper.showShort(R.string.fail_to_getphoto);
            iv_add_pic.setImageResource(R.drawable.ic_add_pic);
        }
        updateSubmitBtnState();

        ImageLoader.getInstance().displayImage(uri.toString(), iv_add_pic);
        return false;
    }

    @Override
    public void onCroped(String p) {

    }
}
