/*
 * Measures download speed. Callers add received byte counts with feed, and after start a
 * background Timer samples the running total every two seconds and reports the rate in KB/s
 * through onNetSpeedUpdate. dispose stops the timer, and start does nothing while a timer exists.
 */
package com.braderix.mira;

import java.util.Timer;
import java.util.TimerTask;

public class NetSpeedCalculator {
	private InternalVideo mInternalVideo;
	private Timer mTimer;
	private TimerTask mTimerTask;

	private long curReceiveBytes = 0;
	private long mLastReceiveBytes = 0;
	private long mLastTimeStamp = 0;

	public NetSpeedCalculator(InternalVideo video) {
		mInternalVideo = video;
	}

	public void feed(long bytes) {
		curReceiveBytes += bytes;
	}

	public void start() {
		if (mTimer == null) {
			mTimer = new Timer();
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					// The first tick, and any tick while no bytes have been counted, only records
					// a baseline for the next tick.
					if (mLastTimeStamp == 0 || mLastReceiveBytes == 0) {
						mLastTimeStamp = System.currentTimeMillis();
						mLastReceiveBytes = curReceiveBytes;
					} else {
						// Example: 409600 new bytes over 2000 ms gives 409600 * 1000 / 2000 /
						// 1024, so 200 is reported.
						long curTimeStamp = System.currentTimeMillis();
						// KB/s
						float speed = (float) (curReceiveBytes - mLastReceiveBytes) * 1000 / (float) (curTimeStamp - mLastTimeStamp) / 1024;
						mLastTimeStamp = curTimeStamp;
						mLastReceiveBytes = curReceiveBytes;
						if (mInternalVideo != null) {
							mInternalVideo.onNetSpeedUpdate((int) speed);
						}
					}
				}
			};
			mTimer.schedule(mTimerTask, 2000, 2000);
		}
	}

	public void dispose() {
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

}
