/*
 * Voice chat room screen built on BaseRoomActivity. It supplies the layout, the room handlers and
 * a VoiceRoomController, and leaves the bottom bar, room info layout and group chat fragment
 * unset. On create it keeps the screen on, asks for phone-state permission, registers a headset
 * plug receiver, puts audio into communication mode and loads a banner ad. Volume keys are routed
 * to AudioUtil. Headset plug broadcasts switch the speakerphone and post
 * ON_HEADSET_STATE_CONTECTED on the event bus. onActivityDestroy undoes the receiver registration
 * and the audio setup.
 */
package rc.letshow.ui.voiceroom;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import rc.letshow.AppApplication;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.BaseRoomController;
import rc.letshow.ui.room.IBaseRoomHandler;
import rc.letshow.ui.voiceroom.handlers.ActionBarHandler;
import rc.letshow.ui.voiceroom.handlers.ChannelChatHandler;
import rc.letshow.ui.voiceroom.handlers.ChannelInfoHandler;
import rc.letshow.ui.voiceroom.handlers.ChannelMicQueueHandler;
import rc.letshow.ui.voiceroom.handlers.ChannelMicrophoneHandler;
import rc.letshow.ui.voiceroom.handlers.StatusTipsHandler;
import rc.letshow.ui.voiceroom.handlers.VoiceSpeakerHandler;
import rc.letshow.util.AudioUtil;
import rc.letshow.util.PermissionUtils;

public class VoiceRoomActivity extends BaseRoomActivity {
    private final static String TAG = "VoiceRoomActivity";
    /**
     * Request code that onRequestPermissionsResult matches to recognise this permission request.
     */
    private static final int PERMISSION_REQUEST_PHONE_STATE = 0x100;
    private AdView adView;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestPhoneState();
        // Registered here and unregistered in onActivityDestroy; the two calls must stay paired,
        // since unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        registerHeadsetPlugReceiver();
        AudioUtil.ins().setCommunicationMode();

        adView = ((AdView) $(R.id.adView));
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so AudioUtil changes the volume instead of the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AudioUtil.ins().increaseVolume();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AudioUtil.ins().decreaseVolume();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        unregisterReceiver(headsetPlugReceiver);
        // Resets the audio mode on the shared AudioUtil instance before releasing it.
        AudioUtil.ins().reset();
        AudioUtil.release();
    }

    private void registerHeadsetPlugReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetPlugReceiver, filter);
    }

    /**
     * This field initializer runs when the activity object is constructed, so the receiver already
     * exists when onActivityCreate registers it.
     */
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Logs -1 when the broadcast carries no state extra.
            LogUtil.d(TAG, "receive action: %s, state: %d", action, intent.getIntExtra("state", -1));
            if (Intent.ACTION_HEADSET_PLUG.equals(action) && intent.hasExtra("state")) {
                // State 0 means the headset was unplugged: the speakerphone is turned on and false
                // is posted. Any other value, such as 1, turns the speakerphone off and posts
                // true.
                if (intent.getIntExtra("state", 0) == 0) {
                    AudioUtil.ins().setSpeakerphoneOn(true);
                    VoiceRoomEvent.notify(VoiceRoomEvent.ON_HEADSET_STATE_CONTECTED, false);
                } else {
                    AudioUtil.ins().setSpeakerphoneOn(false);
                    VoiceRoomEvent.notify(VoiceRoomEvent.ON_HEADSET_STATE_CONTECTED, true);
                }
            }
        }
    };

    private void requestPhoneState() {
        // Without the permission, a request is made and the phone state listener is initialized
        // only when onRequestPermissionsResult reports a grant.
        if (!PermissionUtils.hasSelfPermissions(this, Manifest.permission.READ_PHONE_STATE)) {
            LogUtil.e(TAG, "PERMISSION_REQUEST_CAMERA:BEGIN");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_PHONE_STATE);
        } else {
            AppApplication.getContext().initPhoneStateListener();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_PHONE_STATE) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                AppApplication.getContext().initPhoneStateListener();
                LogUtil.e(TAG, "PERMISSION_REQUEST_PHONE_STATE:SUCC");
            } else {
                // On denial the phone state listener is never initialized; the failure is only
                // logged.
                LogUtil.e(TAG, "PERMISSION_REQUEST_PHONE_STATE:error");
            }
        }
    }

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_voice_room);
    }

    @Override
    protected IBaseRoomHandler[] onBaseRoomHandlersInit() {
        return new IBaseRoomHandler[]{
                new ChannelInfoHandler(),
                new ChannelChatHandler(),
                new ChannelMicQueueHandler(),
                new VoiceSpeakerHandler(),
                new ChannelMicrophoneHandler(),
                new StatusTipsHandler(),
                new ActionBarHandler(),
        };
    }

    @Override
    protected BaseRoomController onNewBaseRoomController() {
        return new VoiceRoomController();
    }

    /**
     * This screen supplies no bottom bar, room info layout or group chat fragment, returning 0 or
     * null for each.
     */
    @Override
    public int getBottomBarLayoutId() {
        return 0;
    }

    @Override
    public int getRoomInfoLayoutId() {
        return 0;
    }

    @Override
    public BaseFragment getGroupChatFragment() {
        return null;
    }

    @Override
    public void showExitRoomDialog() {
        // Passes the voice-room exit text to the controller, which shows the dialog.
        mBaseRoomController.showExitRoomDialog(getString(R.string.exit_voice_room_tip));

    }

}
