/*
 * Wraps Firebase Analytics for event logging and simple duration tracking. gaSendEvent logs a
 * named event with a bundle. timingBegin records a start time under a name in a shared static map.
 * timingEnd computes the elapsed milliseconds, buckets them through getTimeCategory into a range
 * label, and logs an event whose name joins the category, timing name, label, name and bucket,
 * then removes the start time. Category and ShortTips only supply string constants used as event
 * names or parts of names.
 */
package rc.letshow.manager;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rc.letshow.AppApplication;
import rc.letshow.common.utils.LogUtil;

/**
 * Firebase Analytics
 */

public class FirebaseAnalyticsManager {
    public static final String TAG = "FirebaseAnalyticsManager";
    private static FirebaseAnalyticsManager instance_;

    /**
     * Event names passed as the first argument of gaSendEvent, as the install tracker does with
     * APP_INSTALL.
     */
    public static class Category {
        public static final String APP_INSTALL = "安装";
        // 注册
        public static final String REGISTER = "注册";
        // 登录
        public static final String LOGIN = "登录";
        // 语音群房间信息
        public static final String VOICE_ROOM = "语音群";
        // 新用户
        public static final String NEW_USERS = "新用户";
        // 系统信息
        public static final String SYSTEM_INFO = "系统信息";
        // 普通用户（语音群内行为）
        public static final String USER_ACTION = "用户行为";
        // 直播间信息
        public static final String LIVE_ROOM = "直播间";

        public static final String VIEW_HIT = "VIEW_HIT";
        public static final String CAMPAIGN = "CAMPAIGN";
        public static final String EXCEPTION = "EXCEPTION";

        /**
         * Bucket labels returned by getTimeCategory, in seconds. Each lower bound is inclusive and
         * each upper bound exclusive: "0_01" means under 0.1 s, and "60_" means 60 s or more.
         */
        public static class Timing {
            public static final String TIME_0_01 = "0_01";
            public static final String TIME_01_1 = "01_1";
            public static final String TIME_1_5 = "1_5";
            public static final String TIME_5_10 = "5_10";
            public static final String TIME_10_60 = "10_60";
            public static final String TIME_60_ = "60_";
        }
    }

    /**
     * Short strings used as event names or name parts, as NewUserTracker does with USER_STAY for
     * its retention event.
     */
    public static class ShortTips {
        // 方式
        public static final String VIA_PHONE = "phone";
        public static final String VIA_RC_ACCOUNT = "RC";
        public static final String VIA_FACEBOOK = "FB";
        // 成功失败
        public static final String SUCCESS = "成功";
        public static final String FAILED = "失败";
        // 动作
        public static final String ENTER_MY_ROOM = "进开播间";
        public static final String ENTER_LIVE_ROOM = "进直播间";
        public static final String SEND_CHAT_MSG = "發送消息";
        public static final String ENTER = "进入";
        public static final String BUY_SHOWCARD = "買秀卡";
        // 模块
        public static final String MAIN_PAGE = "MainFrame";
        public static final String VOICE_GROUP = "语言群";
        public static final String VOICE_ROOM_SCREEN = "語音房公屏";
        public static final String FRIENDS = "好友";
        public static final String WEB = "网页链接";
        public static final String MOUNT = "座骑";
        public static final String MESSAGE = "消息";
        public static final String SHOWCARD = "秀卡";
        public static final String VERSION_UPDATE = "版本更新";
        // 直播间行为
        public static final String LIVE_ROOM_ACTION = "直播间行为";
        public static final String VOICE_ROOM_ACTION = "语音房行为";
        public static final String ADD_FRIEND = "加好友";
        public static final String FEEDBACK = "反饋";
        public static final String MINE = "我";
        // 新增功能
        public static final String REGISTER_ALT_SUCCEED = "小號成功";
        public static final String REGISTER_ALT_FAILED = "小號失敗";
        public static final String DONE_UPDATE = "完成更新";
        public static final String GIVE_UP_UPDATE = "放棄更新";
        public static final String BUY_MOUNT = "买座骑";
        /**
         * 用户留存
         */
        public static final String USER_STAY = "用户留存";
    }

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Start times in epoch milliseconds, keyed by timing name. The map is static, so it is shared
     * by all callers, and a second timingBegin with the same name overwrites the first start time.
     */
    static Map<String, Long> g_timings = new HashMap<String, Long>();

    public static FirebaseAnalyticsManager getInstance() {
        if (instance_ == null) {
            instance_ = new FirebaseAnalyticsManager();
        }
        return instance_;
    }

    private FirebaseAnalyticsManager() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppApplication.getContext());
    }

    /**
     * Passes straight to logEvent. The bundle may be null, as NewUserTracker.sendAction(String)
     * passes.
     */
    public void gaSendEvent(String eventName, Bundle bundle) {
        LogUtil.i(TAG, "gaSendEvent, %1$s: %2$s", eventName, bundle);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public void timingBegin(String timingName) {
        LogUtil.d(TAG, "timingBegin, %1$s, %2$s, %2$s, %4$s" + timingName);
        g_timings.put(timingName, System.currentTimeMillis());
    }

    /**
     * Returns "unknown" when no start time is recorded. Example: a start 2500 ms ago is not under
     * 100 or under 1000 but is under 5000, so the result is "1_5".
     */
    private String getTimeCategory(String timingName) {
        String timeCategory = "unknown";
        Long time = g_timings.get(timingName);
        if (time != null) {
            long slaps = System.currentTimeMillis() - time.longValue();
            if (slaps < 100) {
                timeCategory = Category.Timing.TIME_0_01;
            } else if (slaps < 1000) {
                timeCategory = Category.Timing.TIME_01_1;
            } else if (slaps < 5000) {
                timeCategory = Category.Timing.TIME_1_5;
            } else if (slaps < 10000) {
                timeCategory = Category.Timing.TIME_5_10;
            } else if (slaps < 60000) {
                timeCategory = Category.Timing.TIME_10_60;
            } else {
                timeCategory = Category.Timing.TIME_60_;
            }
        }
        return timeCategory;
    }

    /**
     * Does nothing if timingBegin was never called for this name. Elapsed time is read here and
     * again inside getTimeCategory, so the bucket comes from a slightly later clock reading than
     * the logged slaps. Example: category "A", timing "t", label "L" and name "N" after 2.5 s give
     * the event "A_t_L_N_1_5" with slaps 2500.
     */
    public void timingEnd(String timingName, String category, String name, String label) {
        LogUtil.d(TAG, "timingEnd, ", timingName, category, name, label);
        Long time = g_timings.get(timingName);
        if (time != null) {
            long slaps = System.currentTimeMillis() - time.longValue();
            String timeCategory = getTimeCategory(timingName);
            Bundle bundle = new Bundle();
            String eventName = category + "_" + timingName + "_" + label + "_" + name + "_" + timeCategory;
            bundle.putLong("slaps", slaps);
            mFirebaseAnalytics.logEvent(eventName, bundle);
            // Once the start time is removed, another timingEnd for the same name logs nothing
            // until timingBegin runs again.
            g_timings.remove(timingName);
            LogUtil.d(TAG, "send timing[%s]:%s,%s,%s,time:%.2f", timingName, category, name, label, slaps / 1000.0);
        }
    }

    private boolean isRightCategoryName(String categoryNmme) {
        return categoryNmme.length() < 40;
    }

    private boolean isRightParamName(String paramName) {
        return paramName.length() < 40 && isStringFormatCorrect(paramName);
    }

    private boolean isStringFormatCorrect(String paramName) {
        Pattern p = Pattern.compile("[a-zA-Z_0-9]+");
        Matcher matcher = p.matcher(paramName);
        return matcher.matches();
    }

}
