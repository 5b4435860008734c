/*
 * Turns epoch times and second counts into display strings: formatted dates, mm:ss durations and
 * relative "time ago" phrases taken from string resources.
 */
package rc.letshow.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rc.letshow.ui.R;

public class TimeUtil {

	public static final long MINUTE = 60;
	public static final long HOUR = 60 * MINUTE;
	public static final long DAY = 24 * HOUR;
	/**
	 * Month and year are rough values in seconds: a month counts as 31 days and a year as 12 such
	 * months, or 372 days.
	 */
	public static final long MONTH = 31 * DAY;
	public static final long YEAR = 12 * MONTH;

	/**
	 * @param milliseconds
	 *            millisecond
	 * @param format
	 *            dateformat
	 * @return the time formatted with the given format
	 */
	public static String getDateTimeFormated(long milliseconds, String format) {
		Date date = new Date();
		date.setTime(milliseconds);
		return new SimpleDateFormat(format, Locale.getDefault()).format(date);
	}

	public static String formatTimeMMSS(long seconds) {
		int minute = (int) (seconds / MINUTE);
		// Minutes are not capped at 59, so 3725 seconds gives "62:05".
		int second = (int) (seconds - minute * MINUTE);

		return String.format(Locale.getDefault(), "%02d:%02d", minute, second);
	}

	/**
	 *
	 * @param timeSeconds
	 *            second
	 * @return time relative to now
	 */
	public static String getTimePass(long timeSeconds) {
		// timeSeconds is an epoch time in seconds. A gap of 5400 seconds gives the hour string
		// with 1, and 40 hours falls into "yesterday". Anything 372 days or older falls back to a
		// yyyy.M.d date, and a time in the future gives a negative gap that reads as "just now".
		long now = System.currentTimeMillis() / 1000;
		long timePass = now - timeSeconds;
		if (timePass < TimeUtil.MINUTE) {
			return ResourceUtils.getString(R.string.just_now);
		} else if (timePass < TimeUtil.HOUR) {
			long minute = timePass / TimeUtil.MINUTE;
			return ResourceUtils
					.getString(R.string._minutes_ago, minute);
		} else if (timePass < TimeUtil.DAY) {
			long hour = timePass / TimeUtil.HOUR;
			return ResourceUtils.getString(R.string._hour_ago, hour);
		} else if (timePass < 2 * TimeUtil.DAY) {
			return ResourceUtils.getString(R.string.yesterday);
		} else if (timePass < TimeUtil.MONTH) {
			long days = timePass / TimeUtil.DAY;
			return ResourceUtils.getString(R.string._day_ago, days);
		} else if (timePass < TimeUtil.YEAR) {
			long month = timePass / TimeUtil.MONTH;
			return ResourceUtils.getString(R.string._month_ago, month);
		} else {
			return getDateTimeFormated(timeSeconds * 1000, "yyyy.M.d");
		}
	}
}
