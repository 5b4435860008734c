/*
 * Plays the channel's voice audio in a voice room. VoicePlayer pulls data through supplyData,
 * which reads from RCNative while the handler is running. The player is rebuilt by stopping any
 * old one and creating a new one in several cases: on create if the channel is playing and its
 * voice config is ready, on VoiceRoomEvent 5 or 6, when the phone returns to idle, and when
 * ChannelMicrophoneHandler reports a new capture. Each new player gets the latest record session
 * id and the stored mute flag. onDestroy stops data flow, marks the channel as not playing and
 * releases the player.
 */
package rc.letshow.ui.voiceroom.handlers;

import com.obtalin.video.broadcast.VoiceCapture;
import com.obtalin.video.broadcast.VoicePlayer;

import de.greenrobot.event.EventBus;

import rc.letshow.AppData;
import rc.letshow.api.event.EventData;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.protocol.RCNative;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;

/**
 * for broadcast voice playing.
 *
 */
public class VoiceSpeakerHandler extends SimpleBaseRoomHandler implements VoicePlayer.IVoiceSupplier {
    private static final String TAG = "VoiceSpeakerHandler";

    private ChannelDataInfo mChannelDataInfo;
    private VoicePlayer mVoicePlayer;
    /**
     * Gates supplyData; cleared in onDestroy so the player fetches no more native data.
     */
    private boolean isRunning = false;
    /**
     * Kept outside the player so mute survives every recreation.
     */
    private boolean isSpeakerMute = false;
    /**
     * Stays -1 until a capture reports its session id; each new player is built with the latest
     * value.
     */
    private int mAudioRecordSessionId = -1;

    @Override
    public void onCreate(BaseRoomActivity roomActivity) {
        super.onCreate(roomActivity);

        mChannelDataInfo = AppData.getInstance().getChannelData();

        isRunning = true;

        // Creation needs both flags; later restarts check only isPlayingVoice.
        if (mChannelDataInfo.isPlayingVoice() && mChannelDataInfo.isVoiceConfigReady()) {
            startPlayer();
        }

        EventBus.getDefault().register(this);
    }

    private void startPlayer() {
        // Stopping first keeps only one player alive at a time.
        stopPlayer();

        LogUtil.e(TAG, "startPlayer");
        mVoicePlayer = new VoicePlayer(mChannelDataInfo.getVoiceSampleRate(),
                mChannelDataInfo.getVoiceChannelCount(),
                mChannelDataInfo.getVoiceSampleCount(),
                mAudioRecordSessionId);
        // Mute is applied before start, so a muted speaker never plays briefly unmuted.
        mVoicePlayer.setMute(isSpeakerMute);
        mVoicePlayer.setVoiceSupplier(this);

        mVoicePlayer.start();
    }

    /**
     * Safe to call before any player exists; the value is applied when the next player starts.
     */
    public void setSpeakerMute(boolean descSpeakerMute) {
        isSpeakerMute = descSpeakerMute;
        if (mVoicePlayer != null) {
            mVoicePlayer.setMute(isSpeakerMute);
        }
    }

    public boolean isSpeakerMute() {
        return isSpeakerMute;
    }

    private void stopPlayer() {
        if (mVoicePlayer != null) {
            LogUtil.e(TAG, "stopPlayer");
            mVoicePlayer.stop();
            mVoicePlayer.release();
            mVoicePlayer = null;
        }
    }

    public void onCaptureChanged(VoiceCapture voiceCapture) {
        // The id is stored even when not playing, so a later start still pairs with this capture.
        this.mAudioRecordSessionId = voiceCapture.getAudioRecordSessionId();

        if (mChannelDataInfo.isPlayingVoice()) {
            startPlayer();
        }
    }

    public void onEventMainThread(VoiceRoomEvent event) {
        switch (event.type) {
            case 5: {
                if (mChannelDataInfo.isPlayingVoice()) {
                    startPlayer();
                }
                break;
            }
            case 6: {
                // Type 6 switches playback to match the channel's current playing flag.
                if (mChannelDataInfo.isPlayingVoice()) {
                    startPlayer();
                } else {
                    stopPlayer();
                }
                break;
            }
        }
    }

    public void onEventMainThread(EventData eventData) {
        switch (eventData.type) {
            case 2051:
                LogUtil.e(TAG, "PHONE_RING");
                break;

            // An accepted call stops playback, idle restarts it if the channel still plays, and
            // ringing only logs.
            case 2050:
                LogUtil.e(TAG, "PHONE_ACCEPT");
                stopPlayer();
                break;

            case 2049:
                LogUtil.e(TAG, "PHONE_IDLE");
                if (mChannelDataInfo.isPlayingVoice()) {
                    startPlayer();
                }
                break;
        }
    }

    @Override
    public boolean supplyData(byte[] dest, int size) {
        // The native result is returned as is while running; after onDestroy every request gets
        // false.
        if (isRunning) {
            return RCNative.getVoiceData(dest, size);
        } else {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        // The flag is cleared before the player stops, and the app-wide channel data is marked as
        // not playing.
        isRunning = false;
        mChannelDataInfo.setPlayingVoice(false);
        stopPlayer();
    }
}
