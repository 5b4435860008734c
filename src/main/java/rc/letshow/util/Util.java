/*
 * Static helpers for the app: emoticon spans, extracting text between two markers, null-safe
 * string checks, dp/sp/px conversion from display metrics, password character checks, today's date
 * as a number, Google Play Services and FCM token registration, package and process lookups, and
 * share links. The public screen size fields hold no logic here.
 */
package rc.letshow.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rc.letshow.AppApplication;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.model.face.FaceInfo;
import rc.letshow.common.utils.LogUtil;

public class Util {
    /**
     * These are public mutable values that stay 0 until some caller assigns them; nothing in this
     * class reads them.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int keyBoardHeight = 0;;

    // 密码类型字符限制，使用字符的反集（不在此范围内）
    private final static String PASSWORD_PATTERN = "[^A-Za-z0-9~!`@#\\$%" + "\\^&\\*\\(\\)_" + "\\+-=\\[\\]\\{\\};'\\\\:\"\\|,\\./<>\\?]";

    /**
     * 获取指定表情的SpannableString
     */
    public static SpannableString getSysFace(Context context, FaceInfo faceInfo, int faceIconWidth, int faceIconHeight) {
        // A missing context or face yields null, not an empty span.
        if(context == null || faceInfo == null) {
            return null;
        }
        // With the tip "abc", the text is "[smile=abc][/smile]", 19 characters, and the image span
        // covers all of them, so only the picture shows; a face without an id or resource falls
        // back to its plain tip.
        if (faceInfo.m_nId >= 0 && faceInfo.m_nResId != 0) {
            String txt = "[smile=" + faceInfo.m_strTip + "][/smile]";
            Drawable smile = context.getResources().getDrawable(faceInfo.m_nResId);
            // 设置表情图片显示大小.
            smile.setBounds(0, 0, faceIconWidth, faceIconHeight);
            ImageSpan imgSpan = new ImageSpan(smile, ImageSpan.ALIGN_BOTTOM);
            SpannableString spanStr = new SpannableString(txt);
            spanStr.setSpan(imgSpan, 0, txt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spanStr;
        } else {
            return new SpannableString(faceInfo.m_strTip);
        }
    }

    /**
     * The value is parsed as a long and then cast, so "2147483648" wraps to -2147483648; text that
     * is not numeric throws NumberFormatException.
     */
    public static int getBetweenInt(String totalStr, int startIndex, String flagStart, String flagEnd, int defValue) {
        String str = getBetweenString(totalStr, startIndex, flagStart, flagEnd);
        if (!isEmptyStr(str)) {
            return (int) Long.parseLong(str);
        } else {
            return defValue;
        }
    }

    public static String getBetweenString(String totalStr, int startIndex, String flagStart, String flagEnd) {
        if (isEmptyStr(totalStr) || isEmptyStr(flagStart) || isEmptyStr(flagEnd)) {
            return "";
        } else {
            // For "a<x>12</x>" with markers "<x>" and "</x>" from index 0, the start is found at
            // 1, the end search begins at 4 and finds 6, and "12" is returned; a missing marker or
            // an empty input gives "".
            int posStart = totalStr.indexOf(flagStart, startIndex);
            if (posStart != -1) {
                int posEnd = totalStr.indexOf(flagEnd, posStart + flagStart.length());
                if (posEnd != -1) {
                    return totalStr.substring(posStart + flagStart.length(), posEnd);
                }
            }
            return "";
        }
    }

    public static boolean isEmptyStr(String tag) {
        return tag == null || tag.length() <= 0;
    }

    public static boolean equals(String src, String dst) {
        if (src == null && dst == null) {
            return true;
        } else if (src != null && dst != null) {
            return src.equals(dst);
        }

        return false;
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values: 3dp at density 1.5 is 4.5, plus 0.5
        // gives 5.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
     */
    public static int px2sp(Context context, float pxValue) {
        // scaledDensity includes the user's font scale, so sp results differ from dp results when
        // the font size is changed.
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
     */
    public static int sp2px(Context context, float spValue) {
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    // 判断是否是密码格式(匹配组成密码的字符是否符合规范)
    public static boolean isPasswordFormat(String password) {
        // The pattern is compiled on every call; an empty password contains no disallowed
        // character and so passes.
        Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
        Matcher matcher;
        matcher = pattern.matcher(password);
        boolean b = matcher.find();// 匹配是否包含不符合许可的字符
        return !b;
    }

    // 获取当前的日期
    public static int getToday() {
        Date now = new Date();
        // The yyyyMMdd pattern gives an eight-digit number in the default time zone, so numeric
        // order matches calendar order.
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyyMMdd");
        String s = outFormat.format(now);
        return Integer.parseInt(s);
    }

    /**
     * Checks whether Google Play Services is available on the device and
     * logs the reason if it is not.
     */
    public static boolean checkPlayServices(Context context) {
        // Every result other than SUCCESS returns false; the branches differ only in what they
        // log.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                    LogUtil.i("FCM", "GooglePlay need update");
                } else {
                    LogUtil.i("FCM", "UserResolvableError code: %d", resultCode);
                }
            } else {
                LogUtil.i("FCM", "This device is not support GooglePlay.");
            }

            return false;
        }
        return true;
    }

    /**
     * 用于添加FCM Token
     */
    public static void addFCMToken(Context w) {
        // Nothing happens without Play Services; otherwise the device subscribes to topic "all"
        // and the token is sent to the server through the IM API.
        if (checkPlayServices(w)) {
            String token = FirebaseInstanceId.getInstance().getToken();
            FirebaseMessaging.getInstance().subscribeToTopic("all");
            LogUtil.d("FCM", "Add FCM FirebaseInstanceId " + token);
            WidgetApp.getInstance().getApiCore().getImApi().addDeviceToken(token);
        }
    }

    public static boolean isAppInstalled(Context context, String packageName){
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // A NameNotFoundException is swallowed and leaves packageInfo null, which reports the
            // package as not installed.
            packageInfo = packageManager.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {

        }
        if(packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isAppInstalled(String packageName){
        final PackageManager packageManager = AppApplication.getContext().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {

        }
        if(packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isAppRunning(String processName) {
        ActivityManager am = (ActivityManager) AppApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        // The process list can be null, and the name must match exactly.
        if(runningAppProcesses != null) {
            for(ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if(processInfo.processName.equals(processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String buildShareUrl(SingerSummary data) {
        return buildShareUrl(data.uid, data.sid, data.cid);
    }

    public static String buildShareUrl(long uid, long sid, long cid) {
        StringBuilder strBuilder = new StringBuilder();
        // Long ids need no URL encoding, so they are appended directly as query values.
        return strBuilder.append("https://share.example/index.php?c=appLive&a=shareLive&uid=")
                .append(uid)
                .append("&f=liveRoom&sid=")
                .append(sid)
                .append("&cid=")
                .append(cid)
                .toString();
    }
}
