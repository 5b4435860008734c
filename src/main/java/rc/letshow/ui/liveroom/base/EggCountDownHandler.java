/*
 * Runs the countdown shown in the room's egg timer text. After a resume or a type-2008 ShowEvent
 * it waits a few seconds, reads the refresh duration in minutes from EggInfoKeeper and starts a
 * CountDownTimer with one-second ticks; a type-2124 event restarts it at once with a given number
 * of seconds. Each tick writes the whole seconds left to the text on the UI thread and posts a
 * type-2123 ShowEvent with that value, and at zero the text switches to the hit_me string. The
 * isStarted flag stops a second countdown from starting until one of those two events clears it.
 */
package rc.letshow.ui.liveroom.base;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.EggsFragment;
import rc.letshow.ui.model.EggInfo;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.util.ActivityState;
import rc.letshow.util.EggInfoKeeper;
import rc.letshow.util.Util;

public class EggCountDownHandler extends SimpleBaseRoomHandler {

    private TextView tv_egg_timer;
    /**
     * Set when a countdown starts and cleared only by the 2008 and 2124 events, so onResume does
     * not restart a countdown that is running or has finished.
     */
    private boolean isStarted;
    private CountDownTimer countDownTimer;


    @Override
    public void onCreate(BaseRoomActivity baseRoomActivity) {

        super.onCreate(baseRoomActivity);

        tv_egg_timer = (TextView) baseRoomActivity.$(R.id.tv_egg_timer);
        // Tapping the egg area opens EggsFragment for the current user's uid.
        baseRoomActivity.$(R.id.rl_egg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EggsFragment.show(UserInfoManager.getInstance().getMyInfo().getUid());
            }
        });

        EventBus.getDefault().register(this);

    }

    /**
     * Does nothing while a countdown is marked started or when no egg info is stored; otherwise it
     * cancels any old timer before making a new one.
     */
    private void startCountDown(long second) {

        if (isStarted) {
            return;
        }

        EggInfo eggInfo = EggInfoKeeper.getInstance().getEggInfo();
        if (eggInfo == null) {
            return;
        }
        isStarted = true;

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Makes the egg area visible on the UI thread if it is still hidden.
        if (mBaseRoomActivity.$(R.id.rl_egg).getVisibility() != View.VISIBLE) {
            mBaseRoomActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBaseRoomActivity.$(R.id.rl_egg).setVisibility(View.VISIBLE);
                }
            });
        }

        // Ticks every 1000 ms over second * 1000 ms; the text shows milliseconds / 1000 rounded
        // down, so a tick a few ms under 120000 reads "119S".
        countDownTimer = new CountDownTimer(second * 1000, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {

                onTickTime(millisUntilFinished);

            }

            @Override
            public void onFinish() {

                onTickTime(0);

            }
        };

        countDownTimer.start();

    }

    private void onTickTime(final long millisUntilFinished) {

        // A tick can still fire after the room is finishing or destroyed, so those ticks are
        // ignored.
        if (mBaseRoomActivity == null || mBaseRoomActivity.isFinishing()) {
            return;
        }

        ActivityState state = mBaseRoomActivity.getActivityState();
        if (ActivityState.STATE_DESTROYED == state) {
            return;
        }

        mBaseRoomActivity.runOnUiThread(new Runnable() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                if (0 == millisUntilFinished) {
                    tv_egg_timer.setText(R.string.hit_me);
                } else {
                    tv_egg_timer.setText(String.format("%dS", millisUntilFinished / 1000));
                }
            }
        });

        // The posted value is whole seconds left, and it is 0 when the timer finishes.
        EventBus.getDefault().post(new ShowEvent(2123, millisUntilFinished / 1000));

    }

    @Override
    public void onResume() {

        super.onResume();

        if (!isStarted) {
            startCountDownDelayed(3000);
        }

    }

    /**
     * Posted through the text view. Egg info is read again when the task runs, and its refresh
     * duration in minutes is turned into seconds; for example, 2 gives 120.
     */
    private void startCountDownDelayed(long delayMillis) {
        tv_egg_timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                EggInfo eggInfo = EggInfoKeeper.getInstance().getEggInfo();
                if (eggInfo != null) {
                    long second = eggInfo.getRefreshDuration() * 60;
                    startCountDown(second);
                }
            }
        }, delayMillis);
    }

    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case 2008: {
                // Clearing the guard first lets startCountDown cancel a running timer and begin
                // again.
                isStarted = false;
                ActivityState state = mBaseRoomActivity.getActivityState();
                // A room that is resumed, paused or stopped restarts after 3 s; any other state
                // waits 5 s.
                if (ActivityState.STATE_RESUMED == state
                        || ActivityState.STATE_PAUSED == state
                        || ActivityState.STATE_STOPPED == state ) {
                    startCountDownDelayed(3000);
                } else {
                    startCountDownDelayed(5000);
                }
            }
            break;

            case 2124: {
                isStarted = false;
                // event.data holds the number of seconds to count down from, and counting starts
                // immediately.
                long second = (long) event.data;
                startCountDown(second);
            }
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

        super.onConfigurationChanged(configuration);

        if (tv_egg_timer != null) {

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv_egg_timer.getLayoutParams();

            if (isLand()) {
                // Landscape pulls the timer text 5 dp up, while portrait moves it 2 dp down.
                layoutParams.topMargin = Util.dip2px(mBaseRoomActivity, -5);
            } else {
                layoutParams.topMargin = Util.dip2px(mBaseRoomActivity, 2);
            }

            tv_egg_timer.setLayoutParams(layoutParams);

        }

    }

    @Override
    public void onDestroy() {

        EventBus.getDefault().unregister(this);

        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // Drops delayed starts posted through the text view, so none of them runs after destroy.
        if (tv_egg_timer != null && tv_egg_timer.getHandler() != null) {
            tv_egg_timer.getHandler().removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }
}
