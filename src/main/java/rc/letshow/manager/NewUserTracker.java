/*
 * Sends retention and action events only for new users. init creates the instance only when
 * Configure holds an install day that is at most 14 days ago, and it sends at most one retention
 * event per day. Each sendAction does nothing unless init created the instance, and it prefixes
 * the event name with the label from getFrom.
 */
package rc.letshow.manager;

import android.os.Bundle;

import rc.letshow.AppApplication;
import rc.letshow.Configure;
import rc.letshow.util.AppUtils;
import rc.letshow.util.Util;

public class NewUserTracker {
    private static NewUserTracker INSTANCE;

    private NewUserTracker() {

    }

    private static final int TRACK_DAYS = 14;

    /**
     * Builds the same label as the install tracker's flavor label. Example: flavor "RcShow/x"
     * gives "新用户__RC_x".
     */
    private String getFrom() {
        String from = "新用户__" + AppUtils.getFlavor().replaceAll("/", "_");
        if (from.contains("GooglePlay")) {
            from = from.replace("GooglePlay", "GP");
        } else if (from.contains("RcShow")) {
            from = from.replace("RcShow", "RC");
        }
        return from;
    }

    private static final String TAG = NewUserTracker.class.getSimpleName();

    public static void init() {
        if (INSTANCE == null) {
            int installedTime = Configure.ins().getInstalledDay(); //安装日
            int today = Util.getToday();
            // Example: with an install day of 100, today 114 passes because 100 + 14 is not less
            // than 114, while today 115 returns. Both days are compared as integers.
            if (installedTime <= 0 || installedTime + TRACK_DAYS < today) { //如果不是新安装,  或者安装已经大于14天
                return;
            }
            INSTANCE = new NewUserTracker();
            // The instance already exists at this check, so actions are still tracked on a day
            // whose retention event has already been sent.
            if (Configure.ins().getSendStayDay() == today) {
                return;
            }
            Configure.ins().setSendStayDay(today);
            int stayDay = today - installedTime; // 计算留存天数

            // On the install day itself stayDay is 0, so nothing is sent, but the day is still
            // marked as sent.
            if (stayDay > 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("留存天数", stayDay);
                bundle.putString("天数", String.valueOf(stayDay) + "天");
                FirebaseAnalyticsManager.getInstance().gaSendEvent(FirebaseAnalyticsManager.ShortTips.USER_STAY, bundle);
            }
        }
    }

    public static void sendAction(String tip) {
        if (INSTANCE == null) {
            return;
        }
        FirebaseAnalyticsManager.getInstance().gaSendEvent(INSTANCE.getFrom() + "_" + tip, null);
    }

    public static void sendAction(int tipResource, String tip) {
        // The resource text becomes the event tip and the second argument becomes the label.
        sendAction(AppApplication.getContext().getString(tipResource), tip);
    }

    public static void sendAction(String tip, String name) {
        if (INSTANCE == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("label", name);
        FirebaseAnalyticsManager.getInstance().gaSendEvent(INSTANCE.getFrom() + "_" + tip, bundle);
    }

    public static void sendAction(String tip, String name, long value) {
        if (INSTANCE == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("result", String.valueOf(value));
        // Here name joins the event name instead of becoming a label, and the value goes into the
        // bundle as a string under "result".
        FirebaseAnalyticsManager.getInstance().gaSendEvent(INSTANCE.getFrom() + "_" + tip + "_" + name, bundle);
    }

}
