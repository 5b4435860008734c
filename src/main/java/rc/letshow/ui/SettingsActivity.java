/*
 * Drives the settings screen: it caches its row views, sends every registered click through one
 * switch, and paints each row's status text and colour from user info, app data and the update
 * downloader. Setup runs in onAfterSetContentView, which registers with the event bus, creates the
 * controller, then binds views before wiring listeners. onActivityDestroy releases the controller
 * and unregisters. Each start refreshes the phone row and rebinds data, measuring cache size on a
 * background task and posting the result back to the UI thread. Facebook and phone bind state
 * arrive through initBindView, event-bus callbacks and activity results.
 */
package rc.letshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;

import rc.letshow.AppCacheDir;
import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.UpdateDownloader;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.FileUtils;
import rc.letshow.controller.GuideTipsController;
import rc.letshow.controller.LoginController;
import rc.letshow.controller.SettingController;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.component.GuideLayout;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.fragments.MultiLanguageFragment;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;

public class SettingsActivity extends CustomActionBarActivity implements
        View.OnClickListener {
    private static final String TAG = "SettingsActivity";

    /**
     * Message codes handled by mHandler; CLEAN_CACHE resets the cache row after a clear.
     */
    private static final int CLOSE = 1;
    private static final int CLEAN_CACHE = 2;
    private static final int UPDATE = 3;

    private View multi_language;
    private View update_version;
    private View clear_cache;
    private View quit_account;
    private View feedback;
    private TextView cache_size;

    private TextView text_language;
    private TextView text_version;

    /**
     * Status labels inside the phone and Facebook rows, rewritten by updatePhoneView and
     * updateFacebookView.
     */
    private TextView phone_tip, tv_phone_suffix, facebook_tip;
    private View bind_rc;

    private View bind_facebook;
    private View bind_phone;

    /**
     * Held so the warning's button listeners can dismiss it; set back to null once dismissed.
     */
    private AlertDialog unbindWarnDialog;
    private SettingController ctrl;

    /**
     * Request code for the phone binding screen; onActivityResult sends any other code to
     * LoginController instead.
     */
    private static final int REQUEST_BIND_PHONE = 1;


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings);
    }

    @Override
    protected void onAfterSetContentView(Bundle savedInstanceState) {
        // Registration comes before the controller is built and INIT_BD is posted, so events those
        // trigger can reach the onEventMainThread handlers below.
        EventBus.getDefault().register(this);
        getCustomActionBarTitleView().setText(R.string.settings);
        // The Facebook row methods and the FB_CANCEL handler read ctrl.isBind, so the controller
        // must exist before any of them run.
        ctrl = new SettingController(this);
        EventBus.getDefault().post(new EventData(ShowEvent.INIT_BD));
        // bindView must come before bindListener, which calls setOnClickListener on every field
        // bindView fills.
        bindView();
        bindListener();
        FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

        LoginController.getInstance().isLogining();

        // First visit only: inflates the guide overlay from its stub and points it at the account
        // avatar. Tapping the guide sets the flag, so later creates skip this block.
        if (!Configure.ins().isAccountManagerTiped()){
            GuideLayout layout = (GuideLayout) ((ViewStub) $(R.id.guide_layout_view_stub)).inflate();
            AvatarView targetView= $(R.id.iv_cur_account);
            layout.setGuideView(targetView,false);
            GuideTipsController gc = new GuideTipsController(layout);
            gc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Configure.ins().setAccountManagerTiped();
                }
            });

        }

        // The phone row is hidden here, though updatePhoneView still keeps its labels current.
        findViewById(R.id.bind_phone).setVisibility(View.GONE);


    }

    @Override
    public void onActivityDestroy() {
        // Releases the controller before unregistering from the bus, then lets the base class
        // finish teardown.
        if (ctrl != null)
            ctrl.gc();
        EventBus.getDefault().unregister(this);
        super.onActivityDestroy();
    }

    @Override
    public void onActivityStart() {
        super.onActivityStart();
        // Any exception while reading the stored mobile number is printed and swallowed, so
        // bindData below still runs.
        try {
            String mobile = UserInfoManager.getInstance().getMyInfo().getMobileNum();
            updatePhoneView(mobile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bindData();

    }

    /**
     * Null, empty and "0" all count as not bound: red prompt, empty suffix with no padding. Any
     * other value shows the number in black with a change label padded 5dp on the left. For
     * example, "0" gives the prompt and "12345" shows the number.
     */
    private void updatePhoneView(String mobile){
        if (mobile == null || mobile.isEmpty() || mobile.equals("0")){
            phone_tip.setText(R.string.not_bind_phone);
            phone_tip.setTextColor(getResources().getColor(R.color.x_font_orange_red));
            tv_phone_suffix.setText("");
            tv_phone_suffix.setPadding(0, 0, 0, 0);
        }else{
            phone_tip.setText(String.valueOf(mobile));
            phone_tip.setTextColor(getResources().getColor(R.color.x_font_black));
            tv_phone_suffix.setText(R.string.change);
            tv_phone_suffix.setPadding(Util.dip2px(this,5), 0, 0, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful phone bind refreshes the row from stored user info; a cancelled one leaves
        // it unchanged. Every other request code is handed to LoginController's result handling.
        if (requestCode == REQUEST_BIND_PHONE){
            if (resultCode == RESULT_OK){
                String mobile = UserInfoManager.getInstance().getMyInfo().getMobileNum();
                updatePhoneView(mobile);
            }
        }else{
            LoginController.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any positive facebook value means bound; zero or negative means unbound. The mobile string
     * follows updatePhoneView's rules.
     */
    public void initBindView(int facebook, String mobileNum) {


        updateFacebookView(facebook > 0 ? true : false);
        updatePhoneView(mobileNum);


    }

    /**
     * Bound shows a black label and disables the row so it cannot start another bind. Unbound
     * shows a red label, reusing the phone row's not-bound text, and re-enables the row.
     */
    public void updateFacebookView(boolean is_bind) {
        if (is_bind) {
            facebook_tip.setText(R.string.have_binded);
            facebook_tip.setTextColor(getResources().getColor(
                    R.color.x_font_black));
            bind_facebook.setEnabled(false);
        } else {
            facebook_tip.setText(R.string.not_bind_phone);
            facebook_tip.setTextColor(getResources().getColor(
                    R.color.x_font_orange_red));
            bind_facebook.setEnabled(true);
        }
    }


    public void updateFacebookView() {
        // Repaints from the controller's isBind flag, so ctrl must already be set.
        updateFacebookView(ctrl.isBind);
    }


    /**
     * Resets the Facebook row to unbound, which re-enables it, and shows a short failure tip.
     */
    public void onBindFbError() {
        updateFacebookView(false);
        TipHelper.showShort("FB綁定失敗");
    }

    public void onEventMainThread(EventData event) {
        // Event FB_CANCEL re-reads the bind state from the controller and redraws the Facebook row
        // on the main thread.
        if (event.type == ShowEvent.FB_CANCEL) {

            boolean isBind = ctrl.isBind;
            updateFacebookView(isBind);
        }
    }

    /**
     * A language change recreates the activity so every label reloads from resources in the new
     * locale.
     */
    public void onEventMainThread(ShowEvent event) {
        if (event.type == ShowEvent.APP_LANGUAGE_CHANGED) {
            recreate();
        }
    }

    private boolean isFacebookBinded() {

        if (ctrl.isBind) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Shows the unbind warning. Both buttons dismiss the dialog and clear unbindWarnDialog.
     */
    public void showWarn() {
        unbindWarnDialog = Alert.show(
                this, //
                getString(R.string.warn_title_text), //
                getString(R.string.warn_unbind_content_text), //
                getString(R.string.unbind_text), //
                getString(R.string.cancel),//
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        unbindWarnDialog.dismiss();
                        unbindWarnDialog = null;
                    }
                },//
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        unbindWarnDialog.dismiss();
                        unbindWarnDialog = null;
                    }
                }
        );
    }

    /**
     * Every row shares this activity as its listener, so onClick tells them apart by view id.
     */
    public void bindListener() {
        multi_language.setOnClickListener(this);
        update_version.setOnClickListener(this);
        clear_cache.setOnClickListener(this);
        bind_phone.setOnClickListener(this);
        bind_facebook.setOnClickListener(this);
        quit_account.setOnClickListener(this);
        feedback.setOnClickListener(this);
        bind_rc.setOnClickListener(this);

    }

    /**
     * Repeated taps on the title open DebugActivity.
     */
    @Override
    protected void onTitleMutilClick(TextView mTitleview) {
        startActivity(new Intent(this, DebugActivity.class));
    }

    /**
     * Matches the stored language code case-insensitively. tw, zh and ru get their own label; any
     * other value, null included, falls back to English because the literal is the receiver of
     * equalsIgnoreCase.
     */
    public void bindData() {
        String lang = AppData.getInstance().getLang();
        if ("tw".equalsIgnoreCase(lang)) {
            text_language.setText(R.string.lang_tw);
        } else if ("zh".equalsIgnoreCase(lang)) {
            text_language.setText(R.string.lang_zh);
        } else   if ("ru".equalsIgnoreCase(lang)) {
            text_language.setText(R.string.lang_ru);
        } else {
            text_language.setText(R.string.lang_en);
        }

        // When the installed build is current, the label shows the installed version in black.
        // Otherwise it shows the online version in red, built as the string resource plus "V" plus
        // the version.
        if (UpdateDownloader.inst().isNewVersion()) {/*当前是最新版本*/
            text_version.setText(
                    getString(R.string.is_new_version) + "V" + UpdateDownloader.inst().getCurApkVersion());

            text_version.setTextColor(
                    getResources().getColor(R.color.x_font_black));
        } else {

            text_version.setTextColor(
                    getResources().getColor(R.color.x_font_orange_red));
            text_version.setText(
                    getString(R.string.have_new_version) + "V" + UpdateDownloader.inst().getOnlineApkVersion());
        }

        /*当前app的缓存路径，计算大小时的扫描路径*/
        TaskManager.getInstance().submit(new Runnable() {
            @Override
            public void run() {

                // Sums the four cache directories on a worker thread, since walking them can take
                // a while, and formats the total once.
                String c_size = FileUtils.formatDirUnitSize(
                        FileUtils.getDirSize(
                                new File(
                                        AppCacheDir.getImageCacheDir(
                                                getApplicationContext()))) +
                                FileUtils.getDirSize(
                                        new File(
                                                AppCacheDir.getAvatarCacheDir())) +
                                FileUtils.getDirSize(
                                        new File(
                                                AppCacheDir.getUserCacheDir())) +
                                FileUtils.getDirSize(
                                        new File(
                                                AppCacheDir.getDownloadsDir())));

                // The scan can finish after the activity is gone; returning here keeps it from
                // touching destroyed views.
                if (isActivityDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A formatted zero of "0.00M" is shown as "0M" in black. The clear-cache
                        // click compares against that exact text to decide whether there is
                        // anything to clear.
                        if (c_size.equalsIgnoreCase("0.00M")) {
                            cache_size.setTextColor(
                                    getResources().getColor(R.color.x_font_black));
                            cache_size.setText("0M");// 空的缓存显示"0M"
                        } else {
                            cache_size.setText(c_size);
                            cache_size.setTextColor(
                                    getResources().getColor(R.color.x_font_orange_red));
                        }
                    }
                });
            }
        });

        // Loads the current user's face URL into the header avatar through the shared image
        // loader.
        PersonInfo info = UserInfoManager.getInstance().getMyInfo();


        AvatarView imageView = $(R.id.iv_cur_account);
        ImageLoader.getInstance().displayImage(info.getFace(),imageView);

    }

    /**
     * Looks up every row and label once. updatePhoneView and updateFacebookView use these fields
     * without null checks, so this must run first.
     */
    private void bindView() {
        facebook_tip = (TextView) findViewById(R.id.facebook_tip);

        multi_language = findViewById(R.id.multi_language);
        text_language = (TextView) findViewById(R.id.text_language);

        update_version = findViewById(R.id.update_version);
        text_version = (TextView) findViewById(R.id.text_version);

        clear_cache = findViewById(R.id.clear_cache);
        cache_size = (TextView) findViewById(R.id.cache_size);

        bind_phone = findViewById(R.id.bind_phone);
        phone_tip = (TextView) findViewById(R.id.bind_phone_tip);

        tv_phone_suffix = (TextView) findViewById(R.id.tv_bp_suffix);

        bind_facebook = findViewById(R.id.bind_facebook);
        quit_account = findViewById(R.id.quit_account);
        feedback = findViewById(R.id.feedback);
        bind_rc = findViewById(R.id.bind_rc);

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; ids not listed fall to default and do nothing.
        switch (v.getId()) {

            case R.id.multi_language:// 多语言
                FragmentHolderActivity.showFragment(this,
                        R.string.multi_language,
                        R.string.ok,
                        MultiLanguageFragment.class,
                        null);
                break;
            case R.id.update_version:
                // A current build only shows a tip. Otherwise Play Store builds open the store and
                // other builds start a direct APK download.
                if (UpdateDownloader.inst().isNewVersion()) {
                    TipHelper.showShort(R.string.is_new_version);
                } else {
                    if (AppUtils.isGooglePlayVersion()) {
                        AppUtils.launchGooglePlayStore();
                    } else {
                        UpdateDownloader.inst().tryDownlaodNewVersion();
                    }

                }
                break;

            case R.id.clear_cache:
                // "0M" is the label bindData or mHandler writes for an empty cache, so a second
                // clear is skipped. Otherwise it clears the image loader's disk cache and the app
                // cache dirs, then queues CLEAN_CACHE so the label reset runs on the handler after
                // this click returns.
                if (cache_size.getText().toString().equalsIgnoreCase("0M")) {
                    TipHelper.showShort(R.string.cache_clean_over);
                } else {
                    ImageLoader.getInstance().getDiskCache().clear();
                    AppCacheDir.cleanCache();
                    mHandler.sendEmptyMessage(CLEAN_CACHE);
                }
                break;

            case R.id.bind_phone:
                // An existing number other than "0" opens the bind screen in change mode. The
                // result comes back through REQUEST_BIND_PHONE to onActivityResult.
                String mobile = UserInfoManager.getInstance().getMyInfo().getMobileNum();
                Intent intent = new Intent(this, BindPhoneActivity.class);
                if (!TextUtils.isEmpty(mobile) && !mobile.equals("0")){
                    intent.putExtra("isChangeMode", true);
                }
                startActivityForResult(intent, REQUEST_BIND_PHONE);
                break;

            case R.id.bind_facebook:
                // Taps are ignored once bound; updateFacebookView also disables the row in that
                // state.
                if (isFacebookBinded() == false) {
                    onClickBindFB();
                }
                break;

            case R.id.quit_account:
                resetAccount();
                break;

            case R.id.feedback:
                /*反馈*/
                IntentHelper.startChatActivity(10000,getString(R.string.braderix_secretary));
                UserActionTracker.sendAction("反饋", "设置");
                break;

            case R.id.bind_rc:
                startActivity(new Intent(this,BindRcActivity.class));
                break;

            case R.id.box_account_manage:
                AppUtils.startActivity(this,AccountManageActivity.class);
                break;
            case R.id.tv_message_setting:
                AppUtils.startActivity(this,MessageSettingActivity.class);
                break;
            default:
                break;
        }
    }

    private void resetAccount() {

        LoginController.getInstance().quitAccount(this);
    }

    /**
     * Created as a field, so it uses the UI thread's looper and CLEAN_CACHE updates the label on
     * that thread. After a clear the size turns gray, unlike the black bindData uses for an empty
     * cache.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UPDATE:
                    return;
                case CLOSE:
                    return;
                case CLEAN_CACHE:// 当清除缓存完成
                    cache_size.setTextColor(
                            SettingsActivity.this.getResources()
                                    .getColor(R.color.default_text_gray));
                    cache_size.setText("0M");// 清空后显示"0M"
                    TipHelper.showShort(R.string.cache_clean_over);
                    return;
            }
        }
    };

    /**
     * Starts the bind through LoginController, then shows an in-progress label and disables the
     * row against repeat taps. updateFacebookView, onBindFbError or the FB_CANCEL event later
     * restore it.
     */
    private void onClickBindFB() {
        LoginController.getInstance().fbBind(this);
        facebook_tip.setText("正在綁定...");
        bind_facebook.setEnabled(false);
    }

    private void onClickLogout() {
        updateFacebookView();
    }

    public void onUpdate(View v) {

        Toast.makeText(this, "已经是最新版本", Toast.LENGTH_SHORT).show();

    }

    public void onClearCache(View v) {

        Toast.makeText(this, "成功清除缓存", Toast.LENGTH_SHORT).show();
    }

    /**
     * Overload of the private no-argument resetAccount; this one opens EditAccountActivity instead
     * of quitting the account.
     */
    public void resetAccount(View v) {

        startActivity(new Intent(this, EditAccountActivity.class));
    }

}
