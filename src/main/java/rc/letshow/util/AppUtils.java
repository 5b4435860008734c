/*
 * Static helpers shared across the app: network checks, activity and web-page launching, showing a
 * user card fragment, binding values into views, emptiness and size tests, device identity, flavor
 * strings, routing of in-app web links, locale switching and app-store launching. Helpers that
 * take no Activity ask ActivityManager for the current one and quietly do nothing when there is
 * none. Device id, device sign, Android ID and flavor are computed once and cached in static
 * fields, and getDeviceSign calls getDeviceId first so DEVICE_ID is filled before it is hashed.
 * handleInternalUrlAction parses link parameters through HttpUtil, then enters a live room, opens
 * an activity or starts a chat, and reports some of these to the action trackers.
 */
package rc.letshow.util;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.Utils;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.WebViewActivity;
import rc.letshow.ui.fragments.UserCardFragment;
import rc.letshow.ui.im.SearchFriendsActivity;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.recruit.RecruitActivity;

/**
 * Every member is static; the cached strings live in static fields for the life of the process.
 */
public class AppUtils {
    private final static String TAG = "AppUtils";

    /**
     * 判断网络是否可用
     */
    public static boolean checkNetwork() {
        // Goes through the application context, so it works with no Activity at hand; a missing
        // service or no active network both give false, otherwise the active network's isAvailable
        // decides.
        ConnectivityManager connectivityManager = (ConnectivityManager) AppApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
            if (networkinfo != null) {
                return networkinfo.isAvailable();
            }
            return false;
        }
        return false;
    }

    public static void startActivity(Class<?> cls, Bundle extras) {
        // The launch goes from whatever ActivityManager reports as current; with no current
        // activity the call is dropped without any error.
        Activity activity = ActivityManager.getInstance().currentActivity();
        if (activity != null) {
            startActivity(activity, cls, extras);
        }
    }

    public static void startActivity(Class<?> cls) {
        Activity activity = ActivityManager.getInstance().currentActivity();
        if (activity != null) {
            startActivity(activity, cls, (Bundle) null);
        }
    }

    public static void startActivity(Activity activity, Class<?> cls) {
        startActivity(activity, cls, (Bundle) null);
    }

    public static void startActivity(Activity activity, Class<?> cls, Bundle extras) {
        // Extras are copied into the intent only when non-null, so passing null simply starts the
        // activity bare.
        Intent intent = new Intent(activity, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    /**
     * Request code used by the overload that takes none; the caller's onActivityResult has to
     * compare against this same value.
     */
    public static final int DEAULT_REQUEST_CODE = 0x1234;

    public static void startActivityForResult(Class<?> cls, int requestCode, Bundle extras) {
        // Same rule as startActivity: nothing happens when there is no current activity.
        Activity activity = ActivityManager.getInstance().currentActivity();
        if (activity != null) {
            startActivityForResult(activity, cls, requestCode, extras);
        }
    }

    public static void startActivityForResult(Activity activity, Class<?> cls, Bundle extras) {
        startActivityForResult(activity, cls, DEAULT_REQUEST_CODE, extras);
    }

    public static void startActivityForResult(Activity activity, Class<?> cls, int requestCode,
        Bundle extras) {
        Intent intent = new Intent(activity, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * jump back to home
     */
    public static void jumpToLauncher(Activity activity) {
        // ACTION_MAIN with CATEGORY_HOME brings up the launcher, which sends this app's task to
        // the background instead of finishing it.
        Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
        mHomeIntent.addCategory(Intent.CATEGORY_HOME);
        activity.startActivity(mHomeIntent);
    }

    public static DisplayMetrics getWidthAndHeight(Context context) {
        // "window" is the value of Context.WINDOW_SERVICE; the default display's metrics fill a
        // fresh DisplayMetrics, read through the application context.
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getApplicationContext().getSystemService("window"))
            .getDefaultDisplay().getMetrics(dm);

        return dm;
    }

    /**
     * 当页面有透明效果时,使其背景也跟着透明
     */
    public static void setWindowAlpha(final Window window, float alpha, boolean needAsync) {
        // lp is changed in place and only takes effect when pushed back with setAttributes, which
        // both branches below do.
        final WindowManager.LayoutParams lp = window.getAttributes();
        // FLAG_DIM_BEHIND is set on both paths, so the alpha value acts on the dim behind the
        // window.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (needAsync) {

            // Animates from the window's current alpha to the target over 200 ms; e.g. from 1.0 to
            // 0.5 each frame writes an in-between value into lp and reapplies it.
            ValueAnimator animator = new ValueAnimator();
            animator.setDuration(200);
            animator.setFloatValues(lp.alpha, alpha);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    lp.alpha = (Float) animation.getAnimatedValue();
                    window.setAttributes(lp);
                }
            });
            animator.start();
        } else {
            // Immediate path: a single setAttributes with the final alpha.
            lp.alpha = alpha;
            window.setAttributes(lp);
        }
    }

    /**
     * 判断不为空
     */
    public static boolean isNotEmpty(Object param) {
        if (param == null) {
            return false;
        }

        // Checks run in order, so a String is trimmed before the general CharSequence branch: "  "
        // counts as empty, while a StringBuilder holding two spaces does not.
        if (param instanceof String) {
            return ((String) param).trim().length() > 0;
        } else if (param instanceof Collection) {
            return ((Collection<?>) param).size() > 0;
        } else if (param instanceof Map) {
            return ((Map<?, ?>) param).size() > 0;
        } else if (param instanceof Object[]) {
            return ((Object[]) param).length > 0;
        } else if (param instanceof Number) {
            // Numbers count as present only when strictly positive: Integer 5 gives "5", then 5.0,
            // so true; 0 and -3 both count as empty.
            return Double.parseDouble(param.toString()) > 0.0d;
        } else if (param instanceof CharSequence) {
            return ((CharSequence) param).length() > 0;
        }

        // Any other type, an empty SparseArray included, counts as not empty.
        return true;
    }

    /**
     * 判断为空
     */
    public static boolean isEmpty(Object param) {
        // Exact inverse of isNotEmpty, so whitespace-only strings and zero or negative numbers are
        // all treated as empty here.
        return !isNotEmpty(param);
    }

    /**
     * 获取对象Size
     */
    public static int getSize(Object param) {
        // Unlike isNotEmpty, strings are not trimmed and SparseArray is counted; numbers and any
        // unlisted type give 0.
        if (param == null) {
            return 0;
        }

        if (param instanceof Collection) {
            return ((Collection<?>) param).size();
        } else if (param instanceof Map) {
            return ((Map<?, ?>) param).size();
        } else if (param instanceof Object[]) {
            return ((Object[]) param).length;
        } else if (param instanceof CharSequence) {
            return ((CharSequence) param).length();
        } else if (param instanceof SparseArray<?>) {
            return ((SparseArray<?>) param).size();
        }

        return 0;
    }

    public static boolean isMIUI() {
        try {
            final Properties properties = new Properties();
            // Reads build.prop from the system root directory; the device counts as MIUI when any
            // one of the three properties is present, and any failure to read returns false.
            properties.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
            boolean uiCodeGot = properties.getProperty("ro.miui.ui.version.code", null) != null
                    || properties.getProperty("ro.miui.ui.version.name", null) != null
                    || properties.getProperty("ro.miui.internal.storage", null) != null;

            return uiCodeGot;
        } catch (final Exception e) {
            return false;
        }
    }

    public static UserCardFragment showUserCard(long uid) {
        // Shorthand for group 0; the next overload also sets both flags to false.
        return showUserCard(uid, 0);
    }

    public static UserCardFragment showUserCard(long uid, int groupId) {
        return showUserCard(uid, groupId, false, false);
    }

    public static UserCardFragment showUserCard(long uid, int groupId, boolean isSelecting,
        boolean isInterceptOnTuri) {
        // Uses getActualTopActivity rather than currentActivity; only a FragmentActivity can host
        // the card, and any other case returns null with nothing shown.
        Activity atitivy = ActivityManager.getInstance().getActualTopActivity();
        if (atitivy != null && atitivy instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) atitivy;
            UserCardFragment fragment = UserCardFragment.createInstance(uid, groupId, isSelecting,
                isInterceptOnTuri);
            FragmentManager fm = activity.getSupportFragmentManager();
            // The card is laid over android.R.id.content under the tag "UserCardFragment" and put
            // on the back stack, so Back removes it; alpha_in plays on enter and pop-enter with no
            // exit animation, and commitAllowingStateLoss lets this run even after the activity
            // saved its state.
            fm.beginTransaction()
                .setCustomAnimations(R.anim.alpha_in, 0, R.anim.alpha_in, 0)
                .addToBackStack(null)
                .add(android.R.id.content, fragment, "UserCardFragment")
                .commitAllowingStateLoss();
            // The commit is asynchronous, so the returned fragment may not be attached yet when
            // the caller gets it.
            return fragment;
        }
        return null;
    }

    /**
     * Prefixes tested with startsWith by handleInternalUrlAction, in this order; they cover http
     * and https site addresses, a bare host and a custom scheme.
     */
    private static final String RCSHOW_URLS[] = new String[]{
        "http://s.rcshow.tv",
        "http://www.rcshow.tv",
        "https://www.rcshow.tv",
        "http://rcshow.tv",
        "https://rcshow.tv",
        "www.rcshow.tv",
        "rcshow://home"
    };

    public static void openWeb(String url, String title, boolean isWithToken) {
        // Overload chain: channel defaults to false, the title bar to shown, and the request code
        // to 0.
        openWeb(url, title, isWithToken, false);
    }

    public static void openWeb(String url, String title, boolean isWithToken, boolean isWithChannel) {
        openWeb(url, title, true, isWithToken, isWithChannel);
    }

    public static void openWeb(String url, String title, boolean showTitleBar, boolean isWithToken, boolean isWithChannel) {
        openWeb(0, url, title, showTitleBar, isWithToken, isWithChannel);
    }

    public static void openWeb(int reqCode, String url, String title,
        boolean showTitleBar, boolean isWithToken, boolean isWithChannel) {

        // isEmpty trims, so a whitespace-only url opens nothing.
        if (isEmpty(url)) {
            return;
        }

        // HttpUtil.buildWebUrl adds to the url whatever the token and channel flags ask for before
        // it is logged and passed on.
        url = HttpUtil.buildWebUrl(url, isWithToken, isWithChannel);

        LogUtil.d("openWeb", "URL:%s", url);

        // The title may be null and is stored as is; the three keys carry url, title and title-bar
        // flag in one Bundle.
        Bundle extras = new Bundle();
        extras.putString("ACTION_WEBVIEW_URL", url);
        extras.putString("ACTION_WEBVIEW_TITLE", title);
        extras.putBoolean("ACTION_WEBVIEW_SHOW_TITLE_BAR", showTitleBar);
        // A request code of 0 means a plain launch, so 0 can never be used as a real request code
        // here; both paths need a current activity or nothing opens.
        if (reqCode != 0) {
            startActivityForResult(WebViewActivity.class, reqCode, extras);
        } else {
            startActivity(WebViewActivity.class, extras);
        }
    }

    public static <T extends View> T findById(View view, int id) {
        // The cast to T is unchecked: asking for the wrong view type fails with ClassCastException
        // where the caller assigns the result; a null view returns null.
        return view != null ? (T) view.findViewById(id) : null;
    }

    public static <T extends View> T findById(Activity activity, int id) {
        return activity != null ? (T) activity.findViewById(id) : null;
    }

    public static void bindView(View view, Object value) {
        if (view == null) {
            return;
        }

        // Dispatches on the view type, then on the value type; views that are neither TextView nor
        // ImageView are left alone.
        if (view instanceof TextView) {
            if (value == null) {
                ((TextView) view).setText("");
                return;
            }

            // An Integer goes to setText(int) and is read as a string resource id, not printed:
            // bindView(tv, 5) looks up resource 5, so pass a String to show digits.
            if (value instanceof Integer) {
                ((TextView) view).setText((Integer) value);
            } else if (value instanceof CharSequence) {
                ((TextView) view).setText((CharSequence) value);
            } else {
                ((TextView) view).setText(value.toString());
            }

        } else if (view instanceof ImageView) {
            // For images a null value keeps the current picture rather than clearing it, unlike
            // the text case.
            if (value == null) {
                return;
            }

            // A String is loaded as an image URI by Universal Image Loader, an Integer is a
            // drawable resource id, and other value types are ignored.
            if (value instanceof String) {
                ImageLoader.getInstance().displayImage((String) value, (ImageView) view);
            } else if (value instanceof Integer) {
                ((ImageView) view).setImageResource(((Integer) value).intValue());
            } else if (value instanceof Bitmap) {
                ((ImageView) view).setImageBitmap((Bitmap) value);
            } else if (value instanceof Drawable) {
                ((ImageView) view).setImageDrawable((Drawable) value);
            }
        }
    }

    /**
     * Cached flavor; empty means it has not been built yet.
     */
    private static String FLAVOR = "";

    public static String getFlavor() {
        // Built once from Configure's utm source: none gives "GooglePlay", a source "abc" gives
        // "GooglePlay/abc"; after that the cache is kept until setupFlavor replaces it.
        if (TextUtils.isEmpty(FLAVOR)) {
            String utmSource = Configure.ins().getUtmSource();
            if (TextUtils.isEmpty(utmSource)) {
                FLAVOR = "GooglePlay";
            } else {
                FLAVOR = new StringBuilder("GooglePlay").append("/").append(utmSource).toString();
            }
        }
        return FLAVOR;
    }

    /**
     * Overwrites the cache in the same format as getFlavor, so a later getFlavor returns this
     * value instead of reading Configure.
     */
    public static void setupFlavor(String flavor) {
        if (TextUtils.isEmpty(flavor)) {
            FLAVOR = "GooglePlay";
        } else {
            FLAVOR = new StringBuilder("GooglePlay").append("/").append(flavor).toString();
        }
    }

    public static boolean isGooglePlayVersion() {
        return "GooglePlay".equalsIgnoreCase("GooglePlay");
    }

    private static String DEVICE_ID = "";

    /**
     * IMEI, then Android ID, then a UUID from the serial number, then a stored random id.
     */
    public static String getDeviceId() {
        // The chain runs only while the cache is empty, and each source is tried only if the ones
        // before it gave nothing: stored IMEI, device IMEI, Android ID, serial number, stored
        // random id.
        if (TextUtils.isEmpty(DEVICE_ID)) {
            String id = null;
            try {
                id = Configure.ins().getPhoneIMEI();
                if (TextUtils.isEmpty(id)) {
                    id = getDeviceIMEI();
                }

                if (TextUtils.isEmpty(id)) {
                    id = getAndroidId();
                }

                if (TextUtils.isEmpty(id)) {
                    String serialNo = Build.SERIAL;
                    if (!TextUtils.isEmpty(serialNo)) {
                        // nameUUIDFromBytes is a name-based UUID, so the same serial always yields
                        // the same id; getBytes uses the platform default charset.
                        UUID uuid = UUID.nameUUIDFromBytes(serialNo.getBytes());
                        id = uuid.toString();
                    }
                }

                if (TextUtils.isEmpty(id)) {
                    id = Configure.ins().getRandomDeviceId();
                }
                // If every source is empty the cache stays empty and the whole chain runs again on
                // the next call.
                DEVICE_ID = id;
                LogUtil.d(TAG, "getDeviceId:%s", TextUtils.isEmpty(id) ? "" : id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return DEVICE_ID;
    }

    private static String IMEI = "";

    public static String getDeviceIMEI() {
        if (TextUtils.isEmpty(IMEI)) {

        }
        return IMEI;
    }

    private static String ANDROID_ID;

    public static String getAndroidId() {
        // Starts as null, which TextUtils.isEmpty also treats as empty, so a null answer from
        // Settings is fetched again next time.
        if (TextUtils.isEmpty(ANDROID_ID)) {
            Context context = AppApplication.getContext();
            ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        }
        return ANDROID_ID;
    }

    private static String DEVICE_SIGN = "";

    public static String getDeviceSign() {
        // getDeviceId runs first so the hash below sees the cached id.
        if (TextUtils.isEmpty(DEVICE_ID)) {
            getDeviceId();
        }

        if (TextUtils.isEmpty(DEVICE_SIGN)) {
            // The sign is the lowercase md5 hex of the device id plus a fixed suffix; it is cached
            // once built, so if DEVICE_ID was still empty at that moment the sign is the hash of
            // the suffix alone and stays that way.
            String d = DEVICE_ID + "DEVICE_SIGN_SALT_PLACEHOLDER";
            DEVICE_SIGN = Utils.md5sum(d).toLowerCase();
        }
        return DEVICE_SIGN;
    }

    public static String getDeviceInfo() {
        JSONObject di = new JSONObject();
        // Keys are added in order inside one try, so if reading the user info throws, the JSON
        // keeps only the device keys put before it.
        try {
            di.put("manufacturer", Build.MANUFACTURER);
            di.put("model", Build.MODEL);
            di.put("cpu", Build.CPU_ABI);
            // E.g. release "9" with SDK 28 gives "Android_9_28".
            di.put("os", "Android_" + Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT);
            di.put("version", "3.5.145_f746b208");
            di.put("account", UserInfoManager.getInstance().getMyInfo().getAccount());
            di.put("uid", UserInfoManager.getInstance().getMyUid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return di.toString();
    }


    public static String executeCmd(String cmd) {
        String result = "";
        Runtime runtime = Runtime.getRuntime();
        try {
            // Runtime.exec splits the command on whitespace and runs it without a shell; only
            // standard output is read, in 1024-character chunks until end of stream.
            Process process = runtime.exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream()));
            StringBuffer buff = new StringBuffer();
            char[] buffer = new char[1024];
            int count = 0;
            while ((count = reader.read(buffer)) != -1) {
                buff.append(buffer, 0, count);
            }
            reader.close();
            return buff.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void close(Closeable... closeables) {
        // A null array or null entries are skipped, and each close has its own try so one failure
        // does not stop the rest.
        int len = closeables != null ? closeables.length : 0;
        for (int i = 0; i < len; ++i) {
            if (closeables[i] == null) {
                continue;
            }

            try {
                closeables[i].close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getRealPathFromURI(Uri contentUri, Context context) {
        String[] proj = { MediaStore.Images.Media.DATA };
        // Asks only for the DATA column of the given content Uri.
        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null,
            null);
        Cursor cursor = null;
        try {

            // loadInBackground runs the query on the calling thread here, so calling this on the
            // main thread blocks it.
            cursor = loader.loadInBackground();
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index != -1) {
                    // Only the first row's DATA is returned; no cursor, no rows, no such column or
                    // an error all give "".
                    return cursor.getString(column_index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // A Cursor is Closeable, so the shared close helper handles both null and close
            // errors.
            close(cursor);
        }
        return "";
    }

    public static boolean handleInternalUrlAction(String ustring) {

        // Returns true only when the link was acted on; empty input, no matching prefix or no
        // usable action all give false.
        if (!TextUtils.isEmpty(ustring)) {
            for (String furl : RCSHOW_URLS) {
                if (ustring.startsWith(furl)) {
                    Map<String, String> params = HttpUtil.getParams(ustring);
                    String fname = params.get("f");
                    // Without an "f" parameter the loop goes on to later prefixes; once "f" is
                    // present every switch branch returns, so no further prefix is tried.
                    if (TextUtils.isEmpty(fname)) {
                        continue;
                    }
                    switch (fname) {
                        case "liveRoom": {
                            String uid = params.get("uid");
                            String sid = params.get("sid");
                            String cid = params.get("cid");
                            String cate = params.get("cate");

                            LogUtil.e(TAG, "liveRoom:uid=%s,sid=%s,cid=%s", uid, sid, cid);
                            // sid and cid must parse as ints, and a failure returns false before
                            // the room is entered; uid and cate fall back to 0, and cate "1" sets
                            // isCate.
                            try {
                                SingerSummary summary = new SingerSummary();
                                summary.isLiving = true;
                                summary.sid = Integer.parseInt(sid);
                                summary.cid = Integer.parseInt(cid);
                                summary.uid = parseInt(uid, 0);
                                summary.isCate = parseInt(cate, 0) == 1;
                                // The remaining summary fields get fixed defaults since the link
                                // does not carry them.
                                summary.nick = "";
                                summary.people = "0";
                                summary.live_duration = "0";
                                SessionEntryManager.getInstance().enterShowRoom(summary, null);
                                // The entry is reported to both trackers with the same pair of
                                // labels.
                                UserActionTracker.sendAction("\u9032\u76f4\u64ad\u9593", "\u7f51\u9875\u94fe\u63a5");
                                NewUserTracker.sendAction("\u9032\u76f4\u64ad\u9593", "\u7f51\u9875\u94fe\u63a5");
                                return true;
                            } catch (Exception e) {
                                return false;
                            }
                        }
                        case "addFriend": {
                            // The friend to find comes from the "data" parameter and is handed to
                            // the search screen as its search text, possibly null.
                            String uid = params.get("data");
                            LogUtil.e(TAG, "addFriend:%s", uid);
                            Activity activity = ActivityManager.getInstance().currentActivity();
                            if (activity != null) {
                                Bundle extra = new Bundle();
                                extra.putString("SEARCH_CONTENT", uid);
                                startActivity(activity, SearchFriendsActivity.class, extra);
                                UserActionTracker.sendAction("\u7f51\u9875\u94fe\u63a5", "\u52a0\u597d\u53cb");
                                return true;
                            }
                            return false;
                        }
                        case "recruit": {
                            Activity activity = ActivityManager.getInstance().currentActivity();
                            if (activity != null) {
                                startActivity(activity, RecruitActivity.class);
                                return true;
                            }
                            return false;
                        }
                        case "secretary": {
                            Activity activity = ActivityManager.getInstance().currentActivity();
                            if (activity != null) {
                                // The current activity is only checked, not passed; IntentHelper
                                // starts the chat with a fixed id and a localized name.
                                IntentHelper.startChatActivity(10000, ResourceUtils.getString(R.string.braderix_secretary));
                                return true;
                            }
                            return false;
                        }

                        // An unrecognized action name gives false even though the host matched.
                        default:
                            return false;
                    }
                }
            }
        }

        return false;
    }

    public static void changeLanguage(String lang) {
        if (TextUtils.isEmpty(lang)) {
            return;
        }

        // Changes the application context's resources only.
        Resources resources = AppApplication.getContext().getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Locale currentLocale = configuration.locale;
        Locale nextLocale = null;
        // Codes other than these four leave nextLocale null and return without any change, e.g.
        // "fr".
        switch (lang) {
            case "ru":
                nextLocale = new Locale("ru");
                break;

            case "zh":
                nextLocale = Locale.SIMPLIFIED_CHINESE;
                break;

            case "tw":
                nextLocale = Locale.TRADITIONAL_CHINESE;
                break;

            case "en":
                nextLocale = Locale.US;
                break;
        }
        if (nextLocale == null) {
            return;
        }

        // Updates only when language or country differ: with zh_TW current, "zh" means zh_CN,
        // whose country differs, so the configuration is updated.
        if (currentLocale == null
            || (!currentLocale.getLanguage().equalsIgnoreCase(nextLocale.getLanguage()) ||
            !currentLocale.getCountry().equalsIgnoreCase(nextLocale.getCountry()))) {
            configuration.locale = nextLocale;
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    public static int parseInt(String number, int defaultValue) {
        try {
            // "42" gives 42; null, "12a" or a value out of int range logs a stack trace and
            // returns the default.
            defaultValue = Integer.parseInt(number);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static long parseLong(String number, long defaultValue) {
        // Same rules as parseInt but with the long range.
        try {
            defaultValue = Long.parseLong(number);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static void launchAppStore(Context context, String packageName, String appMarket) {
        try {
            if (TextUtils.isEmpty(packageName)) {
                return;
            }

            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent = new Intent("android.intent.action.VIEW",uri);

            // A non-empty appMarket limits the intent to that store's package.
            if (!TextUtils.isEmpty(appMarket)) {
                intent.setPackage(appMarket);
            }

            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, like the application, start the
            // store; any failure, such as no app handling the intent, is caught and logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void launchGooglePlayStore() {
        AppApplication context = AppApplication.getContext();
        // Opens this app's own listing, limited to the Play Store package.
        launchAppStore(context, context.getPackageName(), "com.android.vending");
    }

    public static String getBuglyAppId() {
        // Picks one of two fixed app ids depending on isInternationalVersion.
        if (isInternationalVersion()) {
            return "BUGLY_APP_ID_INTERNATIONAL_PLACEHOLDER";
        } else {
            return "BUGLY_APP_ID_PLACEHOLDER";
        }
    }

    public static boolean isInternationalVersion() {
        String flavor = "com.braderix.international";
        return flavor.contains("international");
    }

}
