/*
 * Measures elapsed milliseconds with System.nanoTime and subtracts the time spent paused. The
 * clock starts on the first getCurrentTime call, not in the constructor or in reset.
 */
package com.obtalin.video.broadcast;

public class TimeCalculator {
	
	private long mStartTimeStamp;
	//开始暂停时的时间戳
	private long mPauseBeginTimeStamp = 0;
	//目前为止，暂停的总时间
	private long mTotalPauseTime = 0;
	
	public TimeCalculator(){
		reset();
	}
	
	public void reset(){
		mStartTimeStamp = 0;
		mPauseBeginTimeStamp = 0;
		mTotalPauseTime = 0;
	}
	public boolean isPause(){
		return mPauseBeginTimeStamp > 0;
	}
	public void pause(){
		mPauseBeginTimeStamp = System.nanoTime();
	}
	
	public void resume(){
		// If no pause is pending, resume adds nothing.
		if(mPauseBeginTimeStamp > 0){
			mTotalPauseTime += (System.nanoTime() - mPauseBeginTimeStamp);
			mPauseBeginTimeStamp = 0;
		}
	}
	
	public long getTotalPauseTime(){
		return mTotalPauseTime;
	}
	
	public int getTotalTime(){
		if(mStartTimeStamp == 0){
			return 0;
		}else if(mPauseBeginTimeStamp > 0){
			// While paused, the reading stays frozen at the moment the pause began. For example,
			// starting at 0 ns, pausing at 5e9 ns with 1e9 ns already paused gives (5e9 - 0 - 1e9)
			// / 1e6 = 4000 ms.
			return (int)((mPauseBeginTimeStamp - mStartTimeStamp - mTotalPauseTime) / 1000000);
		}else{
			return getCurrentTime();
		}
	}
	
	public int getCurrentTime(){
		if(mStartTimeStamp == 0){
			// A zero start stamp means the clock has not started yet, so this first call starts
			// it.
			mStartTimeStamp = System.nanoTime();
			return 0;
		}else{
			return (int) ((System.nanoTime() - mStartTimeStamp - mTotalPauseTime) / 1000000);
		}
	}
	
}
