/*
 * Drives the screen-recording panel at the bottom of the live room: snapshot, start and stop of a
 * timed recording, and cancel. Each action posts a ScreenRecordEvent to EventBus: snapshot posts
 * event 1, start 2, stop 3 and cancel 4. isRecording is shared by the click, back, pause and
 * outer-click handlers and the timer callback, and decides whether they cancel, consume or defer.
 * In landscape the panel shows and hides itself with its own slide transaction; in portrait it
 * defers to the base class. Showing turns the activity's watermark views on and hiding turns them
 * off, and the enter and exit animations show and hide the tips view.
 */
package rc.letshow.ui.liveroom.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.component.TimerIndicator;
import rc.letshow.ui.fragments.LiveBottomFloatFragment;
import rc.letshow.ui.liveroom.base.ScreenRecordController.ScreenRecordEvent;
import rc.letshow.util.TipHelper;

/**
 * 视频录制悬浮框
 */
public class ScreenRecorderFloatFragment extends LiveBottomFloatFragment implements View.OnClickListener {

    private static final String TAG = "ScreenRecorderFloatFragment";
    private ImageView mBtnRecorderFunc;
    private TextView mBtnSnapshot;
    private TextView mBtnCancel;
    private TimerIndicator mTimerIndicator;
    private View mMonitorView;
    /**
     * True from startRecording until a stop, cancel or hide.
     */
    private boolean isRecording = false;
    private View mRecorderTips;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_screen_recorder_bottom_float, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMonitorView = $(R.id.monitorView);
        mBtnRecorderFunc = (ImageView) $(R.id.btn_recorder_func, this);
        mRecorderTips = $(R.id.screen_recorder_tips);
        mBtnSnapshot = (TextView) $(R.id.btn_recorder_snapshot, this);
        mBtnCancel = (TextView) $(R.id.btn_recorder_cancel, this);
        mTimerIndicator = (TimerIndicator) $(R.id.timer_indicator);
    }

    /**
     * Resets the record button and flag but posts no cancel event itself; in landscape it hides
     * only a visible panel and returns whether it was visible.
     */
    @Override
    public boolean hideFragment(boolean animation) {
        showWaterMark(false);
        isRecording = false;
        mBtnRecorderFunc.setImageResource(R.drawable.x_icon_screen_recorder_start);

        if (isLand()) {
            boolean isVisible = isVisible();
            if (isVisible) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
                transaction.hide(ScreenRecorderFloatFragment.this);
                transaction.commitAllowingStateLoss();
            }
            return isVisible;
        } else {
            return super.hideFragment(animation);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen mid-recording cancels the recording and hides the panel.
        if (isRecording) {
            cancelRecording(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press while recording, cancelling instead of letting the base class
        // handle it.
        if (isRecording) {
            cancelRecording(true);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public View[] getMonitorViews() {
        return new View[]{mMonitorView};
    }

    @Override
    public boolean onOuterClick() {
        LogUtil.e(TAG, "onOuterClick");
        // Returns false while recording instead of deferring to the base class, so outside taps do
        // not go through its handling.
        if (isRecording) {
            return false;
        } else {
            return super.onOuterClick();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_recorder_cancel:// 取消,隐藏此UI
            {
                hideFragment(true);
                break;
            }
            case R.id.btn_recorder_snapshot://截屏
            {
                takeSnapshot();
                break;
            }
            case R.id.btn_recorder_func:// 开始/结束
            {
                // Only the timer is stopped here; the actual stop or cancel happens in the
                // onTimerStop callback, where isRecording is still true.
                if (isRecording) {// 停止计时
                    mTimerIndicator.stop();
                } else {// 开始录制，并隐藏关闭按钮
                    startRecording();
                }
                break;
            }
        }
    }

    private void takeSnapshot() {
        mRecorderTips.setVisibility(View.GONE);
        final ScreenRecordEvent screenRecordEvent = new ScreenRecordEvent();
        screenRecordEvent.event = 1;
        // The panel's left edge in landscape or its top edge in portrait, minus 6; for example a
        // top of 1200 gives 1194.
        screenRecordEvent.viewSize = isLand() ? mMonitorView.getLeft() : mMonitorView.getTop();
        screenRecordEvent.viewSize -= 6;
        // The event is posted 50 ms after the tips view is set to GONE.
        mBtnSnapshot.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(screenRecordEvent);
            }
        }, 50);
    }

    private void startRecording() {
        showRecordingView();
        isRecording = true;
        ScreenRecordEvent screenRecordEvent = new ScreenRecordEvent();
        screenRecordEvent.event = 2;
        screenRecordEvent.viewSize = isLand() ? mMonitorView.getLeft() : mMonitorView.getTop();
        screenRecordEvent.viewSize -= 6;
        // Recording is kept only if finalTime is strictly above min: with min 3, a finalTime of 3
        // shows the tip and cancels without hiding; it also cancels if isRecording was already
        // cleared.
        mTimerIndicator.start(new TimerIndicator.OnTimerEventListener() {
            @Override
            public void onTimerStop(int finalTime, int min, int max) {
                LogUtil.e(TAG, "onTimerStop %d,%d,%d", finalTime, min, max);
                if (isRecording && finalTime > min) {
                    stopRecording();
                } else {
                    TipHelper.showShort(R.string.tip_less_than_mini_record_time);
                    cancelRecording(false);
                }
            }
        });
        // The start event is posted after the view is switched and the timer started.
        EventBus.getDefault().post(screenRecordEvent);
    }

    private void showRecordingView() {
        mBtnSnapshot.setVisibility(View.GONE);
        mBtnCancel.setVisibility(View.GONE);
        mBtnRecorderFunc.setImageResource(R.drawable.x_icon_screen_recorder_stop);
        mRecorderTips.setVisibility(View.GONE);
    }

    private void resetView() {
        mBtnSnapshot.setVisibility(View.VISIBLE);
        mBtnCancel.setVisibility(View.VISIBLE);
        resetIndicator();
        mBtnRecorderFunc.setImageResource(R.drawable.x_icon_screen_recorder_start);
    }

    private void stopRecording() {
        ScreenRecordEvent screenRecordEvent = new ScreenRecordEvent();
        // hideFragment without animation also resets the record button; isRecording is cleared
        // before it as well.
        screenRecordEvent.event = 3;
        EventBus.getDefault().post(screenRecordEvent);
        isRecording = false;
        hideFragment(false);
    }

    /**
     * Posts the cancel event and restores the idle controls; the timer callback passes false so
     * the panel stays open for a new attempt.
     */
    private void cancelRecording(boolean hide) {
        ScreenRecordEvent screenRecordEvent = new ScreenRecordEvent();
        screenRecordEvent.event = 4;
        EventBus.getDefault().post(screenRecordEvent);
        isRecording = false;
        resetView();
        if (hide) {
            hideFragment(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the timer before the view goes away.
        mTimerIndicator.canceled();
        super.onDestroyView();
    }

    @Override
    public void showFragment() {
        // In landscape the panel is also registered with mOuterView as its outer monitor before
        // the show is committed.
        if (isLand()) {
            if (getFragmentManager() != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
                transaction.show(ScreenRecorderFloatFragment.this);
                mOuterView.setOuterMonitor(ScreenRecorderFloatFragment.this);
                transaction.commitAllowingStateLoss();
            }
        } else {
            super.showFragment();
        }
        // Restores the idle controls and shows the watermark on every show, in both orientations.
        resetView();
        showWaterMark(true);
    }

    public void showWaterMark(boolean willShow) {
        // Watermark views are looked up in the host activity; any exception, such as having no
        // activity or a missing view, is ignored.
        try {
            if (willShow) {
                getActivity().findViewById(R.id.iv_watermark).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.iv_watermark2).setVisibility(View.VISIBLE);
            } else {
                getActivity().findViewById(R.id.iv_watermark).setVisibility(View.GONE);
                getActivity().findViewById(R.id.iv_watermark2).setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    private void resetIndicator() {
        if (mTimerIndicator != null) {
            mTimerIndicator.reset();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A listener is attached only when the transaction supplied an animation resource, such as
        // the slides set in landscape.
        if (nextAnim != 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new LocalAnimationListener(enter));
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    /**
     * Handles the end of an enter or exit animation; isEnter tells which.
     */
    private class LocalAnimationListener implements Animation.AnimationListener {

        private boolean isEnter;

        public LocalAnimationListener(boolean isEnter) {
            this.isEnter = isEnter;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // On exit, a pending tips hide is removed and the tips hidden at once.
            if (!isEnter) {
                mRecorderTips.removeCallbacks(mHideTipsRunnable);
                mRecorderTips.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // After the exit animation a ShowEvent with type 2075 and true is posted; after the
            // enter animation the tips show for 2500 ms.
            if (!isEnter) {
                ShowEvent sEvent = new ShowEvent(2075, true);
                EventBus.getDefault().post(sEvent);
            } else {
                mRecorderTips.setVisibility(View.VISIBLE);
                mRecorderTips.postDelayed(mHideTipsRunnable, 2500);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Kept in a field so the exit animation can remove the same pending callback.
     */
    private Runnable mHideTipsRunnable = new Runnable() {
        @Override
        public void run() {
            mRecorderTips.setVisibility(View.GONE);
        }
    };

}
