/*
 * Runs the full-screen live broadcast screen of a room: it starts a camera preview and a
 * broadcaster, then goes through two network stages, joining a queue and then asking for a stream
 * whose url and token start the broadcast. The Handler mHandler acts as the state machine for
 * these stages. Each stage message retries once after 20 seconds and then turns into an error
 * dialog, and every message is dropped while the controller is out of the room or the room network
 * flag is down. Bus events and broadcaster callbacks update shared flags and feed that handler.
 * Dialogs and the end-of-broadcast view end the session by leaving the channel and finishing the
 * activity.
 */
package rc.letshow.ui.liveroom.fullscreen;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.obtalin.video.broadcast.IBroadcaster;
import com.obtalin.video.broadcast.VideoBroadcaster;

import java.util.Formatter;

import rc.letshow.AppData;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.LiveStreamEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.SingerSummary;
import rc.letshow.api.model.StreamInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.BaseController;
import rc.letshow.manager.FirebaseAnalyticsManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.component.CameraView;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.IBaseRoomHandler;
import rc.letshow.util.Alert;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.TipHelper;

/**
 * Registered on the event bus in onCreate and unregistered in onDestroy, so the onEventMainThread
 * methods only receive events between those two calls.
 */
public class FullScreenBroadcastController extends BaseController implements IBaseRoomHandler,
        IBroadcaster.BroadcastEventListener, View.OnClickListener {
    private static final String TAG = "FullScreenBroadcastController";

    private BaseRoomActivity mActivity;

    private View mBtnCallFans;
    private TextView mBroadcastTimer;
    private TextView mBroadcastStartTips;
    /**
     * Created lazily on first use and reused for every timer refresh. It writes into
     * mFormatBuilder, which is cleared before each format.
     */
    private Formatter mTimerFormatter;
    private StringBuilder mFormatBuilder;
    private IBroadcaster mVideoBroadcaster;

    private AlertDialog callFansAlert;
    private AlertDialog stopAlert;
    private AlertDialog retryAlert;

    /**
     * While false, mHandler ignores every message, so no queue, stream, retry-dialog or timer work
     * runs until a network event sets it back to true.
     */
    private boolean isRoomNetworkOk = true;
    /**
     * Set when the broadcaster reports a close while in the room. When the network comes back, a
     * reconnect dialog is only queued if this is still true. Showing any error dialog clears it.
     */
    private boolean isBroadcastCloseUnExpected = false;
    /**
     * Cleared on every exit path. Both mHandler and the broadcaster callbacks check it, so late
     * events do nothing once the user is leaving.
     */
    private boolean isInBroadcastRoom = false;
    private CameraView mCameraView;

    private static final int EVENT_JOIN_QUEUE = 1;
    private static final int EVENT_CREATE_BROADCAST_STREAM = 2;
    private static final int EVENT_SHOW_RETRY_DIALOG = 3;
    private static final int EVENT_UPDATE_BROADCAST_TIMER = 5;
    private static final int ERROR_JOIN_QUEUE = 101;
    private static final int ERROR_CREATE_STREAM = 102;

    /**
     * With a value of 1, each stage gets at most one request before failing. The first message
     * raises the count to 1 and sends the request. The next message raises it to 2, which is over
     * the limit, so it resets the count and shows an error.
     */
    private static final int MAX_RETRY_COUNT = 1;
    private int retryBroadcastCount = 0;
    private int retryJoinQueueCount = 0;
    /**
     * Set when a stream result succeeds, and cleared on close, network loss or a phone event.
     * While true, pending create-stream messages send no new request.
     */
    private boolean isGetBroadcastStream = false;
    /**
     * Once set, an unexpected broadcast close no longer schedules the retry dialog.
     */
    private boolean hadBeenKickoffDevice = false;
    /**
     * Set only when a queue event carries this user's uid. retryBroadcast uses it to pick which
     * stage to restart.
     */
    private boolean isJoinQueue = false;
    private static final String TIMER_H_M_S_FORMAT = "%02d:%02d:%02d";
    private static final String TIMER_M_S_FORMAT = "%02d:%02d";
    static final String TIMING_VIDEO = "FSBC_TIMING_VIDEO";

    @Override
    public void onCreate(BaseRoomActivity activity) {
        // Marks the controller as in the room before anything else, because mHandler and the
        // callbacks drop all work while this flag is false.
        mActivity = activity;
        isInBroadcastRoom = true;

        mBroadcastTimer = (TextView) mActivity.findViewById(R.id.broadcast_timer);
        mCameraView = (CameraView) mActivity.findViewById(R.id.cameraGLSurfaceView);
        mBtnCallFans = mActivity.findViewById(R.id.btn_icon_call_fans);
        // The broadcaster renders into the found camera view, so this view must exist in the
        // activity layout.
        mVideoBroadcaster = new VideoBroadcaster(mCameraView);
        mVideoBroadcaster.setVideoMaskRes(R.drawable.broadcast_mask);

        mBroadcastStartTips = (TextView) mActivity.findViewById(R.id.live_broadcast_start);
        mBtnCallFans.setOnClickListener(this);

        mActivity.$(R.id.btn_close).setVisibility(View.GONE);
        mActivity.$(R.id.btn_close_broadcast).setOnClickListener(this);


        // Camera direction and filter come from the current singer summary. When there is none,
        // the front/back flag stays false and the filter id stays 0.
        SingerSummary singerSummary = AppData.getInstance().getChannelData().getCurrentSingerSummary();
        boolean isBackward = false;
        int filterType =0;
        if(singerSummary != null){
            isBackward = singerSummary.isCameraBackForward;
            filterType = singerSummary.cameraFilterId;
        }
        Log.e(TAG, "onActivityResult:RESULT_OK,isBackward:" + isBackward
                + ",filterId:" + filterType);
        mVideoBroadcaster.presetCamera(isBackward);
        mVideoBroadcaster.presetCameraFilter(filterType);

        // The preview starts now, but the broadcast itself only starts later, when a successful
        // stream result arrives.
        mVideoBroadcaster.startCameraPreview();
        mVideoBroadcaster.setAudioEnable(true);
        mVideoBroadcaster.setVideoEnable(true);
        showBroadcastPrepareViewVisible(true);
        // Both retry counters start at zero, so the join-queue stage gets its full single attempt.
        retryBroadcastCount = 0;
        retryJoinQueueCount = 0;
        bus.register(this);
        // Starts the join-queue stage. The handler clears and joins the queue, then re-checks
        // after 20 seconds.
        mHandler.sendEmptyMessage(EVENT_JOIN_QUEUE);

        FirebaseAnalyticsManager.getInstance().timingBegin(TIMING_VIDEO);

        View btnCamerSwitch = mActivity.findViewById(R.id.btn_camera_switch);
        btnCamerSwitch.setVisibility(View.VISIBLE);

        btnCamerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mVideoBroadcaster != null){
                    mVideoBroadcaster.switchCamera();
                }
            }
        });

    }

    @Override
    public void onResume() {
        LogUtil.e(TAG, "onResume");
        // Video is turned back on and the preview restarted only for a live broadcast. While
        // preparing, pause and resume leave the broadcaster as it is.
        if(mVideoBroadcaster.isBroadcasting()) {
            mVideoBroadcaster.setVideoEnable(true);
            mVideoBroadcaster.startCameraPreview();
        }
    }

    @Override
    public void onPause() {
        LogUtil.e(TAG, "onPause");
        // Only turns off the video track; audio keeps running while the activity is paused.
        if(mVideoBroadcaster.isBroadcasting()) {
            mVideoBroadcaster.setVideoEnable(false);
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
        LogUtil.e(TAG, "onDestroy");
        bus.unregister(this);
        FirebaseAnalyticsManager.getInstance().timingEnd(TIMING_VIDEO,
                "直播间",
                "start", null);
        mBroadcastStartTips.clearAnimation();
        isInBroadcastRoom = false;
        // Pending stage, retry and timer messages are removed before the broadcaster is released
        // and set to null, so no queued message runs against it afterwards.
        mHandler.removeMessages(EVENT_JOIN_QUEUE);
        mHandler.removeMessages(EVENT_SHOW_RETRY_DIALOG);
        mHandler.removeMessages(EVENT_CREATE_BROADCAST_STREAM);
        mHandler.removeMessages(EVENT_UPDATE_BROADCAST_TIMER);
        mVideoBroadcaster.stopBroadcast();
        mVideoBroadcaster.release();
        mVideoBroadcaster = null;

        mCameraView.onPause();

        mActivity = null;
    }

    @Override
    public boolean onBackPressed() {
        if(mVideoBroadcaster != null) {
            if(mVideoBroadcaster.getTotalBroadcastTime() > 0) {
                showStopBroadcastDialog();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onExitRoom() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }



    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_close_broadcast) {
            // Reuses the back logic: if broadcasting has started, a confirm dialog appears and
            // nothing else happens here. Otherwise the channel is left and the activity closes at
            // once.
            if (!onBackPressed()){
                isInBroadcastRoom = false;
                if (mVideoBroadcaster.isBroadcasting()) {
                    mVideoBroadcaster.stopBroadcast();
                }
                _clientApi.PLeaveChannel();
                mActivity.finish();
            }
        } else if (id == R.id.btn_icon_call_fans) {
            // The button tag holds a Boolean set by call-fans show events. A missing tag counts as
            // clickable, true opens the confirm dialog, and false shows a tip instead.
            boolean isClickable = true;
            if(view.getTag() != null){
                isClickable = (boolean)view.getTag();
            }
            if(isClickable) {
                showCallFansDialog();
            }else{
                TipHelper.showLong(R.string.broadcast_room_can_not_call_fans);
            }
        }
    }

    private void showCallFansDialog() {
        if (mActivity == null) {
            return;
        }
        // Keeps the dialog in a field so both buttons can dismiss it and clear it. Confirm also
        // sends the call-fans request, whose result comes back as a show event.
        callFansAlert = Alert.show(mActivity, R.string.alert_title_text,
                R.string.broadcast_room_call_fans_tips, R.string.confirm,
                R.string.cancel,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callFansAlert != null) {
                            callFansAlert.dismiss();
                            callFansAlert = null;
                        }
                        _showPlugin.protoApi.PCallFans();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callFansAlert != null) {
                            callFansAlert.dismiss();
                            callFansAlert = null;
                        }
                    }
                }, false);
    }

    /**
     * Shows or hides the preparing tip by posting show events on the bus rather than touching a
     * view directly. The tip text is only sent when showing.
     */
    private void showBroadcastPrepareViewVisible(boolean visible) {
        if (visible) {
            String tips = mActivity.getString(R.string.broadcast_prepare_tips);
            bus.post(new ShowEvent(2095, tips));
        } else {
            bus.post(new ShowEvent(2096));
        }
    }

    private void updateBroadcastTimer() {
        mBroadcastTimer.setText(getBroadcastTimeString());
    }

    /**
     * Turns the broadcaster's total time in milliseconds into a clock string, adding hours only
     * when there is at least one. For example, 3725000 ms is 3725 s, giving 1 h, 2 min and 5 s,
     * which prints "01:02:05". For 125000 ms the result is "02:05".
     */
    private String getBroadcastTimeString() {
        if (mTimerFormatter == null) {
            mFormatBuilder = new StringBuilder(20);
            mTimerFormatter = new Formatter(mFormatBuilder);
        }
        // Clears the shared builder, because the Formatter appends to it and would otherwise pile
        // up earlier texts.
        mFormatBuilder.setLength(0);
        
        int totalSeconds = mVideoBroadcaster.getTotalBroadcastTime() / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0)
            return mTimerFormatter.format(TIMER_H_M_S_FORMAT, hours, minutes, seconds)
                    .toString();
        else
            return mTimerFormatter.format(TIMER_M_S_FORMAT, minutes, seconds).toString();
    }

    /**
     * Replaces whatever is in the extra container with a full-size end-of-broadcast layout. It
     * shows the final timer text and the channel's people-enter count, and its close button leaves
     * the channel.
     */
    private void showBroadcastEndView() {
        View broadcastEndView = View.inflate(mActivity, R.layout.layout_broadcast_over, null);
        // A clickable root consumes touches, so taps do not reach the views under the overlay.
        broadcastEndView.setClickable(true);
        TextView broadcastEndTime = (TextView) broadcastEndView.findViewById(R.id.broadcast_end_time);
        TextView broadcastEndPeopleCount = (TextView) broadcastEndView.findViewById(R.id.broadcast_end_people_count);
        Button btnClose = (Button) broadcastEndView.findViewById(R.id.broadcast_end_btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCameraView.setVisibility(View.INVISIBLE);
                _clientApi.PLeaveChannel();
                mActivity.finish();
            }
        });
        // The final time is read before the broadcaster is released, and it is also written to the
        // on-screen timer so both show the same value.
        String timeStr = getBroadcastTimeString();
        mBroadcastTimer.setText(timeStr);
        broadcastEndTime.setText(mActivity.getString(R.string.broadcast_room_end_time, timeStr));
        broadcastEndPeopleCount.setText(mActivity.getString(R.string.broadcast_room_end_people,
                String.valueOf(AppData.getInstance().getChannelData().peopleEnterCount)));
        ViewGroup endViewContainer = (ViewGroup) mActivity.findViewById(R.id.extra_container);
        endViewContainer.removeAllViews();
        endViewContainer.addView(broadcastEndView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showStopBroadcastDialog() {
        if (mActivity == null) {
            return;
        }
        // Confirming ends the broadcast: it clears the in-room flag so handler messages stop,
        // stops the broadcaster, deletes the stream, disables the camera view and shows the end
        // view. It does not finish the activity; the end view's close button does that.
        stopAlert = Alert.show(mActivity, mActivity.getString(R.string.alert_title_text),
                mActivity.getString(R.string.broadcast_room_exit_tips),
                mActivity.getString(R.string.confirm), mActivity.getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (stopAlert != null) {
                            stopAlert.dismiss();
                            stopAlert = null;
                        }
                        isInBroadcastRoom = false;
                        if (mVideoBroadcaster.isBroadcasting()) {
                            mVideoBroadcaster.stopBroadcast();
                        }
                        _videoPlugin.deleteStream();
                        mCameraView.disableView();
                        showBroadcastEndView();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (stopAlert != null) {
                            stopAlert.dismiss();
                            stopAlert = null;
                        }
                    }
                }, false);
    }

    /**
     * Replaces any queued retry-dialog message with one that carries the data. arg1 is 1 for a
     * room-network reconnect, arg2 is the error code, and obj is optional error text.
     */
    private void sendRetryDialogMessages(boolean isRoomNetworkError, int errorCode, Object errorObj) {
        mHandler.removeMessages(EVENT_SHOW_RETRY_DIALOG);
        mHandler.obtainMessage(EVENT_SHOW_RETRY_DIALOG, isRoomNetworkError ? 1 : 0, errorCode, errorObj).sendToTarget();
    }

    /**
     * Resets both stages to their start, so after a network change the next retry begins again
     * from joining the queue.
     */
    private void resetBroadGetStreamState() {
        isJoinQueue = false;
        isGetBroadcastStream = false;
        retryBroadcastCount = 0;
        retryJoinQueueCount = 0;
    }

    private void joinQueue() {
        // The queue is cleared before joining.
        _clientApi.PClearQueue();
        _clientApi.PJoinQueue();
    }

    private void getBroadcastStream() {
        SingerSummary currentSinger = AppData.getInstance().getChannelData()
                .getCurrentSingerSummary();
        // Uses the singer title as the stream title when it is present and non-empty; otherwise an
        // empty title is sent.
        if (currentSinger != null && !TextUtils.isEmpty(currentSinger.title)) {
            _videoPlugin.createStream(currentSinger.title);
        } else {
            _videoPlugin.createStream("");
        }
    }

    private void gaUnAuthenticateBroadcastNotify(String str) {
        PersonInfo myInfo = UserInfoManager.getInstance().getMyInfo();
        // Only reports when user info exists and its singer flag is not 1.
        if (null != myInfo && myInfo.getIsSinger() != 1) {
            UserActionTracker.sendAction("非認證開播",str);
        }
    }

    @Override
    public void onBroadcastStarted() {
        // The broadcaster calls this listener method; its work is posted to mHandler so views and
        // state change on the handler's thread. Success stops the unexpected-close state, starts
        // the timer after 500 ms, hides the preparing tip and fades out the start tip.
        if(isInBroadcastRoom) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    gaUnAuthenticateBroadcastNotify("開播成功");
                    FullScreenBroadcastController.this.isBroadcastCloseUnExpected =  false;
                    mHandler.sendEmptyMessageDelayed(EVENT_UPDATE_BROADCAST_TIMER, 500);
                    showBroadcastPrepareViewVisible(false);
                    mBroadcastTimer.setVisibility(View.VISIBLE);
                    mBroadcastStartTips.setVisibility(View.VISIBLE);

                    Animation animAlpha = AnimationUtils.loadAnimation(mActivity, R.anim.broadcast_fade_out);
                    animAlpha.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationEnd(Animation animation) {
                            // The fade can end after the user has left the room, so the tip is
                            // only hidden while still in the room.
                            if (FullScreenBroadcastController.this.isInBroadcastRoom) {
                                mBroadcastStartTips.setVisibility(View.GONE);
                            }
                        }
                    });
                    mBroadcastStartTips.startAnimation(animAlpha);
                }
            });
        }
    }

    @Override
    public void onBroadcastClosed() {
        // On a close while in the room, it marks the close as unexpected and clears the stream
        // flag. It then cancels pending timer, retry and stream messages. If the device was not
        // kicked off, a plain retry dialog (code 0) appears after one second.
        if(isInBroadcastRoom) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    isBroadcastCloseUnExpected =  true;
                    FullScreenBroadcastController.this.isGetBroadcastStream = false;
                    mHandler.removeMessages(EVENT_UPDATE_BROADCAST_TIMER);
                    mHandler.removeMessages(EVENT_SHOW_RETRY_DIALOG);
                    mHandler.removeMessages(EVENT_CREATE_BROADCAST_STREAM);
                    if (!hadBeenKickoffDevice) {
                        mHandler.sendEmptyMessageDelayed(EVENT_SHOW_RETRY_DIALOG, 1000);
                    }
                }
            });
        }
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Guards every message type: nothing runs outside the room or while the room network
            // flag is down. Messages that arrive then are lost, not deferred.
            if(!isInBroadcastRoom || !isRoomNetworkOk) return;
            switch (msg.what) {
                case EVENT_JOIN_QUEUE:
                    // Stops re-sending once a queue event has marked the user as joined. The
                    // message that is still queued then does nothing.
                    if(!FullScreenBroadcastController.this.isJoinQueue) {
                        retryJoinQueueCount++;
                        LogUtil.d(TAG, "joinQueue,retry:%d", retryJoinQueueCount);
                        if(retryJoinQueueCount > MAX_RETRY_COUNT) {
                            retryJoinQueueCount = 0;
                            // Code 101 is above zero, so the retry-dialog step will show the fatal
                            // dialog, which only leads to leaving the room.
                            sendRetryDialogMessages(false, ERROR_JOIN_QUEUE, msg.obj);
                            return;
                        }else{
                            joinQueue();
                            sendEmptyMessageDelayed(EVENT_JOIN_QUEUE, 20 * 1000);
                        }
                    }
                    break;
                case EVENT_CREATE_BROADCAST_STREAM:
                    if(!FullScreenBroadcastController.this.isGetBroadcastStream) {
                        retryBroadcastCount++;
                        LogUtil.d(TAG,"getBroadcastStream,retry:%d",retryBroadcastCount);
                        if(retryBroadcastCount > MAX_RETRY_COUNT) {
                            retryBroadcastCount = 0;
                            sendRetryDialogMessages(false, ERROR_CREATE_STREAM, msg.obj);
                            return;
                        }else {
                            getBroadcastStream();
                            // Removes any other pending create message before scheduling the
                            // single 20-second check, so only one check is ever waiting.
                            removeMessages(EVENT_CREATE_BROADCAST_STREAM);
                            sendEmptyMessageDelayed(EVENT_CREATE_BROADCAST_STREAM, 20 * 1000);
                        }
                    }
                    break;
                case EVENT_SHOW_RETRY_DIALOG:
                    if(isRoomNetworkOk) {
                        // Skips the message if a retry or fatal dialog is already showing, so
                        // repeated errors don't stack dialogs.
                        if(retryAlert != null && retryAlert.isVisible()) {
                            return;
                        }
                        // Only String payloads are passed on as error text; any other object
                        // becomes null.
                        String obj = msg.obj != null && msg.obj instanceof String ? (String) msg.obj : null;
                        showBroadcastErrorRetryDialog(msg.arg1 == 1, msg.arg2, obj);
                    }
                    break;
                case EVENT_UPDATE_BROADCAST_TIMER:
                    if(isInBroadcastRoom && mVideoBroadcaster != null) {
                        updateBroadcastTimer();
                        // Refreshes about every 800 ms until it is cancelled, the controller
                        // leaves the room, or the broadcaster is gone.
                        sendEmptyMessageDelayed(EVENT_UPDATE_BROADCAST_TIMER, 800);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the preparing tip again and resumes at the stage that was not reached. If the queue
     * was already joined, only the stream is requested again; otherwise the queue stage starts
     * over.
     */
    private void retryBroadcast() {
        showBroadcastPrepareViewVisible(true);
        if(isJoinQueue) {
            mHandler.removeMessages(EVENT_CREATE_BROADCAST_STREAM);
            mHandler.sendEmptyMessage(EVENT_CREATE_BROADCAST_STREAM);
        }else{
            mHandler.removeMessages(EVENT_JOIN_QUEUE);
            mHandler.sendEmptyMessage(EVENT_JOIN_QUEUE);
        }
    }


    public void onEventMainThread(LiveStreamEvent event) {
        // 3005: result of the stream creation request
        if (3005 == event.type) {
            // A result cancels the pending 20-second stream check, whether it succeeded or not.
            mHandler.removeMessages(EVENT_CREATE_BROADCAST_STREAM);
            StreamInfo streamInfo = (StreamInfo) event.data;
            if(streamInfo.resultCode == 0) {
                isGetBroadcastStream = true;
                // startBroadcast is only called when not already broadcasting, so a duplicate
                // success result does not restart it.
                if(!mVideoBroadcaster.isBroadcasting()){
                    mVideoBroadcaster.startBroadcast(streamInfo.url, streamInfo.token, this);
                }
            }else{
                // Setting the counter to the limit means the next create message would go straight
                // to the error path. The queued retry dialog is dropped because a dialog is shown
                // here directly.
                retryBroadcastCount = MAX_RETRY_COUNT;
                mHandler.removeMessages(EVENT_SHOW_RETRY_DIALOG);
                if (streamInfo.resultCode == 8) {
                    showUserLiveLockDialog();
                } else {
                    String[] tipsArr = mActivity.getResources().getStringArray(R.array.tip_create_broadcast_stream_error);
                    // Codes 1 to length-1 select a tip from the array, with the code added to the
                    // end. For example, code 3 with a five-item array gives item 3 followed by
                    // ":3". Codes 0 or below, or past the array end, fall back to "server error".
                    if (streamInfo.resultCode > 0 && streamInfo.resultCode < tipsArr.length) {
                        showBroadcastFatalErrorDialog(ERROR_CREATE_STREAM, tipsArr[streamInfo.resultCode] + ":" + streamInfo.resultCode);
                    } else {
                        showBroadcastFatalErrorDialog(ERROR_CREATE_STREAM, "server error");
                    }
                }
            }
        }
    }

    public void onEventMainThread(ClientEvent clientEvent) {
        switch (clientEvent.type) {
            // This event and the next share the same handling: they mark the room network as down,
            // reset both stages, and drop queued queue, stream and retry messages so nothing runs
            // while the network is down.
            case 1013:
                isRoomNetworkOk = false;
                resetBroadGetStreamState();
                mHandler.removeMessages(EVENT_JOIN_QUEUE);
                mHandler.removeMessages(EVENT_CREATE_BROADCAST_STREAM);
                mHandler.removeMessages(EVENT_SHOW_RETRY_DIALOG);
                break;
            case 1024:
                isRoomNetworkOk = false;
                resetBroadGetStreamState();
                mHandler.removeMessages(EVENT_JOIN_QUEUE);
                mHandler.removeMessages(EVENT_CREATE_BROADCAST_STREAM);
                mHandler.removeMessages(EVENT_SHOW_RETRY_DIALOG);
                break;
            case 1025:
                // Marks the network as up and resets the stages. If the broadcast had closed
                // unexpectedly, a reconnect dialog (arg1 = 1, code 0) is queued, and its confirm
                // button restarts from joining the queue.
                resetBroadGetStreamState();
                isRoomNetworkOk = true;
                if(isBroadcastCloseUnExpected) {
                    sendRetryDialogMessages(true, 0, null);
                }
                break;
            case 1037:
                // The payload is a uid. Only when it matches this user is the queue marked as
                // joined, the queue muted, and the stream stage started at once.
                long singerUid = (long) clientEvent.data;
                if(singerUid == UserInfoManager.getInstance().getMyUid()) {
                    isJoinQueue = true;
                    _clientApi.PMuteQueue(true);
                    mHandler.removeMessages(EVENT_CREATE_BROADCAST_STREAM);
                    mHandler.sendEmptyMessage(EVENT_CREATE_BROADCAST_STREAM);
                }
                break;
            case 1022:
                hadBeenKickoffDevice = true;
                break;
            case 1049:
                // Ends the broadcast the same way as the stop dialog's confirm: in-room flag
                // cleared, broadcaster stopped, stream deleted, camera disabled and end view
                // shown.
                isInBroadcastRoom = false;
                if(mVideoBroadcaster.isBroadcasting()) {
                    mVideoBroadcaster.stopBroadcast();
                }
                _videoPlugin.deleteStream();
                mCameraView.disableView();
                showBroadcastEndView();
                break;
        }
    }

    public void onEventMainThread(EventData event) {
        switch (event.type) {
            case 2050:
                LogUtil.e(TAG, "PHONE_ACCEPT");
                // For the event logged as accepted, a live broadcast is stopped and the preview
                // reset, and the stream state is cleared so a later retry requests a new stream.
                if(mVideoBroadcaster.isBroadcasting()) {
                    isGetBroadcastStream = false;
                    retryBroadcastCount = 0;
                    resetBroadcastView();
                }
                break;
            case 2051:
                LogUtil.e(TAG, "PHONE_RING");
                // For the event logged as ringing, only audio is muted, and only while
                // broadcasting. The idle event turns audio back on in any case.
                if(mVideoBroadcaster.isBroadcasting()) {
                    mVideoBroadcaster.setAudioEnable(false);
                }
                break;
            case 2049:
                LogUtil.e(TAG, "PHONE_IDLE");
                mVideoBroadcaster.setAudioEnable(true);
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(ShowEvent showEvent) {
        switch (showEvent.type) {
            case 2078:
                int result = (int) showEvent.data;
                // Saves whether the result was 0 as the button tag, which onClick reads to decide
                // if calling fans is allowed.
                mBtnCallFans.setTag(result == 0);
                break;
            case 2079:
                int callFansResult = (int) showEvent.data;
                if (callFansResult == 0) {
                    TipHelper.showLong(R.string.broadcast_room_call_fans_ret_0);
                } else if (callFansResult == 139) {
                    TipHelper.showLong(R.string.broadcast_room_call_fans_ret_139);
                } else if (callFansResult == 140) {
                    TipHelper.showLong(R.string.broadcast_room_call_fans_ret_140);
                }
                // After any call-fans result the button is locked. Codes other than 0, 139 and 140
                // lock it without showing a tip.
                mBtnCallFans.setTag(false);
                break;
            default:
                break;
        }
    }




    /**
     * Any code above zero goes to the fatal dialog. Code 0 gives a two-button dialog whose text
     * and confirm label depend on whether it follows a room-network reconnect. Confirm restarts
     * through retryBroadcast, and cancel stops and resets the broadcaster while the user stays in
     * the room.
     */
    private void showBroadcastErrorRetryDialog(final boolean isRoomNetUnStable, final int errorCode, final String errorObj) {
        if(mActivity == null) return;
        isBroadcastCloseUnExpected = false;
        if(errorCode > 0){
            showBroadcastFatalErrorDialog(errorCode, errorObj);
        }else {
            final String msg = mActivity.getString(isRoomNetUnStable ? R.string.broadcast_room_reconnected_tips
                    : R.string.broadcast_room_broadcast_error);
            retryAlert = Alert.show(mActivity, mActivity.getString(R.string.alert_title_text), msg, mActivity.getString(isRoomNetUnStable ? R.string.confirm
                            : R.string.retry),
                    mActivity.getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (retryAlert != null) {
                                retryAlert.dismiss();
                                retryAlert = null;
                            }
                            retryBroadcast();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (retryAlert != null) {
                                retryAlert.dismiss();
                                retryAlert = null;
                            }
                            resetBroadcastView();
                        }
                    }, false);
        }

    }

    private void resetBroadcastView() {
        mHandler.removeMessages(EVENT_UPDATE_BROADCAST_TIMER);
        mVideoBroadcaster.stopBroadcast();
        mVideoBroadcaster.stopCameraPreview();
        mVideoBroadcaster.setAudioEnable(true);
        mVideoBroadcaster.setVideoEnable(true);
        showBroadcastPrepareViewVisible(false);
    }

    private void showBroadcastFatalErrorDialog(int errorCode, String errorMsg) {
        // The tracking action is sent before the activity check, so it runs even if the dialog
        // cannot be shown.
        gaUnAuthenticateBroadcastNotify("開播失敗:[" + errorCode +"," +errorMsg + "]");
        if(mActivity == null) return;
        isBroadcastCloseUnExpected = false;

        String tipsContent = mActivity.getString(R.string.broadcast_room_no_response_tips);
        // For example, code 102 with text "server error" adds ":[102,server error]" to the base
        // tip, while empty text adds only ":102".
        if(!TextUtils.isEmpty(errorMsg)) {
            tipsContent = tipsContent + ":[" + errorCode + ","+ errorMsg + "]";
        }else{
            tipsContent = tipsContent + ":" + errorCode;
        }

        // Stored in retryAlert so the handler's visibility check also skips new retry dialogs
        // while this one is open. Its only button leaves the room.
        retryAlert = Alert.show(mActivity,  mActivity.getString(R.string.alert_title_text), tipsContent,  mActivity.getString(R.string.confirm), null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (retryAlert != null) {
                            retryAlert.dismiss();
                            retryAlert = null;
                        }
                        finishWithoutAlert();
                    }
                }, null, false);
    }
    private void showUserLiveLockDialog() {
        if(mActivity == null) return;

        isBroadcastCloseUnExpected = false;

        // A non-cancelable dialog. Both buttons leave the room, and the right one first opens a
        // chat with a fixed id.
        new Alert.Builder(mActivity).content(R.string.tip_block)
                .leftBtnText(R.string.cancel)
                .rightBtnText(R.string.contact_now)
                .leftListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithoutAlert();
                    }
                })
                .rightListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.startChatActivity(8969419, ResourceUtils.getString(R.string.rc_super_manager));
                        finishWithoutAlert();
                    }
                })
                .cancelable(false)
                .showDialog();
    }

    /**
     * Leaves the room with no confirmation: it clears the in-room flag, stops any live broadcast,
     * hides the camera view, leaves the channel and finishes the activity.
     */
    private void finishWithoutAlert() {
        isInBroadcastRoom = false;
        if(mVideoBroadcaster.isBroadcasting()) {
            mVideoBroadcaster.stopBroadcast();
        }
        mCameraView.setVisibility(View.INVISIBLE);
        _clientApi.PLeaveChannel();
        mActivity.finish();
    }
}
