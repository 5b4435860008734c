/*
 * Queues red-pack-rain announcements and drives the room's red-pack icon, its count badge and a
 * 30-second countdown. A new rain (ShowEvent 2113) whose uid is not yet tracked goes into
 * mTriggeringList and is announced with 2116, while a repeated uid goes straight into the waiting
 * queue. Events 2117 and 2115 take a rain off the triggering list; 2117 also queues it and
 * restarts the countdown. Tapping the icon posts 2114 for the head of the queue, and an expired
 * countdown drops the head and moves on to the next. Back presses are consumed while any rain is
 * waiting.
 */
package rc.letshow.ui.liveroom.lottery;

import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.ui.R;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.ui.model.RedPackRain;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;

/**
 *  功能: 红包雨红包图标及倒计时控制器
 */
public class RedPackRainController extends SimpleBaseRoomHandler implements View.OnClickListener {

    /**
     * Produces labels such as "30S".
     */
    private static final String TIME_FORMATTER = "%dS";
    private static final int TIME_COUNT_DOWN_SECONDS = 30;

    private CountDownTimer mCountDownTimer;

    private TextView mTvRedPackRainNum;
    private TextView mTvRedPackTimer;

    private View mRedPackLayout;
    private Formatter mTimerFormatter;
    private StringBuilder mFormatBuilder;

    /**
     * Rains announced with 2116 and not yet settled by 2117 or 2115; checked so the same uid is
     * not announced twice.
     */
    private List<RedPackRain> mTriggeringList = new ArrayList<>();
    /**
     * Waiting rains in arrival order; the head is the one the icon and the countdown refer to.
     */
    private List<RedPackRain> mRedPackRainList;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(BaseRoomActivity activity) {
        super.onCreate(activity);

        mRedPackLayout = activity.$(R.id.red_pack_layout);
        mTvRedPackRainNum = (TextView) activity.$(R.id.tv_red_pack_num);
        mTvRedPackTimer = (TextView) activity.$(R.id.tv_red_pack_timer);
        activity.$(R.id.iv_red_pack).setOnClickListener(this);

        mRedPackRainList = new LinkedList<>();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_red_pack) {
            // 停止倒计时
            stopCountDown();

            // 取出第一个等待中的红包雨
            if (mRedPackRainList.size() > 0) {
                // Takes the head; the countdown is not restarted here but resumes on a later 2115
                // or 2117 event.
                RedPackRain redPackRain = mRedPackRainList.remove(0);
                EventBus.getDefault().post(new ShowEvent(2114, redPackRain));
            }
            // Hides the icon even if more rains remain; a later refreshRedPackLayout makes it
            // visible again.
            mRedPackLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void onEventMainThread(ShowEvent event) {
        if (event.type == 2115) {
            // Removes by equality with the posted object; has no effect if that object was never
            // tracked.
            mTriggeringList.remove(event.data);
            if (mRedPackRainList.size() > 0) {
                startCountDown();
            }
            refreshRedPackLayout();
        } else if (event.type == 2113) {
            RedPackRain redPackRain = (RedPackRain) event.data;
            onNewRedPackRaid(redPackRain);
        } else if (event.type == 2117) {
            RedPackRain redPackRain = (RedPackRain) event.data;
            mTriggeringList.remove(redPackRain);
            // Since startCountDown cancels any running timer, the countdown restarts from 30
            // whenever a rain is queued this way.
            mRedPackRainList.add(redPackRain);
            refreshRedPackLayout();
            startCountDown();
        }
    }

    private void stopCountDown() {

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    private void startCountDown() {

        stopCountDown();

        if (mTimerFormatter == null) {
            mFormatBuilder = new StringBuilder(20);
            mTimerFormatter = new Formatter(mFormatBuilder);
        }

        // Formatter appends to mFormatBuilder, so the builder is cleared first; otherwise the
        // label would read "30S29S".
        mFormatBuilder.setLength(0);
        mTvRedPackTimer.setText(mTimerFormatter.format(TIME_FORMATTER, TIME_COUNT_DOWN_SECONDS).toString());

        // Ticks every 500 ms over 30 000 ms in total.
        mCountDownTimer = new CountDownTimer(TIME_COUNT_DOWN_SECONDS * 1000, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 29 600 ms remaining shows "29S"; the min caps the
                // value at 30.
                int seconds = (int) (millisUntilFinished / 1000);
                seconds = Math.min(seconds, TIME_COUNT_DOWN_SECONDS);
                mFormatBuilder.setLength(0);
                mTvRedPackTimer.setText(mTimerFormatter.format(TIME_FORMATTER, seconds).toString());

            }

            @Override
            public void onFinish() {
                // On expiry the head rain is dropped unclaimed, and if others wait, a fresh
                // 30-second countdown starts for the next one.
                if (mRedPackRainList.size() > 0) {
                    mRedPackRainList.remove(0);
                }
                refreshRedPackLayout();
                if (mRedPackRainList.size() > 0) {
                    startCountDown();
                }
            }
        };
        mCountDownTimer.start();
    }

    /**
     * 刷新红包图标显示
     */
    private void refreshRedPackLayout() {

        // The badge appears only for two or more rains, e.g. "3" with three waiting; a single rain
        // shows just the icon.
        if (mRedPackRainList.size() > 1) {
            mTvRedPackRainNum.setVisibility(View.VISIBLE);
            mTvRedPackRainNum.setText(String.valueOf(mRedPackRainList.size()));
        } else {
            mTvRedPackRainNum.setVisibility(View.GONE);
        }

        if (mRedPackRainList.size() == 0) {
            mRedPackLayout.setVisibility(View.INVISIBLE);
        } else {
            mRedPackLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 有新的红包雨
     *
     * @param redPackRain
     */
    private void onNewRedPackRaid(RedPackRain redPackRain) {

        if (isNeedToShowTrigger(redPackRain)) {
            // Stays here until a 2117 or 2115 event removes it.
            mTriggeringList.add(redPackRain);
            EventBus.getDefault().post(new ShowEvent(2116, redPackRain));
        } else {
            mRedPackRainList.add(redPackRain);
            refreshRedPackLayout();
        }
    }

    /**
     * 是否需要显示红包雨展开动画
     *
     * @param redPackRain 红包雨信息
     * @return true 展示红包雨展开动画 false 仅显示右侧红包图标
     */
    private boolean isNeedToShowTrigger(RedPackRain redPackRain) {

        for (RedPackRain rain : mTriggeringList) {
            // Duplicates are detected by uid across both lists; a match means only the icon is
            // updated.
            if (rain.uid == redPackRain.uid) {
                return false;
            }
        }

        for (RedPackRain rain : mRedPackRainList) {
            if (rain.uid == redPackRain.uid) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer keeps onFinish from touching the lists after they are cleared.
        stopCountDown();
        mTriggeringList.clear();
        mRedPackRainList.clear();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onExitRoom() {
        // Only the timer stops; queued rains remain in the list.
        stopCountDown();
    }

    @Override
    public boolean onBackPressed() {
        if (mRedPackRainList.size() > 0) {
            // Returning true consumes the back press and shows the tip instead of leaving the
            // room.
            EventBus.getDefault().post(new UIEvent(5012, mBaseRoomActivity.getString(R.string.leave_room_with_red_pack_tips)));
            return true;
        } else {
            return false;
        }
    }
}
