/*
 * Measures wall-clock time between start and end and logs both timestamps and the elapsed
 * milliseconds under its tag. end must follow start, because timeGap subtracts the stored start
 * time.
 */
package rc.letshow.util;

import rc.letshow.common.utils.LogUtil;

public class TimeRecorder {
	public String tag;
	public long timeStart;
	public long timeEnd;
	public long timeGap;

	public TimeRecorder() {
		tag = "TimeRecorder";
	}

	public TimeRecorder(String tag) {
		this.tag = "TimeRecorder_" + tag;
	}

	public void start() {
		timeStart = System.currentTimeMillis();
		LogUtil.d(tag, "timeStart " + timeStart);
	}

	public void end() {
		timeEnd = System.currentTimeMillis();
		timeGap = timeEnd - timeStart;

		LogUtil.d(tag, "timeEnd " + timeEnd);
		LogUtil.d(tag, "useTime " + timeGap);
	}

}
