/*
 * Runs the launch screen: it reads the start intent, works out whether the app should open
 * straight into a live room, shows a first-run guide or a cached launch ad, and then either
 * restores a saved login and opens the main screen or slides up the login choices.
 * onActivityCreate calls dealIntent and then next(), running a one-time data migration on a worker
 * thread first when needed. next() picks the guide or the ad path, clears directJump when one of
 * them takes over navigation, and starts polling for the background service through mHandler. Once
 * the service is up, gotoNext decides between the main screen and the login view. gc releases the
 * timer, queued messages and both bitmaps.
 */
package rc.letshow.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Map;

import rc.letshow.AppApplication;
import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.LifeCycle;
import rc.letshow.R;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.services.TokenInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.AccountManager;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.fragments.GuideFragment;
import rc.letshow.ui.im.utils.ChatMsgHelper;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.ui.model.LaunchAdInfo;
import rc.letshow.util.AppUtils;
import rc.letshow.util.GsonTools;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.ImageUtil;
import rc.letshow.util.PermissionUtils;
import rc.letshow.util.TimeRecorder;
import rc.letshow.util.Util;

public class Splash extends BaseActivity implements View.OnClickListener {
    /**
     * PERMISSIONS_REQUEST must match the request code checked in onRequestPermissionsResult, which
     * is the only place the service polling resumes after a permission prompt.
     */
    public static final boolean SHOW_GUIDE_WHEN_UPDATE = true;
    private static final int PERMISSIONS_REQUEST = 12;

    public static final String TAG = "Splash";
    public static final String SHOW_SPLASH = "SHOW_SPLASH";
    public static final String AUTO_LOGIN = "AUTO_LOGIN";
    /**
     * A stored last version code below this value makes isShowGuide true. showGuide stores 350145,
     * which is above it, so the guide shows once and is skipped on later launches.
     */
    public static final int SHOW_GUIDE_LAST_VERSION_CODE = 344704;
    /**
     * The three WHAT_ values are the message codes handled by mHandler. Each is removed in gc and
     * onActivityDestroy so no step fires after the screen is gone.
     */
    public static final int WHAT_SHOW_LOGINVIEW = 0;
    public static final int WHAT_CHECK_SERVICE = 1;
    public static final int WHAT_SHOW_AD = 2;
    private GuideFragment guideFragment;
    private ImageView mSplashBg;
    private View mLoginWaysLayout;
    private Bitmap mSplashBgBitmap;
    private LaunchAdInfo info;
    private Bitmap mAdBitmap;
    private ImageView ivAd;
    private TextView tvJump;
    private CountDownTimer countDownTimer;

    private boolean showSplash;
    private boolean autoLogin;
    private Intent intent;
    /**
     * directJump stays true unless the guide or the ad path owns navigation. When it is false,
     * gotoNext only records shouldGoToMainFrame and leaves opening the main screen to guideEnd,
     * the ad countdown or showAdIfNeed.
     */
    private boolean directJump = true;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        LifeCycle.Track(TAG, this);
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.splash);
        initView();
        getScreenWH();
        LogUtil.c(TAG, "onCreate");

        intent = getIntent();
        // Both extras default to true when absent. autoLogin also needs stored credentials: with
        // AUTO_LOGIN=true but no saved account, hasLoginInfo returns false and autoLogin is false.
        showSplash = intent.getBooleanExtra(SHOW_SPLASH, true);
        autoLogin = intent.getBooleanExtra(AUTO_LOGIN, true) && hasLoginInfo();
        // dealIntent must run before next(), because next() reads LoginController.hasSummary,
        // which dealIntent sets.
        dealIntent();

        // Migration runs only when both hold: the database has never been marked as initialised,
        // and the last version code is below 320000. Otherwise the flow continues at once.
        if (!Configure.ins().isDatabaseInited()
                && Configure.ins().getLastVersionCode() < 320000) {
            removalData();
        } else {
            next();
        }
        // The default face image is removed from both the memory cache and the disk cache on every
        // launch.
        ImageLoader.getInstance().getMemoryCache().remove("/img/default_face.png");
        ImageLoader.getInstance().getDiskCache().remove("/img/default_face.png");

    }


    private void removalData() {
        // The loading indicator stays up while the worker thread migrates accounts and chat
        // messages. It is hidden again on the UI thread just before next() runs.
        findViewById(R.id.login_loading).setVisibility(View.VISIBLE);
        new Thread("removalData") {
            public void run() {
                TimeRecorder recorder = new TimeRecorder("removalData");
                recorder.start();
                AccountManager.ins().removalToDB();
                ChatMsgManager.ins().removalToDB();
                ChatMsgHelper.getInstance().removalToDB();
                recorder.end();
                // Setting the flag after the migration finishes means an interrupted migration is
                // tried again on the next launch. Once set, onActivityCreate skips this branch.
                Configure.ins().setDatabaseInited(true);
                // If the activity was destroyed during the migration, next() is not posted, so no
                // views or messages are touched on a finished activity.
                if (!isActivityDestroyed()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.login_loading).setVisibility(View.GONE);
                            next();
                        }
                    });
                }
            }
        }.start();
    }

    private void next() {
        // The guide takes priority over the ad. The ad path is taken only when there is a saved
        // login and no live room target. With a live room target, directJump stays true and
        // gotoNext opens main directly.
        boolean isShowGuide = isShowGuide();
        if (isShowGuide) {
            directJump = false;
            showGuide();
        } else if (autoLogin && !LoginController.getInstance().hasSummary()) {
            showAdIfNeed();
            directJump = false;
        }
        // This runs on every launch. isFirstInstall is true only until setFirstInstalled records
        // it.
        if (Configure.ins().isFirstInstall()) {
            Configure.ins().setFirstInstalled();
        }

        // The IMEI is fetched only while none is stored. If either permission is missing, polling
        // for the service does not start here; it starts in onRequestPermissionsResult once the
        // user answers the prompt.
        if (TextUtils.isEmpty(Configure.ins().getPhoneIMEI())) {
            if (!PermissionUtils.hasSelfPermissions(this,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {


                LogUtil.e(TAG, "requestPermissions:BEGIN");
                ActivityCompat.requestPermissions(
                        this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
            } else {
                saveImei(AppUtils.getDeviceIMEI());
                // The service poll starts after 100 ms and then repeats every 100 ms from the
                // handler until the service reports it has started.
                mHandler.sendEmptyMessageDelayed(WHAT_CHECK_SERVICE, 100);
            }
        } else {
            mHandler.sendEmptyMessageDelayed(WHAT_CHECK_SERVICE, 100);
        }
    }

    private boolean isShowGuide() {
        int lastVersionCode = Configure.ins().getLastVersionCode();
        return lastVersionCode < SHOW_GUIDE_LAST_VERSION_CODE;
    }

    private void dealIntent() {
        // Extras left from an earlier launch are cleared first. Only the push branch below (any
        // type other than 4) sets them again.
        LoginController.getInstance().setExtrasWhenStartMain(null);
        SingerSummary singerSummary = null;
        singerSummary = (SingerSummary) intent.getParcelableExtra("singer");

        // A live room target can come from three sources, tried in order: a parcelable "singer"
        // extra, deep-link query parameters, then push notification extras. Each later source is
        // used only if the earlier ones gave nothing.
        if (singerSummary == null) {
            Uri targetUrl = intent.getData();
            if (targetUrl != null) {
                LogUtil.c(TAG, "targetUrl:%s", targetUrl);
                Map<String, String> map = HttpUtil.getParams(targetUrl.toString());
                // A deep link counts only when it has a non-empty "f" parameter and non-empty uid,
                // sid and cid. For example, uid=12&sid=34&cid=56 builds a living summary. If any
                // value fails to parse, the summary is reset to null.
                if (!TextUtils.isEmpty(map.get("f"))) {
                    String uid = map.get("uid");
                    String sid = map.get("sid");
                    String cid = map.get("cid");
                    String device_type = map.get("device_type");
                    LogUtil.e(TAG, "liveRoom:uid=%s,sid=%s,cid=%s,device_type=%s", uid, sid, cid, device_type);
                    if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(sid) && !TextUtils.isEmpty(cid)) {
                        try {
                            singerSummary = new SingerSummary();
                            singerSummary.isLiving = true;
                            singerSummary.sid = Integer.parseInt(sid);
                            singerSummary.cid = Integer.parseInt(cid);
                            singerSummary.uid = Integer.parseInt(uid);
                            singerSummary.nick = "";
                            singerSummary.people = "0";
                            singerSummary.live_duration = "0";
                        } catch (Exception e) {
                            singerSummary = null;
                            e.printStackTrace();
                        }
                    }
                }

            }

        }


        // Push extras carry their values as strings. A non-numeric type or id throws, is logged,
        // and leaves singerSummary null, so the launch goes on as a normal start.
        if (singerSummary == null && intent.hasExtra("FCM_NOTIFY_TYPE")) {
            LogUtil.d("FCM", intent.getExtras().toString());
            try {
                int type = Integer.parseInt(intent.getStringExtra("FCM_NOTIFY_TYPE"));
                // type 4: open a live room
                if (type == 4) {
                    if (singerSummary == null) {
                        SingerSummary liveSummary = new SingerSummary();
                        liveSummary.uid = Integer.parseInt(intent.getStringExtra("uid"));
                        liveSummary.sid = Long.parseLong(intent.getStringExtra("sid"));
                        liveSummary.cid = Long.parseLong(intent.getStringExtra("cid"));
                        liveSummary.nick = intent.getStringExtra("nick");
                        liveSummary.isLiving = true;
                        liveSummary.people = "";
                        singerSummary = liveSummary;
                    }
                } else {
                    // Push types other than 4 do not target a room. Their whole extras bundle is
                    // handed on so the main screen can act on them after it starts.
                    LoginController.getInstance().setExtrasWhenStartMain(intent.getExtras());
                }
            } catch (Exception e) {
                LogUtil.e("FCM", e);
                e.printStackTrace();
            }
        }
        LogUtil.d("FCM", "setSingerSummary " + singerSummary);
        LoginController.getInstance().setSingerSummary(singerSummary);
        // hasSummary is what next() and the ad click check later. It must be set here, before
        // next(), for the ad path to be chosen correctly.
        LoginController.getInstance().setHasSummary(singerSummary != null);
        // The old launcher shortcut is removed before the new one is added. The flag is then
        // cleared, so this pair of broadcasts runs once until the flag is enabled again.
        if (Configure.ins().isEnableCreateShortCut()) {
            removeOldShortcut();
            addShortcut();
            Configure.ins().setEnableCreateShortCut(false);
        }
        WidgetApp.getInstance().getClientApi().resetState();
        NewUserTracker.init();
        Configure.ins().checkTipedFolowId();
    }

    private void showGuide() {
        // Storing a code at or above SHOW_GUIDE_LAST_VERSION_CODE here is what keeps isShowGuide
        // false on later launches.
        Configure.ins().setLastVersionCode(350145);
        guideFragment = new GuideFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.frag_content, guideFragment)
                .commitAllowingStateLoss();
    }

    private void addShortcut() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getString(R.string.app_name));
        // "duplicate" set to false asks the launcher not to add a second icon when one with the
        // same name exists.
        shortcut.putExtra("duplicate", false);
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        // The shortcut reopens this same activity class as a launcher entry, so it starts at the
        // splash screen.
        shortcutIntent.setClassName(this, this.getClass().getName());
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this,
                R.drawable.ic_launcher);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        sendBroadcast(shortcut);
    }

    private void removeOldShortcut() {
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getString(R.string.app_name));
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, this.getClass().getName());
        // The uninstall intent is built with the same name and target class as addShortcut's
        // intent, so the launcher can match the existing shortcut.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this,
                R.drawable.ic_launcher);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        sendBroadcast(shortcut);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CHECK_SERVICE:
                    LogUtil.d(TAG, "waitForServiceStart");
                    boolean serviceStart = AppApplication.getContext().isServiceStart();
                    if (serviceStart) {
                        // removeMessages drops any other poll still queued, so gotoNext runs once
                        // even if next() and the permission result both started a poll.
                        mHandler.removeMessages(WHAT_CHECK_SERVICE);
                        gotoNext();
                    } else {
                        mHandler.sendEmptyMessageDelayed(WHAT_CHECK_SERVICE, 100);
                    }
                    break;

                case WHAT_SHOW_LOGINVIEW:
                    // The login panel starts shifted down by its own height and animates
                    // translationY back to 0 over 250 ms, so it slides up into place. The isShown
                    // check stops the slide from running again once the panel is visible.
                    if (!mLoginWaysLayout.isShown()) {
                        ViewHelper.setTranslationY(mLoginWaysLayout, mLoginWaysLayout.getHeight());
                        mLoginWaysLayout.setVisibility(View.VISIBLE);
                        ObjectAnimator animator = ObjectAnimator.ofFloat(mLoginWaysLayout, "translationY", 0);
                        animator.setDuration(250);
                        animator.start();
                    }
                    break;
                case WHAT_SHOW_AD:
                    ivAd.setVisibility(View.VISIBLE);
                    ivAd.setImageBitmap(mAdBitmap);
                    AlphaAnimation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(500);
                    animation.setInterpolator(new DecelerateInterpolator());
                    ivAd.startAnimation(animation);

                    tvJump.setVisibility(View.VISIBLE);
                    tvJump.setText(getString(R.string.jump) + "(3)");

                    // The timer runs 5000 ms with 1000 ms ticks. A tick at 2990 ms gives count 2
                    // and the label "(1)". The next tick at about 1990 ms gives count 1, which
                    // cancels the timer and opens the main screen before onFinish would fire.
                    countDownTimer = new CountDownTimer(5000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            int count = (int) (millisUntilFinished / 1000);
                            if (count == 1) {
                                countDownTimer.cancel();
                                // Both views are disabled so a late tap on skip or on the ad
                                // cannot start the main screen a second time.
                                tvJump.setEnabled(false);
                                ivAd.setEnabled(false);
                                LoginController.getInstance().startMainActivity();
                            } else {
                                tvJump.setText(getString(R.string.jump) + "(" + (count - 1) + ")");
                            }
                        }

                        @Override
                        public void onFinish() {
                            LoginController.getInstance().startMainActivity();
                        }
                    };
                    countDownTimer.start();
                    break;
            }
            return false;
        }
    });

    protected void gotoNext() {
        boolean restored = false;
        // Restoring a login is tried in three ways: a stored session first, then saved account and
        // password (login types 0 and 2), then a still-valid Facebook access token (type 1). Only
        // a stored session sets restored, which shortens the delay in goToMain.
        if (autoLogin) {
            //从存储中恢复登录
            if (LoginController.getInstance().tryRestoreLogin()) {
                LogUtil.d(TAG, "restore login...");
                shouldGoToMainFrame = true;
                restored = true;
            } else {
                int lastLoginType = Configure.ins().getLastLoginType();
                if (lastLoginType == 0
                        || lastLoginType == 2) {
                    /**客户账号密码登录,从存储中得到上次登录的账号密码
                     * 进行自动登录
                     */
                    String account = Configure.ins().getLastAccount();
                    String psw = Configure.ins().getLastPassword();
                    LogUtil.d(TAG, "last account:%s", account);
                    boolean notEmptyAcc = !TextUtils.isEmpty(account);
                    boolean notEmptyPwd = !TextUtils.isEmpty(psw);
                    if (notEmptyAcc && notEmptyPwd) {
                        TokenInfo tokenInfo = Configure.ins().getLastTokenInfo();
                        if (tokenInfo != null && tokenInfo.uid > 0) {
                            LogUtil.d(TAG, "auto login:LOGIN_TYPE_RC");
                            // The saved token and uid are put in place before the login request,
                            // so the rest of the app sees the user id while the request is still
                            // running.
                            AppData.getInstance().getClientData().getTokenInfo().copyFrom(tokenInfo);
                            UserInfoManager.getInstance().setMyUid(tokenInfo.uid);
                            LoginController.getInstance().loginRestoreByAccount(account, psw, lastLoginType);
                            shouldGoToMainFrame = true;
                        }
                    }

                } else if (lastLoginType == 1) {
                    // Facebook login
                    AccessToken ftoken = AccessToken.getCurrentAccessToken();
                    if (ftoken != null
                            && !ftoken.isExpired()) {

                        TokenInfo tokenInfo = Configure.ins().getLastTokenInfo();
                        if (tokenInfo != null && tokenInfo.uid > 0) {
                            LogUtil.d(TAG, "auto login:LOGIN_TYPE_FB");
                            AppData.getInstance().getClientData().getTokenInfo().copyFrom(tokenInfo);
                            UserInfoManager.getInstance().setMyUid(tokenInfo.uid);
                            LoginController.getInstance().loginRestoreByLastFbAccessToken(ftoken, 30);
                            shouldGoToMainFrame = true;
                        }
                    }
                }
            }

        }
        // When a login was started, this leaves the jump to the guide or ad flow if one owns
        // navigation. With no login started, the login panel is shown 500 ms later when the splash
        // is shown, or at once otherwise.
        if (shouldGoToMainFrame) {
            if (directJump) {
                goToMain(restored);
            }
        } else {
            mHandler.sendEmptyMessageDelayed(WHAT_SHOW_LOGINVIEW, showSplash ? 500 : 0);
        }
    }

    private void goToMain(boolean b) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LoginController.getInstance().startMainActivity();
            }
        }, 500 * (b ? 1 : 2));
    }

    @Override
    public void onBackPressed() {
        // Back cancels a login in progress. Otherwise it closes the activity only when the login
        // panel is showing. While the splash, guide or ad is up, back is ignored.
        if (LoginController.getInstance().isLogining()) {
            LoginController.getInstance().logout();
        } else if (mLoginWaysLayout.isShown()) {
            super.onBackPressed();
        }
    }

    /**
     * guideEnd is public so the guide can call it when it finishes. It uses shouldGoToMainFrame
     * from gotoNext to choose between opening main and revealing the login panel.
     */
    public void guideEnd() {
        if (shouldGoToMainFrame) {
            LoginController.getInstance().startMainActivity();
        } else {
            mLoginWaysLayout.setVisibility(View.VISIBLE);
            if (guideFragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out)
                        .hide(guideFragment)
                        .commitAllowingStateLoss();
                guideFragment = null;
            } else {
                $(R.id.frag_content).setVisibility(View.GONE);
            }
        }
    }

    /**
     * shouldGoToMainFrame is set only in gotoNext, when a session restore or login attempt has
     * started. guideEnd reads it as well.
     */
    private boolean shouldGoToMainFrame;

    private void initView() {
        mSplashBg = $(R.id.splash_bg);
        // The background is decoded as RGB_565 and kept in a field, so gc can detach and recycle
        // it.
        mSplashBgBitmap = ImageUtil.loadBitmapFromRaw(this, R.drawable.welcome_bg, Bitmap.Config.RGB_565);
        mSplashBg.setImageBitmap(mSplashBgBitmap);
        mLoginWaysLayout = findViewById(R.id.login_ways_layout);
        findViewById(R.id.login_way_fb).setOnClickListener(this);
        findViewById(R.id.login_way_phone).setOnClickListener(this);
        findViewById(R.id.login_way_rc).setOnClickListener(this);
        ivAd = $(R.id.iv_ad);
        ivAd.setOnClickListener(this);
        tvJump = $(R.id.tv_jump);
        tvJump.setOnClickListener(this);
    }

    /**
     * hasLoginInfo applies the same checks gotoNext uses before it starts a login. When it returns
     * false, autoLogin is false and gotoNext goes straight to the login panel.
     */
    private boolean hasLoginInfo() {
        int lastLoginType = Configure.ins().getLastLoginType();
        if (lastLoginType == 0
                || lastLoginType == 2) {
            String account = Configure.ins().getLastAccount();
            String psw = Configure.ins().getLastPassword();
            boolean notEmptyAcc = !TextUtils.isEmpty(account);
            boolean notEmptyPwd = !TextUtils.isEmpty(psw);
            if (notEmptyAcc && notEmptyPwd) {
                TokenInfo tokenInfo = Configure.ins().getLastTokenInfo();
                if (tokenInfo != null && tokenInfo.uid > 0) {
                    return true;
                }
            }
        } else if (lastLoginType == 1) {
            AccessToken ftoken = AccessToken.getCurrentAccessToken();
            if (ftoken != null && !ftoken.isExpired()) {
                TokenInfo tokenInfo = Configure.ins().getLastTokenInfo();
                if (tokenInfo != null && tokenInfo.uid > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private void showAdIfNeed() {
        // The JSON parse and bitmap decode run off the UI thread. The results are stored in info
        // and mAdBitmap, and the ad is shown through WHAT_SHOW_AD 800 ms later on the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String adInfo = Configure.ins().getLastADInfo();
                LogUtil.d(TAG, "showAdIfNeed adinfo: " + adInfo);
                if (AppUtils.isNotEmpty(adInfo)) {
                    try {
                        info = GsonTools.fromJson(adInfo, LaunchAdInfo.class);
                        File file = ImageLoader.getInstance().getDiskCache().get(info.img);
                        // Both the current time and the ad's window are in seconds, with the start
                        // included and the end excluded. With startTime 100 and endTime 200, the
                        // ad shows at 199 but not at 200.
                        long timeNow = System.currentTimeMillis() / 1000;
                        LogUtil.d(TAG, "showAdIfNeed timeNow: %d, startTime: %d, endTime: %d", timeNow, info.startTime, info.endTime);
                        if (file.exists() && file.length() > 0
                                && timeNow >= info.startTime
                                && timeNow < info.endTime) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            mAdBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                            if (mAdBitmap != null) {
                                mHandler.sendEmptyMessageDelayed(WHAT_SHOW_AD, 800);
                                return;
                            }
                        }
                    } catch (Throwable throwable) {
                        LogUtil.e(TAG, throwable);
                    }
                }
                // Every failure ends here: no stored ad, a file that is empty or missing, a time
                // outside the window, a failed decode, or any thrown error. Since directJump is
                // already false on this path, this call is what opens the main screen.
                goToMain(false);
            }
        }, "showAdIfNeed").start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (PERMISSIONS_REQUEST == requestCode) {
            // The IMEI is saved only if phone-state permission is granted. Polling for the service
            // starts whether or not the user granted anything, so a refusal does not block the
            // launch.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    LogUtil.e(TAG, "PERMISSIONS_REQUEST SUCC:" + permissions[i]);
                    if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
                        saveImei(AppUtils.getDeviceIMEI());
                    }
                } else {
                    LogUtil.e(TAG, "PERMISSIONS_REQUEST:fail");
                }
            }
            mHandler.sendEmptyMessageDelayed(WHAT_CHECK_SERVICE, 100);
        }
        return;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The screen size is read again when the static values are still zero or negative, for
        // example if the metrics read during create were not yet available.
        if (Util.screenWidth <= 0 || Util.screenHeight <= 0) {
            getScreenWH();
        }
    }

    private void saveImei(String imei) {
        if (!TextUtils.isEmpty(imei)) {
            Configure.ins().savePhoneIMEI(AppUtils.getDeviceIMEI());
        }
    }

    @Override
    protected boolean isNeedRcServiceStarted() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LoginController.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_way_fb:
                LoginController.getInstance().fbLogin();
                NewUserTracker.sendAction("登录", "进行Facebook登录");
                UserActionTracker.sendAction("登录", "进行Facebook登录");
                break;
            case R.id.login_way_phone:
                LoginController.getInstance().showLoginActivity(true);
                break;
            case R.id.login_way_rc:
                LoginController.getInstance().showLoginActivity(false);
                break;
            case R.id.iv_ad:
                // Tapping the ad opens its URL only when the ad has one and no live room target is
                // pending. The URL and token flag are added to this activity's intent extras,
                // which are then handed on to the main screen.
                if (info != null && AppUtils.isNotEmpty(info.url)
                        && !LoginController.getInstance().hasSummary()) {
                    intent.putExtra("FCM_NOTIFY_TYPE", "2");
                    intent.putExtra("url", info.url);
                    intent.putExtra("isNeedToken", info.needToken + "");
                    LoginController.getInstance().setExtrasWhenStartMain(intent.getExtras());

                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownTimer = null;
                    }
                    tvJump.setEnabled(false);
                    ivAd.setEnabled(false);
                    LoginController.getInstance().startMainActivity();
                }
                break;
            case R.id.tv_jump:
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                tvJump.setEnabled(false);
                ivAd.setEnabled(false);
                LoginController.getInstance().startMainActivity();
                break;
        }
    }

    @Override
    protected void onActivityDestroy() {
        mHandler.removeMessages(WHAT_CHECK_SERVICE);
        mHandler.removeMessages(WHAT_SHOW_LOGINVIEW);
        mHandler.removeMessages(WHAT_SHOW_AD);

        mLoginWaysLayout.clearAnimation();
        gc();
        LifeCycle.UnTrack(this);
        super.onActivityDestroy();
    }

    /**
     * gc can be called more than once: the timer and bitmaps are nulled after release, and each is
     * checked before use.
     */
    public void gc() {
        LogUtil.d(TAG, "gc");
        mHandler.removeMessages(WHAT_CHECK_SERVICE);
        mHandler.removeMessages(WHAT_SHOW_LOGINVIEW);
        mHandler.removeMessages(WHAT_SHOW_AD);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Each image view is cleared before its bitmap is recycled, so the view never holds a
        // recycled bitmap.
        mSplashBg.setImageBitmap(null);
        if (mSplashBgBitmap != null) {
            mSplashBgBitmap.recycle();
            mSplashBgBitmap = null;
        }

        ivAd.clearAnimation();
        ivAd.setImageBitmap(null);
        if (mAdBitmap != null) {
            mAdBitmap.recycle();
            mAdBitmap = null;
        }
    }

    /**
     * The display size is stored in the shared static fields of Util, where onWindowFocusChanged
     * checks it.
     */
    private void getScreenWH() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        Util.screenWidth = dm.widthPixels;
        Util.screenHeight = dm.heightPixels;
    }

}
