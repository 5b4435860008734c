/*
 * Records a short MP4 clip and a cover image from the camera, lets the user play the clip back,
 * and returns both file paths to the host activity. The state moves INIT → RECORD_ING → RECORD_END
 * through the function button. Rerecord goes back to INIT, while close, back during recording or
 * review, and view destruction move to RELEASE. While recording, a Handler polls the recorder's
 * elapsed time to update the timer label and stops at mTimeLimitSeconds. CameraRecorder reports
 * the stop through onRecorderStopped, which switches the UI to playback, or deletes the output
 * files once RELEASE is set. InternalVideoHelper ties the VideoView to the function button icon
 * and the bottom button row.
 */
package rc.letshow.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obtalin.video.Mp4Recorder;
import com.obtalin.video.broadcast.CameraRecorder;

import java.util.Formatter;

import rc.letshow.AppCacheDir;
import rc.letshow.common.utils.FileUtils;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.component.CameraView;
import rc.letshow.util.ViewInject;
import rc.letshow.util.ViewUtils;

public class VideoRecorderFragment extends BaseFragment implements View.OnClickListener
        , Mp4Recorder.OnRecordEventListener, FragmentHolderActivity.FragmentHolderEvent {
	
	private static final String TAG = "VideoRecorderFragment";
	
	private static final int UPDATE_TIMER = 1;
	
	public static final String RESULT_VIDEO = "RESULT_VIDEO";
    public static final String RESULT_VIDEO_COVER = "RESULT_VIDEO_COVER";
	
	private String mFileName;
    private String mCoverFileName;

    @ViewInject(id = R.id.cameraView)
    private CameraView mCameraView;

    @ViewInject(id = R.id.btn_function, bindClick = true)
    private ImageView mBtnFunction;
    @ViewInject(id = R.id.btn_camera_change, bindClick = true)
    private View btn_camera_change;
    @ViewInject(id = R.id.timer)
    private TextView mTimer;
    @ViewInject(id = R.id.top_layout)
    private View mTopBtnContainer;
    @ViewInject(id = R.id.bottom_btn_container)
    private View mBottomBtnContainer;
    @ViewInject(id = R.id.btn_rerecord, bindClick = true)
    private View btn_rerecord;
    @ViewInject(id = R.id.btn_confirm, bindClick = true)
    private View btn_confirm;
    @ViewInject(id = R.id.btn_recording_close, bindClick = true)
    private View btn_recording_close;
    @ViewInject(id = R.id.videoView)
    private VideoView mVideoView;
    @ViewInject(id = R.id.load_layout)
    private View mLoadingView;

    private InternalVideoHelper mInternalVideoHelper;
	
	private CameraRecorder mCameraRecorder;

    private State mCurState;
    /**
     * Recording stops automatically once getRecordTimeString sees at least this many whole
     * seconds.
     */
    private int mTimeLimitSeconds = 20;

    /**
     * Reschedules itself every 500 ms only while recording, so a tick that arrives after the state
     * has changed does nothing and stops the loop.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (mCurState == State.RECORD_ING)
            {
                updateTimer();
                sendEmptyMessageDelayed(UPDATE_TIMER, 500);
            }
        }
    };

    private StringBuilder mFormatBuilder;
    private Formatter mTimerFormatter;
    private String mTimerFormat;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_recorder, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Fills every @ViewInject field and attaches this as click listener where bindClick is
        // set; it must run before any of those fields is used below.
        ViewUtils.bindViewIds(this, view, this);

        mCameraView.presetCameraOutputMirror(false);

        mCameraRecorder = new CameraRecorder(mCameraView);
        mCameraRecorder.presetCamera(false);
        mCameraRecorder.presetCameraFilter(0);
        mCameraRecorder.startCameraPreview();

        mCurState = State.INIT;
        long time = System.currentTimeMillis();
        // Both names share one millisecond timestamp, so they stay a matched pair, e.g. time 123
        // gives "123.mp4" and "123.jpg" in the video directory. They are built once per view, so a
        // rerecord reuses the same two paths.
        mFileName = AppCacheDir.getVideoPath() + time + ".mp4";
        mCoverFileName = AppCacheDir.getVideoPath() + time + ".jpg";
        mTimerFormat = getString(R.string.rerecord_n_seconds_format);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mInternalVideoHelper = new InternalVideoHelper(mVideoView, mBtnFunction, mBottomBtnContainer);
    }

    @Override
	public void onPause()
	{
		super.onPause();
		
		// Leaving the screen mid-recording finalizes the clip through the normal stop path and
		// keeps it for review.
		if (mCurState == State.RECORD_ING)
        {
            stopRecording();
        }
	}
	
	@Override
	public void onDestroyView()
	{
		// Timer ticks are cancelled first, and RELEASE is set before release() so a stop callback
		// that arrives later deletes the files instead of touching views.
		mHandler.removeMessages(UPDATE_TIMER);
        mCameraRecorder.stopCameraPreview();
		
		mCurState = State.RELEASE;
		mCameraRecorder.release();
		
		super.onDestroyView();
	}

	@Override
	public void onRecorderStopped(String filePath)
	{
        if(mCurState != State.RELEASE) {
            // View.post runs the UI switch on the main thread whatever thread the recorder calls
            // back on.
            mLoadingView.post(new Runnable() {
                @Override
                public void run() {
                    mLoadingView.setVisibility(View.GONE);
                    mBtnFunction.setImageResource(R.drawable.btn_video_play);
                    mBottomBtnContainer.setVisibility(View.VISIBLE);
                    // Puts the playback surface above other regular surface views in the window so
                    // it shows over the camera preview.
                    mVideoView.setZOrderMediaOverlay(true);
                    mVideoView.setVisibility(View.VISIBLE);
                    mTopBtnContainer.setVisibility(View.GONE);
                    mTimer.setVisibility(View.GONE);
                }
            });
        }else{
            // Recording was abandoned, so the output files are discarded
            FileUtils.deleteFile(mFileName);
            FileUtils.deleteFile(mCoverFileName);
        }
	}

    @Override
    public void onRecorderStarted() {
        // ignore
    }

    @Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.btn_function:
            onFunctionBtnClick();
			break;
		case R.id.btn_camera_change:
			mCameraRecorder.switchCamera();
			break;
            // Returns to the pre-recording state: playback stops, the preview restarts
            // (stopRecording had stopped it), and the button shows start again.
            case R.id.btn_rerecord:
                mInternalVideoHelper.stop();
                mBottomBtnContainer.setVisibility(View.GONE);
                mVideoView.setVisibility(View.GONE);
                mTopBtnContainer.setVisibility(View.VISIBLE);
                mCameraRecorder.startCameraPreview();
                mCurState = State.INIT;
                mBtnFunction.setImageResource(R.drawable.btn_start_recording);
                break;
            // Hands both paths back as an OK result; the files are kept because the state never
            // reaches RELEASE on this path.
            case R.id.btn_confirm:
                mInternalVideoHelper.stop();
                Activity activity = getActivity();
                Intent i = new Intent();
                i.putExtra(RESULT_VIDEO, mFileName);
                i.putExtra(RESULT_VIDEO_COVER, mCoverFileName);
                activity.setResult(Activity.RESULT_OK, i);
                activity.finish();
                break;
            case R.id.btn_recording_close:
                // RELEASE is set before stopping so that the resulting onRecorderStopped deletes
                // the partial files.
                mCurState = State.RELEASE;
                mCameraRecorder.stopRecording();
                mCameraView.setVisibility(View.INVISIBLE);
                getActivity().finish();
                break;
            default:
                break;
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first branch sets RELEASE, so the second cannot also run for the same key press. A
        // clip in progress is deleted through onRecorderStopped, while a finished clip is deleted
        // directly because the recorder has already stopped. Returning false leaves the key
        // unconsumed.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(mCurState == State.RECORD_ING) {
                mCurState = State.RELEASE;
                mCameraRecorder.stopRecording();
                mCameraView.setVisibility(View.INVISIBLE);
            }
            if(mCurState == State.RECORD_END) {
                mCurState = State.RELEASE;
                mInternalVideoHelper.stop();
                FileUtils.deleteFile(mFileName);
                FileUtils.deleteFile(mCoverFileName);
            }
        }
        return false;
    }

    @Override
    public void onParentViewClick(View view) {

    }

    private void updateTimer()
    {
        mTimer.setText(getRecordTimeString());
    }

    private String getRecordTimeString()
    {
        // The builder and Formatter are created once and reused; setLength(0) clears the previous
        // text because Formatter appends.
        if (mTimerFormatter == null)
        {
            mFormatBuilder = new StringBuilder(10);
            mTimerFormatter = new Formatter(mFormatBuilder);
        }

        mFormatBuilder.setLength(0);
        // Integer division truncates, so 19999 ms reads 19 and 20000 ms reads 20, which triggers
        // the stop.
        int seconds = mCameraRecorder.getTotalTimeMs() / 1000;

        if (seconds >= mTimeLimitSeconds)
        {
            // When this runs inside a handler tick, handleMessage still posts one more message
            // afterward, and that message is ignored because the state is now RECORD_END.
            stopRecording();
        }
        return mTimerFormatter.format(mTimerFormat, seconds).toString();
    }

    private void startRecording()
    {
        mCameraRecorder.startRecording(mFileName, mCoverFileName, this);
        mCurState = State.RECORD_ING;
        mBtnFunction.setImageResource(R.drawable.btn_stop_recording);

        // Shows zero at once; the first real update follows 800 ms later.
        mTimer.setText(String.format(mTimerFormat, 0));
        mTimer.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(UPDATE_TIMER, 800);
    }

    private void stopRecording()
    {
        // The loading view stays visible until onRecorderStopped hides it. The preview stays
        // stopped until a rerecord restarts it.
        mLoadingView.setVisibility(View.VISIBLE);
        mCameraRecorder.stopRecording();
        mCameraRecorder.stopCameraPreview();
        mCurState = State.RECORD_END;
        mHandler.removeMessages(UPDATE_TIMER);
    }

    private void onFunctionBtnClick()
    {
        // RELEASE has no case, so the button does nothing once the recording is being discarded.
        switch (mCurState)
        {
            case INIT:
                startRecording();
                break;
            case RECORD_ING:
                stopRecording();
                break;
            case RECORD_END:
                if(mInternalVideoHelper.isPlaying()) {
                    mInternalVideoHelper.pause();
                } else {
                    mInternalVideoHelper.play(mFileName);
                }
                break;
        }
    }

    /**
     * Keeps the play/pause icon and the bottom row consistent with playback: the row is hidden
     * while playing and shown when paused, stopped or finished.
     */
    private class InternalVideoHelper implements MediaPlayer.OnCompletionListener {
        private VideoView videoView;
        private ImageView controllerView;
        private View autoHideView;
        public InternalVideoHelper(VideoView videoView,
                                   ImageView controllerView,
                                   View autoHideView) {
            this.videoView = videoView;
            this.controllerView = controllerView;
            this.autoHideView = autoHideView;
            this.videoView.setOnCompletionListener(this);
        }
        public void play(String path) {
            // setVideoPath reopens the file on every call, so resuming after a pause starts the
            // clip again from the beginning.
            videoView.setVideoPath(path);
            videoView.start();
            controllerView.setImageResource(R.drawable.btn_video_pause);
            autoHideView.setVisibility(View.GONE);
        }

        public void pause() {
            videoView.pause();
            controllerView.setImageResource(R.drawable.btn_video_play);
            autoHideView.setVisibility(View.VISIBLE);
        }

        public void stop() {
            videoView.stopPlayback();
            controllerView.setImageResource(R.drawable.btn_video_play);
            autoHideView.setVisibility(View.VISIBLE);
        }

        public boolean isPlaying() {
            return videoView.isPlaying();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            controllerView.setImageResource(R.drawable.btn_video_play);
            autoHideView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * RELEASE marks the output as abandoned, so the stop callback deletes the files instead of
	 * showing playback.
	 */
	private enum State
	{
		INIT,
		RECORD_ING,
        RECORD_END,
		RELEASE
	}
}
