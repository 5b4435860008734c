/*
 * Formats a millisecond timestamp relative to now. A time on today's calendar date shows only
 * "HH:mm". A time inside the last seven calendar days but before today's midnight shows
 * "yesterday" when it falls within 24 hours of that midnight, and a weekday name otherwise.
 * Anything else shows the full date. The dayOnly variants drop the clock part. Every call reuses
 * the shared Date and SimpleDateFormat fields, so one instance should serve one thread at a time.
 */
package rc.letshow.ui.im.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import rc.letshow.AppApplication;
import rc.letshow.ui.R;

public class TimeUtils {

  /**
   * 86,400,000 ms, which fits in an int.
   */
  private static final int ONE_DAY_TIME = 24 * 60 * 60 * 1000;

  private static final int ONE_WEEK_TIME = 7 * ONE_DAY_TIME;

  private Date mDate = new Date();

  private Date mTodayDate = new Date();

  private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

  private SimpleDateFormat mTodayFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

  private SimpleDateFormat mDayOnlyFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());

  private String yesterdayString;

  /**
   * Indexed by DAY_OF_WEEK minus 1, so the resource array must hold seven names starting with
   * Sunday.
   */
  private String[] weeks;

  public TimeUtils() {
    Context context = AppApplication.getContext();
    yesterdayString = context.getString(R.string.yesterday);
    weeks = context.getResources().getStringArray(R.array.weeks);
  }

  public String getTimeWithHourMinute(long originalTime) {
    return getTime(originalTime, false);
  }

  public String getTimeOnlyDay(long originalTime) {
    return getTime(originalTime, true);
  }

  private String getTime(long time, boolean dayOnly) {
    mTodayDate.setTime(System.currentTimeMillis());
    mDate.setTime(time);

    Calendar curCalendar = Calendar.getInstance();
    Calendar lastWeekFirstDay = Calendar.getInstance();
    // Midnight six days before today, so the window covers the last seven calendar days; older
    // times skip the weekday wording.
    lastWeekFirstDay.set(Calendar.HOUR_OF_DAY, 0);
    lastWeekFirstDay.set(Calendar.MINUTE, 0);
    lastWeekFirstDay.set(Calendar.SECOND, 0);
    lastWeekFirstDay.set(Calendar.MILLISECOND, 0);
    lastWeekFirstDay.add(Calendar.DAY_OF_MONTH, -6);

    curCalendar.setTime(mDate);
    // Sunday maps to 0 and Saturday to 6.
    int dayOfWeek = curCalendar.get(Calendar.DAY_OF_WEEK)-1;
    int year = curCalendar.get(Calendar.YEAR);
    int month = curCalendar.get(Calendar.MONTH);
    int day = curCalendar.get(Calendar.DAY_OF_MONTH);
    curCalendar.setTime(mTodayDate);
    int curYear = curCalendar.get(Calendar.YEAR);
    int curMonth = curCalendar.get(Calendar.MONTH);
    int curDay = curCalendar.get(Calendar.DAY_OF_MONTH);

    StringBuilder cancatime = new StringBuilder();
    // "Today" is decided by comparing year, month and day, not by elapsed milliseconds.
    if (curYear == year && curMonth == month && curDay == day) {
      return mTodayFormat.format(mDate);
    } else {
      if(time >= lastWeekFirstDay.getTimeInMillis()){
        // curCalendar now holds the current time, so zeroing the hour, minute and second gives the
        // start of today.
        curCalendar.set(Calendar.HOUR_OF_DAY, 0);
        curCalendar.set(Calendar.MINUTE, 0);
        curCalendar.set(Calendar.SECOND, 0);
        long todayStart = curCalendar.getTimeInMillis();
        if(todayStart > time){
          // For example, with today starting at 00:00, a message at 23:30 the previous day is 30
          // minutes earlier and shows as yesterday. A message exactly 24 hours before midnight
          // also counts as yesterday, because the test is <=.
          if(todayStart - time <= ONE_DAY_TIME){
            if(dayOnly){
              return yesterdayString;
            }else{
             return cancatime.append(yesterdayString).append(' ').append(mTodayFormat.format(mDate)).toString();
            }
          }else{
            if(dayOnly){
              return weeks[dayOfWeek];
            }else {
              return cancatime.append(weeks[dayOfWeek]).append(' ').append(mTodayFormat.format(mDate)).toString();
            }
          }
        }
      }

      // Reached by times older than the window and by times on a later day than today.
      if(dayOnly){
        return mDayOnlyFormat.format(mDate);
      }
      return mDateFormat.format(mDate);
    }
  }
}
