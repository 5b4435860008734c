/*
 * Captures the local user's voice in a voice room once both the channel and the device allow it. A
 * start request arrives as a VoiceRoomEvent and is first checked against the channel's voice
 * permission through ClientApi, then against the RECORD_AUDIO and READ_PHONE_STATE runtime
 * permissions. If the runtime permissions are missing, they are requested, and the flow resumes in
 * onRequestPermissionsResult. The pending request is kept in mStartTalkingEvent and answered with
 * tag true or false. The VoiceMicrophone is built lazily from the channel's voice config, and each
 * capture change is passed to VoiceSpeakerHandler. onCreate must run before any event, since it
 * loads the channel data and the speaker handler.
 */
package rc.letshow.ui.voiceroom.handlers;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import com.obtalin.video.broadcast.VoiceCapture;

import de.greenrobot.event.EventBus;

import rc.letshow.AppData;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelPermissions;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.ui.voiceroom.VoiceMicrophone;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;
import rc.letshow.util.PermissionUtils;
import rc.letshow.util.TipHelper;

/**
 * 语音直播间, 录音处理
 *
 */
public class ChannelMicrophoneHandler extends SimpleBaseRoomHandler {
    /**
     * Request code given to requestPermissions and matched in onRequestPermissionsResult, so both
     * places must use this same constant.
     */
    private static final int PERMISSION_VOICE_CAPTURE = 0x1f7; //record audio / READ_PHONE_STATE permission to capture voice.
    private static final String TAG = "ChannelMicrophoneHandler";

    /**
     * Created lazily by startTalking and dropped after release by onDestroy or event type 5; null
     * means no capture object exists yet.
     */
    private VoiceMicrophone mVoiceMicrophone;
    private ChannelDataInfo mChannelDataInfo;
    /**
     * Looked up in onCreate and assumed non-null whenever a capture change is reported.
     */
    private VoiceSpeakerHandler mVoiceSpeakerHandler;
    /**
     * A start request still waiting for its answer; it is cleared right after onCompleted so the
     * same event is never answered twice.
     */
    private VoiceRoomEvent mStartTalkingEvent;

    @Override
    public void onCreate(BaseRoomActivity roomActivity) {
        super.onCreate(roomActivity);

        mChannelDataInfo = AppData.getInstance().getChannelData();
        mVoiceSpeakerHandler = roomActivity.getRoomHandlerByClazz(VoiceSpeakerHandler.class);

        // Registered last, so events never reach the handler before its fields are set.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before release keeps event type 5 from rebuilding the microphone after
        // teardown.
        EventBus.getDefault().unregister(this);

        if (mVoiceMicrophone != null) {
            mVoiceMicrophone.release();
            mVoiceMicrophone = null;
        }
    }

    @Override
    public void onExitRoom() {
        stopTalking();

        super.onExitRoom();
    }

    public void onEventMainThread(VoiceRoomEvent event) {
        switch (event.type) {
            case 5: {
                // Recreate the microphone, resuming talking if it was active
                if (mVoiceMicrophone != null) {
                    // The state is read before stopping, so a new microphone, built from the
                    // current channel config, is started only if the old one was capturing.
                    final boolean isTalking = mVoiceMicrophone.isTalking();
                    mVoiceMicrophone.stopTalking();
                    mVoiceMicrophone.release();
                    mVoiceMicrophone = null;
                    if (isTalking) {
                        startTalking();
                    }
                }
                break;
            }

            case 36: {
                handleStartTalkingEvent(event);
                break;
            }

            case 37: {
                stopTalking();
                break;
            }
        }
    }

    private void handleStartTalkingEvent(VoiceRoomEvent event) {
        // A channel-level refusal answers the event false at once, without showing any runtime
        // permission dialog; checkVoicePerm has already shown the tip.
        if (!checkVoicePerm()) {
            event.tag = false;
            event.onCompleted();
            mStartTalkingEvent = null;
        } else {
            mStartTalkingEvent = event;
            startTalking();
        }
    }

    private boolean checkVoicePerm() {
        UserInfoManager.getInstance().getMyUid();
        final IClientApi clientApi = ClientApi.getInstance();
        if (clientApi != null) {
            // Any result other than VP_OK shows that result's own tip text and refuses.
            final ChannelPermissions.VoicePerm voicePerm = clientApi.checkVoicePerm(mChannelDataInfo.cid);
            if (voicePerm == ChannelPermissions.VoicePerm.VP_OK) {
                return true;
            } else {
                TipHelper.showShort(voicePerm.getTip());
                return false;
            }
        }

        // With no client API, the request is refused without a tip.
        return false;
    }

    private void startTalking() {
        String[] perms = new String[2];
        perms[0] = Manifest.permission.RECORD_AUDIO;
        perms[1] = Manifest.permission.READ_PHONE_STATE;
        if (PermissionUtils.hasSelfPermissions(mBaseRoomActivity, perms)) {
            // One instance is reused across start and stop calls until it is released.
            if (mVoiceMicrophone == null) {
                mVoiceMicrophone = new VoiceMicrophone(mChannelDataInfo.getVoiceSampleRate(),
                        mChannelDataInfo.getVoiceChannelCount(), mChannelDataInfo.getVoiceSampleCount());

                // Each new capture is forwarded so the speaker can rebuild its player with that
                // capture's record session id.
                mVoiceMicrophone.setOnCaptureChangedListener(new VoiceMicrophone.OnCaptureChangedListener() {
                    @Override
                    public void onCaptureChanged(VoiceCapture capture) {
                        mVoiceSpeakerHandler.onCaptureChanged(capture);
                    }
                });
            }

            // The waiting event is answered true before capture starts, once the permissions are
            // confirmed.
            if (mStartTalkingEvent != null) {
                mStartTalkingEvent.tag = true;
                mStartTalkingEvent.onCompleted();
                mStartTalkingEvent = null;
            }

            mVoiceMicrophone.startTalking();

        } else {
            // The tip appears only when no rationale applies, and the permission request is made
            // in both cases.
            if (!PermissionUtils.shouldShowRequestPermissionRationale(mBaseRoomActivity,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE)) {
                // No rationale to show: tell the user the voice permission is missing.
                TipHelper.showShort(R.string.tip_permission_voice_error);
            }

            // The result comes back asynchronously, and mStartTalkingEvent stays pending until
            // then.
            ActivityCompat.requestPermissions(mBaseRoomActivity, perms, PERMISSION_VOICE_CAPTURE);
        }
    }

    private void stopTalking() {
        if (mVoiceMicrophone != null) {
            mVoiceMicrophone.stopTalking();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_VOICE_CAPTURE: {
                // On grant, startTalking runs again, now passes the check, and completes the
                // pending event.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    LogUtil.d(TAG, "PERMISSION_VOICE_CAPTURE:SUCC");
                    startTalking();
                } else {
                    TipHelper.showShort(R.string.tip_permission_voice_error);
                    LogUtil.d(TAG, "PERMISSION_VOICE_CAPTURE:error");
                    // On denial, only a waiting start request is answered false; a restart from
                    // event type 5 has nothing to answer.
                    if (mStartTalkingEvent != null) {
                        mStartTalkingEvent.tag = false;
                        mStartTalkingEvent.onCompleted();
                        mStartTalkingEvent = null;
                    }
                }
                break;
            }
        }
    }
}
