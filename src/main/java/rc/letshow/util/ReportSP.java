/*
 * Keeps a per-account, per-day count of submitted reports in a private preferences file so that
 * the daily limit of 5 outlasts restarts. Each counter's key is a prefix, then today's formatted
 * date, then the account uid, so a new day or a new account starts from zero. Entries from earlier
 * days are purged when the singleton is created. The count is cached in todayTimes and reloaded
 * whenever the logged-in uid changes.
 */
package rc.letshow.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

import rc.letshow.AppApplication;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.model.PersonInfo;

public class ReportSP {
    private SharedPreferences sharedPreferences;

    //每个账户每天最多可举报次数
    private int MAX_REPORT_TIMES_PER_ACCOUNT_PER_DAY = 5;
    /**
     * Uid the cached count belongs to; a different uid from getMyInfo triggers a reload of
     * todayTimes.
     */
    private long currentUid;
    /**
     * Cached count for currentUid; canReportToday and todayReportTimes refresh it from the stored
     * value.
     */
    private int todayTimes;
    //key
    private final String SP_KEY_REPORT_TIMES = "REPORT_TIMES";
    private final String DATE_FORMAT = "yyyy-MM-dd";

    //singleton
    public static ReportSP getInstance() {
        // Lazily creates the single instance under a class lock; its constructor also purges stale
        // days.
        if (instance == null) {
            synchronized (ReportSP.class) {
                if (instance == null) {
                    instance = new ReportSP();
                }
            }
        }
        return instance;
    }

    public static ReportSP instance;

    private ReportSP() {
        sharedPreferences = AppApplication.getContext()
                .getSharedPreferences("ReportSP", Context.MODE_PRIVATE);
        //清除以前的所有数据
        clearPreviousData();
    }

    /**
     * When nobody is logged in, all reports share the "null_uid" counter. currentUid is assigned
     * before todayReportTimes runs because that call builds the key through this method again; in
     * the opposite order it would recurse without end.
     */
    private String getCurrentUid() {
        PersonInfo myInfo = UserInfoManager.getInstance().getMyInfo();
        if (myInfo == null) {
            return "null_uid";
        }
        long uid = myInfo.getUid();
        if (currentUid != uid) {
            currentUid = uid;
            todayTimes = todayReportTimes();
        }
        return String.valueOf(currentUid);
    }

    /**
     * For uid 42 the key is "REPORT_TIMES", then today's date in yyyy-MM-dd form, then "42".
     */
    private String getTodayKey() {
        return SP_KEY_REPORT_TIMES
                + TimeUtil.getDateTimeFormated(System.currentTimeMillis(), DATE_FORMAT)
                + getCurrentUid();
    }

    /**
     * 清除以前的所有数据
     */
    public void clearPreviousData() {
        Map<String, ?> allPrefs = sharedPreferences.getAll();
        if (allPrefs == null) {
            return;
        }
        Iterator<String> iterator = allPrefs.keySet().iterator();
        final String currentTimeDateFormatStr = TimeUtil.getDateTimeFormated(
                System.currentTimeMillis(), DATE_FORMAT);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            // Only keys with the report prefix are touched; any that do not contain today's date
            // string belong to an earlier day and are removed.
            if (key.startsWith(SP_KEY_REPORT_TIMES) && !key.contains(currentTimeDateFormatStr)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    private int todayReportTimes() {
        // Reads the stored count for today and the current uid, and refreshes the cache as a side
        // effect.
        todayTimes = sharedPreferences.getInt(getTodayKey(), 0);
        return todayTimes;
    }

    /**
     * Increments the stored value rather than the cache, so the persisted count stays right even
     * if the cache is stale; the cache is then bumped to match.
     */
    public void increaseReportTimesToday() {
        sharedPreferences.edit()
                .putInt(getTodayKey(),
                        sharedPreferences.getInt(getTodayKey(), 0) + 1)
                .commit();

        todayTimes++;
    }

    /**
     * Both the cached count and the stored count must be below 5; after five counted reports
     * today, the second check returns false and also resyncs the cache.
     */
    public boolean canReportToday() {
        return todayTimes < MAX_REPORT_TIMES_PER_ACCOUNT_PER_DAY &&
                todayReportTimes() < MAX_REPORT_TIMES_PER_ACCOUNT_PER_DAY;
    }
}
