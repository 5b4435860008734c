/*
 * Drives an in-page video player by wiring views found through the activity to a VideoViewEx,
 * showing play state, elapsed time, duration, buffering and a seek bar, and switching between a
 * normal and a full-screen layout. A main-looper Handler carries two self-rescheduling messages:
 * one polls the player every 500 ms to refresh time and progress and to detect stalls, and one
 * slides the title and control bars away. Callers call play with a URL; when the player reports
 * prepared, the duration is shown and playback starts if setStartWhenPrepared(true) was set. Host
 * lifecycle events map onto pause, resume, restart, onBackPress and gc.
 */
package rc.letshow.ui.video;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import rc.letshow.ui.BaseActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.component.FullScreenRelativeLayout;
import rc.letshow.ui.component.ScrollViewEx;
import rc.letshow.ui.component.VideoViewEx;
import rc.letshow.util.AnimateTools;
import rc.letshow.util.AppUtils;
import rc.letshow.util.TimeUtil;
import rc.letshow.util.TipHelper;

/**
 * Registers itself as the listener for player, seek bar, click and touch events, so all callbacks
 * below share the playback flags and the handler held in these fields.
 */
public class VideoController implements MediaPlayer.OnPreparedListener, View.OnClickListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {


    /**
     * Poll interval in ms, and also the stall window: a position unchanged between two polls 500
     * ms apart shows the loading view.
     */
    public static final int UPDATE_PROGRESS_TIME_DELAY = 500;
    private static final int WHAT_UPDATE_TIME = 0;
    private static final int WHAT_HIDE_ACTION = 1;
    private VideoViewEx mVideoView;
    private BaseActivity context;
    private View loading;

    private CheckedTextView btnPlay;
    private CheckedTextView btnFullScreen;
    private TextView tvPosition;
    private TextView tvDruation;
    private SeekBar sbProgress;
    private View boxTitle;
    private View boxPlayAction;
    private View boxInputAction;
    private View boxVideo;
    private FullScreenRelativeLayout boxMain;
    private ScrollViewEx boxScrollBody;

    /**
     * Duration in ms from onPrepared; play resets it to 0, and every percent-to-time conversion
     * scales by it.
     */
    private int mVideoDruation = 0;
    private OnVideoPositionListener listener;
    /**
     * Position seen at the previous poll; play resets it to -1 so the first nonzero sample counts
     * as movement, and restart seeks back to it.
     */
    private int oldPosition = -1;
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_HIDE_ACTION:
                    // Hides only when the controls are showing; the full-screen button is disabled
                    // so it can't toggle while its bar is off screen.
                    if (boxPlayAction.getVisibility() != View.GONE) {
                        btnFullScreen.setEnabled(false);
                        AnimateTools.hideWithAnimation(boxTitle, R.anim.slide_out_to_top);
                        AnimateTools.hideWithAnimation(boxPlayAction, R.anim.slide_bottom_out);
                        if (btnFullScreen.isChecked()) {
                            AnimateTools.hideWithAnimation(boxInputAction, R.anim.slide_bottom_out);
                        }
                    }
                    break;
                case WHAT_UPDATE_TIME:
                    // Returning without reposting ends the polling loop once playback stops;
                    // start, resume, the play button and a finished seek restart it.
                    if (!mVideoView.isPlaying()) {
                        return true;
                    }
                    int position = mVideoView.getCurrentPosition();
                    if (position != 0) {
                        // Percent of duration, e.g. 30000 of 120000 ms gives 25, the same 0 to 100
                        // scale the seek bar handlers convert back to milliseconds.
                        int progress = (int) (((float) position * 100) / mVideoDruation);
                        // The player claims to be playing but the position hasn't moved in 500 ms,
                        // so this is treated as buffering.
                        if (position == oldPosition) {
                            showLoading(true);
                        } else {
                            if (listener != null) {
                                listener.onVideoPositionChanged(progress, position, mVideoDruation);
                            }
                            showLoading(false);

                            // The first observed advance marks real playback start, which is what
                            // lets delayToHideAction schedule hiding.
                            if (!isStartPlay) {
                                isStartPlay = true;
                                delayToHideAction();
                            }
                        }
                        oldPosition = position;
                        tvPosition.setText(getFormatTime(position));
                        sbProgress.setProgress(progress);
                    }
                    // Buffer level is refreshed even while the position is still 0.
                    sbProgress.setSecondaryProgress(mVideoView.getBufferPercentage());
                    mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_TIME, UPDATE_PROGRESS_TIME_DELAY);
                    break;
            }

            return true;
        }

    });
    /**
     * True while the user drags the seek bar, so onProgressChanged previews the target time
     * instead of the poll writing it.
     */
    private boolean isStartTracking = false;
    /**
     * Set by onPrepared and cleared by play; resume checks it before starting the player.
     */
    private boolean isPrepared = false;
    private boolean startWhenPrepared = false;
    /**
     * Set on the first advancing poll and cleared on completion; it gates automatic hiding of the
     * controls.
     */
    private boolean isStartPlay = false;


    public VideoController(BaseActivity activity) {
        this.context = activity;
        // Views fetched with this as a second argument are the ones onClick handles.
        loading = context.$(R.id.video_loading, this);
        btnPlay = (CheckedTextView) context.$(R.id.btn_play, this);
        tvPosition = (TextView) context.$(R.id.tv_position);
        tvDruation = (TextView) context.$(R.id.tv_duration);
        sbProgress = (SeekBar) context.$(R.id.sb_progress);
        boxMain = (FullScreenRelativeLayout) context.$(R.id.box_main);
        boxScrollBody = (ScrollViewEx) context.$(R.id.box_scroll_body);
        btnFullScreen = (CheckedTextView) context.$(R.id.btn_fullscreen, this);
        boxTitle = context.$(R.id.box_title);
        boxPlayAction = context.$(R.id.box_play_action);
        boxInputAction = context.$(R.id.box_input_action);
        boxVideo = context.$(R.id.box_video, this);

        // Lets onTouch swallow scroll gestures on the body while in full screen.
        boxScrollBody.setOnTouchListener(this);
        sbProgress.setOnSeekBarChangeListener(this);
        mVideoView = (VideoViewEx) context.$(R.id.vv_video);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        // The info listener is attached in onPrepared, directly on the MediaPlayer.
        mVideoView.setOnErrorListener(this);
    }

    /**
     * State is reset before the empty check, so an empty URL still clears the duration and the
     * prepared flag but loads nothing.
     */
    public void play(String url) {
        oldPosition = -1;
        mVideoDruation = 0;
        isPrepared = false;
        if (AppUtils.isEmpty(url)) {
            return;
        }

        mVideoView.setVideoURI(Uri.parse(url));
    }

    public VideoViewEx getVideoView() {
        return mVideoView;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        mp.setOnInfoListener(this);
        mVideoDruation = mp.getDuration();
        tvDruation.setText(getFormatTime(mVideoDruation));
        if (startWhenPrepared) {
            start();
        }
    }

    /**
     * A checked play button means playing; the poll starts at once, while the hide request does
     * nothing until isStartPlay becomes true.
     */
    public void start() {
        btnPlay.setChecked(true);
        mVideoView.start();
        mHandler.sendEmptyMessage(WHAT_UPDATE_TIME);
        delayToHideAction();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        btnPlay.setChecked(false);
        sbProgress.setProgress(0);
        mVideoView.seekTo(0);
        tvPosition.setText(getFormatTime(0));
        mHandler.removeMessages(WHAT_UPDATE_TIME);
        if (listener != null) {
            listener.onVideoPositionChanged(100, mVideoDruation, mVideoDruation);
        }
        isStartPlay = false;
        showAction();
    }

    /**
     * Drops milliseconds to whole seconds before formatting, e.g. 75900 becomes 75.
     */
    public String getFormatTime(int time) {
        return TimeUtil.formatTimeMMSS(time / 1000);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                // Checked means playing, so a click pauses and stops polling; the checked state is
                // flipped afterwards to match.
                if (btnPlay.isChecked()) {
                    mVideoView.pause();
                    mHandler.removeMessages(WHAT_UPDATE_TIME);
                } else {
                    mVideoView.start();
                    mHandler.sendEmptyMessage(WHAT_UPDATE_TIME);
                }
                btnPlay.setChecked(!btnPlay.isChecked());

                break;
            case R.id.btn_fullscreen:
                // Full screen is ignored until the player knows the video size.
                if (mVideoView.getVideoWidth() <= 0 || mVideoView.getVideoHeight() <= 0) {
                    break;
                }
                mHandler.removeMessages(WHAT_HIDE_ACTION);
                btnFullScreen.setChecked(!btnFullScreen.isChecked());
                fullScreen(btnFullScreen.isChecked());
                mHandler.sendEmptyMessageDelayed(WHAT_HIDE_ACTION, 3000);
                break;
            case R.id.box_video:
            case R.id.video_loading:
                // A tap shows hidden controls and hides them again after 3.5 s; on visible
                // controls it hides them at once, but only after playback has really started.
                if (boxPlayAction.getVisibility() == View.GONE) {
                    showAction();
                    mHandler.sendEmptyMessageDelayed(WHAT_HIDE_ACTION, 3500);
                } else if (isStartPlay && boxPlayAction.getVisibility() != View.GONE) {
                    mHandler.removeMessages(WHAT_HIDE_ACTION);
                    mHandler.sendEmptyMessage(WHAT_HIDE_ACTION);
                }
                break;
        }
    }

    /**
     * Cancels any pending hide first; the title bar's visibility decides whether the bars are
     * already up, and the input bar returns only in full screen.
     */
    public void showAction() {
        mHandler.removeMessages(WHAT_HIDE_ACTION);
        if (boxTitle.getVisibility() != View.VISIBLE) {
            btnFullScreen.setEnabled(true);
            AnimateTools.showWithAnimation(boxTitle, R.anim.slide_in_from_top);
            AnimateTools.showWithAnimation(boxPlayAction, R.anim.slide_bottom_in);
            if (btnFullScreen.isChecked()) {
                AnimateTools.showWithAnimation(boxInputAction, R.anim.slide_bottom_in);
            }
        }
    }

    public void onUserInteraction() {
    }

    /**
     * Restarts the 3 s hide timer, but only once playback has started and the controls are
     * visible.
     */
    public void delayToHideAction() {
        if (isStartPlay && boxPlayAction.getVisibility() != View.GONE) {
            mHandler.removeMessages(WHAT_HIDE_ACTION);
            mHandler.sendEmptyMessageDelayed(WHAT_HIDE_ACTION, 3000);
        }
    }

    public void fullScreen(final boolean opening) {
        if (mVideoView.getVideoWidth() <= 0 || mVideoView.getVideoHeight() <= 0) {
            return;
        }
        // Only videos wider than tall rotate to landscape; other videos keep the current
        // orientation.
        if (mVideoView.getVideoWidth() > mVideoView.getVideoHeight()) {
            if (opening) {
                //全屏
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        if (opening) {
            final android.view.WindowManager.LayoutParams attrs = context.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            context.getWindow().setAttributes(attrs);
            boxMain.setMode(1);
            // The scroll is posted to the view's queue so it runs after this call and the mode
            // switch return.
            boxMain.post(new Runnable() {
                @Override
                public void run() {
                    boxScrollBody.smoothScrollTo(0, 0);
                }
            });
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) boxVideo.getLayoutParams();
            // Passing 0 removes the ABOVE rule so the video is no longer laid out above the input
            // bar.
            lp1.addRule(RelativeLayout.ABOVE, 0);

        } else {
            final android.view.WindowManager.LayoutParams attrs = context.getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            context.getWindow().setAttributes(attrs);
            boxMain.setMode(0);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) boxVideo.getLayoutParams();
            // Restores the rule that keeps the video above the input bar.
            lp.addRule(RelativeLayout.ABOVE, R.id.box_input_action);
        }
    }

    public void scrollToTop() {
        boxScrollBody.smoothScrollTo(0, 0);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (isStartTracking) {
            // Previews the target time while dragging, e.g. duration 120000 ms and progress 25
            // give 30000 ms.
            tvPosition.setText(getFormatTime((int) (mVideoDruation / 100f * progress)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isStartTracking = true;
        // Stops polling so the poll doesn't move the thumb under the finger.
        mHandler.removeMessages(WHAT_UPDATE_TIME);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isStartTracking = false;
        // Same percent-to-ms conversion as the preview; polling resumes right after the seek.
        int position = (int) (mVideoDruation / 100f * seekBar.getProgress());
        mVideoView.seekTo(position);
        mHandler.sendEmptyMessage(WHAT_UPDATE_TIME);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // consume touches on the scroll body while in full screen
        return btnFullScreen.isChecked();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only buffering start is handled here; the spinner is cleared by the next poll that sees
        // the position advance. Returning false leaves the event unconsumed.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            showLoading(true);
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Non-IO errors show the unsupported-video message with what and extra joined by an
        // underscore if the network is up, otherwise the network tip. Returning true marks the
        // error handled, so MediaPlayer does not go on to call onCompletion.
        if (extra != MediaPlayer.MEDIA_ERROR_IO) {
            if (AppUtils.checkNetwork()) {
                TipHelper.showLong(context.getString(R.string.video_unsupported, what + "_" + extra));
            } else {
                TipHelper.showNetErrortip();
            }
        } else {
            TipHelper.showNetErrortip();
        }

        return true;
    }

    /**
     * Visibility is set only when it actually changes.
     */
    public void showLoading(boolean visible) {
        if (visible) {
            if (loading.getVisibility() != View.VISIBLE) {
                loading.setVisibility(View.VISIBLE);
            }
        } else {
            if (loading.getVisibility() != View.GONE) {
                loading.setVisibility(View.GONE);
            }
        }
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Returns this so it can be chained with setVideoPositionListener.
     */
    public VideoController setStartWhenPrepared(boolean sync) {
        this.startWhenPrepared = sync;
        return this;
    }

    public void pause() {
        mVideoView.pause();
        mHandler.removeMessages(WHAT_UPDATE_TIME);
    }

    public void resume() {
        // Resumes only if the video was prepared and the play button still shows playing, so a
        // user pause survives the host pausing and resuming.
        if (isPrepared && btnPlay.isChecked()) {
            mVideoView.start();
            mHandler.sendEmptyMessage(WHAT_UPDATE_TIME);
        }
    }

    public void stop() {
        mVideoView.stopPlayback();
    }

    public void restart() {
        showLoading(true);
        // Seeks to the last polled position before resuming the view and, through resume, the
        // poll.
        mVideoView.seekTo(oldPosition);
        mVideoView.resume();
        resume();
    }

    public boolean onBackPress() {
        // In full screen, back leaves full screen and returns true so the host doesn't also handle
        // it.
        if (btnFullScreen.isChecked()) {
            fullScreen(false);
            btnFullScreen.setChecked(false);
            return true;
        }
        return false;
    }

    /**
     * Stops polling and playback and drops the view reference, so call this last.
     */
    public void gc() {
        mHandler.removeMessages(WHAT_UPDATE_TIME);
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
    }

    public interface OnVideoPositionListener {
        /**
         * Percent is 0 to 100; current and total are in ms.
         */
        public void onVideoPositionChanged(int percent, int current, int total);
    }

    public VideoController setVideoPositionListener(OnVideoPositionListener listener) {
        this.listener = listener;
        return this;
    }
}
