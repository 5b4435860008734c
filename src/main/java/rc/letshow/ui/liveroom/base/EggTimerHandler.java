/*
 * Counts down the room's egg timer with its own main-thread Handler: resetTimerTo shows a number
 * of seconds and schedules a one-second Runnable that lowers it until zero, when the text switches
 * to the hit_me string. Every step, including the first and the last, posts an EggEvent of tick
 * type with the seconds left on EventBus. Tapping the egg area opens EggsFragment for the current
 * user, and orientation changes move the text's top margin.
 */
package rc.letshow.ui.liveroom.base;

import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.EggsFragment;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.util.Util;

public class EggTimerHandler extends SimpleBaseRoomHandler {
	private static final String TAG = "EggTimerHandler";
	
    private TextView mTvEggTimer;
    /**
     * Seconds left; the tick Runnable lowers it and holds it at zero or above.
     */
    private long mTimeLeftSeconds;
    private Handler mHandler;
    
	@Override
	public void onCreate(BaseRoomActivity activity) {
		super.onCreate(activity);
		
		mTvEggTimer = (TextView)activity.$(R.id.tv_egg_timer);
		activity.$(R.id.rl_egg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EggsFragment.show(UserInfoManager.getInstance().getMyInfo().getUid());
			}
		});
		
        mHandler = new Handler();
        EventBus.getDefault().register(this);
	}
	
	public void onEventMainThread(EggEvent event) {
		switch (event.event) {
		case EggEvent.EVENT_INIT:
			break;
		}
	}

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Stops the tick chain so that no later run touches the view after destroy.
        mHandler.removeCallbacks(mTimerRunnable);
        super.onDestroy();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
        if (mTvEggTimer != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mTvEggTimer
                    .getLayoutParams();

            if (isLand()) {
                layoutParams.topMargin = Util.dip2px(mBaseRoomActivity, -5);
            } else {
                layoutParams.topMargin = Util.dip2px(mBaseRoomActivity, 2);
            }
            mTvEggTimer.setLayoutParams(layoutParams);
        }
	}
	
    /**
     * EggEvent is posted on EventBus; event holds one of the codes below, and time holds seconds
     * left for ticks.
     */
    public static class EggEvent {
    	public static final int EVENT_INIT = 0x01;
    	public static final int EVENT_TIMER_TICK = 0x02;
    	public static final int EVENT_TIMER_RESET = 0x03;
    	
        public int event;
        public long time;
	}
    
    /**
     * Removes the pending tick first so only one chain runs. If the text view is null, nothing is
     * shown, posted or scheduled.
     */
    private void resetTimerTo(long time) {
        mHandler.removeCallbacks(mTimerRunnable);
        
        mTimeLeftSeconds = time;
        if (mTvEggTimer != null) {
            mTvEggTimer.setText(String.format("%dS", mTimeLeftSeconds));
            
            EggEvent event = new EggEvent();
            event.event = EggEvent.EVENT_TIMER_TICK;
            event.time = mTimeLeftSeconds;
            EventBus.getDefault().post(event);
            
            mHandler.postDelayed(mTimerRunnable, 1000);
        }
    }
    
    /**
     * The next tick is scheduled only while time is above zero. Starting from 2: one run shows
     * "1S" and reschedules, the next shows hit_me and stops, and both post a tick event.
     */
    private Runnable mTimerRunnable = new Runnable() {
    	@Override
    	public void run() {
    		mTimeLeftSeconds--;
    		if (mTimeLeftSeconds < 0) {
    			mTimeLeftSeconds = 0; 
    		}
        	if (mTvEggTimer != null) {
                if (0 == mTimeLeftSeconds) {
                    mTvEggTimer.setText(R.string.hit_me);
                } else {
                    mTvEggTimer.setText(String.format("%dS", mTimeLeftSeconds));
                    mHandler.postDelayed(mTimerRunnable, 1000);
                }
                
                EggEvent event = new EggEvent();
                event.event = EggEvent.EVENT_TIMER_TICK;
                event.time = mTimeLeftSeconds;
                EventBus.getDefault().post(event);
        	}
        }
    };

}
