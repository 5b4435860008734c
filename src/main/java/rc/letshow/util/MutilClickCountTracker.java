/*
 * Reports true once clicks reach a target count (5 by default). A click arriving more than 3000 ms
 * after the first click of the current series resets the count. It keeps returning true on later
 * clicks until such a reset.
 */
package rc.letshow.util;

import rc.letshow.common.utils.LogUtil;

public class MutilClickCountTracker {
	public static final String TAG = "LongClickCountTracker";
	
	private int _curCount;
	private int _count;
	private long _lastTicket;
	

	public MutilClickCountTracker() {
		_count = 5;
	}

	public MutilClickCountTracker(int count) {
		_count = count;
	}
	
	public boolean onClick() {
		if (_lastTicket == 0)
			_lastTicket = System.currentTimeMillis();
		else {
			if (System.currentTimeMillis() - _lastTicket > 3000) {
				_lastTicket = 0;
				_curCount = 0;
			}
		}
		LogUtil.d(TAG, "count:%d | %d", _curCount, _count);
		_curCount++;
		return (_curCount >= _count);
	}
	
	
}
