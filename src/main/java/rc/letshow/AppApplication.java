/*
 * Boots the whole client when the process starts and offers process-wide helpers afterwards.
 * onCreate stops early in the LeakCanary analyzer process. Otherwise it starts crash reporting and
 * the Facebook SDK, records the singleton, prepares the cache home through AppCacheDir and runs
 * initApp. initApp loads AppData, configures the image loader, queues startup tasks, sets area and
 * language and binds RCShowService. When the service connects, its ApiCore binder goes to
 * WidgetApp and a ClientEvent announces the connection, which isLogined then relies on. stopApp
 * and restart tear down managers or relaunch Splash.
 */
package rc.letshow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.utils.L;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.tencent.bugly.crashreport.CrashReport;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.security.MessageDigest;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.constant.PluginConst;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.services.ApiCore;
import rc.letshow.api.services.RCShowService;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.FileUtils;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.Utils;
import rc.letshow.controller.AccountChangeController;
import rc.letshow.controller.LoginController;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.AppsFlyer;
import rc.letshow.manager.FirebaseAnalyticsManager;
import rc.letshow.manager.PersonInfoManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.task.LoadFaceInfoTask;
import rc.letshow.task.SaveAreaInfoTask;
import rc.letshow.ui.R;
import rc.letshow.ui.Splash;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.search.HistoryRecorder;
import rc.letshow.ui.voiceroom.VoiceRoomManager;
import rc.letshow.util.ActLifecycleHandler;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.RCImageDownloader;
import rc.letshow.util.TimeRecorder;
import rc.letshow.util.TipHelper;
import rc.letshow.api.event.ShowEvent;

public class AppApplication extends MultiDexApplication {
    private static String TAG = AppApplication.class.getSimpleName();
    /**
     * Cached device id built by getDeviceId_2; empty means it has not been computed yet or the
     * last attempt threw, so the next call tries again.
     */
    static String g_dev = "";
    /**
     * Key passed to Utils.authCrypto when getDeviceId_2 encrypts the Android ID.
     */
    final static String CRYPTO_KEY = "android-device";

    /**
     * Set in onCreate and returned by getContext; it stays null until onCreate runs and is never
     * set in the LeakCanary analyzer process.
     */
    private static AppApplication mApplication;
    private RefWatcher mRefWatcher;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the application; runOnUiThread and runOnUiThreadDelay queue their work here.
     */
    private Handler mHandler = new Handler();
    /**
     * Captured in onCreate so runOnUiThread can tell whether the caller is already on that thread.
     */
    private Thread mUiThread;

    /**
     * Options handed out by getDefaultImageOptions. Unlike the loader-wide defaults from
     * defaultDisplayOption, these show a loading placeholder and use IN_SAMPLE_INT scaling.
     * RGB_565 stores 2 bytes per pixel instead of 4, so a 500x500 bitmap takes about 500 KB rather
     * than 1 MB.
     */
    private DisplayImageOptions defaultImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.image_loading)
            .showImageForEmptyUri(R.drawable.image_load_error)
            .showImageOnFail(R.drawable.image_load_error)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    @Override
    public void onCreate() {
        super.onCreate();

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        // Crash reporting and the Facebook SDK start before the TimeRecorder, so their cost is
        // left out of the measured startup time.
        CrashReport.initCrashReport(getApplicationContext(), AppUtils.getBuglyAppId(), false);
        FacebookSdk.sdkInitialize(getApplicationContext());

        TimeRecorder tr = new TimeRecorder("AppApplication");
        tr.start();

        LogUtil.d(TAG, "onCreate,in");
        // Must be set before initApp, because initApp calls bindService(getContext()), which reads
        // this field.
        mApplication = (AppApplication) getApplicationContext();
        LogUtil.setLogLevel(5);
        // A local-server setting in Configure switches the plugin constants to local mode; nothing
        // here switches it back.
        if (Configure.ins().isUseLocalServer()) {
            PluginConst.USE_LOCAL = true;
        }

        mRefWatcher = installLeakCanary();

        LifeCycle.Track(TAG, this);
        this.registerActivityLifecycleCallbacks(new ActLifecycleHandler());
        // onCreate runs on the main thread, so this records the UI thread that runOnUiThread
        // compares against.
        mUiThread = Thread.currentThread();
        Log.d(TAG, FileUtils.getSDCardDir());

        // initAppHome must run before initApp: on Android M and later, initImageLoader builds the
        // image cache path from the home path set here.
        AppCacheDir.initAppHome(this);
        openLog();

        initApp();
        LogUtil.d(TAG, "onCreate,out...");
        tr.end();
    }

    /**
     * Protected so a subclass can replace the leak watcher; the result is kept in mRefWatcher and
     * exposed by getRefWatcher.
     */
    protected RefWatcher installLeakCanary() {
        return LeakCanary.install(this);
    }

    public RefWatcher getRefWatcher() {
        return mRefWatcher;
    }

    @Override
    public void onLowMemory() {
        LogUtil.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        LogUtil.d(TAG, "onTrimMemory:%d", level);
        super.onTrimMemory(level);
    }

    @Override
    public void onTerminate() {
        LogUtil.d(TAG, "onTerminate");
        LifeCycle.UnTrack(this);
        LifeCycle.ListTrackObject();
        super.onTerminate();
    }

    /**
     * Runs the action at once when already on the recorded UI thread; from any other thread it
     * posts the action to mHandler and returns before the action runs.
     */
    public final void runOnUiThread(Runnable action) {
        if (Thread.currentThread() != mUiThread) {
            mHandler.post(action);
        } else {
            action.run();
        }
    }

    /**
     * Always posts, even from the UI thread, so the action never runs inline; a delay of zero or
     * less becomes a plain post with no delay.
     */
    public final void runOnUiThreadDelay(Runnable action, long delayMillis) {
        if(delayMillis > 0) {
            mHandler.postDelayed(action, delayMillis);
        } else {
            mHandler.post(action);
        }
    }

    /**
     * Hashes every signing certificate of the named package with SHA, Base64-encodes and logs each
     * digest, and returns only the last one. Any exception, such as the package not being found,
     * is swallowed, leaving either an empty result or the last hash computed.
     */
    public String checkSignature() {
        String sHashcode = "";
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo("com.braderix.international", PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;

            for (Signature d : signs) {
                // A fresh digest for each signature, so each hash covers exactly one certificate.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(d.toByteArray());
                sHashcode = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                LogUtil.s("AppSignKeyHash", sHashcode);
            }

        } catch (Exception e) {
        }
        return sHashcode;
    }

    public void initApp() {
        // Calling getDeviceId_2 here computes and caches the device id early in startup.
        LogUtil.c(TAG, "initApp,os.sdk.level:%d,dev:%s",Build.VERSION.SDK_INT,getDeviceId_2());
        AppsFlyer.getInstance();
        FirebaseAnalyticsManager.getInstance();

        // init loads the language from Configure, so it must run before changeLanguage below reads
        // getLang.
        AppData.getInstance().init(this);
        WidgetApp.getInstance();
        // Sets up the global ImageLoader with the cache directory prepared in onCreate.
        this.initImageLoader(getApplicationContext());

        // The task manager is initialized before any task is queued; LoadFaceInfoTask is the first
        // task added.
        TaskManager.getInstance().init(0);
        TaskManager.getInstance().addTask(new LoadFaceInfoTask());

        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();

        // The locale country, upper-cased (for example "us" becomes "US"), is only a first guess;
        // extrasInit may replace it with a stored or fetched phone area.
        AppData.getInstance().setArea(conf.locale.getCountry().toUpperCase());
        AppUtils.changeLanguage(AppData.getInstance().getLang());

        LogUtil.d(TAG, "device displayMetrices:%s", dm.toString());
        VoiceRoomManager.getInstance();
        IMMsgManager.createInstance();
        HistoryRecorder.createInstance(this);

        checkSignature();
        // Binds with the application context; once RCShowService connects, _serviceConnection
        // hands its ApiCore to WidgetApp.
        bindService(getContext());
        // The call-state listener is installed only below Android M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            initPhoneStateListener();
        }

        extrasInit();
    }

    private void extrasInit() {
        // SaveAreaInfoTask is queued only while Configure reports the area info as not yet
        // initialized.
        if(!Configure.ins().isAreaInfoInit())
            TaskManager.getInstance().addTask(new SaveAreaInfoTask());
        String phoneArea = Configure.ins().getPhoneArea();
        // A stored phone area replaces the locale-based area at once. Otherwise
        // requestPhoneAreaInfo fetches one in the background, and the locale country stays in
        // place until that request succeeds.
        if (!TextUtils.isEmpty(phoneArea)) {
            AppData.getInstance().setArea(phoneArea);
        } else {
            AppData.getInstance().requestPhoneAreaInfo();
        }
    }

    /**
     * Tears down in order: login state, tips, queued tasks, open activities, then the person and
     * user info caches, before unbinding and closing the log.
     */
    public void stopApp() {
        LogUtil.c(TAG, "stopApp");
        LoginController.getInstance().gc();
        TipHelper.clear();
        TaskManager.getInstance().delAllTask();
        ActivityManager.getInstance().popAllActivity();
        PersonInfoManager.getInstance().gc();
        UserInfoManager.getInstance().gc();
        unbindService(getContext());
        closeLog();
    }

    public void restart(Context context,SingerSummary ss){
        restart(context,ss,true,false);
    }

    public void restart(Context context,SingerSummary ss, boolean isrestart,boolean show_splash) {
        // Returns without doing anything when Splash is already the top activity, so repeated
        // restart calls do not stack splash screens.
        if (ActivityManager.topActivity() instanceof Splash) return;
        AccountChangeController.ins().reset();
        LogUtil.c(TAG, "restart,SingerSummary:%s",null == ss ? "null" : ss.nick);

        Intent intent = new Intent(this, Splash.class);
        // setFlags replaces any earlier flags, so CLEAR_TASK is set first and NEW_TASK is added
        // below only when needed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (null != ss)
            intent.putExtra("singer", ss);
        intent.putExtra("AUTO_LOGIN", isrestart);
        intent.putExtra("SHOW_SPLASH",show_splash);

        // Without a caller context the application itself starts Splash, and starting an activity
        // from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (null == context) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            context.startActivity(intent);
        }
    }

    void closeLog() {
        LogUtil.deatchLogFile();
    }

    /**
     * Returns null before onCreate has run, and in the LeakCanary analyzer process.
     */
    public static AppApplication  getContext(){
        return mApplication;
    }

    /**
     * True only when a local user with a uid above zero exists, the service has supplied an
     * ApiCore, and its login API reports state 5. A uid of 0 or a missing ApiCore gives false.
     */
    public boolean isLogined() {
        if (null == UserInfoManager.getInstance().getMyInfo()
                || UserInfoManager.getInstance().getMyInfo().getUid() <= 0) {
            return false;
        }
        return null != WidgetApp.getInstance().getApiCore()
                && WidgetApp.getInstance().getApiCore().getLoginApi().getLoginState() == 5;
    }

    /**
     * Set true in onServiceConnected once an ApiCore binder arrives.
     */
    protected boolean mServiceStart = false;

    public boolean isServiceStart() {
        return mServiceStart;
    }

    /**
     * BIND_AUTO_CREATE creates RCShowService if it is not running. The logged result is false when
     * the bind could not be started, and then _serviceConnection is not called.
     */
    public void bindService(Context context) {
        LogUtil.c(TAG, "startShowService,in....");
        Intent s_intent = new Intent(context, RCShowService.class);
        boolean ok = context.bindService(s_intent, _serviceConnection, Context.BIND_AUTO_CREATE);
        LogUtil.c(TAG, "startShowService,%b,out..", ok);
    }

    public void unbindService(Context context){
    }

    /**
     * Shared connection object passed to bindService; Android delivers both callbacks on the main
     * thread.
     */
    private ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.c(TAG, "onServiceConnected");
            // Only a binder that is an ApiCore instance, as a service in the same process returns
            // directly, is accepted; any other binder is ignored and no event is posted.
            if (service instanceof ApiCore) {
                ApiCore api_core = (ApiCore) service;
                WidgetApp.getInstance().init(api_core);
                mServiceStart = true;
                EventBus.getDefault().post(new ClientEvent(ClientEvent.B_SERVICES_CONNECTED, true));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.c(TAG, "onServiceDisconnected");
            // Tells WidgetApp to drop its ApiCore and broadcasts the lost connection so listeners
            // stop using the service.
            WidgetApp.getInstance().onApiCoreFree();
            EventBus.getDefault().post(new ClientEvent(ClientEvent.B_SERVICES_CONNECTED, false));
        }
    };

    /**
     * Configures the global ImageLoader; it must run before any image is loaded through
     * ImageLoader.getInstance().
     */
    public void initImageLoader(Context context) {
        String ImageCache = AppCacheDir.getImageCacheDir(context);
        File ImageCacheFile = new File(ImageCache);
        LogUtil.d(TAG, "image cacheDir", ImageCacheFile.getPath());

        DisplayMetrics dm = AppUtils.getWidthAndHeight(this);
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                context).threadPoolSize(3)
                .imageDownloader(new RCImageDownloader(context))
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheExtraOptions(dm.widthPixels/2, dm.heightPixels/2)
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCache(new UnlimitedDiskCache(ImageCacheFile))
                .defaultDisplayImageOptions(defaultDisplayOption())
                .build();
        L.writeLogs(false);

        ImageLoader.getInstance().init(config);
    }

    /**
     * Loader-wide defaults: empty URIs and failures both show default_audience.
     * IN_SAMPLE_POWER_OF_2 downsamples by powers of two; for example, a 2000-pixel image shown in
     * a 600-pixel view decodes at 1000 pixels, since halving again to 500 would be too small.
     */
    private DisplayImageOptions defaultDisplayOption() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).showImageForEmptyUri(R.drawable.default_audience)
                .showImageOnFail(R.drawable.default_audience)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

        return options;
    }

    /**
     * Reads ANDROID_ID, encrypts it with Utils.authCrypto under CRYPTO_KEY and URL-encodes the
     * result so it can be placed in request URLs. The value is cached in g_dev for later calls.
     */
    public String getDeviceId_2() {
        if (g_dev.isEmpty()) {
            try {
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                String crypto_dev = Utils.authCrypto(androidId, true, CRYPTO_KEY, 0);
                g_dev = HttpUtil.urlEncode(crypto_dev);
                LogUtil.d(TAG, "getDeviceId:%s,%s", g_dev, androidId);
            } catch (Exception e) {
            }
        }
        return g_dev;
    }

    void openLog() {
    }

    /**
     * Guards initPhoneStateListener so the listener is registered at most once.
     */
    private boolean isInitPhoneStateListener = false;

    //手机接听控制
    public void initPhoneStateListener() {
        if (!isInitPhoneStateListener) {
            // Each call-state change is logged and mapped to one ShowEvent posted on EventBus:
            // idle to PHONE_IDLE, off-hook to PHONE_ACCEPT and ringing to PHONE_RING. Other states
            // post nothing.
            PhoneStateListener phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    Log.i("PhoneReceiver", state + "");
                    ExceptionLogUtil.log("PhoneReceiver:" + state + " number:" + incomingNumber);
                    super.onCallStateChanged(state, incomingNumber);
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            LogUtil.d(TAG, "PhoneStateListener:空闲");
                            EventBus.getDefault().post(new EventData(ShowEvent.PHONE_IDLE));
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            LogUtil.d(TAG, "PhoneStateListener:挂起(拨号或接听)");
                            EventBus.getDefault().post(new EventData(ShowEvent.PHONE_ACCEPT));
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            LogUtil.d(TAG, "PhoneStateListener:响铃,来电号码(%s)", incomingNumber);
                            EventBus.getDefault().post(new EventData(ShowEvent.PHONE_RING));
                            break;
                    }
                }
            };
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            // Set only after listen returns, so if getSystemService or listen throws, a later call
            // tries again.
            isInitPhoneStateListener = true;
        }
    }



    /**
     * Returns the shared options object built in the field initializer, not a copy.
     */
    public DisplayImageOptions getDefaultImageOptions(){
        return defaultImageOptions;
    }
}; // AppApplication
